package com.norlelio.core.v1.web;

/**
 * Exception class for requests whose target cannot be found.
 */
public class NotFoundException extends Exception {
    /**
     * Checked exception, so callers must handle or declare a missing target.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
