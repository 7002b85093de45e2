package org.fenbevo.core.net.http;

import java.io.IOException;

/**
 * A failed HTTP request: either the server answered with an error status, or the exchange
 * failed with another cause, such as a refused connection or an invalid response.
 */
public class HttpException extends IOException {

    private static final long serialVersionUID = -8437015532458950275L;

    private final transient HttpRequest request;

    private final int code;

    private final String status;

    /**
     * An error status. The message is the code followed by the status, such as "404 Not Found".
     */
    public HttpException(HttpRequest request, int code, String status, Throwable cause) {
        super(code + " " + status, cause); //$NON-NLS-1$
        this.request = request;
        this.code = code;
        this.status = status;
    }

    /**
     * A failure without an error status. The code is -1 and the status is null.
     */
    public HttpException(HttpRequest request, Throwable cause) {
        super(cause);
        this.request = request;
        this.code = -1;
        this.status = null;
    }

    /**
     * @return the failed request, whose response state (status, headers, error body) can still
     *         be read; null when the exception was deserialized
     */
    public HttpRequest getRequest() {
        return request;
    }

    /**
     * @return the HTTP status code, or -1 when the failure has no status
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the status message, or null when the failure has no status
     */
    public String getStatus() {
        return status;
    }

}
