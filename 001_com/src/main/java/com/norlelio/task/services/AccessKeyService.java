package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that provides TaskAdapter translation for access keys.
 */
public class AccessKeyService {
    private static final Logger LOGGER = LogManager.getLogger(AccessKeyService.class);

    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public AccessKeyService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this(request, request.getTaskAdapter());
    }

    /**
     * Creates the service using the given task adapter.
     * @param request the current request
     * @param adapter the task adapter to use
     */
    public AccessKeyService(TaskActionRequest request, TaskAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Hydrates an access key from a set of JSON properties.
     * @param accessKey the access key to hydrate
     * @param properties the JSON properties
     */
    public void jsonHydrate(AccessKey accessKey, Map<String, Object> properties) {
        adapter.jsonHydrate(accessKey, properties);
    }

    /**
     * Creates an access key.
     * @param accessKey the access key
     * @throws AdapterException
     */
    public void create(AccessKey accessKey) throws AdapterException {
        adapter.saveAccessKey(accessKey);
        LOGGER.info("Access key \"" + accessKey.getIdentifier() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    /**
     * Deletes an access key.
     * @param accessKey the access key
     * @throws AdapterException
     */
    public void delete(AccessKey accessKey) throws AdapterException {
        adapter.deleteAccessKey(accessKey.getId());
        LOGGER.info("Access key \"" + accessKey.getIdentifier() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves an access key by its identifier.
     * @param identifier the identifier
     * @return the access key, or null
     * @throws AdapterException
     */
    public AccessKey retrieve(String identifier) throws AdapterException {
        return adapter.retrieveAccessKey(AccessKey.IDENTIFIER.equalTo(identifier));
    }

    /**
     * Searches for access keys matching the given clauses.
     * @param clauses the query clauses
     * @return the matching access keys
     * @throws AdapterException
     */
    public RecordList<AccessKey> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveAccessKeys(clauses);
    }

    /**
     * Updates an access key.
     * @param accessKey the hydrated access key
     * @param originalIdentifier the identifier before the update
     * @throws AdapterException
     */
    public void update(AccessKey accessKey, String originalIdentifier) throws AdapterException {
        adapter.saveAccessKey(accessKey);
        LOGGER.info("Access key \"" + accessKey.getIdentifier() + "\" was updated by " + adapter.getIdentityId() + ".");
        if (!StringUtils.isBlank(originalIdentifier) && !StringUtils.equals(accessKey.getIdentifier(), originalIdentifier)) {
            LOGGER.info("The \"" + accessKey.getIdentifier() + "\" access key identifier was changed from \"" + originalIdentifier + "\" to \"" + accessKey.getIdentifier() + "\" by " + adapter.getIdentityId());
        }
    }
}
