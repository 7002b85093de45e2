package org.fenbevo.core.marker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a marker's image, kept under the markers folder.
 */
public abstract class AbstractMarkerResource {

    private final IMarker marker;

    private final String mainPath;

    /**
     * A null main path puts the markers folder at the top.
     */
    public AbstractMarkerResource(IMarker marker, String mainPath) {
        this.marker = marker;
        this.mainPath = mainPath;
    }

    public String getPath() {
        return marker.getResourcePath();
    }

    /**
     * For example, "a.png" gives "markers/a.png", or "main/markers/a.png" under main path "main".
     */
    public String getFullPath() {
        String folder = "markers/"; //$NON-NLS-1$
        return (mainPath == null ? folder : mainPath + "/" + folder) + getPath(); //$NON-NLS-1$
    }

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

}
