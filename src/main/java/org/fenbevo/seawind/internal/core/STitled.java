package org.fenbevo.seawind.internal.core;

/**
 * Read and write access to an object's title string.
 */
public interface STitled {

    String getTitle();

    void setTitle(String title);

}
