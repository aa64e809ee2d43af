package com.norlelio.commons.http;

import com.norlelio.commons.exceptions.ForbiddenException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

/**
 * Checks signed requests. A signed request names its user in the
 * X-Kinetic-User header and carries in the X-Kinetic-Signature header the
 * Base64 HMAC-SHA256, keyed with a shared secret, of
 * "METHOD\nREQUEST URI\nQUERY STRING\nUSER" (the query string empty if none).
 */
public class RequestSigner {
    /** The header that carries the signature. */
    public static final String SIGNATURE_HEADER = "X-Kinetic-Signature";
    /** The header that names the user. */
    public static final String USER_HEADER = "X-Kinetic-User";

    /**
     * Checks the request's signature against each of the secrets.
     * @param secrets the accepted secrets
     * @param request the signed request
     * @return the valid signature
     * @throws ForbiddenException if the signature or user is missing or no secret fits
     */
    public RequestSignature validate(List<String> secrets, HttpServletRequest request) throws ForbiddenException {
        String signature = request.getHeader(SIGNATURE_HEADER);
        String username = request.getHeader(USER_HEADER);
        // A null signature, or a null or empty user, is refused before any MAC is computed.
        if (signature == null || username == null || username.isEmpty()) {
            throw new ForbiddenException("The request signature or the " + USER_HEADER + " header is missing.");
        }
        // The field order and the newlines must match what the signer builds. For example, a GET
        // of /kinetic-task/app/api/v2/trees with no query signs
        // "GET\n/kinetic-task/app/api/v2/trees\n\njdoe".
        String content = request.getMethod() + "\n" + request.getRequestURI() + "\n"
            + (request.getQueryString() == null ? "" : request.getQueryString()) + "\n" + username;
        byte[] given = signature.getBytes(StandardCharsets.UTF_8);
        // Secrets are tried in list order and the first match wins, so an old and a new secret can
        // both be accepted. An empty list always ends in the exception.
        for (String secret : secrets) {
            secret = secret.trim();
            // Blank entries are skipped after trimming. MessageDigest.isEqual takes the same time
            // wherever the Base64 texts differ.
            if (!secret.isEmpty() && MessageDigest.isEqual(given, sign(secret, content).getBytes(StandardCharsets.UTF_8))) {
                return new RequestSignature(username);
            }
        }
        throw new ForbiddenException("The request signature is not valid.");
    }

    private static String sign(String secret, String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA256, so this is only reached on a broken
            // runtime.
            throw new IllegalStateException("HmacSHA256 is not available.", e);
        }
    }
}
