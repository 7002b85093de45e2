package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content and file name of another entity, announced under a different content type.
 */
public class HttpEntityProxy implements HttpEntity {

    private final HttpEntity entity;

    private final String contentType;

    public HttpEntityProxy(HttpEntity entity, String contentType) {
        this.entity = entity;
        this.contentType = contentType;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        entity.writeTo(output);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFileName() {
        return entity.getFileName();
    }

}
