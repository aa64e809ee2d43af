/*
 * Percent-encodes text for URL path segments and query parameters, always writing spaces as %20.
 * Each kind has a UTF-8 overload that delegates to the charset version, which wraps an unsupported
 * charset in a RuntimeException. Path encoding leaves plus signs literal, matching how
 * Decoder.decodePathSegment keeps them.
 */
package com.norlelio.core.v1.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Encoder {
    
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    public static String encodePathSegment(String segment, String charset) {
        // For example, "a b+c" encodes to "a+b%2Bc", then "a%20b%2Bc", then "a%20b+c". The replace
        // order matters: restoring "+" first would turn it into %20 too.
        try {
            // Encode spaces as %20 and leave the plus (+) signs unencoded.
            String encodedPathSegment = URLEncoder.encode(segment, charset)
                .replace("+", "%20")
                .replace("%2B", "+");
            return encodedPathSegment;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: " + charset, e);
        }
    }
    
    public static String encodePathSegment(String segment) {
        return encodePathSegment(segment, DEFAULT_CHARSET);
    }
    
    public static String encodeQueryParameter(String parameter, String charset) {
        try {
            // Encode spaces as %20 rather than plus (+) signs.
            String encodedQueryParameter = URLEncoder.encode(parameter, charset)
                .replace("+", "%20");
            return encodedQueryParameter;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: " + charset, e);
        }
    }
    
    public static String encodeQueryParameter(String parameter) {
        return encodeQueryParameter(parameter, DEFAULT_CHARSET);
    }
}
