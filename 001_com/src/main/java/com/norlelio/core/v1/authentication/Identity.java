package com.norlelio.core.v1.authentication;

import java.io.Serializable;

/**
 * An authenticated user. Identities are kept in the http session.
 */
public interface Identity extends Serializable {

    /**
     * Returns the login id of the user.
     * @return the login id
     */
    String getId();

    /**
     * Returns the name of the user.
     * @return the name
     */
    String getName();

    /**
     * Sets an additional property of the identity.
     * @param name the property name
     * @param value the property value
     */
    void setProperty(String name, String value);

    /**
     * Returns whether the user belongs to the named group (policy rules call
     * this as is_member_of).
     * @param groupName the group name
     * @return true if the user is a member of the group
     */
    boolean isMemberOf(String groupName);
}
