package org.fenbevo.seawind.internal.core;

/**
 * Something addressed by a path string, possibly a container, and compared by path.
 */
public interface SPath {

    String getPath();

    boolean isContainer();

    boolean isSameWith(SPath otherPath);

}
