/*
 * Declares one element of a topic extension's content tree. Each element has a name, attributes,
 * text and ordered child elements, and it can reach up to its extension and its topic. Children
 * are read, made and deleted either all together or filtered by element name.
 */
package org.fenbevo.core;

import java.util.List;
import java.util.Set;

/**
 * A named element of a topic extension's content, with attributes, text and child elements.
 */
public interface ITopicExtensionElement extends IAdaptable, IWorkbookComponent {

    ITopicExtension getExtension();

    ITopic getTopic();

    List<ITopicExtensionElement> getChildren();

    List<ITopicExtensionElement> getChildren(String elementName);

    ITopicExtensionElement createChild(String elementName);

    ITopicExtensionElement getCreatedChild(String elementName);

    ITopicExtensionElement getFirstChild(String elementName);

    ITopicExtensionElement getParent();

    /**
     * The index gives the child's position among this element's children.
     */
    void addChild(ITopicExtensionElement child, int index);

    void deleteChild(ITopicExtensionElement child);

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

}
