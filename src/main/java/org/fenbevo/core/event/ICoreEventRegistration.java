package org.fenbevo.core.event;

/**
 * Handed out when a listener is registered; unregistering stops its events.
 */
public interface ICoreEventRegistration {

    void unregister();

}
