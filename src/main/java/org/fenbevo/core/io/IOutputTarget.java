package org.fenbevo.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A writable set of named entries. Opening an entry's stream replaces its content.
 */
public interface IOutputTarget {

    boolean isEntryAvailable(String entryName);

    /**
     * Returns null when the entry cannot be written.
     */
    OutputStream getEntryStream(String entryName);

    OutputStream openEntryStream(String entryName) throws IOException;

    void setEntryTime(String entryName, long time);

}
