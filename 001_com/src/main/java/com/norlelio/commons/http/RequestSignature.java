package com.norlelio.commons.http;

/**
 * A request signature that was found valid.
 */
public class RequestSignature {
    private final String username;

    /**
     * Creates the signature of the user's request.
     * @param username the user who signed the request
     */
    public RequestSignature(String username) {
        this.username = username;
    }

    /**
     * Returns the user who signed the request.
     * @return the username
     */
    public String getUsername() {
        return username;
    }
}
