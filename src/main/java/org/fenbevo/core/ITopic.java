/*
 * Declares a mind-map node that is both an identifiable workbook part and a possible relationship
 * end. A topic carries a title, style, labels, position, folding, hyperlink, notes, numbering,
 * markers, boundaries, summaries, an image and per-provider extensions. Children sit in separate
 * lists by type: getAllChildren spans every type, while getChildren, getChildrenIterator and
 * hasChildren work on one. getParent, getPath and getIndex place the topic within its tree.
 */
package org.fenbevo.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.core.util.Point;

/**
 * A node of a mind map. Its children are kept in ordered lists by type, such as "attached".
 */
public interface ITopic extends IIdentifiable, IRelationshipEnd, IWorkbookComponent,
        IAdaptable {

    ITopic getParent();

    void setTitleText(String titleText);

    String getTitleText();

    boolean hasTitle();

    String getStyleId();

    void setStyleId(String styleId);

    String getStyleType();

    Set<String> getLabels();

    void setLabels(Collection<String> labels);

    void addLabel(String label);

    void removeLabel(String label);

    void removeAllLabels();

    void setPosition(int x, int y);

    /**
     * Does the same job as the int overload, but takes the position as a Point.
     */
    void setPosition(Point position);

    Point getPosition();

    boolean hasPosition();

    boolean isFolded();

    void setFolded(boolean folded);

    String getType();

    boolean isAttached();

    boolean isRoot();

    List<ITopic> getAllChildren();

    Iterator<ITopic> getAllChildrenIterator();

    List<ITopic> getChildren(String type);

    Iterator<ITopic> getChildrenIterator(String type);

    boolean hasChildren(String type);

    Set<String> getChildrenTypes();

    void add(ITopic child);

    void add(ITopic child, String type);

    /**
     * Places the child at an index within the list of the given type; the other two add overloads
     * take no index.
     */
    void add(ITopic child, int index, String type);

    void remove(ITopic child);

    /**
     * The returned path lists ancestors root first and ends at the workbook, so it can test
     * descent with contains or isDescendentOf.
     */
    ITopicPath getPath();

    int getIndex();

    void setHyperlink(String hyperlink);

    String getHyperlink();

    INotes getNotes();

    INumbering getNumbering();

    /**
     * Markers are added and removed by marker id, while getMarkerRefs returns them as IMarkerRef
     * objects.
     */
    void addMarker(String markerId);

    void removeMarker(String markerId);

    boolean hasMarker(String markerId);

    Set<IMarkerRef> getMarkerRefs();

    void addBoundary(IBoundary boundary);

    void removeBoundary(IBoundary boundary);

    Set<IBoundary> getBoundaries();

    void addSummary(ISummary summary);

    void removeSummary(ISummary summary);

    Set<ISummary> getSummaries();

    String getStructureClass();

    void setStructureClass(String structureClass);

    IImage getImage();

    int getTitleWidth();

    void setTitleWidth(int width);

    List<ITopicExtension> getExtensions();

    ITopicExtension getExtension(String providerName);

    /**
     * Extensions are keyed by provider name: createExtension makes one for a provider,
     * getExtension looks it up, and deleteExtension removes it.
     */
    ITopicExtension createExtension(String providerName);

    void deleteExtension(String providerName);

    long getModifiedTime();

    String getModifiedBy();

}
