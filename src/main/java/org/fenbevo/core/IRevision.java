package org.fenbevo.core;

/**
 * One numbered and timestamped revision of a resource. Revisions sort by number, then by time.
 */
public interface IRevision extends IAdaptable, IWorkbookComponent, Comparable<IRevision> {

    String getContentType();

    String getResourceId();

    int getRevisionNumber();

    long getTimestamp();

    IAdaptable getContent();

    IRevisionManager getOwnedManager();

}
