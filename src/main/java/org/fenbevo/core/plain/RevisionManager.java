/*
 * Keeps the revisions of one resource id and content type in a list, in the order they were added.
 * addRevision numbers each new revision one above the highest number held and attaches it;
 * getRevisions returns a sorted copy.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IRevision;
import org.fenbevo.core.IRevisionManager;

/**
 * Makes the numbered, timestamped revisions of one resource and lists them in order.
 */
public class RevisionManager implements IRevisionManager {

    private final Workbook ownerWorkbook;

    private final String resourceId;

    private final String contentType;

    private final List<Revision> revisions;

    public RevisionManager(Workbook ownerWorkbook, String resourceId, String contentType) {
        this.ownerWorkbook = ownerWorkbook;
        this.resourceId = resourceId;
        this.contentType = contentType;
        this.revisions = new ArrayList<Revision>();
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public IRevision addRevision(IAdaptable content) {
        // An empty list gives 1. With revisions 1 and 3 held, the loop gives max(1, 2, 4) = 4, so
        // a gap in the numbers is not filled.
        int number = 1;
        for (Revision r : revisions) {
            number = Math.max(number, r.getRevisionNumber() + 1);
        }
        Revision revision = new Revision(ownerWorkbook, this, number,
                System.currentTimeMillis(), content);
        revisions.add(revision);
        revision.onParented();
        return revision;
    }

    @Override
    public List<IRevision> getRevisions() {
        // Sorting a copy by IRevision's natural order leaves the stored list in insertion order,
        // and callers cannot change it.
        List<IRevision> list = new ArrayList<IRevision>(revisions);
        Collections.sort(list);
        return list;
    }

}
