package com.norlelio.core.v1.authentication;

/**
 * A built-in identity of the application itself (the system and the
 * configurator); it is not subject to policy rules.
 */
public class IntegratedIdentity extends BasicIdentity {

    /**
     * Creates the integrated identity.
     * @param id the login id
     */
    public IntegratedIdentity(String id) {
        super(id);
    }
}
