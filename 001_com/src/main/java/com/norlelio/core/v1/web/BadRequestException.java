package com.norlelio.core.v1.web;

/**
 * Exception class for requests that are malformed or invalid (400 responses).
 */
public class BadRequestException extends Exception {
    private String errorKey;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public BadRequestException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and its cause.
     * @param message the message
     * @param cause the cause
     */
    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates the exception with a message, its cause and a key that names the
     * kind of error for API clients.
     * @param message the message
     * @param cause the cause
     * @param errorKey the error key
     */
    public BadRequestException(String message, Throwable cause, String errorKey) {
        super(message, cause);
        this.errorKey = errorKey;
    }

    /**
     * Returns the key that names the kind of error.
     * @return the error key, or null
     */
    public String getErrorKey() {
        return errorKey;
    }
}
