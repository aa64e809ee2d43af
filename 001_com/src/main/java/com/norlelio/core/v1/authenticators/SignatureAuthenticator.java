/*
 * Authenticates requests that carry a signature header by validating the signature against one or
 * more shared secrets and mapping the signed username to an identity. initialize must run first:
 * it builds the RequestSigner and splits the configured Secret on commas into the list of accepted
 * secrets. authenticate returns null when the header is absent. It returns the configured system
 * identity when the signed name is that identity's name or the literal system, and otherwise
 * whatever the identity store returns for the name. Any failure along the way surfaces as an
 * AuthenticatorException.
 */
package com.norlelio.core.v1.authenticators;

import com.norlelio.commons.exceptions.ForbiddenException;
import com.norlelio.commons.http.RequestSignature;
import com.norlelio.commons.http.RequestSigner;
import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.task.config.ConfigurationManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignatureAuthenticator implements Authenticator {

    private static final Logger LOGGER = LogManager.getLogger(SignatureAuthenticator.class);

    /**
     * The presence of this header alone decides whether this authenticator handles a request.
     */
    public static final String SIGNATURE_HEADER = "X-Kinetic-Signature";

    public static class Properties {
        public static final String SECRET = "Secret";
    }

    /**
     * A single required, sensitive setting. Because it is sensitive, toJsonObject leaves its value
     * out and ConfigurablePropertyManager encrypts it when writing.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES
            = new ConfigurableProperty[] {
        new ConfigurableProperty(Properties.SECRET)
            .setIsRequired(true).setIsSensitive(true)
            .setDescription("Secret value that must be used to sign the request")
        };

    private IdentityStore identityStore;
    private RequestSigner requestSigner;
    /**
     * An immutable list of accepted secrets, so several can be valid at once; for example, a
     * Secret of a,b yields two entries.
     */
    private List<String> signingSecrets;


    @Override
    public void initialize(Map<String, String> properties, IdentityStore identityStore) {
        if (identityStore == null) {
            LOGGER.info("Initializing " + SignatureAuthenticator.class.getSimpleName()
                + " authenticator without an identity store.");
        } else {
            LOGGER.info("Initializing " + SignatureAuthenticator.class.getSimpleName()
                + " authenticator with " + identityStore.getClass().getSimpleName()
                + " identity store.");
        }

        this.identityStore = identityStore;
        this.requestSigner = new RequestSigner();

        // split keeps surrounding spaces, so a Secret of "a, b" yields the entries a and " b".
        signingSecrets = Collections.unmodifiableList(Arrays.asList(
            properties.getOrDefault(Properties.SECRET, "").split(",")
        ));
    }

    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException {
        // Requests without a signature header are left to other authenticators.
        Identity identity = null;

        if (request.getHeader(SIGNATURE_HEADER) != null) {
            try {
                if (request.getHeader("X-Kinetic-SimulateException") != null) {
                    throw new RuntimeException("Simulating exception: "
                        + request.getHeader("X-Kinetic-SimulateException"));
                }
                RequestSignature validatedSignature;
                try {
                    // The signer's ForbiddenException is rewrapped here, and the outer catch wraps
                    // that again, so callers find the signer's message two causes down.
                    validatedSignature = requestSigner.validate(signingSecrets, request);
                } catch (ForbiddenException e) {
                    throw new AuthenticatorException(e.getMessage(), e);
                }

                // Both the system identity's own name and the literal system map to the configured
                // system identity without consulting the store.
                List<String> systemUsers = Arrays.asList(
                    ConfigurationManager.getConfiguration().getSystemIdentity().getName(),
                    "system"
                );

                if (systemUsers.contains(validatedSignature.getUsername())) {
                    identity = ConfigurationManager.getConfiguration().getSystemIdentity();
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Signature Authenticator looking up user \"" +
                            validatedSignature.getUsername() + "\" using \"" +
                            identityStore.getClass().getSimpleName() + "\".");
                    }
                    // A null result from the store passes through as a null identity rather than
                    // raising an error.
                    identity = identityStore.lookup(validatedSignature.getUsername());
                }
            } catch (Exception e) {
                // Everything inside the block is caught, lookups included, so any exception
                // becomes one AuthenticatorException with the cause attached.
                throw new AuthenticatorException("There was a problem authenticating the signature", e);
            }
        }

        return identity;
    }

    /**
     * Unlike the other authenticators, this leaves the identity store untouched.
     */
    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
    }

    @Override
    public Type getType() {
        return Authenticator.Type.Signature;
    }

    /**
     * Flattens a multi-valued parameter map into one URL-encoded query string in the map's
     * iteration order, with one pair per value: {a=[1,2], b=[x y]} gives a=1&a=2&b=x+y.
     */
    protected static String buildParameterString(Map<String,String[]> parameterMap) {
        List<BasicNameValuePair> requestParameters = new ArrayList<>();
        parameterMap.forEach((name, values) -> {
            for (String value : values) {
                requestParameters.add(new BasicNameValuePair(name, value));
            }
        });

        return URLEncodedUtils.format(requestParameters, StandardCharsets.UTF_8);
    }
}
