package org.fenbevo.core.event;

/**
 * An event source that also takes listeners for one event only.
 */
public interface ICoreEventSource2 {

    /**
     * The listener gets the next event of the type and is then dropped.
     */
    ICoreEventRegistration registerOnceCoreEventListener(String eventType,
            ICoreEventListener listener);

    boolean hasOnceListeners(String eventType);

}
