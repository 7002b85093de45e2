/*
 * Holds one notes content per rich-content format for a single topic, and keeps each content's
 * parent link and orphan state in step with these notes. Orphan state, sheet and workbook all come
 * from the owning topic. setContent detaches the replaced content, attaches the new one and then
 * fires a "topicNotes" change on the owning topic. onParented and onOrphan pass the topic's attach
 * and detach down to every stored NotesContent.
 */
package org.fenbevo.core.plain;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.fenbevo.core.INotes;
import org.fenbevo.core.INotesContent;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;

/**
 * 
 * A plain Workbook-based implementation of {@link INotes}.
 * 
 */
public class Notes implements INotes {

    private final Topic ownerTopic;

    /**
     * &lt;String (rich content format), INotesContent&gt;
     * 
     * @see #getContent(String)
     * @see #setContent(String, INotesContent)
     */
    private final Map<String, INotesContent> contentMap;

    public Notes(Topic ownerTopic) {
        this.ownerTopic = ownerTopic;
        this.contentMap = new HashMap<String, INotesContent>();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (IWorkbook.class.equals(adapter))
            return adapter.cast(getOwnedWorkbook());
        if (ISheet.class.equals(adapter))
            return adapter.cast(getOwnedSheet());
        if (ITopic.class.equals(adapter))
            return adapter.cast(getParent());
        return null;
    }

    @Override
    public ITopic getParent() {
        return ownerTopic;
    }

    @Override
    public ISheet getOwnedSheet() {
        return ownerTopic.getOwnedSheet();
    }

    @Override
    public IWorkbook getOwnedWorkbook() {
        return ownerTopic.getOwnedWorkbook();
    }

    @Override
    public boolean isOrphan() {
        return ownerTopic.isOrphan();
    }

    @Override
    public boolean isEmpty() {
        return contentMap.isEmpty();
    }

    @Override
    public void setContent(String format, INotesContent content) {
        // Null formats are refused, so the map never holds a null key and getContent(null) always
        // finds nothing.
        if (format == null)
            throw new IllegalArgumentException("'format' is null"); //$NON-NLS-1$

        INotesContent oldContent = contentMap.get(format);
        // Setting the same or an equal content does nothing, so no lifecycle call or event
        // happens.
        if (content == oldContent
                || (content != null && content.equals(oldContent)))
            return;

        // The old content is marked orphan only while these notes are attached, matching the
        // onParented call further down for the new content.
        if (!isOrphan() && oldContent != null
                && (oldContent instanceof NotesContent)) {
            ((NotesContent) oldContent).onOrphan();
        }

        // The old content's parent link is cleared even when these notes are themselves orphaned.
        if (oldContent instanceof NotesContent)
            ((NotesContent) oldContent).setParent(null);
        if (content == null) {
            contentMap.remove(format);
        } else {
            contentMap.put(format, content);
            if (content instanceof NotesContent)
                ((NotesContent) content).setParent(this);
        }

        // The new content is marked attached only after it is stored and given its parent; under
        // an orphaned topic it stays orphaned until onParented runs here.
        if (!isOrphan() && content != null && (content instanceof NotesContent))
            ((NotesContent) content).onParented();

        // Old or new content may be null here, when a format is set for the first time or removed.
        ownerTopic.getCoreEventSupport().dispatchTargetValueChange(ownerTopic,
                "topicNotes", format, oldContent, content); //$NON-NLS-1$
    }

    @Override
    public INotesContent getContent(String format) {
        return contentMap.get(format);
    }

    protected void onParented() {
        Collection<INotesContent> contents = contentMap.values();
        // Contents of other INotesContent types are stored but get no lifecycle calls.
        for (INotesContent content : contents) {
            if (content instanceof NotesContent) {
                ((NotesContent) content).onParented();
            }
        }
    }

    protected void onOrphan() {
        Collection<INotesContent> contents = contentMap.values();
        for (INotesContent content : contents) {
            if (content instanceof NotesContent) {
                ((NotesContent) content).onOrphan();
            }
        }
    }

}
