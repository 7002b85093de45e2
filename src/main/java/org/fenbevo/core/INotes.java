package org.fenbevo.core;

/**
 * The notes of a topic, one content per format.
 */
public interface INotes extends IAdaptable, IWorkbookComponent {

    ITopic getParent();

    ISheet getOwnedSheet();

    boolean isEmpty();

    /**
     * A null content removes the format's content.
     */
    void setContent(String format, INotesContent content);

    INotesContent getContent(String format);

}
