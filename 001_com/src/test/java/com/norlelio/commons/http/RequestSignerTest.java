/*
 * Tests that RequestSigner.validate accepts a request whose X-Kinetic-Signature header is the
 * Base64 HMAC-SHA256 of its method, request URI, query string and X-Kinetic-User header, joined by
 * "\n" and keyed with one of the given secrets. It also tests that validate throws
 * ForbiddenException when the user, the method or the list of secrets no longer matches. Requests
 * are dynamic proxies of HttpServletRequest, and sign computes the signature the way the test
 * expects the signer to check it.
 */
package com.norlelio.commons.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norlelio.commons.exceptions.ForbiddenException;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestSignerTest {
    /**
     * The signature below is made with the second entry, so validation has to try more than the
     * first secret.
     */
    private static final List<String> SECRETS = Arrays.asList("old secret", "new secret");

    @Test
    void signedRequestIsAcceptedAndTamperedOnesAreRefused() throws Exception {
        // The content joins, in order, "POST", the full request URI, the query string
        // "sourceName=X" and the user "john"; the proxy at 505 returns these same four values.
        String signature = sign("new secret", "POST\n/kinetic-task/app/api/v2/runs\nsourceName=X\njohn");
        RequestSigner signer = new RequestSigner();

        RequestSignature valid = signer.validate(SECRETS,
            request("POST", "/kinetic-task/app/api/v2/runs", "sourceName=X", "john", signature));
        assertEquals("john", valid.getUsername());

        // Each refused case reuses the valid signature and changes one input: the user (here
        // "admin"), then the method, then the secrets, which at 513 no longer hold the signing
        // key.
        assertThrows(ForbiddenException.class, () -> signer.validate(SECRETS,
            request("POST", "/kinetic-task/app/api/v2/runs", "sourceName=X", "admin", signature)));
        assertThrows(ForbiddenException.class, () -> signer.validate(SECRETS,
            request("DELETE", "/kinetic-task/app/api/v2/runs", "sourceName=X", "john", signature)));
        assertThrows(ForbiddenException.class, () -> signer.validate(Arrays.asList("other"),
            request("POST", "/kinetic-task/app/api/v2/runs", "sourceName=X", "john", signature)));
    }

    private static String sign(String secret, String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpServletRequest request(String method, String uri, String query, String user, String signature) {
        return (HttpServletRequest) Proxy.newProxyInstance(RequestSignerTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
                // Only the four members the signer is expected to read are answered; getHeader
                // maps the two header names and returns null for any other header, and every other
                // method also returns null.
                switch (m.getName()) {
                    case "getMethod": return method;
                    case "getRequestURI": return uri;
                    case "getQueryString": return query;
                    case "getHeader": return "X-Kinetic-User".equals(args[0]) ? user
                        : "X-Kinetic-Signature".equals(args[0]) ? signature : null;
                    default: return null;
                }
            });
    }
}
