/*
 * Static helpers for reading and writing JSON objects as UTF-8 entries of input sources and output
 * targets, for searching and editing JSONArray contents, and for merging objects. All four array
 * helpers use the same match test: the same reference, or a non-null element that equals() the
 * value.
 */
package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;

public class JSON {

    /**
     * A public, mutable switch. When true, writeObject pretty-prints with an indent of 4 instead
     * of writing compact text.
     */
    public static boolean DEBUG = false;

    private JSON() {
        throw new AssertionError("Should not instantiate this class"); //$NON-NLS-1$
    }

    public static JSONObject readObject(IInputSource source, String entryPath)
            throws IOException {
        InputStream stream = source.openEntryStream(entryPath);
        InputStreamReader reader = null;
        try {
            // If building the reader throws, reader stays null and the finally block still closes
            // the raw stream.
            reader = new InputStreamReader(stream, "UTF-8"); //$NON-NLS-1$
            return new JSONObject(new JSONTokener(reader));
        } finally {
            if (reader != null) {
                reader.close();
            }
            stream.close();
        }
    }

    public static JSONObject readOrCreateObject(IInputSource source,
            String entryPath) throws IOException {
        // A missing entry yields a fresh empty object instead of an exception. An entry that
        // exists but is malformed still throws from parsing.
        if (source.hasEntry(entryPath)) {
            return readObject(source, entryPath);
        }
        return new JSONObject();
    }

    public static void writeObject(JSONObject object, IOutputTarget target,
            String entryPath) throws IOException {
        OutputStream stream = target.openEntryStream(entryPath);
        try {
            // If the writer cannot be created, the outer finally still closes the stream.
            // Otherwise, closing the writer flushes the text before the stream is closed.
            Writer writer = new OutputStreamWriter(stream, "UTF-8"); //$NON-NLS-1$
            try {
                if (DEBUG) {
                    writer.write(object.toString(4));
                } else {
                    writer.write(object.toString());
                }
            } finally {
                writer.close();
            }
        } finally {
            stream.close();
        }
    }

    public static boolean removeFirst(JSONArray array, final Object element) {
        for (int i = 0; i < array.length(); i++) {
            final Object o = array.get(i);
            if (o == element || (o != null && o.equals(element))) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    public static boolean removeAll(JSONArray array, final Object element) {
        boolean removed = false;
        // The index advances only when nothing was removed, because remove shifts later elements
        // down. For example, removing "a" from ["a","a","b"] removes at index 0 twice, then checks
        // "b" at index 0.
        for (int i = 0; i < array.length();) {
            final Object o = array.get(i);
            if (o == element || (o != null && o.equals(element))) {
                array.remove(i);
                removed = true;
                continue;
            }
            ++i;
        }
        return removed;
    }

    public static int indexOf(JSONArray array, final Object element) {
        for (int i = 0; i < array.length(); i++) {
            final Object o = array.get(i);
            if (o == element || (o != null && o.equals(element))) {
                return i;
            }
        }
        // -1 means no element matched.
        return -1;
    }

    public static boolean contains(JSONArray array, final Object element) {
        for (int i = 0; i < array.length(); i++) {
            final Object o = array.get(i);
            if (o == element || (o != null && o.equals(element))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every key of each extension into obj in argument order, so later extensions overwrite
     * earlier ones; obj itself is changed and returned. For example, extend({a:1}, {a:2,b:3})
     * gives {a:2,b:3}.
     */
    public static JSONObject extend(final JSONObject obj,
            final JSONObject... extensions) {
        for (JSONObject ext : extensions) {
            Iterator<String> keyIt = ext.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                obj.put(key, ext.get(key));
            }
        }
        return obj;
    }

}
