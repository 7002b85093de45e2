package org.fenbevo.core.io;

/**
 * A place where entries are kept, read through its input source and written through its output
 * target.
 */
public interface IStorage {

    IInputSource getInputSource();

    IOutputTarget getOutputTarget();

}
