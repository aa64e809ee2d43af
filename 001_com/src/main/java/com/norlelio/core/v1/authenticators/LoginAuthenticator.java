/*
 * Authenticates a request by passing its "login" and "password" parameters to the identity store
 * and returning the store's identity. initialize must be called first to set the store. With a
 * null store, authenticate always returns null and deauthenticate does nothing.
 */
package com.norlelio.core.v1.authenticators;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The default authenticator: users log in with the "login" and "password"
 * parameters of the login form, checked by the identity store.
 */
public class LoginAuthenticator implements Authenticator {
    private static final Logger logger = LogManager.getLogger(LoginAuthenticator.class);

    /** This authenticator has no properties. */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
    };

    private IdentityStore identityStore;

    @Override
    public void initialize(Map<String,String> properties, IdentityStore identityStore) {
        // The log line states whether a store was given, and names its class if so.
        if (identityStore == null) logger.info("Initializing " +
            LoginAuthenticator.class.getSimpleName() + " authenticator without an " +
            "identity store.");
        else logger.info("Initializing " +
            LoginAuthenticator.class.getSimpleName() + " authenticator with " +
            identityStore.getClass().getSimpleName() + " identity store.");

        this.identityStore = identityStore;
    }

    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException {
        if (identityStore == null) return null;
        // A missing parameter reaches the store as null; KineticCoreIdentityStore, for one, then
        // returns null.
        return identityStore.login(request.getParameter("login"), request.getParameter("password"));
    }

    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
        if (identityStore != null) {
            // The guard skips building the message when debug is off; identity is dereferenced
            // only in that case before being handed to the store.
            if (logger.isDebugEnabled()) logger.debug("Deauthenticating '" + identity.getId() + "'");
            identityStore.logout(identity);
        }
    }

    @Override
    public Type getType() {
        return Authenticator.Type.Login;
    }
}
