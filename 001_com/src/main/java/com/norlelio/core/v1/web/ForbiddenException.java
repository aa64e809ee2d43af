package com.norlelio.core.v1.web;

/**
 * Exception class for requests the user may not make (403 responses).
 */
public class ForbiddenException extends Exception {

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public ForbiddenException(String message) {
        // The message is passed unchanged to Exception, so getMessage returns it.
        super(message);
    }
}
