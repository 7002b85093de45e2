/*
 * Holds an in-memory workbook: an ordered list of sheets plus the manifest, style sheet, marker
 * sheet, meta, revision repository and comment manager built in the constructor. Created topics,
 * sheets, relationships, boundaries and summaries get ids from the shared object registry, and
 * lookups by id query the same registry. addSheet and removeSheet call onParented or onOrphan on
 * the sheet and then send an indexed event through the shared event support. Listeners registered
 * here get events with this workbook as the source. Unless it is built bare, the constructor adds
 * one first sheet, so getPrimarySheet then has a result.
 */
package org.fenbevo.core.plain;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.fenbevo.core.CoreException;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.ICloneData;
import org.fenbevo.core.ICommentManager;
import org.fenbevo.core.IIdentifiable;
import org.fenbevo.core.IManifest;
import org.fenbevo.core.IMeta;
import org.fenbevo.core.INotesContent;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IRelationshipEnd;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.IRevisionRepository;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSource2;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.internal.CloneData;
import org.fenbevo.core.internal.event.CoreEventSupport;
import org.fenbevo.core.io.ByteArrayStorage;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.CloneHandler;
import org.fenbevo.core.util.ObjectRefManager;
import org.fenbevo.core.util.ObjectRegistry;

public class Workbook implements IWorkbook, ICoreEventSource, ICoreEventSource2 {

    /**
     * Never null: the constructor puts in a ByteArrayStorage when none is given.
     */
    private final IStorage storage;

    private final String version;

    /**
     * List order is sheet order; index 0 is the primary sheet.
     */
    private final List<Sheet> sheets;

    private final Manifest manifest;

    private final ObjectRegistry objectRegistry;

    private final CoreEventSupport eventSupport;

    private final ObjectRefManager objectRefManager;

    private final StyleSheet styleSheet;

    private final MarkerSheet markerSheet;

    private final Meta meta;

    private final RevisionRepository revisionRepository;

    private final CommentManager commentManager;

    /**
     * Stays 0 until setModificationInfo gets a different time.
     */
    private long modifiedTime;

    private String modifiedBy;

    public Workbook() {
        this(null, null, false, null);
    }

    /**
     * The registry, event support and manifest are made before the style and marker sheets, which
     * take them as arguments.
     */
    public Workbook(IStorage storage, String version, boolean bare,
            String attachmentPathPrefix) {
        this.storage = storage == null ? new ByteArrayStorage() : storage;
        this.version = version;
        this.sheets = new ArrayList<Sheet>();
        this.manifest = new Manifest(this, attachmentPathPrefix);
        this.objectRegistry = new ObjectRegistry();
        this.eventSupport = new CoreEventSupport();
        this.objectRefManager = new ObjectRefManager(this, this.eventSupport);
        this.styleSheet = new StyleSheet(this.objectRegistry,
                this.eventSupport, this.manifest);
        this.markerSheet = new MarkerSheet(this.objectRegistry,
                this.eventSupport, this.manifest);
        this.meta = new Meta(this);
        this.revisionRepository = new RevisionRepository(this);
        this.commentManager = new CommentManager(this);
        this.modifiedTime = 0;
        this.modifiedBy = null;

        // The default sheet is added only after every field is assigned, since addSheet parents it
        // and sends an event through eventSupport.
        if (!bare && this.sheets.isEmpty()) {
            addSheet(createSheet());
        }
    }

    public IStorage getStorage() {
        return this.storage;
    }

    public ObjectRegistry getObjectRegistry() {
        return this.objectRegistry;
    }

    public CoreEventSupport getCoreEventSupport() {
        return this.eventSupport;
    }

    public ICoreEventRegistration registerCoreEventListener(String type,
            ICoreEventListener listener) {
        return this.eventSupport.registerCoreEventListener(this, type, listener);
    }

    /**
     * Only storage, event support and the reference manager can be adapted to; any other type
     * gives null.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (IStorage.class.equals(adapter))
            return adapter.cast(this.storage);

        if (ICoreEventSupport.class.equals(adapter))
            return adapter.cast(this.eventSupport);

        if (ObjectRefManager.class.equals(adapter))
            return adapter.cast(this.objectRefManager);

        return null;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }

    public String getModifiedBy() {
        return this.modifiedBy;
    }

    /**
     * Only a changed time has effect: the same time with a different name leaves modifiedBy as it
     * was and sends no event. Otherwise both fields are replaced and a "modifyTime" change with
     * the old and new times is sent.
     */
    public void setModificationInfo(long modifiedTime, String modifiedBy) {
        long oldModifiedTime = this.modifiedTime;
        if (modifiedTime == oldModifiedTime)
            return;
        this.modifiedTime = modifiedTime;
        this.modifiedBy = modifiedBy;
        getCoreEventSupport().dispatchValueChange(this, "modifyTime", //$NON-NLS-1$
                oldModifiedTime, modifiedTime);
    }

