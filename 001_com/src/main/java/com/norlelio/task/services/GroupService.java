/*
 * Manages groups through the request's task adapter: JSON hydration, create, update, delete,
 * lookup by exact name, clause searches and membership changes. Each write is logged with the
 * adapter's identity id. Membership is matched by login id rather than by object, and the group is
 * saved only when its membership actually changes.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupService {
    private final static Logger LOGGER = LogManager.getLogger(GroupService.class);

    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    public GroupService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }

    public void jsonHydrate(Group group, Map<String, Object> properties) throws AdapterException {
        adapter.jsonHydrate(group, properties);
    }

    public void create(Group group) throws AdapterException {
        adapter.saveGroup(group);
        LOGGER.info("Group \"" + group.getName() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    public void delete(Group group) throws AdapterException {
        adapter.deleteGroup(group.getId());
        LOGGER.info("Group \"" + group.getName() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Looks up the group with an exact equality clause on the name.
     */
    public Group retrieve(String name) throws AdapterException {
        return adapter.retrieveGroup(Group.NAME.equalTo(name));
    }

    public RecordList<Group> search(Clause ...clauses) throws AdapterException {
        return adapter.retrieveGroups(clauses);
    }

    /**
     * originalName is optional, and a blank value skips rename logging. For example, originalName
     * "Ops" with a new name "Operations" logs a rename line after the update line, while an
     * unchanged name logs only the update.
     */
    public void update(Group group, String originalName) throws AdapterException {
        adapter.saveGroup(group);
        LOGGER.info("Group \"" + group.getName() + "\" was updated by " + adapter.getIdentityId() + ".");
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(group.getName(), originalName)) {
            LOGGER.info("The \"" + group.getName() + "\" group name was changed from \"" + originalName + "\" to \"" + group.getName() + "\" by " + adapter.getIdentityId());
        }
    }

    /**
     * Membership is checked by comparing login ids with equals, so a different User instance with
     * the same login id counts as a member. In that case nothing is added or saved, and only a
     * notice is logged.
     */
    public void addUser(Group group, User user) throws AdapterException {
        User memberUser = null;
        for (User existingUser : group.getUsers()) {
            if (existingUser.getLoginId().equals(user.getLoginId())) {
                memberUser = existingUser;
                break;
            }
        }
        if (memberUser == null) {
            group.getUsers().add(user);
            adapter.saveGroup(group);
            LOGGER.info("The \"" + user.getLoginId() + "\" user was added to the \"" + group.getName() + "\" group by " + adapter.getIdentityId() + ".");
        } else {
            LOGGER.info("The \"" + user.getLoginId() + "\" user is already a member of the \"" + group.getName() + "\" group - " + adapter.getIdentityId() + ".");
        }
    }

    /**
     * The matched instance from the group's own collection is removed, not the passed user.
     * Removal therefore works even when the caller's User object is a different instance with the
     * same login id.
     */
    public void removeUser(Group group, User user) throws AdapterException {
        User memberUser = null;
        for (User existingUser : group.getUsers()) {
            if (existingUser.getLoginId().equals(user.getLoginId())) {
                memberUser = existingUser;
                break;
            }
        }
        if (memberUser != null) {
            group.getUsers().remove(memberUser);
            adapter.saveGroup(group);
            LOGGER.info("The \"" + user.getLoginId() + "\" user was removed from the \"" + group.getName() + "\" group by " + adapter.getIdentityId() + ".");
        } else {
            LOGGER.info("The \"" + user.getLoginId() + "\" user is not a member of the \"" + group.getName() + "\" group - " + adapter.getIdentityId() + ".");
        }
    }
}
