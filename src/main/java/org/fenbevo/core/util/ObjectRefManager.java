package org.fenbevo.core.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * Keeps the resource refs that topic and workbook extensions add and remove, heard through their
 * events from every source of the workbook, and lists the resources of those still attached.
 */
public class ObjectRefManager {

    private static final String[] ADD_EVENTS = { "resourceRefAdd", //$NON-NLS-1$
            "workbookExtensionResourceRefAdd" }; //$NON-NLS-1$

    private static final String[] REMOVE_EVENTS = { "resourceRefRemove", //$NON-NLS-1$
            "workbookExtensionResourceRefRemove" }; //$NON-NLS-1$

    private final IWorkbook workbook;

    /**
     * One entry for each add event not yet followed by its remove event.
     */
    private final List<IResourceRef> refs = new ArrayList<IResourceRef>();

    public ObjectRefManager(IWorkbook workbook, ICoreEventSupport eventSupport) {
        this.workbook = workbook;
        for (String type : ADD_EVENTS) {
            eventSupport.registerCoreEventListener(null, type, new ICoreEventListener() {
                public void handleCoreEvent(CoreEvent event) {
                    refs.add((IResourceRef) event.getTarget());
                }
            });
        }
        for (String type : REMOVE_EVENTS) {
            eventSupport.registerCoreEventListener(null, type, new ICoreEventListener() {
                public void handleCoreEvent(CoreEvent event) {
                    refs.remove(event.getTarget());
                }
            });
        }
    }

    /**
     * The ids of the resources of that type still referenced in the workbook: those of refs that
     * are not orphaned, as a deleted extension's or a removed topic's are. Another workbook gets
     * none.
     */
    public List<String> getRefsFor(IWorkbook workbook, String type) {
        Set<String> ids = new LinkedHashSet<String>();
        if (workbook == this.workbook) {
            for (IResourceRef ref : refs) {
                if (!ref.isOrphan() && type.equals(ref.getType()))
                    ids.add(ref.getResourceId());
            }
        }
        return new ArrayList<String>(ids);
    }

}
