/*
 * Keeps one node in a tree of named elements under a topic extension, each with string attributes,
 * optional text and an ordered list of children. Children are made with createChild or
 * getCreatedChild and moved with addChild and deleteChild. Every node in the tree shares the
 * owning extension, and the workbook, sheet and topic are found through it. An orphan flag tracks
 * attachment: adding or removing a child under a non-orphan parent pushes onParented or onOrphan
 * through the child's whole subtree, and a new element stays orphan until onParented reaches it.
 */
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;

/**
 * A topic extension element is a unit of structural data that presents under
 * the topic extension node. Each topic can have multiple extension elements
 * under different name spaces, and each extension element can contain multiple
 * attributes and text content.
 */
public class TopicExtensionElement implements ITopicExtensionElement {

    /**
     * Shared by every element of the tree, since createChild passes it on unchanged; the workbook,
     * sheet and topic lookups go through it.
     */
    private final TopicExtension owner;

    private final String name;

    /**
     * getChildren wraps this list in a read-only view, so later adds and deletes show up in views
     * already handed out.
     */
    private List<TopicExtensionElement> children;

    private TopicExtensionElement parent;

    private Map<String, String> attributes;

    private String textContent;

    /**
     * True from construction; only onParented and onOrphan change it.
     */
    private boolean orphan;

    public TopicExtensionElement(TopicExtension owner, String name) {
        super();
        this.owner = owner;
        this.name = name;
        this.children = new ArrayList<TopicExtensionElement>();
        this.parent = null;
        this.attributes = new HashMap<String, String>();
        this.textContent = null;
        this.orphan = true;
    }

    /**
     * Workbook, sheet and topic come from the owner; any other adapter type gives null.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        if (ISheet.class.equals(adapter))
            return adapter.cast(owner.getOwnedSheet());
        if (ITopic.class.equals(adapter))
            return adapter.cast(getTopic());

        return null;
    }

    public IWorkbook getOwnedWorkbook() {
        return owner.getOwnedWorkbook();
    }

    public boolean isOrphan() {
        return orphan;
    }

    public ITopicExtension getExtension() {
        return owner;
    }

    public ITopic getTopic() {
        return owner.getParent();
    }

    public List<ITopicExtensionElement> getChildren() {
        return Collections
                .<ITopicExtensionElement> unmodifiableList(children);
    }

    /**
     * Builds a new list of the direct children whose name equals elementName, in child order; a
     * null name gives an empty list, where getFirstChild throws instead.
     */
    public List<ITopicExtensionElement> getChildren(String elementName) {
        List<ITopicExtensionElement> subChildren = new ArrayList<ITopicExtensionElement>(
                children.size());
        if (elementName != null) {
            for (TopicExtensionElement child : children) {
                if (elementName.equals(child.getName()))
                    subChildren.add(child);
            }
        }
        return subChildren;
    }

    /**
     * The child gets the same owner and goes to the end of the list. If this element is attached,
     * the child is marked parented at once; otherwise it stays orphan. A null name throws
     * IllegalArgumentException.
     */
    public ITopicExtensionElement createChild(String elementName) {
        if (elementName == null)
            throw new IllegalArgumentException();
        TopicExtensionElement child = new TopicExtensionElement(owner,
                elementName);
        children.add(child);
        child.setParent(this);
        if (!isOrphan()) {
            child.onParented();
        }
        return child;
    }

    /**
     * Returns the first child with this name and creates one only when none exists, so repeated
     * calls with one name return the same element.
     */
    public ITopicExtensionElement getCreatedChild(String elementName) {
        ITopicExtensionElement child = getFirstChild(elementName);
        if (child != null)
            return child;
        else
            return createChild(elementName);
    }

    public ITopicExtensionElement getFirstChild(String elementName) {
        if (elementName == null)
            throw new IllegalArgumentException();
        for (TopicExtensionElement child : children) {
            if (elementName.equals(child.getName()))
                return child;
        }
        return null;
    }

