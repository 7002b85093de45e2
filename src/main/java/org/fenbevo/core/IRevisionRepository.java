package org.fenbevo.core;

/**
 * Gives the revision manager of each resource of a workbook.
 */
public interface IRevisionRepository {

    /**
     * The same resource id and content type always give the same manager.
     */
    IRevisionManager getRevisionManager(String resourceId, String contentType);

}
