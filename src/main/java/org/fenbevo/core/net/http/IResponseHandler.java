package org.fenbevo.core.net.http;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Consumes the body of a successful response as it arrives, instead of keeping it in memory.
 */
public interface IResponseHandler {

    /**
     * Called by {@link HttpRequest#execute(IProgressMonitor)} for a status below 400. The
     * entity streams the response body once; its content type is the response's Content-Type.
     * The status and headers are already available from the request.
     */
    void handleResponseEntity(IProgressMonitor monitor, HttpRequest request, HttpEntity entity)
            throws InterruptedException, IOException;

}
