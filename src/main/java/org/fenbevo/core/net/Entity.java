package org.fenbevo.core.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A piece of content that can write its bytes to a stream, such as a request or response body.
 */
public interface Entity {

    /**
     * Writes the content to the stream. The stream is left open.
     */
    void writeTo(OutputStream output) throws IOException;

}
