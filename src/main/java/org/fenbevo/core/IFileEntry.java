package org.fenbevo.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file kept in a workbook's manifest.
 */
public interface IFileEntry {

    InputStream openInputStream() throws IOException;

    /**
     * Replaces the entry's content with what is written.
     */
    OutputStream openOutputStream() throws IOException;

    boolean isDirectory();

}
