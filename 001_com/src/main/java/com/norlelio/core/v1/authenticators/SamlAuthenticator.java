/*
 * Declares an authenticator of type Login that has no configurable settings. initialize logs,
 * records the properties and identity store, and then throws UnsupportedOperationException;
 * authenticate throws the same exception on every call.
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

public class SamlAuthenticator implements Authenticator {
    private static final Logger logger = LogManager.getLogger(SamlAuthenticator.class);
    
    /**
     * The array is empty, so a property map built from this class holds no entries.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
    };
    
    private IdentityStore identityStore;
    private Map<String,String> properties;
    
    @Override
    public void initialize(Map<String, String> properties, IdentityStore identityStore) {
        // Log the initialization.
        if (identityStore == null) logger.info("Initializing " + 
            SamlAuthenticator.class.getSimpleName() + " authenticator without an " +
            "identity store.");
        else logger.info("Initializing " + 
            SamlAuthenticator.class.getSimpleName() + " authenticator with " +
            identityStore.getClass().getSimpleName() + " identity store.");
    
        // The fields are assigned before the exception is thrown, so they hold the given values
        // even though initialize never returns normally.
        this.identityStore = identityStore;
        this.properties = properties;
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
        // When a store is configured, the identity is logged out of it first; the exception that
        // follows is thrown whether or not a store exists.
        if (identityStore != null) {
            if (logger.isDebugEnabled()) logger.debug("Deauthenticating '" + identity.getId() + "'");
            identityStore.logout(identity);
        } throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public Type getType() {
        // Reports Login, unlike the Proxy and Signature types returned by the other two
        // authenticators.
        return Authenticator.Type.Login;
    }
}
