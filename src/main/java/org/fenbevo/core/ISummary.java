package org.fenbevo.core;

/**
 * A summary attached to a topic.
 */
public interface ISummary extends IIdentifiable, IWorkbookComponent {

}
