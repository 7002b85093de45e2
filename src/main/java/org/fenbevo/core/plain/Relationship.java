/*
 * Models a relationship between two ends on a sheet. The ends are held only as id strings and
 * resolved on demand through the workbook's object registry, so an end can be replaced or vanish
 * without this object being updated. Attaching registers the relationship itself in that registry,
 * and detaching removes it. Title, style and end ids change only on a real change, then dispatch
 * named events through the workbook's event support. Control points are created lazily per index
 * and then cached.
 */
package org.fenbevo.core.plain;

import java.util.HashMap;
import java.util.Map;

import org.fenbevo.core.IControlPoint;
import org.fenbevo.core.IIdentifiable;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IRelationshipEnd;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * 
 * A plain Workbook-based implementation of {@link IRelationship}.
 * 
 */
public class Relationship implements IRelationship, ICoreEventSource {

    private final Workbook ownerWorkbook;

    private final String id;

    /**
     * Set by setParent independently of the orphan flag, which only onParented and onOrphan
     * change.
     */
    private Sheet parentSheet;

    private boolean orphan;

    private String titleText;

    private String styleId;

    /**
     * Stays 0, and modifiedBy stays null, because nothing in this class assigns either after
     * construction.
     */
    private long modificationTime;

    private String modifiedBy;

    private String end1Id;

    private String end2Id;

    /**
     * &lt;Integer (control point index), ControlPoint (control point)&gt;
     */
    private Map<Integer, ControlPoint> controlPoints;


    public Relationship(Workbook ownerWorkbook, String id) {
        this.ownerWorkbook = ownerWorkbook;
        this.id = id;
        this.parentSheet = null;
        this.orphan = true;
        this.titleText = null;
        this.styleId = null;
        this.modificationTime = 0;
        this.modifiedBy = null;
        this.end1Id = null;
        this.end2Id = null;
        this.controlPoints = new HashMap<Integer, ControlPoint>();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (ICoreEventSource.class.equals(adapter))
            return adapter.cast(this);
        if (ISheet.class.equals(adapter))
            return adapter.cast(getOwnedSheet());
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(ownerWorkbook);
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setTitleText(String titleText) {
        String oldTitleText = this.titleText;
        // Only a real change, by identity or equals, updates the title and fires a "titleText"
        // event.
        if (oldTitleText == titleText
                || (oldTitleText != null && oldTitleText.equals(titleText)))
            return;

        this.titleText = titleText;
        getCoreEventSupport().dispatchValueChange(this, "titleText", //$NON-NLS-1$
                oldTitleText, titleText);
    }

    @Override
    public String getTitleText() {
        // An unset title reads as "", so callers that must tell unset from empty use hasTitle.
        return titleText == null ? "" : titleText; //$NON-NLS-1$
    }

    @Override
    public boolean hasTitle() {
        return titleText != null;
    }

    protected void setParent(Sheet parentSheet) {
        this.parentSheet = parentSheet;
    }

    /**
     * Adds the relationship to the workbook's object registry, the same registry that getEnd
     * resolves ids against.
     */
    protected void onParented() {
        this.orphan = false;
        this.ownerWorkbook.getObjectRegistry().register(this);
    }

    protected void onOrphan() {
        // Reverses onParented: the relationship leaves the registry first, then becomes orphaned.
        this.ownerWorkbook.getObjectRegistry().unregister(this);
        this.orphan = true;
    }

    @Override
    public ISheet getOwnedSheet() {
        return parentSheet;
    }

    @Override
    public IWorkbook getOwnedWorkbook() {
        return ownerWorkbook;
    }

    @Override
    public boolean isOrphan() {
        return orphan;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        String oldStyleId = this.styleId;
        if (styleId == oldStyleId
                || (styleId != null && styleId.equals(oldStyleId)))
            return;
        this.styleId = styleId;
        getCoreEventSupport().dispatchValueChange(this, "style", oldStyleId, //$NON-NLS-1$
                styleId);
    }

    public String getStyleType() {
        return "relationship"; //$NON-NLS-1$
    }

    public long getModifiedTime() {
        return modificationTime;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    @Override
    public ICoreEventRegistration registerCoreEventListener(String type,
            ICoreEventListener listener) {
        return getCoreEventSupport().registerCoreEventListener(this, type,
                listener);
    }

    @Override
    public ICoreEventSupport getCoreEventSupport() {
        return ownerWorkbook.getCoreEventSupport();
    }

    private IRelationshipEnd getEnd(String endId) {
        // A null id returns null without a registry lookup.
        if (endId == null)
            return null;

        IIdentifiable end = ownerWorkbook.getObjectRegistry().get(endId);
        // An unknown id, or an id naming an object that is not a relationship end, also yields
        // null.
        if (end instanceof IRelationshipEnd)
            return (IRelationshipEnd) end;
        return null;
    }

    @Override
    public IRelationshipEnd getEnd1() {
        return getEnd(end1Id);
    }

    @Override
    public String getEnd1Id() {
        return end1Id;
    }

    @Override
    public IRelationshipEnd getEnd2() {
        return getEnd(end2Id);
    }

    @Override
    public String getEnd2Id() {
        return end2Id;
    }

    @Override
    public ISheet getParent() {
        return parentSheet;
    }

    @Override
    public void setEnd1Id(String id) {
        final String oldId = end1Id;
        if (id == oldId || (id != null && id.equals(oldId)))
            return;
        this.end1Id = id;
        getCoreEventSupport().dispatchValueChange(this, "relationshipEnd1", //$NON-NLS-1$
                oldId, id);
    }

    @Override
    public void setEnd2Id(String id) {
        final String oldId = end2Id;
        if (id == oldId || (id != null && id.equals(oldId)))
            return;
        this.end2Id = id;
        getCoreEventSupport().dispatchValueChange(this, "relationshipEnd2", //$NON-NLS-1$
                oldId, id);
    }

    @Override
    public boolean checkAvailable() {
        // Example: two ends that both resolve and sit on the same sheet give true; a deleted end,
        // or an end on another sheet, gives false.
        IRelationshipEnd end1 = getEnd1();
        IRelationshipEnd end2 = getEnd2();
        if (end1 == null || end2 == null)
            return false;
        ISheet sheet1 = end1.getOwnedSheet();
        // A null sheet on the first end fails early, so two ends that both lack a sheet do not
        // count as available.
        if (sheet1 == null || !sheet1.equals(end2.getOwnedSheet()))
            return false;
        return true;
    }

    @Override
    public IControlPoint getControlPoint(int index) {
        // Any int index is accepted. The first call for index 2 creates and stores a control
        // point, and later calls return that same instance.
        ControlPoint cp = controlPoints.get(index);
        if (cp == null) {
            cp = new ControlPoint(this, index);
            controlPoints.put(index, cp);
        }
        return cp;
    }
}
