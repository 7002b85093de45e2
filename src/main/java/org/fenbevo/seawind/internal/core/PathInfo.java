/*
 * Splits the name from FileUtils.getFileName at its last dot. For example, a name a.b.png gives
 * hash a.b and extension .png, keeping the dot; a name with no dot gives an empty extension.
 */
package org.fenbevo.seawind.internal.core;

import org.fenbevo.core.util.FileUtils;

public class PathInfo {

    public String hash, extension;

    public PathInfo(String path) {
        String name = FileUtils.getFileName(path);
        int i = name.lastIndexOf('.');
        if (i < 0) {
            hash = name;
            extension = ""; //$NON-NLS-1$
        } else {
            hash = name.substring(0, i);
            extension = name.substring(i);
        }
    }

}
