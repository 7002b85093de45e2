package org.fenbevo.core;

/**
 * A reference to a resource of a given type, such as a file entry, by its id.
 */
public interface IResourceRef extends IAdaptable, IWorkbookComponent {

    String getType();

    String getResourceId();

    /**
     * Returns null when the type is unknown or the resource is missing.
     */
    Object getResource();

}
