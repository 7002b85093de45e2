/*
 * Keeps named byte arrays in memory, with a parallel map of write times, and exposes them through
 * one IInputSource and one IOutputTarget that share the maps. Writing an entry returns a
 * ByteArrayOutputStream whose close stores the bytes and the current time. Reading gives a
 * ByteArrayInputStream over the stored bytes. A missing entry reads as null or -1 from the get
 * methods and as an IOException from openEntryStream.
 */
package org.fenbevo.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Storage that keeps its entries as byte arrays in memory. An entry written through an output
 * stream is stored when the stream is closed.
 */
public class ByteArrayStorage implements IStorage {

    /**
     * Insertion order is kept, so getEntries lists names in first-write order. Rewriting a name
     * keeps its place.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /**
     * Set together with entries on close; setEntryTime can overwrite a value later.
     */
    private final Map<String, Long> times = new LinkedHashMap<String, Long>();

    private final IInputSource inputSource = new IInputSource() {

        public boolean hasEntry(String entryName) {
            return entries.containsKey(entryName);
        }

        public Iterator<String> getEntries() {
            // Returns an iterator over a copy of the names, so entries written while iterating do
            // not disturb it.
            return new ArrayList<String>(entries.keySet()).iterator();
        }

        public boolean isEntryAvailable(String entryName) {
            return hasEntry(entryName);
        }

        public InputStream getEntryStream(String entryName) {
            byte[] bytes = entries.get(entryName);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        public InputStream openEntryStream(String entryName) throws IOException {
            InputStream stream = getEntryStream(entryName);
            if (stream == null)
                throw new IOException("No such entry: " + entryName); //$NON-NLS-1$
            return stream;
        }

        public long getEntrySize(String entryName) {
            byte[] bytes = entries.get(entryName);
            // Returns -1 for a missing entry, while an empty entry gives 0.
            return bytes == null ? -1 : bytes.length;
        }

        public long getEntryTime(String entryName) {
            Long time = times.get(entryName);
            return time == null ? -1 : time;
        }

    };

    private final IOutputTarget outputTarget = new IOutputTarget() {

        public boolean isEntryAvailable(String entryName) {
            // Any non-null name is accepted for writing, whether or not it already exists.
            return entryName != null;
        }

        public OutputStream getEntryStream(final String entryName) {
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    entries.put(entryName, toByteArray());
                    times.put(entryName, System.currentTimeMillis());
                }
            };
        }

        public OutputStream openEntryStream(String entryName) {
            return getEntryStream(entryName);
        }

        public void setEntryTime(String entryName, long time) {
            // Times are kept only for written entries, so a name that was never closed is ignored.
            if (entries.containsKey(entryName))
                times.put(entryName, time);
        }

    };

    public IInputSource getInputSource() {
        return inputSource;
    }

    public IOutputTarget getOutputTarget() {
        return outputTarget;
    }

}
