/*
 * Models a named node in a tree of extension data, with string attributes, optional text and
 * ordered children, all owned by one workbook extension. Children are made with createChild or
 * moved in with addChild, which first takes them from any earlier parent; deleteChild and the
 * deleteChildren variants take them out again and clear their parent link. Each element has an
 * orphan flag that onParented and onOrphan set for the whole subtree, and any child added to or
 * removed from an attached element gets the matching call. Object id and resource path are stored
 * as ordinary attributes under fixed keys.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionElement;

public class WorkbookExtensionElement implements IWorkbookExtensionElement {

    public static final String OBJECT_ID = "object-id"; //$NON-NLS-1$

    public static final String RESOURCE_PATH = "resource-path"; //$NON-NLS-1$

    private final WorkbookExtension owner;

    private final String name;

    private WorkbookExtensionElement parent;

    private Map<String, String> attributes;

    private String textContent;

    private boolean orphan;

    private List<WorkbookExtensionElement> children;

    public WorkbookExtensionElement(WorkbookExtension owner, String name) {
        this.owner = owner;
        this.name = name;
        this.children = new ArrayList<WorkbookExtensionElement>();
        this.parent = null;
        this.attributes = new HashMap<String, String>();
        this.textContent = null;
        // Elements start detached and with no parent; createChild or addChild links them in.
        this.orphan = true;
    }

    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        return null;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#getOwnedWorkbook()
     */
    public IWorkbook getOwnedWorkbook() {
        // The workbook comes from the owning extension, so elements made with the same owner
        // report the same workbook instance, which the identity checks in addChild and deleteChild
        // rely on.
        return owner.getOwnedWorkbook();
    }

    public boolean isOrphan() {
        return orphan;
    }

    public IWorkbookExtension getExtension() {
        return owner;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#getChildren()
     */
    public List<IWorkbookExtensionElement> getChildren() {
        // Read-only view over the live children list, so it reflects later changes.
        return Collections
                .<IWorkbookExtensionElement> unmodifiableList(children);
    }

    public List<IWorkbookExtensionElement> getChildren(String elementName) {
        // Returns a new, modifiable list of the matching children in their order; a null name
        // gives an empty list rather than an error.
        List<IWorkbookExtensionElement> eles = new ArrayList<IWorkbookExtensionElement>(
                children.size());
        if (elementName != null) {
            for (IWorkbookExtensionElement e : children) {
                if (elementName.equals(e.getName()))
                    eles.add(e);
            }
        }
        return eles;
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#createChild(java.lang.String)
     */
    public IWorkbookExtensionElement createChild(String elementName) {
        if (elementName == null)
            throw new IllegalArgumentException();
        // The child shares this element's owner, so it passes the same-workbook checks later.
        WorkbookExtensionElement child = new WorkbookExtensionElement(owner,
                elementName);
        children.add(child);
        child.setParent(this);
        // If this element is already attached, the new child and its subtree become attached at
        // once.
        if (!isOrphan())
            child.onParented();
        return child;
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#getCreatedChild(java.lang.String
     * )
     */
    public IWorkbookExtensionElement getCreatedChild(String elementName) {
        // Get-or-create: the first existing child with that name is reused, so repeated calls
        // return the same element; a null name throws from getFirstChild.
        IWorkbookExtensionElement child = getFirstChild(elementName);
        if (child != null)
            return child;
        return createChild(elementName);
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#getFirstChild(java.lang.String)
     */
    public IWorkbookExtensionElement getFirstChild(String elementName) {
        if (elementName == null)
            throw new IllegalArgumentException();
        for (WorkbookExtensionElement child : children) {
            if (elementName.equals(child.getName()))
                return child;
        }
        return null;
    }

    protected void setParent(WorkbookExtensionElement parent) {
        this.parent = parent;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#getParent()
     */
    public IWorkbookExtensionElement getParent() {
        return parent;
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#addChild(org.fenbevo.core.IWorkbookExtensionElement
     * , int)
     */
    public void addChild(IWorkbookExtensionElement child, int index) {
        // Rejects null, other implementations and elements from a different workbook instance.
        if (child == null || !(child instanceof WorkbookExtensionElement)
                || child.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        WorkbookExtensionElement c = (WorkbookExtensionElement) child;
        IWorkbookExtensionElement oldParent = c.getParent();
        // The child is first taken out of its old parent, which also detaches it if that parent
        // was attached, so it leaves the old list before joining this one.
        if (oldParent != null)
            oldParent.deleteChild(c);

        // An out-of-range index appends: with three children, index 5 or -1 puts the child at the
        // end, while index 1 inserts it before the current second child.
        if (index < 0 || index >= children.size())
            children.add(c);
        else
            children.add(index, c);

        // The child is attached here when this element is attached; its parent link is set just
        // after.
        if (!isOrphan())
            c.onParented();
        c.setParent(this);
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#deleteChild(org.fenbevo.core.IWorkbookExtensionElement
     * )
     */
    public void deleteChild(IWorkbookExtensionElement child) {
        if (child == null || !(child instanceof WorkbookExtensionElement)
                || child.getOwnedWorkbook() != getOwnedWorkbook())
            throw new IllegalArgumentException();

        WorkbookExtensionElement c = (WorkbookExtensionElement) child;
        // A child not held by this element is ignored silently, whether its parent link points
        // elsewhere or it is missing from the list.
        if (c.getParent() != this || !children.contains(c))
            return;
        // The child is detached before it leaves the list, so onOrphan runs while it is still
        // linked into the tree.
        if (!isOrphan())
            c.onOrphan();
        children.remove(c);
        c.setParent(null);
    }

    public void deleteChildren(String elementName) {
        if (elementName == null)
            throw new IllegalArgumentException();
        // Removal goes through the iterator so the list can shrink during the scan without a
        // ConcurrentModificationException; every child with the name is removed, not just the
        // first.
        Iterator<WorkbookExtensionElement> childIt = children.iterator();
        while (childIt.hasNext()) {
            WorkbookExtensionElement c = childIt.next();
            if (elementName.equals(c.getName())) {
                if (!isOrphan())
                    c.onOrphan();
                childIt.remove();
                c.setParent(null);
            }
        }
    }

    public void deleteChildren() {
        // Each child is detached and unlinked in turn, and the list is cleared only after the
        // loop, since removing inside a for-each would fail.
        for (WorkbookExtensionElement child : children) {
            if (!isOrphan())
                child.onOrphan();
            child.setParent(null);
        }
        children.clear();
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#getName()
     */
    public String getName() {
        return name;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#getAttributeKeys()
     */
    public Set<String> getAttributeKeys() {
        // Returns the map's live key set, so it reflects later changes, and removing a key through
        // it removes that attribute.
        return attributes.keySet();
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#getAttribute(java.lang.String)
     */
    public String getAttribute(String attrName) {
        if (attrName == null)
            return null;
        return attributes.get(attrName);
    }

    /*
     * @see
     * org.fenbevo.core.IWorkbookExtensionElement#setAttribute(java.lang.String,
     * java.lang.String)
     */
    public void setAttribute(String attrName, String attrValue) {
        // A null name is ignored, and a null value deletes the attribute instead of storing null,
        // so getAttribute returns null in both cases.
        if (attrName == null)
            return;
        if (attrValue == null)
            attributes.remove(attrName);
        else
            attributes.put(attrName, attrValue);
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#getTextContent()
     */
    public String getTextContent() {
        return textContent;
    }

    /*
     * @see org.fenbevo.core.IWorkbookExtensionElement#setTextContent(java.lang.
     * String)
     */
    public void setTextContent(String text) {
        this.textContent = text;
    }

    public void setResourcePath(String resourcePath) {
        setAttribute(RESOURCE_PATH, resourcePath);
    }

    public String getResourcePath() {
        return getAttribute(RESOURCE_PATH);
    }

    public void setObjectId(String objectId) {
        setAttribute(OBJECT_ID, objectId);
    }

    public String getObjectId() {
        return getAttribute(OBJECT_ID);
    }

    /**
     * Clears the flag first, then recurses so the whole subtree becomes attached.
     */
    protected void onParented() {
        this.orphan = false;
        for (WorkbookExtensionElement e : children)
            e.onParented();
    }

    /**
     * Children are detached before this element, the reverse of onParented.
     */
    protected void onOrphan() {
        for (WorkbookExtensionElement e : children)
            e.onOrphan();
        this.orphan = true;
    }

}
