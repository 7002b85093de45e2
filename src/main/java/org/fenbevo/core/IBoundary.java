package org.fenbevo.core;

/**
 * A boundary drawn around a topic.
 */
public interface IBoundary extends IIdentifiable, IWorkbookComponent {

}
