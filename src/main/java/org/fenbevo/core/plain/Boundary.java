/*
 * Holds a boundary's id and owning workbook, and tracks whether it is attached under a topic. A
 * new boundary has no parent and counts as an orphan until onParented clears the flag and
 * registers it in the workbook's object registry; onOrphan reverses both.
 */
package org.fenbevo.core.plain;

import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IWorkbook;

/**
 * 
 * A plain Workbook-based implementation of {@link IBoundary}.
 * 
 */
public class Boundary implements IBoundary {

    private final Workbook ownerWorkbook;

    private final String id;

    private Topic parent;

    private boolean orphan;

    public Boundary(Workbook ownerWorkbook, String id) {
        this.ownerWorkbook = ownerWorkbook;
        this.id = id;
        this.parent = null;
        this.orphan = true;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public IWorkbook getOwnedWorkbook() {
        return ownerWorkbook;
    }

    @Override
    public boolean isOrphan() {
        return orphan;
    }

    /**
     * Leaves the orphan flag and the registration untouched; those change only through onParented
     * and onOrphan.
     */
    protected void setParent(Topic parent) {
        this.parent = parent;
    }

    /**
     * Registered by id while its topic is attached.
     */
    protected void onParented() {
        this.orphan = false;
        ownerWorkbook.getObjectRegistry().register(this);
    }

    protected void onOrphan() {
        ownerWorkbook.getObjectRegistry().unregister(this);
        this.orphan = true;
    }

}
