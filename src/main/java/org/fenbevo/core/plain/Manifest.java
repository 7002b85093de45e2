package org.fenbevo.core.plain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IManifest;

/**
 * The files of a workbook, kept as entries of the workbook's storage under their paths. A path
 * ending in "/" is a directory.
 */
public class Manifest implements IManifest {

    private final Workbook ownerWorkbook;

    /**
     * The attachment path prefix is not used by the plain manifest.
     */
    public Manifest(Workbook ownerWorkbook, String attachmentPathPrefix) {
        this.ownerWorkbook = ownerWorkbook;
    }

    @Override
    public IFileEntry getFileEntry(String path) {
        if (path == null
                || !ownerWorkbook.getStorage().getInputSource().hasEntry(path))
            return null;
        return new FileEntry(path);
    }

    /**
     * The entry is stored once its output stream is written and closed.
     */
    @Override
    public IFileEntry createFileEntry(String path) {
        return new FileEntry(path);
    }

    private class FileEntry implements IFileEntry {

        private final String path;

        private FileEntry(String path) {
            this.path = path;
        }

        @Override
        public InputStream openInputStream() throws IOException {
            return ownerWorkbook.getStorage().getInputSource().openEntryStream(path);
        }

        @Override
        public OutputStream openOutputStream() throws IOException {
            return ownerWorkbook.getStorage().getOutputTarget().openEntryStream(path);
        }

        @Override
        public boolean isDirectory() {
            return path.endsWith("/"); //$NON-NLS-1$
        }

    }

}
