package org.fenbevo.core.net.http;

import org.fenbevo.core.net.Entity;

/**
 * An entity sent or received over HTTP, with its content type and, when it is a file part of a
 * multipart body, a file name.
 */
public interface HttpEntity extends Entity {

    /**
     * @return the MIME type of the content, such as "application/json"
     */
    String getContentType();

    /**
     * @return the file name a multipart part announces for this entity, or null for none
     */
    default String getFileName() {
        return null;
    }

}
