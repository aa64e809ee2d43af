package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.task.AwaitedRunCallback;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Class that provides TaskAdapter translation for runs, their triggers, tasks
 * and audits.
 */
public class RunService {
    private static final Logger LOGGER = LogManager.getLogger(RunService.class);

    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public RunService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Counts the runs matching the given clauses.
     * @param clauses the query clauses
     * @return the number of matching runs
     * @throws AdapterException
     */
    public Integer count(Clause... clauses) throws AdapterException {
        return adapter.countExecutions(new Query(clauses).getExpression());
    }

    /**
     * Creates a run.
     * @param execution the run
     * @throws AdapterException
     */
    public void create(Execution execution) throws AdapterException {
        adapter.saveExecution(execution);
        LOGGER.info("Run \"" + execution.getId() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    /**
     * Saves a run audit.
     * @param executionAudit the audit
     * @throws AdapterException
     */
    public void createAudit(ExecutionAudit executionAudit) throws AdapterException {
        adapter.saveExecutionAudit(executionAudit);
    }

    /**
     * Saves a new trigger and offers it to the engine.
     * @param trigger the trigger
     * @throws AdapterException
     */
    public void createTrigger(Trigger trigger) throws AdapterException {
        adapter.saveTrigger(trigger);
        LOGGER.info("Trigger \"" + trigger.getId() + "\" of run \"" + trigger.getExecution().getId() + "\" was created by " + adapter.getIdentityId() + ".");
        request.getEngine().offer(trigger);
    }

    /**
     * Deletes a run.
     * @param execution the run
     * @throws AdapterException
     */
    public void delete(Execution execution) throws AdapterException {
        adapter.deleteExecution(execution.getId());
        LOGGER.info("Run \"" + execution.getId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves a run by id.
     * @param runId the run id
     * @return the run, or null
     * @throws AdapterException
     */
    public Execution retrieve(Long runId) throws AdapterException {
        return adapter.retrieveExecution(Execution.ID.equalTo(runId));
    }

    /**
     * Retrieves the deferred task identified by a token.
     * @param token the deferral token
     * @return the task, or null
     * @throws AdapterException
     */
    public Task retrieveDeferredTask(String token) throws AdapterException {
        return adapter.retrieveTask(Task.TOKEN.equalTo(token));
    }

    /**
     * Returns the response stored by the return node of a run: the results
     * "content", "content_type", "headers_json" and "response_code" of its last
     * system_tree_return task.
     * @param runId the run id
     * @return the response, or null if the run has not returned
     * @throws AdapterException if the stored headers are not a JSON object
     */
    public RestApiResponse retrieveReturnResponse(Long runId) throws AdapterException {
        RestApiResponse result = null;
        List<Task> tasks = adapter.retrieveTasks(
            Clause.and(
                Task.EXECUTION_ID.equalTo(runId),
                Task.DEFINITION_ID.startsWith("system_tree_return_")),
            Clause.orderBy(Task.ID.descending),
            Clause.limit(1));
        if (!tasks.isEmpty()) {
            Map<String, String> results = tasks.get(0).getResultsMap();
            Map<String, String> headers = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(results.get("headers_json"))) {
                try {
                    JsonUtils.parse(results.get("headers_json")).forEach((name, value) -> headers.put(name, String.valueOf(value)));
                } catch (ParseException e) {
                    throw new AdapterException("The headers returned by run #" + runId + " are not a JSON object.", e);
                }
            }
            String responseCode = results.get("response_code");
            result = new RestApiResponse(
                results.get("content"),
                StringUtils.defaultIfBlank(results.get("content_type"), "application/json"),
                headers,
                StringUtils.isBlank(responseCode) ? null : Integer.valueOf(responseCode.trim()));
        }
        return result;
    }

    /**
     * Waits for the return response of an awaited run.
     * @param trigger the trigger that started the run
     * @param timeoutTimestamp the time (epoch milliseconds) to wait until
     * @param awaitedRunCallback the callback registered for the run
     * @return the response, or null if the run did not return in time
     * @throws Exception the failure of the run
     */
    public RestApiResponse retrieveReturnResponse(Trigger trigger, Long timeoutTimestamp, AwaitedRunCallback awaitedRunCallback) throws Exception {
        long remaining = Math.max(0L, Math.min(timeoutTimestamp - System.currentTimeMillis(), Integer.MAX_VALUE));
        LOGGER.debug("Waiting up to " + remaining + "ms for run #" + trigger.getExecution().getId() + " to return.");
        try {
            return awaitedRunCallback.get((int) remaining, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Searches for runs matching the given clauses.
     * @param withFuzzyCount true to compute only whether more runs exist instead of a full count
     * @param clauses the query clauses
     * @return the matching runs
     * @throws AdapterException
     */
    public RecordList<Execution> search(boolean withFuzzyCount, Clause... clauses) throws AdapterException {
        return adapter.retrieveExecutions(withFuzzyCount, clauses);
    }

    /**
     * Updates a run.
     * @param execution the run
     * @throws AdapterException
     */
    public void update(Execution execution) throws AdapterException {
        adapter.saveExecution(execution);
        LOGGER.info("Run \"" + execution.getId() + "\" was updated by " + adapter.getIdentityId() + ".");
    }

    /**
     * Updates a task.
     * @param task the task
     * @throws AdapterException
     */
    public void updateTask(Task task) throws AdapterException {
        adapter.saveTask(task);
        LOGGER.info("Task \"" + task.getId() + "\" of run \"" + task.getExecution().getId() + "\" was updated by " + adapter.getIdentityId() + ".");
    }
}
