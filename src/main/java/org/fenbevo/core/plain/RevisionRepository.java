/*
 * Maps a resource id, then a content type, to its RevisionManager, creating either level on the
 * first request. Later calls with the same pair return the same manager.
 */
package org.fenbevo.core.plain;

import java.util.HashMap;
import java.util.Map;

import org.fenbevo.core.IRevisionManager;
import org.fenbevo.core.IRevisionRepository;

/**
 * Holds one revision manager per resource id and content type.
 */
public class RevisionRepository implements IRevisionRepository {

    private final Workbook ownerWorkbook;

    /**
     * &lt;String (resource id), &lt;String (content type), RevisionManager&gt;&gt;
     */
    private final Map<String, Map<String, RevisionManager>> managers;

    public RevisionRepository(Workbook ownerWorkbook) {
        this.ownerWorkbook = ownerWorkbook;
        this.managers = new HashMap<String, Map<String, RevisionManager>>();
    }

    @Override
    public IRevisionManager getRevisionManager(String resourceId, String contentType) {
        Map<String, RevisionManager> byType = managers.get(resourceId);
        // Inner maps are made lazily. One resource id asked for with two content types shares one
        // inner map holding two managers.
        if (byType == null) {
            byType = new HashMap<String, RevisionManager>();
            managers.put(resourceId, byType);
        }
        RevisionManager manager = byType.get(contentType);
        // As HashMap allows, a null id or type is a key like any other.
        if (manager == null) {
            manager = new RevisionManager(ownerWorkbook, resourceId, contentType);
            byType.put(contentType, manager);
        }
        return manager;
    }

}
