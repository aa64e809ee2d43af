package com.norlelio.core.v1.web;

/**
 * Exception class for requests without valid credentials (401 responses).
 */
public class AuthenticationException extends Exception {

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public AuthenticationException(String message) {
        // The message is passed unchanged to Exception, so getMessage returns it.
        super(message);
    }
}
