package com.norlelio.commons.exceptions;

/**
 * Exception thrown when access is refused, for example for a request whose
 * signature is not valid.
 */
public class ForbiddenException extends Exception {

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public ForbiddenException(String message) {
        super(message);
    }
}
