package org.fenbevo.core.net.http;

/**
 * Thrown when a response body does not hold the kind of value that was asked for.
 */
public class InvalidResponseValueException extends Exception {

    private static final long serialVersionUID = 5315924137210461762L;

    public InvalidResponseValueException(String message, Throwable cause) {
        super(message, cause);
    }

}
