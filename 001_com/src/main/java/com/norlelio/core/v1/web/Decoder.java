/*
 * Decodes percent-encoded path segments and query parameters back into text. Each kind has a UTF-8
 * overload that delegates to the charset version, which wraps an unsupported charset in a
 * RuntimeException. Only the path version keeps literal plus signs.
 */
package com.norlelio.core.v1.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Decoder {
    
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    public static String decodePathSegment(String segment, String charset) {
        // For example, "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c"; without the replace,
        // URLDecoder would return "a b c".
        try {
            // Ensure the plus (+) signs are double encoded so they are safe guarded from getting 
            // lost by the decoding process.
            String decodedPathSegment = URLDecoder.decode(segment.replace("+", "%2B"), charset);
            return decodedPathSegment;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: " + charset, e);
        }
    }
    
    public static String decodePathSegment(String segment) {
        return decodePathSegment(segment, DEFAULT_CHARSET);
    }
    
    public static String decodeQueryParameter(String parameter, String charset) {
        try {
            // Here a plus decodes to a space, so "a+b" yields "a b".
            String decodedQueryParameter = URLDecoder.decode(parameter, charset);
            return decodedQueryParameter;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: " + charset, e);
        }
    }
    
    public static String decodeQueryParameter(String parameter) {
        return decodeQueryParameter(parameter, DEFAULT_CHARSET);
    }
}
