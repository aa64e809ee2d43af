package com.norlelio.core.v1.web;

/**
 * Exception class for Resource Not Found responses.
 */
public class ResourceNotFoundException extends NotFoundException {
    /**
     * A narrower NotFoundException that callers can catch for missing resources.
     */
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