    public ITopic createTopic() {
        return new Topic(this, this.objectRegistry.createUniqueId());
    }

    public ISheet createSheet() {
        return new Sheet(this, this.objectRegistry.createUniqueId(), false);
    }

    /**
     * Each non-null end gives only its id; a null end leaves that end unset.
     */
    public IRelationship createRelationship(IRelationshipEnd end1,
            IRelationshipEnd end2) {
        Relationship r = new Relationship(this, this.objectRegistry
                .createUniqueId());
        if (end1 != null) {
            r.setEnd1Id(end1.getId());
        }
        if (end2 != null) {
            r.setEnd2Id(end2.getId());
        }
        return r;
    }

    public IRelationship createRelationship() {
        return new Relationship(this, this.objectRegistry.createUniqueId());
    }

    public IBoundary createBoundary() {
        return new Boundary(this, this.objectRegistry.createUniqueId());
    }

    public ISummary createSummary() {
        return new Summary(this, this.objectRegistry.createUniqueId());
    }

    public List<ISheet> getSheets() {
        return Collections.<ISheet> unmodifiableList(this.sheets);
    }

    /**
     * Null only when there are no sheets, as in a bare workbook or after removals.
     */
    public ISheet getPrimarySheet() {
        return this.sheets.isEmpty() ? null : this.sheets.get(0);
    }

    public void addSheet(ISheet sheet) {
        addSheet(sheet, -1);
    }

    /**
     * Accepts only this class's sheets owned by this workbook. A negative index appends, and the
     * event reports the resulting position: with two sheets, addSheet(s, -1) reports 2. The sheet
     * is parented before "sheetAdd" is sent, so listeners see it attached.
     */
    public void addSheet(ISheet sheet, int index) {
        if (sheet == null || !(sheet instanceof Sheet)
                || sheet.getOwnedWorkbook() != this)
            throw new IllegalArgumentException();

        Sheet childSheet = (Sheet) sheet;
        if (index < 0) {
            this.sheets.add(childSheet);
            index = this.sheets.size() - 1;
        } else {
            this.sheets.add(index, childSheet);
        }
        childSheet.onParented();

        getCoreEventSupport().dispatchIndexedTargetChange(this,
                "sheetAdd", childSheet, index); //$NON-NLS-1$
    }

    /**
     * A sheet not in the list is ignored and no event is sent. The index is read before removal so
     * "sheetRemove" reports where the sheet was, and the sheet is orphaned before it leaves the
     * list.
     */
    public void removeSheet(ISheet sheet) {
        if (sheet == null || !(sheet instanceof Sheet)
                || sheet.getOwnedWorkbook() != this)
            throw new IllegalArgumentException();

        Sheet childSheet = (Sheet) sheet;
        int index = this.sheets.indexOf(childSheet);
        if (index < 0)
            return;
        childSheet.onOrphan();

        this.sheets.remove(childSheet);
        getCoreEventSupport().dispatchIndexedTargetChange(this,
                "sheetRemove", childSheet, index); //$NON-NLS-1$
    }

    /**
     * A negative, equal or past-the-end source index returns silently. Example: [A,B,C] with
     * moveSheet(0,2) removes A to give [B,C], then inserts at 2 to give [B,C,A].
     */
    public void moveSheet(int sourceIndex, int targetIndex) {
        if (sourceIndex < 0)
            return;
        if (sourceIndex == targetIndex)
            return;
        if (sourceIndex >= this.sheets.size())
            return;

        Sheet childSheet = this.sheets.get(sourceIndex);

        // an out-of-range target leaves the order unchanged and dispatches no event
        if (targetIndex < 0 || targetIndex >= this.sheets.size())
            return;
        this.sheets.remove(sourceIndex);
        this.sheets.add(targetIndex, childSheet);
        // The event carries the source index.
        childSheet.onParented();

        getCoreEventSupport().dispatchIndexedTargetChange(this, "sheetMove", //$NON-NLS-1$
                childSheet, sourceIndex);
    }

