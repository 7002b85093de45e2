package org.fenbevo.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for file paths and streams.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * The part after the last slash or backslash: "a/b.png" gives "b.png".
     */
    public static String getFileName(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /**
     * Copies everything from in to out, closing both afterwards when close is true.
     */
    public static void transfer(InputStream in, OutputStream out, boolean close)
            throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            if (close) {
                in.close();
                out.close();
            }
        }
    }

}
