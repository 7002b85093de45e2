package org.fenbevo.core.event;

/**
 * Receives the core events it was registered for.
 */
public interface ICoreEventListener {

    void handleCoreEvent(CoreEvent event);

}
