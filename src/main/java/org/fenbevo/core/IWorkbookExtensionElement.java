/*
 * Declares one element of a workbook extension's content tree. Each element has a name,
 * attributes, text and ordered child elements, and it can reach up to its extension. It also
 * carries a resource path and an object id, which the topic-extension element does not have.
 * Children are read, made and deleted either all together or filtered by element name.
 */
package org.fenbevo.core;

import java.util.List;
import java.util.Set;

/**
 * A named element of a workbook extension's content, with attributes, text and child elements.
 */
public interface IWorkbookExtensionElement extends IAdaptable, IWorkbookComponent {

    IWorkbookExtension getExtension();

    List<IWorkbookExtensionElement> getChildren();

    List<IWorkbookExtensionElement> getChildren(String elementName);

    IWorkbookExtensionElement createChild(String elementName);

    IWorkbookExtensionElement getCreatedChild(String elementName);

    IWorkbookExtensionElement getFirstChild(String elementName);

    IWorkbookExtensionElement getParent();

    /**
     * The index gives the child's position among this element's children.
     */
    void addChild(IWorkbookExtensionElement child, int index);

    void deleteChild(IWorkbookExtensionElement child);

    /**
     * Removes only the children with that element name; the no-argument overload below removes
     * them all.
     */
    void deleteChildren(String elementName);

    void deleteChildren();

    String getName();

    Set<String> getAttributeKeys();

    String getAttribute(String attrName);

    void setAttribute(String attrName, String attrValue);

    String getTextContent();

    void setTextContent(String text);

    /**
     * Stored separately from the attributes and read back through getResourcePath.
     */
    void setResourcePath(String resourcePath);

    String getResourcePath();

    void setObjectId(String objectId);

    String getObjectId();

}
