package org.fenbevo.core;

/**
 * A checked failure of a core operation.
 */
public class CoreException extends Exception {

    private static final long serialVersionUID = 1L;

}
