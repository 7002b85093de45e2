package org.fenbevo.core.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenbevo.core.net.FieldSet;
import org.fenbevo.core.net.internal.MonitoredInputStream;
import org.fenbevo.core.net.internal.MonitoredOutputStream;

/**
 * One HTTP request, sent with {@link HttpURLConnection} each time {@link #execute} is called,
 * and the state of its latest response: status, headers and, unless a response handler consumed
 * it, the body.
 */
public class HttpRequest {

    private static final String SETTING_CONNECT_TIMEOUT = "connectTimeout"; //$NON-NLS-1$

    private static final String SETTING_READ_TIMEOUT = "readTimeout"; //$NON-NLS-1$

    private static final String HEADER_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

    private static final int CHUNK_SIZE = 8192;

    private final String method;

    private final URI uri;

    private final FieldSet headers;

    private final HttpEntity entity;

    private final FieldSet settings;

    private final IResponseHandler responseHandler;

    private PrintStream debugStream = null;

    private int statusCode = -1;

    private String statusMessage = null;

    private Map<String, List<String>> responseHeaders = Collections.emptyMap();

    private byte[] responseBody = null;

    /**
     * @param https
     *            whether to use https rather than http
     * @param port
     *            the port, or -1 for the scheme's default
     * @param path
     *            the path, used as it is, so any argument inside it must already be encoded
     * @param queries
     *            query parameters, URL-encoded into the query string; may be null
     * @param fragment
     *            a fragment, encoded like a path segment; may be null
     * @param headers
     *            request headers; values are sent in their string form; may be null
     * @param entity
     *            the body, sent with its content type; may be null
     * @param settings
     *            "connectTimeout" and "readTimeout" in milliseconds; may be null
     * @param responseHandler
     *            consumes the body of a response with a status below 400; when null, that body
     *            is kept in memory
     * @throws IllegalArgumentException
     *             when the parts do not make a valid URI
     */
    public HttpRequest(boolean https, String host, int port, String path, FieldSet queries,
            String fragment, String method, FieldSet headers, HttpEntity entity,
            FieldSet settings, IResponseHandler responseHandler) {
        this.method = method;
        this.uri = URI.create(buildURI(https, host, port, path, queries, fragment));
        this.headers = headers == null ? new FieldSet() : headers;
        this.entity = entity;
        this.settings = settings == null ? new FieldSet() : settings;
        this.responseHandler = responseHandler;
    }

