package org.fenbevo.core;

/**
 * The list of files a workbook holds, by path.
 */
public interface IManifest {

    /**
     * Returns null when there is no entry at the path.
     */
    IFileEntry getFileEntry(String path);

    IFileEntry createFileEntry(String path);

}
