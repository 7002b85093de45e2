/*
 * Keeps objects in a map keyed by their getId() value and notifies listeners whenever an entry is
 * added, replaced or removed. register and unregister change the map first and only then fire
 * events, so listeners already see the updated map. Each notification loops over an array copy of
 * the listener list, so a listener may add or remove listeners during a callback without
 * disturbing the loop. New ids come from random UUID strings.
 */
package org.fenbevo.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.fenbevo.core.IIdentifiable;

/**
 * An internal helper class that stores a set of IIdentifiable objects and maps
 * them by their unique ids.
 * 
 */
public class ObjectRegistry {

    private final Map<String, IIdentifiable> registry;

    private final List<IObjectRegistryListener> listeners;

    public ObjectRegistry() {
        this.registry = new HashMap<String, IIdentifiable>();
        this.listeners = new ArrayList<IObjectRegistryListener>();
    }

    public IIdentifiable get(String id) {
        return registry.get(id);
    }

    /**
     * Returns null both when the id is unknown and when the stored object is not an objectClass
     * instance, because isInstance(null) is false.
     */
    public <T extends IIdentifiable> T get(String id, Class<T> objectClass) {
        IIdentifiable object = registry.get(id);
        if (objectClass.isInstance(object))
            return objectClass.cast(object);
        return null;
    }

    public <T extends IIdentifiable> T register(T object) {
        String id = object.getId();
        // When an object with the same id is replaced, the old one gets its unregistered event
        // before the new one's registered event. Registering the same instance again fires both
        // events for it.
        IIdentifiable oldObject = registry.put(id, object);
        if (oldObject != null) {
            fireObjectUnregistered(id, oldObject);
        }

        fireObjectRegistered(id, object);
        return object;
    }

    public boolean unregister(IIdentifiable object) {
        String id = object.getId();
        IIdentifiable oldObject = registry.remove(id);
        if (oldObject != null) {
            fireObjectUnregistered(id, oldObject);
        }

        // Returns true only if the removed entry was this exact instance. A different object with
        // the same id is still removed and its unregister event is fired, but the result is false.
        if (oldObject == object)
            return true;
        return false;
    }

    public void addObjectRegistryListener(IObjectRegistryListener listener) {
        listeners.add(listener);
    }

    public void removeObjectRegistryListener(IObjectRegistryListener listener) {
        listeners.remove(listener);
    }

    private void fireObjectRegistered(String id, IIdentifiable object) {
        IObjectRegistryListener[] array = listeners
                .toArray(new IObjectRegistryListener[listeners.size()]);
        for (IObjectRegistryListener listener : array) {
            listener.objectRegistered(id, object);
        }
    }

    private void fireObjectUnregistered(String id, IIdentifiable object) {
        IObjectRegistryListener[] array = listeners
                .toArray(new IObjectRegistryListener[listeners.size()]);
        for (IObjectRegistryListener listener : array) {
            listener.objectUnregistered(id, object);
        }
    }

    public String createUniqueId() {
        return createUniversalUniqueId();
    }

    public static String createUniversalUniqueId() {
        return UUID.randomUUID().toString();
    }
}