    public Object getElementById(String id) {
        return this.objectRegistry.get(id);
    }

    /**
     * The source is not consulted; this behaves like getElementById.
     */
    public Object findElement(String id, IAdaptable source) {
        return this.objectRegistry.get(id);
    }

    public ITopic findTopic(String id) {
        return findTopic(id, null);
    }

    /**
     * Returns the registry entry only if it is a topic; unknown ids and other kinds give null.
     */
    public ITopic findTopic(String id, IAdaptable source) {
        IIdentifiable obj = this.objectRegistry.get(id);
        if (obj != null && obj instanceof ITopic)
            return (ITopic) obj;
        return null;
    }

    public IStyleSheet getStyleSheet() {
        return this.styleSheet;
    }

    public IManifest getManifest() {
        return this.manifest;
    }

    public IMeta getMeta() {
        return this.meta;
    }

    public IMarkerSheet getMarkerSheet() {
        return this.markerSheet;
    }

    /**
     * Only the exact, case-sensitive string "html" selects HTML content; any other value, null
     * included, gives plain content with that format passed on.
     */
    public INotesContent createNotesContent(String format) {
        return "html".equals(format) ? new HtmlNotesContent(this, format) //$NON-NLS-1$
                : new PlainNotesContent(this, format);
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * One CloneData mapper is shared by all sources. Each source is cloned from its owning
     * workbook, or from this one if it is not a workbook component, into this workbook, and the
     * source-to-clone pair is stored in the mapper.
     */
    public ICloneData clone(Collection<? extends Object> sources) {
        CloneData mapper = new CloneData(sources, null);
        for (Object source : sources) {
            IWorkbook sourceWorkbook;
            if (source instanceof IWorkbookComponent)
                sourceWorkbook = ((IWorkbookComponent) source)
                        .getOwnedWorkbook();
            else
                sourceWorkbook = this;
            CloneHandler handler = new CloneHandler(mapper).withWorkbooks(
                    sourceWorkbook, this);
            try {
                Object cloned = handler.cloneObject(source);
                mapper.put(source, cloned);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mapper;
    }

    /**
     * Wraps the topic in a one-element list and reads its clone back from the mapping.
     */
    public ITopic cloneTopic(ITopic topic) {
        return (ITopic) clone(Arrays.asList(topic)).get(topic);
    }

    public IAdaptable importElement(IAdaptable source) {
        return null;
    }

    public IResourceRef createResourceRef(String resourceType, String resourceId) {
        return new ResourceRef(this, resourceType, resourceId);
    }

    public void save() throws IOException, CoreException {
        throw new UnsupportedOperationException();
    }

    public void save(String file) throws IOException, CoreException {
        throw new UnsupportedOperationException();
    }

    public void save(OutputStream output) throws IOException, CoreException {
        throw new UnsupportedOperationException();
    }

    public void save(IOutputTarget target) throws IOException, CoreException {
        throw new UnsupportedOperationException();
    }

    public String getFile() {
        throw new UnsupportedOperationException();
    }

    public void setFile(String file) {
        throw new UnsupportedOperationException();
    }

    public void setTempStorage(IStorage storage) {
        throw new UnsupportedOperationException();
    }

    public IStorage getTempStorage() {
        throw new UnsupportedOperationException();
    }

    public void setTempLocation(String tempLocation) {
        throw new UnsupportedOperationException();
    }

    public String getTempLocation() {
        throw new UnsupportedOperationException();
    }

    public void saveTemp() throws IOException, CoreException {
    }

    public void setPassword(String password) {
    }

    public String getPassword() {
        return null;
    }

    public IRevisionRepository getRevisionRepository() {
        return this.revisionRepository;
    }

    public ICommentManager getCommentManager() {
        return this.commentManager;
    }

    /**
     * Anything that is not a workbook component, such as a String, counts as orphan; a component
     * counts as orphan only when its own isOrphan says so.
     */
    public static boolean isOrphanWorkbookComponent(Object obj) {
        if (obj instanceof IWorkbookComponent) {
            if (!((IWorkbookComponent) obj).isOrphan())
                return false;
        }
        return true;
    }

    public ICoreEventRegistration registerOnceCoreEventListener(
            String eventType, ICoreEventListener listener) {
        return this.eventSupport.registerOnceCoreEventListener(this, eventType,
                listener);
    }

    public boolean hasOnceListeners(String eventType) {
        return this.eventSupport.hasOnceListeners(this, eventType);
    }

}
