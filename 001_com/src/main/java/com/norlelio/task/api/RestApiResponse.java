package com.norlelio.task.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The response of an API call: a body, its content type, response headers and
 * a response code.
 */
public class RestApiResponse {
    private final String body;
    private final String contentType;
    private final Map<String,String> headers;
    private final Integer responseCode;

    /**
     * Builds a response without extra headers and with the response code 200.
     * @param body the response body
     * @param contentType the content type of the body
     */
    public RestApiResponse(String body, String contentType) {
        this(body, contentType, null, null);
    }

    /**
     * Builds a response with the response code 200.
     * @param body the response body
     * @param contentType the content type of the body
     * @param headers the response headers (may be null)
     */
    public RestApiResponse(String body, String contentType, Map<String,String> headers) {
        this(body, contentType, headers, null);
    }

    /**
     * Builds a response.
     * @param body the response body
     * @param contentType the content type of the body
     * @param headers the response headers (may be null)
     * @param responseCode the response code (200 when null)
     */
    public RestApiResponse(String body, String contentType, Map<String,String> headers, Integer responseCode) {
        this.body = body;
        this.contentType = contentType;
        this.headers = headers == null ? new LinkedHashMap<String,String>() : headers;
        this.responseCode = responseCode == null ? 200 : responseCode;
    }

    /** @return the response body */
    public String getBody() {
        return body;
    }

    /** @return the content type of the body */
    public String getContentType() {
        return contentType;
    }

    /** @return the response headers, never null */
    public Map<String,String> getHeaders() {
        return headers;
    }

    /** @return the response code, never null */
    public Integer getResponseCode() {
        return responseCode;
    }
}