    public ITopicExtensionElement getParent() {
        return parent;
    }

    protected void setParent(TopicExtensionElement parent) {
        this.parent = parent;
    }

    /**
     * Only elements of this class from the same workbook are accepted, otherwise
     * IllegalArgumentException. The child is first removed from its old parent, then inserted, and
     * the index is checked against the list after that removal. Example: children [a,b,c],
     * addChild(a, 2) removes a to give [b,c], 2 is not below size 2, so a is appended: [b,c,a]. An
     * index of -1 also appends.
     */
    public void addChild(ITopicExtensionElement child, int index) {
        if (child != null && child instanceof TopicExtensionElement
                && child.getOwnedWorkbook() == getOwnedWorkbook()) {
            TopicExtensionElement c = (TopicExtensionElement) child;
            ITopicExtensionElement oldParent = c.getParent();
            if (oldParent != null) {
                oldParent.deleteChild(c);
            }
            if (index >= 0 && index < children.size()) {
                children.add(index, c);
            } else {
                children.add(c);
            }
            if (!isOrphan()) {
                c.onParented();
            }
            c.setParent(this);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Uses the same type and workbook check as addChild. An element that is not a direct child of
     * this one is ignored without error. When this element is attached, the child's subtree is
     * marked orphan before it leaves the list.
     */
    public void deleteChild(ITopicExtensionElement child) {
        if (child != null && child instanceof TopicExtensionElement
                && child.getOwnedWorkbook() == getOwnedWorkbook()) {
            TopicExtensionElement c = (TopicExtensionElement) child;
            if (c.getParent() == this && children.contains(c)) {
                if (!isOrphan()) {
                    c.onOrphan();
                }
                children.remove(c);
                c.setParent(null);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Removes through the iterator so the list can shrink during the walk without a
     * ConcurrentModificationException. Each removed child is orphaned when this element is
     * attached, and its parent is cleared. A null name throws.
     */
    public void deleteChildren(String elementName) {
        if (elementName == null)
            throw new IllegalArgumentException();
        Iterator<TopicExtensionElement> childIt = children.iterator();
        while (childIt.hasNext()) {
            TopicExtensionElement c = childIt.next();
            if (elementName.equals(c.getName())) {
                if (!isOrphan()) {
                    c.onOrphan();
                }
                childIt.remove();
                c.setParent(null);
            }
        }
    }

    /**
     * The list is cleared only after the loop, because removing inside a for-each would break the
     * iteration.
     */
    public void deleteChildren() {
        for (TopicExtensionElement child : children) {
            if (!isOrphan()) {
                child.onOrphan();
            }
            child.setParent(null);
        }
        children.clear();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the map's live key set, so it reflects later setAttribute calls; its order is
     * unspecified.
     */
    public Set<String> getAttributeKeys() {
        return attributes.keySet();
    }

    public String getAttribute(String attrName) {
        if (attrName == null)
            return null;
        return attributes.get(attrName);
    }

    /**
     * A null name is ignored. A null value removes the key, so getAttribute then returns null, as
     * it does for a name that was never set.
     */
    public void setAttribute(String attrName, String attrValue) {
        if (attrName == null)
            return;
        if (attrValue == null) {
            attributes.remove(attrName);
        } else {
            attributes.put(attrName, attrValue);
        }
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String text) {
        this.textContent = text;
    }

    /**
     * Marks itself before its children, so attachment spreads top-down over the whole subtree.
     */
    protected void onParented() {
        this.orphan = false;
        for (TopicExtensionElement child : children) {
            child.onParented();
        }
    }

    /**
     * Children are orphaned before this element, so detachment runs bottom-up.
     */
    protected void onOrphan() {
        for (TopicExtensionElement child : children) {
            child.onOrphan();
        }
        this.orphan = true;
    }

}