    private static String buildURI(boolean https, String host, int port, String path,
            FieldSet queries, String fragment) {
        StringBuilder sb = new StringBuilder();
        sb.append(https ? "https://" : "http://"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(host);
        if (port >= 0) {
            sb.append(':').append(port);
        }
        if (path == null || !path.startsWith("/")) { //$NON-NLS-1$
            sb.append('/');
        }
        if (path != null) {
            sb.append(path);
        }
        if (queries != null) {
            for (int i = 0; i < queries.size(); i++) {
                sb.append(i == 0 ? '?' : '&').append(encode(queries.getName(i)));
                Object value = queries.getValue(i);
                if (value != null) {
                    sb.append('=').append(encode(String.valueOf(value)));
                }
            }
        }
        if (fragment != null) {
            sb.append('#').append(encode(fragment)
                    .replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Prints the method, URL and request headers to the stream now, and marks this request to
     * print its response status line there each time it is executed.
     */
    public void debug(PrintStream stream) {
        this.debugStream = stream;
        stream.println("> " + method + " " + uri); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.getName(i);
            String value = String.valueOf(headers.getValue(i));
            stream.println("> " + name + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (entity != null) {
            stream.println("> " + HEADER_CONTENT_TYPE + ": " //$NON-NLS-1$ //$NON-NLS-2$
                    + entity.getContentType());
        }
    }

    /**
     * Sends the request and reads the response. The state of an earlier execution is cleared
     * first, so the same request can be executed again on a retry.
     * <p>
     * The body of the entity is built in memory first and sent with a Content-Length. For a
     * status below 400, the response body goes to the response handler when there is one, and
     * is kept in memory otherwise. For a status of 400 or more, the error body is kept and an
     * HttpException with the status is thrown. Any other IOException, including one from the
     * handler that is not already an HttpException, is thrown as an HttpException with that
     * cause.
     * <p>
     * Bytes sent and received are reported to the monitor. Once it is cancelled, the connection
     * is closed and InterruptedException is thrown, also when the cancellation reaches here as
     * an OperationCanceledException from the handler.
     */
    public void execute(IProgressMonitor monitor) throws HttpException, InterruptedException {
        statusCode = -1;
        statusMessage = null;
        responseHeaders = Collections.emptyMap();
        responseBody = null;

        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        if (monitor.isCanceled())
            throw new InterruptedException();
        SubMonitor progress = SubMonitor.convert(monitor, 2);

        HttpURLConnection connection = null;
        boolean completed = false;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            Object connectTimeout = settings.get(SETTING_CONNECT_TIMEOUT);
            if (connectTimeout instanceof Number) {
                connection.setConnectTimeout(((Number) connectTimeout).intValue());
            }
            Object readTimeout = settings.get(SETTING_READ_TIMEOUT);
            if (readTimeout instanceof Number) {
                connection.setReadTimeout(((Number) readTimeout).intValue());
            }
            for (int i = 0; i < headers.size(); i++) {
                connection.addRequestProperty(headers.getName(i),
                        String.valueOf(headers.getValue(i)));
            }

            send(connection, progress.newChild(1));
            receive(connection, progress.newChild(1));
            completed = true;
        } catch (HttpException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpException(this, e);
        } catch (OperationCanceledException e) {
            throw new InterruptedException();
        } finally {
            if (!completed && connection != null) {
                connection.disconnect();
            }
        }

        if (statusCode >= 400)
            throw new HttpException(this, statusCode, statusMessage, null);
    }

    private void send(HttpURLConnection connection, SubMonitor monitor) throws IOException {
        if (entity == null)
            return;

        Buffer buffer = new Buffer();
        entity.writeTo(buffer);
        connection.setDoOutput(true);
        if (entity.getContentType() != null) {
            connection.setRequestProperty(HEADER_CONTENT_TYPE, entity.getContentType());
        }
        connection.setFixedLengthStreamingMode(buffer.size());
        monitor.setWorkRemaining(buffer.size());
        try (OutputStream output = new MonitoredOutputStream(connection.getOutputStream(),
                monitor)) {
            buffer.writeInChunks(output);
        }
    }

    private void receive(HttpURLConnection connection, SubMonitor monitor)
            throws IOException, InterruptedException {
        statusCode = connection.getResponseCode();
        statusMessage = connection.getResponseMessage();
        Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line is listed under the null key.
            if (field.getKey() != null) {
                fields.computeIfAbsent(field.getKey(), k -> new ArrayList<>())
                        .addAll(field.getValue());
            }
        }
        responseHeaders = fields;
        if (debugStream != null) {
            debugStream.println("< " + statusCode + " " + statusMessage //$NON-NLS-1$ //$NON-NLS-2$
                    + " (" + method + " " + uri + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        long length = connection.getContentLengthLong();
        if (length > 0) {
            monitor.setWorkRemaining((int) Math.min(length, Integer.MAX_VALUE));
        }

        if (statusCode >= 400) {
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try (InputStream input = new MonitoredInputStream(error, monitor)) {
                    responseBody = input.readAllBytes();
                } catch (IOException e) {
                    // The status is the failure to report; a partial error body is dropped.
                    responseBody = null;
                }
            }
            return;
        }

        try (InputStream input = new MonitoredInputStream(connection.getInputStream(),
                monitor)) {
            if (responseHandler != null) {
                responseHandler.handleResponseEntity(monitor, this,
                        new ResponseEntity(input, connection.getContentType()));
            } else {
                responseBody = input.readAllBytes();
            }
        }
    }

    /**
     * @return the status code of the latest response, or -1 before a response has arrived
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the first value of the response header with this name in any case, or null when
     *         it is absent
     */
    public String getResponseHeader(String name) {
        List<String> values = responseHeaders.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * @return the kept response body decoded as UTF-8, or null when no body was kept
     */
    public String getResponseAsString() {
        return responseBody == null ? null
                : new String(responseBody, StandardCharsets.UTF_8);
    }

    /**
     * @return the kept response body as a JSON object, or null when there is none or it is not
     *         a JSON object
     */
    public JSONObject getResponseAsJSON() {
        try {
            return getResponseAsJSONChecked();
        } catch (InvalidResponseValueException e) {
            return null;
        }
    }

    /**
     * @return the kept response body as a JSON object
     * @throws InvalidResponseValueException
     *             when no body was kept or it is not a JSON object
     */
    public JSONObject getResponseAsJSONChecked() throws InvalidResponseValueException {
        String text = getResponseAsString();
        if (text == null)
            throw new InvalidResponseValueException("No response body", null); //$NON-NLS-1$
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new InvalidResponseValueException(
                    "Response body is not a JSON object", e); //$NON-NLS-1$
        }
    }

    /**
     * The response body, streamed from the connection once.
     */
    private static class ResponseEntity implements HttpEntity {

        private final InputStream input;

        private final String contentType;

        ResponseEntity(InputStream input, String contentType) {
            this.input = input;
            this.contentType = contentType;
        }

        @Override
        public void writeTo(OutputStream output) throws IOException {
            input.transferTo(output);
        }

        @Override
        public String getContentType() {
            return contentType;
        }

    }

    /**
     * A byte buffer that is sent in chunks, so the monitor sees the progress and can cancel
     * between them.
     */
    private static class Buffer extends ByteArrayOutputStream {

        void writeInChunks(OutputStream output) throws IOException {
            for (int offset = 0; offset < count; offset += CHUNK_SIZE) {
                output.write(buf, offset, Math.min(CHUNK_SIZE, count - offset));
            }
        }

    }

}
