/*
 * Holds one topic node in memory: its title, style, position, labels, hyperlink and fold state,
 * its children grouped by a type string, and the marker refs, boundaries, summaries and extensions
 * it owns. Each setter compares the old and new value and dispatches a value-change event through
 * the owning workbook's event support only when the value really changes. Adding or removing owned
 * objects dispatches topicAdd/topicRemove or target-change events instead. A topic starts as an
 * orphan; onParented registers it in the workbook's object registry and cascades down the subtree,
 * and onOrphan undoes this in reverse order. Add and remove methods cascade to the object only
 * when this topic is itself not an orphan, so a detached subtree stays unregistered until its root
 * is attached.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IImage;
import org.fenbevo.core.INotes;
import org.fenbevo.core.INumbering;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicPath;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.core.util.IteratorProxy;
import org.fenbevo.core.util.Point;

public class Topic implements ITopic, ICoreEventSource {

    /**
     * Event type that createExtension dispatches when it appends a new extension.
     */
    public static final String ExtensionAdd = "extensionAdd";

    /**
     * Event type that deleteExtension dispatches after it removes an extension.
     */
    public static final String ExtensionRemove = "extensionRemove";

    private final Workbook ownerWorkbook;

    private final String id;

    /**
     * True from construction until onParented, and again after onOrphan; it decides whether newly
     * added owned objects are cascaded into the registry at once.
     */
    private boolean orphan;

    /**
     * Null means no title: getTitleText maps null to an empty string, while hasTitle tests for
     * null directly.
     */
    private String titleText;

    /**
     * Starts at -1; setTitleWidth stores any int without a range check.
     */
    private int titleWidth;

    /**
     * Set only through setParent; add always passes null here, so a child topic reaches its sheet
     * by walking up through parentTopic.
     */
    private Sheet parentSheet;

    private Topic parentTopic;

    /**
     * Children keyed by the type string they were added under. A type's list is created on first
     * add and is not removed when it becomes empty, so hasChildren and getChildrenTypes still
     * report that type.
     */
    private final Map<String, List<Topic>> topicLists;

    /**
     * The type under which the parent holds this topic; isAttached and isRoot compare it with
     * "attached" and "root", and remove uses it to find the sibling list.
     */
    private String type;

    private String hyperlink;

    private String structureClass;

    private String styleId;

    /**
     * Null until set; reads and writes go through copyPosition so callers never share this Point
     * object.
     */
    private Point position;

    private boolean folded;

    private final TopicPath path;

    private final Image image;

    private final Numbering numbering;

    private final Notes notes;

    private final Set<String> labels;

    /**
     * Keyed by marker id, so a topic holds at most one ref per marker id.
     */
    private final Map<String, MarkerRef> markerRefs;

    /**
     * Keyed by boundary id; addBoundary ignores a second boundary with an id already present.
     */
    private final Map<String, Boundary> boundaries;

    /**
     * Keyed by summary id, with the same duplicate rule as boundaries.
     */
    private final Map<String, Summary> summaries;

    /**
     * Kept in creation order; createExtension reuses an existing entry, so at most one extension
     * per provider name is added through it.
     */
    private final List<TopicExtension> extensions;

    private long modificationTime;

    private String modifiedBy;

    /**
     * A new topic is an orphan with no parent and no type; its path, image, numbering and notes
     * helpers are created up front and bound to this topic.
     */
    public Topic(Workbook ownerWorkbook, String id) {
        this.ownerWorkbook = ownerWorkbook;
        this.id = id;
        this.orphan = true;
        this.titleText = null;
        this.titleWidth = -1;
        this.parentSheet = null;
        this.parentTopic = null;
        this.topicLists = new HashMap<String, List<Topic>>();
        this.type = null;
        this.hyperlink = null;
        this.structureClass = null;
        this.styleId = null;
        this.position = null;
        this.folded = false;
        this.path = new TopicPath(this);
        this.image = new Image(this);
        this.numbering = new Numbering(this);
        this.notes = new Notes(this);
        this.labels = new HashSet<String>();
        this.markerRefs = new HashMap<String, MarkerRef>();
        this.boundaries = new HashMap<String, Boundary>();
        this.summaries = new HashMap<String, Summary>();
        this.extensions = new ArrayList<TopicExtension>();
        this.modifiedBy = null;
        this.modificationTime = 0;
    }

    public String getId() {
        return id;
    }

    public IWorkbook getOwnedWorkbook() {
        return ownerWorkbook;
    }

    public boolean isOrphan() {
        return orphan;
    }

    public ITopic getParent() {
        return parentTopic;
    }

    /**
     * Walks up parent topics until one holds a sheet, returning null when the chain ends without
     * one. For example, a child of a root topic held by sheet S has no sheet itself, so it asks
     * the root topic, which returns S.
     */
    public ISheet getOwnedSheet() {
        return parentSheet != null ? parentSheet
                : parentTopic == null ? null : parentTopic.getOwnedSheet();
    }

    protected Sheet getParentSheet() {
        return parentSheet;
    }

    protected Topic getParentTopic() {
        return parentTopic;
    }

    /**
     * Only assigns the three fields; it fires no event and touches no registry, so callers must
     * run onParented or onOrphan themselves.
     */
    protected void setParent(Sheet parentSheet, Topic parentTopic, String type) {
        this.parentSheet = parentSheet;
        this.parentTopic = parentTopic;
        this.type = type;
    }

    public ICoreEventSupport getCoreEventSupport() {
        return ownerWorkbook.getCoreEventSupport();
    }

    /**
     * Registers the listener with this topic as the event source, so it hears only events
     * dispatched for this topic.
     */
    public ICoreEventRegistration registerCoreEventListener(String type,
            ICoreEventListener listener) {
        return ownerWorkbook.getCoreEventSupport().registerCoreEventListener(
                this, type, listener);
    }

    public void setTitleText(String titleText) {
        String oldTitleText = this.titleText;
        // The reference check covers the case where both are null; equals covers distinct but
        // equal strings. Either way nothing changes and no event fires.
        if (oldTitleText == titleText
                || (oldTitleText != null && oldTitleText.equals(titleText)))
            return;

        this.titleText = titleText;
        getCoreEventSupport().dispatchValueChange(this,
                "titleText", oldTitleText, titleText); //$NON-NLS-1$
    }

    public String getTitleText() {
        return titleText == null ? "" : titleText; //$NON-NLS-1$
    }

    public boolean hasTitle() {
        return titleText != null;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        String oldStyleId = this.styleId;
        // Same no-change test as setTitleText, but the event is named "style" rather than
        // "styleId".
        if (styleId == oldStyleId
                || (styleId != null && styleId.equals(oldStyleId)))
            return;

        this.styleId = styleId;
        getCoreEventSupport().dispatchValueChange(this,
                "style", oldStyleId, styleId); //$NON-NLS-1$
    }

    public String getStyleType() {
        return "topic"; //$NON-NLS-1$
    }

    /**
     * Any other adapter class, including ITopic, yields null.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (ICoreEventSource.class.equals(adapter))
            return adapter.cast(this);
        if (ISheet.class.equals(adapter))
            return adapter.cast(getOwnedSheet());
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(ownerWorkbook);
        return null;
    }

    public Set<String> getLabels() {
        return Collections.unmodifiableSet(labels);
    }

    public void setLabels(Collection<String> labels) {
        // Both sides are compared as sets, so order and duplicates in the argument don't matter:
        // passing ["a", "a"] while the labels are {"a"} fires no event. The copies also give
        // listeners snapshots that later edits cannot change.
        Collection<String> oldLabels = new HashSet<String>(this.labels);
        Collection<String> newLabels = new HashSet<String>(labels);
        if (oldLabels.equals(newLabels))
            return;

        this.labels.clear();
        this.labels.addAll(labels);
        getCoreEventSupport().dispatchValueChange(this, "labels", oldLabels, //$NON-NLS-1$
                newLabels);
    }

    public void addLabel(String label) {
        if (label == null) {
            return;
        }
        // The snapshot must be taken before add mutates the set; add returning false means the
        // label was already present, so no event fires.
        Collection<String> oldLabels = new HashSet<String>(labels);
        if (!labels.add(label)) {
            return;
        }
        Collection<String> newLabels = new HashSet<String>(labels);
        getCoreEventSupport().dispatchValueChange(this, "labels", oldLabels, //$NON-NLS-1$
                newLabels);
    }

    public void removeLabel(String label) {
        if (label == null) {
            return;
        }
        // As in addLabel, the old snapshot comes before the mutation, and an absent label returns
        // without an event.
        Collection<String> oldLabels = new HashSet<String>(labels);
        if (!labels.remove(label)) {
            return;
        }
        Collection<String> newLabels = new HashSet<String>(labels);
        getCoreEventSupport().dispatchValueChange(this, "labels", oldLabels, //$NON-NLS-1$
                newLabels);
    }

    public void removeAllLabels() {
        // The snapshot is taken before the empty check, and once the set is cleared newLabels is
        // always empty.
        Collection<String> oldLabels = new HashSet<String>(labels);
        if (labels.isEmpty()) {
            return;
        }
        labels.clear();
        Collection<String> newLabels = new HashSet<String>(labels);
        getCoreEventSupport().dispatchValueChange(this, "labels", oldLabels, //$NON-NLS-1$
                newLabels);
    }

    public void setPosition(int x, int y) {
        // Any stored position, or none, differs from a fresh Point when it is null, so the first
        // call always sets the position and fires the event.
        Point oldPosition = copyPosition(this.position);
        Point newPosition = new Point(x, y);
        if (newPosition.equals(oldPosition))
            return;

        this.position = newPosition;
        getCoreEventSupport().dispatchValueChange(this, "position", //$NON-NLS-1$
                oldPosition, newPosition);
    }

    private Point copyPosition(Point p) {
        return p == null ? null : new Point(p.x, p.y);
    }

    public Point getPosition() {
        return copyPosition(position);
    }

    /**
     * A null argument clears the position; the reference test treats null-to-null as no change.
     */
    public void setPosition(Point position) {
        Point oldPosition = copyPosition(this.position);
        Point newPosition = copyPosition(position);
        if (oldPosition == newPosition
                || (oldPosition != null && oldPosition.equals(newPosition)))
            return;

        this.position = newPosition;
        getCoreEventSupport().dispatchValueChange(this, "position", //$NON-NLS-1$
                oldPosition, newPosition);
    }

    public boolean hasPosition() {
        return position != null;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public boolean isFolded() {
        return folded;
    }

    public void setFolded(boolean folded) {
        boolean oldFolded = this.folded;
        if (folded == oldFolded)
            return;

        this.folded = folded;
        // The event is named "topicFolded" and carries the old and new booleans.
        getCoreEventSupport().dispatchValueChange(this, "topicFolded", //$NON-NLS-1$
                oldFolded, folded);
    }

    public String getType() {
        return type;
    }

    public boolean isAttached() {
        return "attached".equals(type); //$NON-NLS-1$
    }

    /**
     * Concatenates the per-type lists in HashMap iteration order, so the order across types is not
     * fixed; a new list is built on each call.
     */
    public List<ITopic> getAllChildren() {
        List<ITopic> allList = new ArrayList<ITopic>();
        for (List<Topic> topicList : topicLists.values()) {
            allList.addAll(topicList);
        }
        return allList;
    }

    /**
     * The iterator reads ahead by one element, so hasNext is only a null check and next hands out
     * the cached element before fetching the following one.
     */
    public Iterator<ITopic> getAllChildrenIterator() {
        final Iterator<List<Topic>> topicListIter = topicLists.values()
                .iterator();
        return new Iterator<ITopic>() {

            Iterator<Topic> topicIter;
            ITopic next;

            {
                // The instance initializer primes the first type's list iterator and the first
                // element; with no types at all, next stays null and hasNext is false at once.
                topicIter = topicListIter.hasNext() ? topicListIter.next()
                        .iterator() : null;
                next = findNext();
            }

            // Skips empty lists by moving on to the next type's list, and returns null only when
            // every list is exhausted.
            private ITopic findNext() {
                while (topicIter != null) {
                    if (topicIter.hasNext()) {
                        return topicIter.next();
                    } else {
                        topicIter = topicListIter.hasNext() ? topicListIter
                                .next().iterator() : null;
                    }
                }
                return null;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public ITopic next() {
                ITopic n = next;
                if (n == null)
                    throw new NoSuchElementException();
                next = findNext();
                return n;
            }

            public boolean hasNext() {
                return next != null;
            }
        };
    }

    /**
     * Returns a read-only view of the live list, so later adds and removes show through it; an
     * unknown type gives an empty list.
     */
    public List<ITopic> getChildren(String type) {
        List<Topic> topicList = topicLists.get(type);
        return topicList != null ? Collections.unmodifiableList(topicList)
                : Collections.<ITopic> emptyList();
    }

    public Iterator<ITopic> getChildrenIterator(String type) {
        List<Topic> topicList = topicLists.get(type);
        return new IteratorProxy<ITopic>(topicList != null ? topicList
                .iterator() : null);
    }

    /**
     * Checks only for the key, so it stays true after the last child of that type is removed.
     */
    public boolean hasChildren(String type) {
        return topicLists.containsKey(type);
    }

    public Set<String> getChildrenTypes() {
        return topicLists.keySet();
    }

    /**
     * Children added without a type are held under "attached".
     */
    public void add(ITopic child) {
        add(child, -1, "attached"); //$NON-NLS-1$
    }

    public void add(ITopic child, String type) {
        add(child, -1, type);
    }

    /**
     * The child must be a Topic from the same workbook, or IllegalArgumentException is thrown. An
     * index of -1 appends. Otherwise ArrayList.add throws IndexOutOfBoundsException when the index
     * is past the list size. The event carries the child's position, so an append reports the
     * new last index.
     */
    public void add(ITopic child, int index, String type) {
        if (child == null
                || !(child instanceof Topic)
                || child.getOwnedWorkbook() != getOwnedWorkbook()) {
            throw new IllegalArgumentException();
        }

        Topic childTopic = (Topic) child;
        // The list for a new type is created lazily on first add.
        List<Topic> topicList = topicLists.get(type);
        if (topicList == null) {
            topicList = new ArrayList<Topic>();
            topicLists.put(type, topicList);
        }
        if (index < 0) {
            topicList.add(childTopic);
            // An append reports the new last position: a list of 3 becomes 4 long and the event
            // carries index 3.
            index = topicList.size() - 1;
        } else {
            topicList.add(index, childTopic);
        }
        // The child's parentSheet is cleared, so its sheet is found through this topic from then
        // on.
        childTopic.setParent(null, this, type);
        // If this topic is still an orphan, the child is registered later when this topic's own
        // onParented walks its children.
        if (!isOrphan()) {
            childTopic.onParented();
        }
        // The event carries the child and its index, and the child type travels as event data.
        CoreEvent event = new CoreEvent(this, "topicAdd", childTopic, index); //$NON-NLS-1$
        event.setData(type);
        getCoreEventSupport().dispatch(this, event);

    }

    public void remove(ITopic child) {
        if (child == null
                || !(child instanceof Topic)
                || child.getOwnedWorkbook() != getOwnedWorkbook()) {
            throw new IllegalArgumentException();
        }

        Topic childTopic = (Topic) child;
        String type = childTopic.getType();
        // The list is found by the child's own type, and a child not in it, for example one held
        // by another topic, returns without any change or event.
        List<Topic> topicList = topicLists.get(type);
        if (topicList == null)
            return;

        int index = topicList.indexOf(childTopic);
        if (index < 0)
            return;

        // The child is orphaned while it is still linked and listed, and only then unlinked and
        // removed; the index captured beforehand is what the event reports.
        if (!isOrphan()) {
            childTopic.onOrphan();
        }
        childTopic.setParent(null, null, null);
        topicList.remove(childTopic);
        CoreEvent event = new CoreEvent(this, "topicRemove", childTopic, //$NON-NLS-1$
                index);
        event.setData(type);
        getCoreEventSupport().dispatch(this, event);
    }

    public ITopicPath getPath() {
        return path;
    }

    /**
     * Gives the position among siblings of the same type, 0 for a topic held directly by a sheet,
     * and -1 for a topic with no parent at all.
     */
    public int getIndex() {
        if (parentTopic != null)
            return parentTopic.getChildren(type).indexOf(this);
        if (parentSheet != null)
            return 0;
        return -1;
    }

    public void setHyperlink(String hyperlink) {
        String oldHyperlink = this.hyperlink;
        if (hyperlink == oldHyperlink
                || (hyperlink != null && hyperlink.equals(oldHyperlink)))
            return;

        this.hyperlink = hyperlink;
        // The event is named "topicHyperlink".
        getCoreEventSupport().dispatchValueChange(this,
                "topicHyperlink", oldHyperlink, hyperlink); //$NON-NLS-1$
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public INotes getNotes() {
        return notes;
    }

    public INumbering getNumbering() {
        return numbering;
    }

    public boolean isRoot() {
        return "root".equals(type); //$NON-NLS-1$
    }

    /**
     * A null id or an id already present is ignored; otherwise a new MarkerRef is made for the id,
     * and the event carries the id string rather than the ref.
     */
    public void addMarker(String markerId) {
        if (markerId == null)
            return;
        if (markerRefs.containsKey(markerId))
            return;

        MarkerRef markerRef = new MarkerRef(ownerWorkbook, markerId);
        markerRefs.put(markerId, markerRef);
        markerRef.setParent(this);
        if (!isOrphan()) {
            markerRef.onParented();
        }
        getCoreEventSupport().dispatchTargetChange(this,
                "markerRefAdd", markerId); //$NON-NLS-1$
    }

    public void removeMarker(String markerId) {
        if (markerId == null)
            return;

        MarkerRef markerRef = markerRefs.get(markerId);
        if (markerRef == null)
            return;

        // The reverse of addMarker: the ref is orphaned first, then unlinked and dropped from the
        // map.
        if (!isOrphan()) {
            markerRef.onOrphan();
        }
        markerRef.setParent(null);
        markerRefs.remove(markerId);
        getCoreEventSupport().dispatchTargetChange(this,
                "markerRefRemove", markerId); //$NON-NLS-1$
    }

    public boolean hasMarker(String markerId) {
        return markerRefs.containsKey(markerId);
    }

    /**
     * Returns a copy, so callers can change the set without touching this topic's refs.
     */
    public Set<IMarkerRef> getMarkerRefs() {
        return new HashSet<IMarkerRef>(markerRefs.values());
    }

    /**
     * Rejects anything other than a Boundary from the same workbook. Presence is checked by id,
     * and the event carries the boundary object.
     */
    public void addBoundary(IBoundary boundary) {
        if (boundary == null || !(boundary instanceof Boundary)
                || boundary.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        Boundary b = (Boundary) boundary;
        if (boundaries.containsKey(b.getId()))
            return;

        boundaries.put(b.getId(), b);
        b.setParent(this);
        if (!isOrphan()) {
            b.onParented();
        }
        getCoreEventSupport().dispatchTargetChange(this,
                "boundaryAdd", b); //$NON-NLS-1$
    }

    /**
     * Presence is checked by id only; when the id is absent the call returns without an event.
     */
    public void removeBoundary(IBoundary boundary) {
        if (boundary == null || !(boundary instanceof Boundary)
                || boundary.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        Boundary b = (Boundary) boundary;
        if (!boundaries.containsKey(b.getId()))
            return;

        if (!isOrphan()) {
            b.onOrphan();
        }
        b.setParent(null);
        boundaries.remove(b.getId());
        getCoreEventSupport().dispatchTargetChange(this,
                "boundaryRemove", b); //$NON-NLS-1$
    }

    public Set<IBoundary> getBoundaries() {
        return new HashSet<IBoundary>(boundaries.values());
    }

    /**
     * Follows the same rules as addBoundary: same-workbook Summary only, keyed by id, duplicates
     * ignored.
     */
    public void addSummary(ISummary summary) {
        if (summary == null || !(summary instanceof Summary)
                || summary.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        Summary s = (Summary) summary;
        if (summaries.containsKey(s.getId()))
            return;

        summaries.put(s.getId(), s);
        s.setParent(this);
        if (!isOrphan()) {
            s.onParented();
        }
        getCoreEventSupport().dispatchTargetChange(this,
                "summaryAdd", s); //$NON-NLS-1$
    }

    /**
     * Follows the same rules as removeBoundary: orphan first, then unlink, remove by id and
     * dispatch.
     */
    public void removeSummary(ISummary summary) {
        if (summary == null || !(summary instanceof Summary)
                || summary.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        Summary s = (Summary) summary;
        if (!summaries.containsKey(s.getId()))
            return;

        if (!isOrphan()) {
            s.onOrphan();
        }
        s.setParent(null);
        summaries.remove(s.getId());
        getCoreEventSupport().dispatchTargetChange(this,
                "summaryRemove", s); //$NON-NLS-1$
    }

    public Set<ISummary> getSummaries() {
        return new HashSet<ISummary>(summaries.values());
    }

    public String getStructureClass() {
        return structureClass;
    }

    public void setStructureClass(String structureClass) {
        String oldStructureClass = this.structureClass;
        if (structureClass == oldStructureClass
                || (structureClass != null && structureClass
                        .equals(oldStructureClass)))
            return;

        this.structureClass = structureClass;
        getCoreEventSupport().dispatchValueChange(this,
                "structureClass", oldStructureClass, structureClass); //$NON-NLS-1$
    }

    public IImage getImage() {
        return image;
    }

    public int getTitleWidth() {
        return titleWidth;
    }

    public void setTitleWidth(int width) {
        int oldWidth = titleWidth;
        if (width == oldWidth)
            return;

        this.titleWidth = width;
        getCoreEventSupport().dispatchValueChange(this, "titleWidth", //$NON-NLS-1$
                oldWidth, width);
    }

    /**
     * A read-only view in creation order.
     */
    public List<ITopicExtension> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    /**
     * A linear search by provider name that returns the first match; a null name gives null.
     */
    public ITopicExtension getExtension(String providerName) {
        if (providerName == null)
            return null;

        for (TopicExtension extension : extensions) {
            if (providerName.equals(extension.getProviderName())) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Get-or-create: an existing extension for the name is returned with no event. A new one is
     * appended, registered at once if this topic is attached, and announced with ExtensionAdd. A
     * null name throws IllegalArgumentException.
     */
    public ITopicExtension createExtension(String providerName) {
        if (providerName == null)
            throw new IllegalArgumentException();

        TopicExtension extension = null;
        for (TopicExtension ext : extensions) {
            if (providerName.equals(ext.getProviderName())) {
                extension = ext;
                break;
            }
        }
        if (extension == null) {
            extension = new TopicExtension(this, providerName);
            extensions.add(extension);
            if (!isOrphan()) {
                extension.onParented();
            }
            getCoreEventSupport().dispatchTargetChange(this, ExtensionAdd,
                    extension);
        }
        return extension;
    }

    public void deleteExtension(String providerName) {
        if (providerName == null)
            return;

        // Removes only the first matching extension; removing through the iterator avoids a
        // ConcurrentModificationException during the loop.
        Iterator<TopicExtension> extIt = extensions.iterator();
        while (extIt.hasNext()) {
            TopicExtension ext = extIt.next();
            if (providerName.equals(ext.getProviderName())) {
                if (!isOrphan()) {
                    ext.onOrphan();
                }
                extIt.remove();
                getCoreEventSupport().dispatchTargetChange(this, ExtensionRemove,
                        ext);
                break;
            }
        }
    }

    public long getModifiedTime() {
        return modificationTime;
    }

    /**
     * Clears the flag and registers this topic first, then cascades downward to notes, marker
     * refs, boundaries, summaries, extensions and, recursively, every child.
     */
    protected void onParented() {
        this.orphan = false;
        ownerWorkbook.getObjectRegistry().register(this);
        notes.onParented();
        for (MarkerRef markerRef : markerRefs.values()) {
            markerRef.onParented();
        }
        for (Boundary boundary : boundaries.values()) {
            boundary.onParented();
        }
        for (Summary summary : summaries.values()) {
            summary.onParented();
        }
        for (TopicExtension ext : extensions) {
            ext.onParented();
        }
        for (String type : topicLists.keySet()) {
            for (Topic child : topicLists.get(type)) {
                child.onParented();
            }
        }
    }

    /**
     * Runs in the reverse order of onParented: children first, so the deepest topics are
     * unregistered before their parents, then the owned objects, then this topic. The flag is set
     * last, so this topic still reads as attached while the cascade runs.
     */
    protected void onOrphan() {
        for (String type : topicLists.keySet()) {
            for (Topic child : topicLists.get(type)) {
                child.onOrphan();
            }
        }
        for (TopicExtension ext : extensions) {
            ext.onOrphan();
        }
        for (Summary summary : summaries.values()) {
            summary.onOrphan();
        }
        for (Boundary boundary : boundaries.values()) {
            boundary.onOrphan();
        }
        for (MarkerRef markerRef : markerRefs.values()) {
            markerRef.onOrphan();
        }
        notes.onOrphan();
        ownerWorkbook.getObjectRegistry().unregister(this);
        this.orphan = true;
    }
}
