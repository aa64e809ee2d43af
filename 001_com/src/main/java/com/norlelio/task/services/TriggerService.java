package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that provides TaskAdapter translation for triggers.
 */
public class TriggerService {
    private static final Logger LOGGER = LogManager.getLogger(TriggerService.class);

    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public TriggerService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Deletes a trigger.
     * @param trigger the trigger
     * @throws AdapterException
     */
    public void delete(Trigger trigger) throws AdapterException {
        adapter.deleteTrigger(trigger.getId());
        LOGGER.info("Trigger \"" + trigger.getId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves a trigger by id.
     * @param triggerId the trigger id
     * @return the trigger, or null
     * @throws AdapterException
     */
    public Trigger retrieve(Long triggerId) throws AdapterException {
        return adapter.retrieveTrigger(Trigger.ID.equalTo(triggerId));
    }

    /**
     * Searches for triggers matching the given clauses.
     * @param clauses the query clauses
     * @return the matching triggers
     * @throws AdapterException
     */
    public RecordList<Trigger> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveTriggers(clauses);
    }

    /**
     * Updates a trigger.
     * @param trigger the trigger
     * @throws AdapterException
     */
    public void update(Trigger trigger) throws AdapterException {
        adapter.saveTrigger(trigger);
        LOGGER.info("Trigger \"" + trigger.getId() + "\" was updated to status \"" + trigger.getStatus() + "\" by " + adapter.getIdentityId() + ".");
    }
}
