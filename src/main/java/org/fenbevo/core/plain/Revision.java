/*
 * Describes one revision of a resource: its number, timestamp and content, which are fixed at
 * construction. Content type and resource id are read from the owning revision manager on each
 * call, so all revisions of one manager report the same values. Only the orphan flag changes,
 * through onParented and onOrphan, and it starts true. Revisions sort by number, then by
 * timestamp.
 */
package org.fenbevo.core.plain;

import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IRevision;
import org.fenbevo.core.IRevisionManager;
import org.fenbevo.core.IWorkbook;

public class Revision implements IRevision {

    private final Workbook ownerWorkbook;

    private final RevisionManager manager;

    private final int number;

    private final long timestamp;

    private final IAdaptable content;

    private boolean orphan;

    public Revision(Workbook ownerWorkbook, RevisionManager manager,
            int number, long timestamp, IAdaptable content) {
        this.ownerWorkbook = ownerWorkbook;
        this.manager = manager;
        this.number = number;
        this.timestamp = timestamp;
        this.content = content;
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
    public int compareTo(IRevision that) {
        // Example: revisions 3 and 5 compare as -2, so 3 sorts first. Two revisions both numbered
        // 4, with timestamps 100 and 200, fall through to Long.compare and give -1.
        int c = this.getRevisionNumber() - that.getRevisionNumber();
        if (c == 0) {
            c = Long.compare(this.getTimestamp(), that.getTimestamp());
        }
        return c;
    }

    @Override
    public String getContentType() {
        return manager.getContentType();
    }

    @Override
    public String getResourceId() {
        return manager.getResourceId();
    }

    @Override
    public int getRevisionNumber() {
        return number;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public IAdaptable getContent() {
        return content;
    }

    @Override
    public IRevisionManager getOwnedManager() {
        return manager;
    }

    protected void onOrphan() {
        this.orphan = true;
    }

    protected void onParented() {
        this.orphan = false;
    }

}
