package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;
import com.norlelio.task.web.TaskActionRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that provides TaskAdapter translation for local users.
 */
public class UserService {
    private static final Logger LOGGER = LogManager.getLogger(UserService.class);

    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public UserService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Hydrates a user from a set of JSON properties.
     * @param user the user to hydrate
     * @param properties the JSON properties
     */
    public void jsonHydrate(User user, Map<String, Object> properties) {
        adapter.jsonHydrate(user, properties);
    }

    /**
     * Creates a user.
     * @param user the user
     * @throws AdapterException
     */
    public void create(User user) throws AdapterException {
        adapter.saveUser(user);
        LOGGER.info("User \"" + user.getLoginId() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    /**
     * Deletes a user.
     * @param user the user
     * @throws AdapterException
     */
    public void delete(User user) throws AdapterException {
        adapter.deleteUser(user.getId());
        LOGGER.info("User \"" + user.getLoginId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves a user by login id.
     * @param loginId the login id
     * @return the user, or null
     * @throws AdapterException
     */
    public User retrieve(String loginId) throws AdapterException {
        return adapter.retrieveUser(User.LOGIN_ID.equalTo(loginId));
    }

    /**
     * Searches for users matching the given clauses.
     * @param clauses the query clauses
     * @return the matching users
     * @throws AdapterException
     */
    public RecordList<User> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveUsers(clauses);
    }

    /**
     * Updates a user.
     * @param user the hydrated user
     * @param originalLoginId the login id before the update
     * @param addedGroups the groups the user was added to
     * @param removedGroups the groups the user was removed from
     * @throws AdapterException
     */
    public void update(User user, String originalLoginId, List<Group> addedGroups, List<Group> removedGroups) throws AdapterException {
        adapter.saveUser(user);
        LOGGER.info("User \"" + user.getLoginId() + "\" was updated by " + adapter.getIdentityId() + ".");
        if (!StringUtils.isBlank(originalLoginId) && !StringUtils.equals(user.getLoginId(), originalLoginId)) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user login id was changed from \"" + originalLoginId + "\" to \"" + user.getLoginId() + "\" by " + adapter.getIdentityId());
        }
        for (Group group : addedGroups) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user was added to the \"" + group.getName() + "\" group by " + adapter.getIdentityId() + ".");
        }
        for (Group group : removedGroups) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user was removed from the \"" + group.getName() + "\" group by " + adapter.getIdentityId() + ".");
        }
    }
}
