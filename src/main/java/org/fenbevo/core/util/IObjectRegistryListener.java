/*
 * Callback pair that ObjectRegistry calls when an object enters or leaves its id map.
 */
package org.fenbevo.core.util;

import org.fenbevo.core.IIdentifiable;

public interface IObjectRegistryListener {

    void objectRegistered(String id, IIdentifiable object);

    void objectUnregistered(String id, IIdentifiable object);
}
