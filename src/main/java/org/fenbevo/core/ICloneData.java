package org.fenbevo.core;

/**
 * The result of a clone: maps each source object to its copy.
 */
public interface ICloneData {

    /**
     * Returns null when the source was not cloned.
     */
    Object get(Object source);

}
