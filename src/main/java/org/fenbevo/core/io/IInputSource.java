package org.fenbevo.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A readable set of named entries, such as the files of a storage.
 */
public interface IInputSource {

    boolean hasEntry(String entryName);

    Iterator<String> getEntries();

    boolean isEntryAvailable(String entryName);

    /**
     * Returns null when the entry cannot be read.
     */
    InputStream getEntryStream(String entryName);

    InputStream openEntryStream(String entryName) throws IOException;

    /**
     * Returns -1 when the entry is absent.
     */
    long getEntrySize(String entryName);

    /**
     * Returns -1 when the entry is absent.
     */
    long getEntryTime(String entryName);

}
