/*
 * Copies topics into a target workbook by rebuilding each one through the target's factory
 * methods. withWorkbooks must set both workbooks before cloneObject runs. cloneObject returns a
 * copy already held in the clone data; otherwise it copies only a topic owned by the source
 * workbook. cloneTopic copies the topic's own fields, notes, numbering, extensions, boundaries and
 * summaries, then recurses into each children type, so the copied tree keeps its shape and order.
 */
package org.fenbevo.core.util;

import java.io.IOException;

import org.fenbevo.core.ICloneData;
import org.fenbevo.core.INotesContent;
import org.fenbevo.core.INumbering;
import org.fenbevo.core.IPlainNotesContent;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.marker.IMarkerRef;

/**
 * Copies objects from a source workbook into a target workbook. A topic is copied with its whole
 * subtree and the parts it holds; every copy gets a new id. Other objects are not copied.
 */
public class CloneHandler {

    /**
     * Only these notes formats are copied; content in any other format is left behind.
     */
    private static final String[] NOTES_FORMATS = { "plain", "html" }; //$NON-NLS-1$ //$NON-NLS-2$

    private final ICloneData data;

    private IWorkbook sourceWorkbook;

    private IWorkbook targetWorkbook;

    public CloneHandler(ICloneData data) {
        this.data = data;
    }

    public CloneHandler withWorkbooks(IWorkbook sourceWorkbook, IWorkbook targetWorkbook) {
        this.sourceWorkbook = sourceWorkbook;
        this.targetWorkbook = targetWorkbook;
        return this;
    }

    /**
     * Returns the copy, the one already made when the data holds it, or null for an object this
     * handler cannot copy: anything but a topic of the source workbook.
     */
    public Object cloneObject(Object source) throws IOException {
        Object copy = data.get(source);
        if (copy != null)
            return copy;
        if (source instanceof ITopic
                && ((ITopic) source).getOwnedWorkbook() == sourceWorkbook)
            return cloneTopic((ITopic) source);
        return null;
    }

    private ITopic cloneTopic(ITopic source) {
        ITopic topic = targetWorkbook.createTopic();
        // An untitled source leaves the new topic's default title in place.
        if (source.hasTitle())
            topic.setTitleText(source.getTitleText());
        topic.setLabels(source.getLabels());
        for (IMarkerRef markerRef : source.getMarkerRefs()) {
            // Only the marker id is carried over; no marker is created in the target.
            topic.addMarker(markerRef.getMarkerId());
        }
        topic.setHyperlink(source.getHyperlink());
        topic.setPosition(source.getPosition());
        topic.setFolded(source.isFolded());
        topic.setStructureClass(source.getStructureClass());
        topic.setStyleId(source.getStyleId());
        topic.setTitleWidth(source.getTitleWidth());
        for (String format : NOTES_FORMATS) {
            INotesContent content = source.getNotes().getContent(format);
            if (content != null) {
                // The target creates content for the source's own format. The cast below expects
                // the target's content for a plain source to be IPlainNotesContent. Any other
                // content gets a copy with no text set.
                INotesContent copy = targetWorkbook.createNotesContent(content.getFormat());
                if (content instanceof IPlainNotesContent)
                    ((IPlainNotesContent) copy).setTextContent(
                            ((IPlainNotesContent) content).getTextContent());
                topic.getNotes().setContent(format, copy);
            }
        }
        INumbering numbering = source.getNumbering();
        topic.getNumbering().setFormat(numbering.getNumberFormat());
        topic.getNumbering().setPrefix(numbering.getPrefix());
        topic.getNumbering().setSuffix(numbering.getSuffix());
        topic.getNumbering().setSeparator(numbering.getSeparator());
        topic.getNumbering().setPrependsParentNumbers(numbering.prependsParentNumbers());
        for (ITopicExtension extension : source.getExtensions()) {
            ITopicExtension copy = topic.createExtension(extension.getProviderName());
            cloneElement(extension.getContent(), copy.getContent());
            for (IResourceRef ref : extension.getResourceRefs()) {
                // Each new ref has the same type and resource id; the resource itself is not
                // copied.
                copy.addResourceRef(targetWorkbook.createResourceRef(ref.getType(),
                        ref.getResourceId()));
            }
        }
        for (int i = 0; i < source.getBoundaries().size(); i++) {
            // Only the number of boundaries and summaries carries over: each source one becomes a
            // fresh one from the target.
            topic.addBoundary(targetWorkbook.createBoundary());
        }
        for (int i = 0; i < source.getSummaries().size(); i++) {
            topic.addSummary(targetWorkbook.createSummary());
        }
        for (String type : source.getChildrenTypes()) {
            for (ITopic child : source.getChildren(type)) {
                // One recursive call per tree level; children keep their type and their order
                // within it.
                topic.add(cloneTopic(child), type);
            }
        }
        return topic;
    }

    private void cloneElement(ITopicExtensionElement source, ITopicExtensionElement target) {
        // Copies attributes and text, then creates a same-named child for each source child and
        // fills it recursively, to any depth.
        for (String key : source.getAttributeKeys()) {
            target.setAttribute(key, source.getAttribute(key));
        }
        target.setTextContent(source.getTextContent());
        for (ITopicExtensionElement child : source.getChildren()) {
            cloneElement(child, target.createChild(child.getName()));
        }
    }

}
