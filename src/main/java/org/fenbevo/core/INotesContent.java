package org.fenbevo.core;

/**
 * The notes of a topic in one format.
 */
public interface INotesContent extends IAdaptable, IWorkbookComponent {

    String getFormat();

    INotes getParent();

}
