package com.norlelio.core.v1.authentication;

/**
 * Exception thrown when a user could not be authenticated.
 */
public class AuthenticatorException extends Exception {

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public AuthenticatorException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and its cause.
     * @param message the message
     * @param cause the cause
     */
    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
