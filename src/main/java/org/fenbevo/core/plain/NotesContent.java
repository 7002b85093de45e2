/*
 * Describes one piece of notes content in a fixed format for a workbook. It starts orphaned and
 * with no parent. The owning Notes sets the parent link with setParent and separately flips the
 * orphan flag with onParented or onOrphan, so the two can differ. For example, content stored in
 * the notes of an orphaned topic has a parent but is still orphaned.
 */
package org.fenbevo.core.plain;

import org.fenbevo.core.INotes;
import org.fenbevo.core.INotesContent;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;

/**
 * 
 * A plain Workbook-based implementation of {@link INotesContent}.
 * 
 */
public class NotesContent implements INotesContent {

    private final Workbook ownerWorkbook;

    private Notes parent;

    private final String format;

    private boolean orphan;

    public NotesContent(Workbook ownerWorkbook, String format) {
        this.ownerWorkbook = ownerWorkbook;
        this.format = format;
        this.orphan = true;
        this.parent = null;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        if (ITopic.class.equals(adapter))
            return adapter.cast(parent == null ? null : parent.getParent());
        return null;
    }

    @Override
    public String getFormat() {
        return format;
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
    public INotes getParent() {
        return parent;
    }

    protected void setParent(Notes parent) {
        this.parent = parent;
    }

    protected void onParented() {
        this.orphan = false;
    }

    protected void onOrphan() {
        this.orphan = true;
    }

}
