/*
 * Declares per-source, per-type listener registration and dispatch. An event can be dispatched
 * ready-made, or built from a value change, a target change, or a target change with old and new
 * values.
 */
package org.fenbevo.core.event;

/**
 * Keeps listeners per source and event type and dispatches events to them.
 */
public interface ICoreEventSupport {

    /**
     * Unregistering through the returned object stops this listener's events.
     */
    ICoreEventRegistration registerCoreEventListener(ICoreEventSource source, String type,
            ICoreEventListener listener);

    void dispatch(ICoreEventSource source, CoreEvent event);

    void dispatchValueChange(ICoreEventSource source, String type, Object oldValue,
            Object newValue);

    void dispatchTargetChange(ICoreEventSource source, String type, Object target);

    void dispatchTargetValueChange(ICoreEventSource source, String type, Object target,
            Object oldValue, Object newValue);

}
