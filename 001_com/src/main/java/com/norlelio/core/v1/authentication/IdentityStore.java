package com.norlelio.core.v1.authentication;

import java.util.Map;

/**
 * A store of users that can check passwords and look users up. Implementations
 * are created by class name, so they need a public no-argument constructor and
 * a public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES field.
 */
public interface IdentityStore {

    /**
     * Prepares the store with its configured property values.
     * @param properties the property values by name
     */
    void initialize(Map<String,String> properties);

    /**
     * Returns the identity of the user whose login id and password match.
     * @param loginId the login id
     * @param password the password
     * @return the identity, or null if none matches
     * @throws AuthenticatorException if the store could not be asked
     */
    Identity login(String loginId, String password) throws AuthenticatorException;

    /**
     * Logs the identity out of the store.
     * @param identity the identity
     * @throws AuthenticatorException if the store could not be asked
     */
    void logout(Identity identity) throws AuthenticatorException;

    /**
     * Returns the identity of the user with the login id, without a password.
     * @param loginId the login id
     * @return the identity, or null if there is no such user
     * @throws AuthenticatorException if the store could not be asked
     */
    Identity lookup(String loginId) throws AuthenticatorException;
}
