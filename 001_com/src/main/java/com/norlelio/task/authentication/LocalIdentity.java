package com.norlelio.task.authentication;

import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;

/**
 * The identity of a user of the local identity store. The group names are
 * read when the identity is made, since it outlives the database session.
 */
public class LocalIdentity extends BasicIdentity {

    /**
     * Creates the identity of the user.
     * @param user the user record
     */
    public LocalIdentity(User user) {
        super(user.getLoginId());
        if (user.getGroups() != null) {
            for (Group group : user.getGroups()) {
                groupNames.add(group.getName());
            }
        }
    }
}
