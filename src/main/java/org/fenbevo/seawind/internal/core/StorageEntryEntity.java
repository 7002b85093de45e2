package org.fenbevo.seawind.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.net.http.HttpEntity;

/**
 * The bytes of one entry of an input source, sent as "application/octet-stream". The entry is
 * read anew each time the entity is written.
 */
public class StorageEntryEntity implements HttpEntity {

    private final IInputSource source;

    private final String entryName;

    private String fileName = null;

    public StorageEntryEntity(IInputSource source, String entryName) {
        this.source = source;
        this.entryName = entryName;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        try (InputStream input = source.openEntryStream(entryName)) {
            input.transferTo(output);
        }
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the file name announced when this entity is a multipart part; null for none.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
