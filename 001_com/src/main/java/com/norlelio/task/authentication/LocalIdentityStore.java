package com.norlelio.task.authentication;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.User;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The LocalIdentityStore knows how to authenticate users using the current
 * task adapter.
 */
 
public class LocalIdentityStore implements IdentityStore {
    
    /*----------------------------------------------------------------------------------------------
     * MEMBER VARIABLES
     *--------------------------------------------------------------------------------------------*/

    private static final Logger logger = LogManager.getLogger(
        LocalIdentityStore.class);
    /**
     * Empty because this store has no configurable properties.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {};
        
    private TaskAdapter adapter;
    
    
    /*----------------------------------------------------------------------------------------------
     * METHODS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Creates a new instance of the LocalIdentityStore
     */
    public LocalIdentityStore(TaskAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public void initialize(Map<String,String> taskProperties) {
        // Currently, there's nothing to initialize.
    }
    
    /**
     * Looks for a user with the given login ID and a password matching the given password. If no
     * user is found OR the password does not match, then no identity will be returned.
     * @param loginId the potential username provided by the user attempting to login
     * @param password the password provided by the user attempting to login
     * @return an identity or null
     */
    @Override
    public LocalIdentity login(String loginId,String password) throws AuthenticatorException {
        LocalIdentity result = null;
        User user;
        // A session counts as existing only if present and open; otherwise this call opens its own
        // and clears it afterwards, leaving a caller's session alone.
        boolean hasExistingSession = adapter.hasSession() && adapter.getSession().isOpen();
        
        // If there is no pre-existing open session, then open one now and make note that we did so.
        if (!hasExistingSession) {
            adapter.openSession();
        }
        
        // Retrieve the desired user by username
        try {
            user = adapter.retrieveUser(User.LOGIN_ID.equalTo(loginId));
        } catch (Exception e) { 
            throw new AuthenticatorException("Unable to retrieve user record for \"" + loginId + "\".", e);
        }
        
        // If a user was found, hydrate a new identity object with it 
        if (user != null && user.hasMatchingPassword(password)) {
            result = new LocalIdentity(user);
        }
        
        // Close the session IFF it was originally closed
        if (!hasExistingSession) {
            adapter.clearSession();
        }
        
        return result;
    }
    
    /**
     * Nothing to release on logout for local identities.
     */
    @Override
    public void logout(Identity identity) { } 
    
    /**
     * Returns a new LocalIdentity for the User found with the loginId provided. This operation does
     * NOT hinge upon a matching password. If no user is found, this method will return null.
     * @param loginId a loginId for which to return a LocalIdentity
     * @return a matching LocalIdentity or null if no matching user is found
     * @throws AuthenticatorException thrown if the user could not be retrieved
     */
    @Override
    public LocalIdentity lookup(String loginId) throws AuthenticatorException {
        LocalIdentity result = null;
        User user;
        // Unlike login(), this checks only that a session exists, not that it is open.
        boolean hasExistingSession = adapter.hasSession();
        
        // If there is no pre-existing session, then open one now and make note that we did so.
        if (!hasExistingSession) {
            adapter.openSession();
        }
        
        // Retrieve the desired user by username
        try {
            user = adapter.retrieveUser(User.LOGIN_ID.equalTo(loginId));
        } catch (Exception e) { 
            throw new AuthenticatorException("Unable to retrieve user record for \"" + loginId + "\".", e);
        }
        
        // If a user was found, hydrate a new identity object with it 
        if (user != null) {
            result = new LocalIdentity(user);
        }
        
        // Close the session IFF it was originally closed
        if (!hasExistingSession) {
            adapter.clearSession();
        }
        
        return result;
    }
    
}
