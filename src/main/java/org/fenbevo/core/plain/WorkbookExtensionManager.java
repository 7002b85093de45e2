/*
 * Keeps a workbook's extensions keyed by provider name, at most one per name. createExtension
 * returns the existing extension for a name or builds, registers and attaches a new one and then
 * dispatches an add event; deleteExtension detaches and drops it and dispatches a remove event.
 * The manager always reports itself as attached, so each extension is attached when created here
 * and detached when deleted here.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionManager;

public class WorkbookExtensionManager implements IWorkbookExtensionManager {

    public static final String WorkbookExtensionAdd = "workbookExtensionAdd"; //$NON-NLS-1$

    public static final String WorkbookExtensionRemove = "workbookExtensionRemove"; //$NON-NLS-1$

    private final Workbook ownedWorkbook;

    private final Map<String, WorkbookExtension> extensions;

    public WorkbookExtensionManager(Workbook ownedWorkbook) {
        this.ownedWorkbook = ownedWorkbook;
        this.extensions = new HashMap<String, WorkbookExtension>();
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionManager#getOwnedWorkbook()
     */
    public IWorkbook getOwnedWorkbook() {
        return this.ownedWorkbook;
    }

    public boolean isOrphan() {
        // Always false, so the orphan checks in createExtension and deleteExtension always pass
        // and the attach and detach calls always run.
        return false;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionManager#getExtensions()
     */
    public List<IWorkbookExtension> getExtensions() {
        // Copies the map's values into a read-only list; the order follows HashMap iteration, not
        // creation order, and later changes do not show through.
        return Collections
                .<IWorkbookExtension> unmodifiableList(new ArrayList<WorkbookExtension>(
                        extensions.values()));
    }

    public IWorkbookExtension getExtension(String providerName) {
        if (providerName != null) {
            // Linear scan of the copy; a null name returns null rather than throwing.
            for (IWorkbookExtension e : getExtensions()) {
                if (providerName.equals(e.getProviderName()))
                    return e;
            }
        }
        return null;
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionManager#createExtension(java.lang.String)
     */
    public IWorkbookExtension createExtension(String providerName) {
        if (providerName == null)
            throw new IllegalArgumentException();
        // A second call with the same name returns the first extension unchanged and fires no
        // event.
        WorkbookExtension ext = extensions.get(providerName);
        if (ext == null) {
            ext = new WorkbookExtension(ownedWorkbook, providerName);
            extensions.put(providerName, ext);
            if (!isOrphan())
                ext.onParented();
            // The event is dispatched only after the extension is in the map and attached.
            ownedWorkbook.getCoreEventSupport().dispatchTargetChange(
                    ownedWorkbook, WorkbookExtensionAdd, ext);
        }
        return ext;
    }

    public void deleteExtension(String providerName) {
        if (providerName != null) {
            // Removal goes through the values iterator so the entry can be dropped mid-scan; the
            // loop stops at the first match, and a null or unknown name does nothing.
            Iterator<WorkbookExtension> extIt = extensions.values().iterator();
            while (extIt.hasNext()) {
                WorkbookExtension ext = extIt.next();
                if (providerName.equals(ext.getProviderName())) {
                    if (!isOrphan())
                        ext.onOrphan();
                    extIt.remove();
                    ownedWorkbook.getCoreEventSupport().dispatchTargetChange(
                            ownedWorkbook, WorkbookExtensionRemove, ext);
                    return;
                }
            }
        }
    }

    public List<String> getProviders() {
        // Returns a fresh copy of the keys, so changing it does not affect the map.
        return new ArrayList<String>(extensions.keySet());
    }

}
