package com.norlelio.core.v1.authentication;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Obtains the identity of the user behind a web request. Implementations are
 * created by class name, so they need a public no-argument constructor and a
 * public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES field.
 */
public interface Authenticator {

    /**
     * The kinds of authenticators, which decide when a request is authenticated.
     */
    public enum Type {
        Login, OAuth, Proxy, Signature
    }

    /**
     * Prepares the authenticator with its configured property values.
     * @param properties the property values by name
     * @param identityStore the identity store that users are looked up in, may be null
     */
    void initialize(Map<String,String> properties, IdentityStore identityStore);

    /**
     * Returns the identity of the request's user, or null if none was found.
     * @param request the web request
     * @return the identity or null
     * @throws AuthenticatorException if the request could not be authenticated
     */
    Identity authenticate(HttpServletRequest request) throws AuthenticatorException;

    /**
     * Ends the authentication of the given identity.
     * @param identity the identity to log out
     * @throws AuthenticatorException if the identity could not be logged out
     */
    void deauthenticate(Identity identity) throws AuthenticatorException;

    /**
     * Returns the kind of this authenticator.
     * @return the type
     */
    Type getType();
}
