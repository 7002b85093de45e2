package org.fenbevo.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * Counts the resource refs that topic and workbook extensions add and remove, heard through
 * their events from every source of the workbook.
 */
public class ObjectRefManager {

    private static final String[] ADD_EVENTS = { "resourceRefAdd", //$NON-NLS-1$
            "workbookExtensionResourceRefAdd" }; //$NON-NLS-1$

    private static final String[] REMOVE_EVENTS = { "resourceRefRemove", //$NON-NLS-1$
            "workbookExtensionResourceRefRemove" }; //$NON-NLS-1$

    private final IWorkbook workbook;

    /**
     * &lt;String (resource type), &lt;String (resource id), Integer (ref count)&gt;&gt;
     */
    private final Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();

    public ObjectRefManager(IWorkbook workbook, ICoreEventSupport eventSupport) {
        this.workbook = workbook;
        for (String type : ADD_EVENTS) {
            eventSupport.registerCoreEventListener(null, type, new ICoreEventListener() {
                public void handleCoreEvent(CoreEvent event) {
                    count((IResourceRef) event.getTarget(), 1);
                }
            });
        }
        for (String type : REMOVE_EVENTS) {
            eventSupport.registerCoreEventListener(null, type, new ICoreEventListener() {
                public void handleCoreEvent(CoreEvent event) {
                    count((IResourceRef) event.getTarget(), -1);
                }
            });
        }
    }

    private void count(IResourceRef ref, int delta) {
        Map<String, Integer> ids = counts.get(ref.getType());
        if (ids == null) {
            ids = new HashMap<String, Integer>();
            counts.put(ref.getType(), ids);
        }
        Integer count = ids.get(ref.getResourceId());
        int newCount = (count == null ? 0 : count) + delta;
        if (newCount > 0) {
            ids.put(ref.getResourceId(), newCount);
        } else {
            ids.remove(ref.getResourceId());
        }
    }

    /**
     * The ids of the resources of that type still referenced in the workbook; another workbook
     * gets none.
     */
    public List<String> getRefsFor(IWorkbook workbook, String type) {
        Map<String, Integer> ids = counts.get(type);
        if (workbook != this.workbook || ids == null)
            return new ArrayList<String>();
        return new ArrayList<String>(ids.keySet());
    }

}
