/*
 * Reads and writes a marker's resource as a file entry in the workbook manifest, found by the full
 * path that AbstractMarkerResource supplies.
 */
package org.fenbevo.core.plain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IManifest;
import org.fenbevo.core.marker.AbstractMarkerResource;
import org.fenbevo.core.marker.IMarker;

public class WorkbookMarkerResource extends AbstractMarkerResource {

    private final IManifest manifest;

    public WorkbookMarkerResource(IMarker marker, IManifest manifest) {
        super(marker, null);
        this.manifest = manifest;
    }

    /**
     * The lookup uses the full path, but the FileNotFoundException message names the shorter
     * getPath value.
     */
    public InputStream openInputStream() throws IOException {
        IFileEntry entry = manifest.getFileEntry(getFullPath());
        if (entry == null)
            throw new FileNotFoundException(
                    "marker resource is not found: " + getPath()); //$NON-NLS-1$
        return entry.openInputStream();
    }

    /**
     * Asks the manifest to create an entry at the full path and returns that entry's output
     * stream.
     */
    public OutputStream openOutputStream() throws IOException {
        IFileEntry entry = manifest.createFileEntry(getFullPath());
        return entry.openOutputStream();
    }

}
