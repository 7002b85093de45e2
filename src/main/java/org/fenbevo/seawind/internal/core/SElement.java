package org.fenbevo.seawind.internal.core;

/**
 * Element contract: id, creation and modification times, and a parent of type P.
 */
public interface SElement<P> {

    String getId();

    long getCreationTime();

    long getModificationTime();

    void setModificationTime(long time);

    P getParent();
}
