/*
 * A sheet of a plain workbook owning an optional root topic and a list of relationships, with a
 * flag for whether it is attached. The workbook's calls to onParented and onOrphan pass that state
 * down: they register or unregister the sheet in the object registry and forward the call to the
 * root topic and every relationship. addRelationship and removeRelationship forward it to one
 * relationship, and only while the sheet is attached.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.ISheet;

/**
 * 
 * A plain Workbook-based implementation of {@link ISheet}.
 * 
 */
public class Sheet implements ISheet {

    private final Workbook ownerWorkbook;

    private final String id;

    private final Topic rootTopic;

    private final List<Relationship> relationships;

    private boolean orphan;

    /**
     * A sheet that is not bare starts with a root topic of type "root". It stays orphaned until
     * the workbook adds it.
     */
    public Sheet(Workbook ownerWorkbook, String id, boolean bare) {
        this.ownerWorkbook = ownerWorkbook;
        this.id = id;
        this.relationships = new ArrayList<Relationship>();
        this.orphan = true;
        if (bare) {
            this.rootTopic = null;
        } else {
            // The root topic takes a fresh id from the registry; the sheet's own id comes from the
            // caller.
            this.rootTopic = new Topic(ownerWorkbook, ownerWorkbook.getObjectRegistry()
                    .createUniqueId());
            this.rootTopic.setParent(this, null, "root"); //$NON-NLS-1$
        }
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(ownerWorkbook);
        // A bare sheet has no root topic, so ITopic gets null here, as every other class does
        // below.
        if (ITopic.class.equals(adapter))
            return adapter.cast(rootTopic);
        return null;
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

    @Override
    public IWorkbook getParent() {
        return ownerWorkbook;
    }

    @Override
    public ITopic getRootTopic() {
        return rootTopic;
    }

    /**
     * Only a Relationship of the same workbook is accepted. One already on this sheet is ignored.
     */
    @Override
    public void addRelationship(IRelationship relationship) {
        if (relationship == null || !(relationship instanceof Relationship)
                || relationship.getOwnedWorkbook() != ownerWorkbook)
            throw new IllegalArgumentException();

        Relationship r = (Relationship) relationship;
        // Adding a relationship already held leaves a single entry and triggers no calls.
        if (relationships.contains(r))
            return;
        relationships.add(r);
        r.setParent(this);
        // A relationship added to an orphaned sheet stays orphaned until this sheet's onParented
        // reaches it.
        if (!isOrphan()) {
            r.onParented();
        }
    }

    @Override
    public void removeRelationship(IRelationship relationship) {
        // Only Relationship objects enter the list, so anything passing this check survives the
        // cast below. Null and objects not held are ignored.
        if (!relationships.contains(relationship))
            return;

        Relationship r = (Relationship) relationship;
        // The relationship is orphaned while its parent is still set, the reverse of the order in
        // addRelationship.
        if (!isOrphan()) {
            r.onOrphan();
        }
        r.setParent(null);
        relationships.remove(r);
    }

    @Override
    public List<IRelationship> getRelationships() {
        // A read-only view: later adds and removes show through it, but callers cannot change the
        // list.
        return Collections.<IRelationship> unmodifiableList(relationships);
    }

    /**
     * Registers this sheet, then its root topic's subtree and its relationships.
     */
    protected void onParented() {
        this.orphan = false;
        ownerWorkbook.getObjectRegistry().register(this);
        if (rootTopic != null) {
            rootTopic.onParented();
        }
        for (Relationship r : relationships) {
            r.onParented();
        }
    }

    /**
     * Unregisters in the reverse order of onParented.
     */
    protected void onOrphan() {
        for (Relationship r : relationships) {
            r.onOrphan();
        }
        if (rootTopic != null) {
            rootTopic.onOrphan();
        }
        ownerWorkbook.getObjectRegistry().unregister(this);
        this.orphan = true;
    }

}
