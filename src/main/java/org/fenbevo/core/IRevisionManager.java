package org.fenbevo.core;

import java.util.List;

/**
 * Keeps the revisions of one resource of one content type.
 */
public interface IRevisionManager {

    String getResourceId();

    String getContentType();

    /**
     * Adds the next revision, numbered one past the last, stamped with the current time.
     */
    IRevision addRevision(IAdaptable content);

    /**
     * Returns the revisions in order.
     */
    List<IRevision> getRevisions();

}
