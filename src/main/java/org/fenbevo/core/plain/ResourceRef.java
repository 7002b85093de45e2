/*
 * Refers to a workbook resource by type and id, and resolves it only when asked. getResource
 * handles the "file-entry" type by looking up the id as an entry path in the workbook's manifest;
 * every other type yields null. The reference starts orphaned, and onParented and onOrphan toggle
 * that flag.
 */
package org.fenbevo.core.plain;

import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbook;

/**
 * 
 * A plain Workbook-based implementation of {@link IResourceRef}.
 * 
 */
public class ResourceRef implements IResourceRef {

    private final Workbook ownerWorkbook;

    private final String resourceType;

    private final String resourceId;

    private boolean orphan;

    public ResourceRef(Workbook ownerWorkbook, String resourceType,
            String resourceId) {
        this.ownerWorkbook = ownerWorkbook;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.orphan = true;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        return null;
    }

    @Override
    public IWorkbook getOwnedWorkbook() {
        return ownerWorkbook;
    }

    @Override
    public boolean isOrphan() {
        return orphan;
    }

    @Override
    public String getType() {
        return resourceType;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public Object getResource() {
        String type = getType();
        // Comparing from the literal side lets a null type fall through to null instead of
        // throwing.
        if ("file-entry".equals(type)) //$NON-NLS-1$
            return getFileEntry();
        return null;
    }

    protected void onParented() {
        this.orphan = false;
    }

    protected void onOrphan() {
        this.orphan = true;
    }

    protected IFileEntry getFileEntry() {
        String entryPath = getResourceId();
        // The entry is looked up in the manifest on each call, so the result reflects the
        // manifest's current contents and nothing is cached.
        return getOwnedWorkbook().getManifest().getFileEntry(entryPath);
    }

}
