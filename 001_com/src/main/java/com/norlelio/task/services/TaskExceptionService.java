package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service over task exception records; every operation goes through the TaskAdapter taken from the
 * request at construction.
 */
public class TaskExceptionService {

    private final static Logger LOGGER = LogManager.getLogger(TaskExceptionService.class);
    // Private class variables
    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    public TaskExceptionService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Assign the private class variables
        this.request = request;
        // Resolved once, so all methods on this instance share this adapter.
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Hydrates a task exception model from a set of JSON properties.
     * @param taskException The model of the task exception to hydrate
     * @param properties The set of properties to hydrate into the task exception
     * @throws AdapterException 
     */
    public void jsonHydrate(TaskException taskException, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(taskException, properties);
    }
    
    /**
     * Delete an error record.
     * @param taskException The error to delete
     * @throws AdapterException 
     */
    public void delete(TaskException taskException) throws AdapterException {
        // Commit the change
        adapter.deleteTaskException(taskException.getId());
        // Log a message
        LOGGER.info("Task error \"" + taskException.getId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * This method is used to manage an error on a management trigger.
     * @param taskException The error to manage
     * @param action The action to take on the item associated with the error
     * @throws AdapterException 
     */
    public void manageTrigger(TaskException taskException, String action) throws AdapterException {
        // Only errors on management triggers are handled; they require an action
        if ("KineticTask::Models::ManagementTrigger".equals(taskException.getRelatedItem1Type())) {
            // Errors whose related item is not a management trigger fall through without any
            // adapter call or exception. For triggers, a null, empty or whitespace-only action is
            // rejected before the adapter is reached.
            if (StringUtils.isBlank(action)) {
                throw new IllegalArgumentException("An action must be provided when resolving an error with a management trigger.");
            } else {
                adapter.manageTrigger(taskException, action);
            }
        }
    }
    
    /**
     * Retrieves a task exception record
     * 
     * @param errorId
     * @return
     * @throws AdapterException 
     */
    public TaskException retrieve(long errorId) throws AdapterException {
        // Matches on the ID field only.
        return adapter.retrieveTaskException(TaskException.ID.equalTo(errorId));
    }

    /**
     * Searches for task exceptions matching the given clauses.
     * @param clauses
     * @return
     * @throws AdapterException 
     */
    public RecordList<TaskException> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveTaskExceptions(clauses);
    }

    /**
     * This method is used to get a count of TaskException based on the filter
     * parameters
     * @param clauses
     * @return
     * @throws AdapterException
     */
    public Integer count(Clause... clauses) throws AdapterException {
        // Unlike search, which passes the clauses straight to the adapter, counting needs them
        // combined into a single query expression.
        Query query = new Query(clauses);
        return adapter.countTaskExceptions(query.getExpression());
    }
    
    /**
     * Updates a task exception
     * 
     * @param taskException The value of the task exception to be saved
     * @throws AdapterException 
     */
    public void update(TaskException taskException) throws AdapterException {
        adapter.saveTaskException(taskException);
        // Written only after saveTaskException returned without throwing, so a failed save is
        // never logged as an update.
        LOGGER.info("Task error \"" + taskException.getId() + "\" was updated by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Creates a task exception message
     * @param taskExceptionMessage The value of the task exception message to be saved
     * @throws AdapterException 
     */
    public void createTaskExceptionMessage(TaskExceptionMessage taskExceptionMessage) throws AdapterException {
        // Saved without a log entry, unlike update and delete.
        adapter.saveTaskExceptionMessage(taskExceptionMessage);
    }
}
