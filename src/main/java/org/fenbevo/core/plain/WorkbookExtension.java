/*
 * Holds one provider's extension data for a workbook: a single root element named "content" plus a
 * list of resource refs. Adding or removing a ref checks that it belongs to the same workbook
 * instance, keeps it in step with the extension's attached state, and reports the change through
 * the workbook's event support. The extension starts as orphan and changes state only through
 * onParented and onOrphan, which pass the same state on to the content tree and to every held ref.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;

public class WorkbookExtension implements IWorkbookExtension {

    public static final String WorkbookExtensionResourceRefAdd = "workbookExtensionResourceRefAdd"; //$NON-NLS-1$

    public static final String WorkbookExtensionResourceRefRemove = "workbookExtensionResourceRefRemove"; //$NON-NLS-1$

    public static final String CONTENT_NAME = "content"; //$NON-NLS-1$

    private final Workbook ownedWorkbook;

    private final String providerName;

    private WorkbookExtensionElement content;

    private boolean orphan;

    private List<ResourceRef> resourceRefs;

    public WorkbookExtension(Workbook ownedWorkbook, String providerName) {
        this.ownedWorkbook = ownedWorkbook;
        this.providerName = providerName;
        // The content element is created with this extension as owner, so its getOwnedWorkbook
        // resolves through this extension's workbook.
        this.content = new WorkbookExtensionElement(this, CONTENT_NAME);
        // A new extension starts detached and becomes attached only when its container calls
        // onParented.
        this.orphan = true;
        this.resourceRefs = new ArrayList<ResourceRef>();
    }

    /**
     * Only IWorkbook is served, returning the owning workbook; any other class yields null.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        return null;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtension#getOwnedWorkbook()
     */
    public IWorkbook getOwnedWorkbook() {
        return this.ownedWorkbook;
    }

    public boolean isOrphan() {
        return orphan;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtension#getProviderName()
     */
    public String getProviderName() {
        return providerName;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtension#getContent()
     */
    public IWorkbookExtensionElement getContent() {
        return content;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtension#getResourceRefs()
     */
    public List<IResourceRef> getResourceRefs() {
        // Read-only view over the live list, so later adds and removes show through, but callers
        // cannot change the list through it.
        return Collections
                .<IResourceRef> unmodifiableList(resourceRefs);
    }

    public IResourceRef getResourceRef(String resourceId) {
        // Null or empty ids never match; otherwise a linear scan returns the first ref whose
        // resource id equals the argument.
        if (resourceId == null || "".equals(resourceId)) //$NON-NLS-1$
            return null;
        for (IResourceRef ref : getResourceRefs()) {
            if (resourceId.equals(ref.getResourceId()))
                return ref;
        }
        return null;
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtension#addResourceRef(org.fenbevo.core.IResourceRef
     * )
     */
    public void addResourceRef(IResourceRef ref) {
        // Accepts only this package's ResourceRef whose workbook is this same instance, compared
        // by identity; anything else throws.
        if (ref == null || !(ref instanceof ResourceRef)
                || ref.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        ResourceRef r = (ResourceRef) ref;
        // A ref already in the list is not added again, and fires no second add event.
        if (!resourceRefs.contains(r) && resourceRefs.add(r)) {
            // A ref added while the extension is attached is told so at once, matching the refs
            // that were present when onParented ran.
            if (!isOrphan())
                r.onParented();
            ownedWorkbook.getCoreEventSupport().dispatchTargetChange(
                    ownedWorkbook, WorkbookExtensionResourceRefAdd, r);
        }
    }

    public void removeResourceRef(IResourceRef ref) {
        if (ref == null || !(ref instanceof ResourceRef)
                || ref.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        ResourceRef r = (ResourceRef) ref;
        // Unknown refs are ignored with no event. The ref is notified before removal.
        if (resourceRefs.contains(r)) {
            if (!isOrphan())
                r.onOrphan();
            resourceRefs.remove(r);
            ownedWorkbook.getCoreEventSupport().dispatchTargetChange(
                    ownedWorkbook, WorkbookExtensionResourceRefRemove, r);
        }
    }

    /**
     * The flag is set before cascading, so the extension already counts as attached while the
     * content tree and refs are notified.
     */
    protected void onParented() {
        orphan = false;
        content.onParented();
        for (ResourceRef r : resourceRefs)
            r.onParented();
    }

    /**
     * Reverse order of onParented: refs and content are detached first, and the flag is set last.
     */
    protected void onOrphan() {
        for (ResourceRef r : resourceRefs)
            r.onOrphan();
        content.onOrphan();
        orphan = true;
    }

}
