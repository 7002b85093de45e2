package org.fenbevo.core.plain;

import org.fenbevo.core.marker.IMarkerRef;

/**
 * A topic's use of a marker, by the marker's id. Its orphan flag follows its topic.
 */
public class MarkerRef implements IMarkerRef {

    private final Workbook ownerWorkbook;

    private final String markerId;

    private Topic parent;

    private boolean orphan;

    public MarkerRef(Workbook ownerWorkbook, String markerId) {
        this.ownerWorkbook = ownerWorkbook;
        this.markerId = markerId;
        this.parent = null;
        this.orphan = true;
    }

    @Override
    public String getMarkerId() {
        return markerId;
    }

    protected void setParent(Topic parent) {
        this.parent = parent;
    }

    protected void onParented() {
        this.orphan = false;
    }

    protected void onOrphan() {
        this.orphan = true;
    }

}
