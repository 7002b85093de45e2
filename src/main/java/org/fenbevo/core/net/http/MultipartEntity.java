package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.fenbevo.core.net.FieldSet;

/**
 * A multipart/form-data body with one part per field, in the order of the field set. The
 * boundary is chosen at random when the entity is created and is part of its content type.
 * <p>
 * An {@link HttpEntity} value becomes a part with its content type, and with a file name when
 * the entity has one. A null value is skipped. Any other value is sent as a UTF-8 text part of
 * its string form. Names and file names are written as UTF-8, with '"', CR and LF escaped as
 * %22, %0D and %0A.
 */
public class MultipartEntity implements HttpEntity {

    private static final String BOUNDARY_CHARS = "0123456789" //$NON-NLS-1$
            + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$

    private static final String CRLF = "\r\n"; //$NON-NLS-1$

    private static final String DEFAULT_PART_TYPE = "application/octet-stream"; //$NON-NLS-1$

    private static final String TEXT_PART_TYPE = "text/plain; charset=UTF-8"; //$NON-NLS-1$

    private final FieldSet parts;

    private final String boundary;

    public MultipartEntity(FieldSet parts) {
        this.parts = parts;
        this.boundary = makeBoundary();
    }

    private static String makeBoundary() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder("----FormBoundary"); //$NON-NLS-1$
        for (int i = 0; i < 24; i++) {
            sb.append(BOUNDARY_CHARS.charAt(random.nextInt(BOUNDARY_CHARS.length())));
        }
        return sb.toString();
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary; //$NON-NLS-1$
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            Object value = parts.getValue(i);
            if (value == null)
                continue;

            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append(CRLF); //$NON-NLS-1$
            head.append("Content-Disposition: form-data; name=\"") //$NON-NLS-1$
                    .append(escape(parts.getName(i))).append('"');
            String contentType;
            if (value instanceof HttpEntity) {
                HttpEntity entity = (HttpEntity) value;
                String fileName = entity.getFileName();
                if (fileName != null) {
                    head.append("; filename=\"") //$NON-NLS-1$
                            .append(escape(fileName)).append('"');
                }
                contentType = entity.getContentType();
                if (contentType == null) {
                    contentType = DEFAULT_PART_TYPE;
                }
            } else {
                contentType = TEXT_PART_TYPE;
            }
            head.append(CRLF).append("Content-Type: ").append(contentType) //$NON-NLS-1$
                    .append(CRLF).append(CRLF);
            write(output, head.toString());

            if (value instanceof HttpEntity) {
                ((HttpEntity) value).writeTo(output);
            } else {
                write(output, String.valueOf(value));
            }
            write(output, CRLF);
        }
        write(output, "--" + boundary + "--" + CRLF); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void write(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String name) {
        return String.valueOf(name)
                .replace("\"", "%22") //$NON-NLS-1$ //$NON-NLS-2$
                .replace("\r", "%0D") //$NON-NLS-1$ //$NON-NLS-2$
                .replace("\n", "%0A"); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
