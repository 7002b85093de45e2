/*
 * Routes CoreEvents from sources to listeners held in two nested maps, source to type to list, one
 * map for lasting listeners and one for once-listeners. register adds to a list it creates on
 * first use and returns a registration that removes from that same list. dispatch gathers
 * exact-source listeners, then null-source listeners, then once-listeners, and calls them in that
 * order. The dispatch helpers only build a CoreEvent and pass it to dispatch.
 */
package org.fenbevo.core.internal.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * Keeps listeners per source and event type. A listener registered with a null source hears that
 * type from every source. Once-listeners are kept apart and dropped after their first event.
 */
public class CoreEventSupport implements ICoreEventSupport {

    /**
     * HashMap accepts a null key, which is how listeners registered for every source are stored.
     */
    private final Map<ICoreEventSource, Map<String, List<ICoreEventListener>>> listeners = new HashMap<>();

    /**
     * Emptied list by list during dispatch; the entries of the outer maps are kept.
     */
    private final Map<ICoreEventSource, Map<String, List<ICoreEventListener>>> onceListeners = new HashMap<>();

    public ICoreEventRegistration registerCoreEventListener(ICoreEventSource source,
            String type, ICoreEventListener listener) {
        return register(listeners, source, type, listener);
    }

    public ICoreEventRegistration registerOnceCoreEventListener(ICoreEventSource source,
            String type, ICoreEventListener listener) {
        return register(onceListeners, source, type, listener);
    }

    public boolean hasOnceListeners(ICoreEventSource source, String type) {
        // find gives an empty list when nothing is registered, so this returns false for an
        // unknown source or type.
        return !find(onceListeners, source, type).isEmpty();
    }

    private static ICoreEventRegistration register(
            Map<ICoreEventSource, Map<String, List<ICoreEventListener>>> map,
            ICoreEventSource source, String type, ICoreEventListener listener) {
        final List<ICoreEventListener> list = map
                .computeIfAbsent(source, s -> new HashMap<>())
                .computeIfAbsent(type, t -> new ArrayList<>());
        // Registering the same listener twice adds it twice, so it is called twice per event.
        list.add(listener);
        // Removes one occurrence from the list the listener was added to. An unregister after a
        // once-listener has fired, or a second unregister, finds nothing and has no effect. An
        // emptied list stays in the map.
        return () -> list.remove(listener);
    }

    private static List<ICoreEventListener> find(
            Map<ICoreEventSource, Map<String, List<ICoreEventListener>>> map,
            ICoreEventSource source, String type) {
        Map<String, List<ICoreEventListener>> byType = map.get(source);
        List<ICoreEventListener> list = byType == null ? null : byType.get(type);
        // The fresh empty list is not stored, so clearing or filling it has no effect on the maps.
        return list == null ? new ArrayList<ICoreEventListener>() : list;
    }

    /**
     * The listeners are copied first, so a listener may register or unregister others. Once-
     * listeners are removed before they are called.
     */
    public void dispatch(ICoreEventSource source, CoreEvent event) {
        String type = event.getType();
        List<ICoreEventListener> targets = new ArrayList<>(find(listeners, source, type));
        // With a null source, the first find already returned the null-source listeners, so they
        // are added only for a non-null source to avoid calling them twice.
        if (source != null) {
            targets.addAll(find(listeners, null, type));
        }
        // Only once-listeners of this exact source are taken; those registered under null are not
        // added here.
        List<ICoreEventListener> once = find(onceListeners, source, type);
        targets.addAll(once);
        // Clears the stored list itself, because find returns the map's list when one exists.
        once.clear();
        for (ICoreEventListener listener : targets) {
            listener.handleCoreEvent(event);
        }
    }

    public void dispatchValueChange(ICoreEventSource source, String type, Object oldValue,
            Object newValue) {
        dispatch(source, new CoreEvent(source, type, null, oldValue, newValue));
    }

    public void dispatchTargetChange(ICoreEventSource source, String type, Object target) {
        // The index is -1 and old and new values are null, the same as a target change with no
        // index.
        dispatch(source, new CoreEvent(source, type, target, -1));
    }

    public void dispatchTargetValueChange(ICoreEventSource source, String type, Object target,
            Object oldValue, Object newValue) {
        dispatch(source, new CoreEvent(source, type, target, oldValue, newValue));
    }

    public void dispatchIndexedTargetChange(ICoreEventSource source, String type,
            Object target, int index) {
        // Unlike the other helpers, this one is not part of ICoreEventSupport.
        dispatch(source, new CoreEvent(source, type, target, index));
    }

}
