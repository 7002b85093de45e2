/*
 * Acts as an HTTP entity whose bytes are the text of a JSON object, built on each write from the
 * object's current state, so changes made to the object after construction appear in what is sent.
 */
package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A JSON object written as UTF-8 text, compact or indented by two spaces.
 */
public class JSONEntity implements HttpEntity {

    private final JSONObject json;

    private final boolean indent;

    public JSONEntity(JSONObject json, boolean indent) {
        this.json = json;
        this.indent = indent;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        // toString(2) puts each member on its own line, indented by two spaces per level, while
        // toString() writes one line.
        String text = indent ? json.toString(2) : json.toString();
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getContentType() {
        return "application/json"; //$NON-NLS-1$
    }

}
