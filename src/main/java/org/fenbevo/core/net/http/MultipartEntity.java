package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.fenbevo.core.net.FieldSet;

/**
 * A multipart/form-data body with one part per field, in the order of the field set. Each value
 * is an {@link HttpEntity}, sent with its content type and, when it has one, its file name. A
 * null value is skipped. The boundary is chosen at random when the entity is created.
 */
public class MultipartEntity implements HttpEntity {

    private static final String CRLF = "\r\n"; //$NON-NLS-1$

    private final FieldSet parts;

    private final String boundary;

    public MultipartEntity(FieldSet parts) {
        this.parts = parts;
        this.boundary = "----FormBoundary" + UUID.randomUUID(); //$NON-NLS-1$
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary; //$NON-NLS-1$
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            HttpEntity entity = (HttpEntity) parts.getValue(i);
            if (entity == null)
                continue;

            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append(CRLF); //$NON-NLS-1$
            head.append("Content-Disposition: form-data; name=\"") //$NON-NLS-1$
                    .append(parts.getName(i)).append('"');
            if (entity.getFileName() != null) {
                head.append("; filename=\"").append(entity.getFileName()).append('"'); //$NON-NLS-1$
            }
            head.append(CRLF).append("Content-Type: ").append(entity.getContentType()) //$NON-NLS-1$
                    .append(CRLF).append(CRLF);
            write(output, head.toString());
            entity.writeTo(output);
            write(output, CRLF);
        }
        write(output, "--" + boundary + "--" + CRLF); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void write(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

}
