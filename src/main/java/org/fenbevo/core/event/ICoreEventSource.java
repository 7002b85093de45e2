package org.fenbevo.core.event;

/**
 * An object whose changes are dispatched as core events.
 */
public interface ICoreEventSource {

    ICoreEventRegistration registerCoreEventListener(String type, ICoreEventListener listener);

    ICoreEventSupport getCoreEventSupport();

}
