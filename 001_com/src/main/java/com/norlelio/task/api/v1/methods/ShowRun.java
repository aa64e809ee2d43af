/*
 * Returns one run (an Execution) of a source as JSON, optionally with its tasks and their
 * messages. The constructor resolves the source root from the route, requires an authenticated
 * identity when the source name is "-", and parses the run id. execute loads the run scoped to
 * that source name. When include lists tasks or tasks.messages, it adds the run's visible tasks in
 * creation order, each optionally carrying its node messages.
 */
package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.api.v1.RestApiV1Serializer;
import com.norlelio.task.api.v1.RestApiV1WebMethod;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowRun extends RestApiV1WebMethod {
    private static final Logger logger = LogManager.getLogger(ShowRun.class);

    
    private SourceRoot sourceRoot;
    private Long runId;
    
    public ShowRun(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        logger.info("{API v1} Request to show run from " + request.getRemoteAddress());

        String sourceName = request.getRouteParameter("SOURCE");
        sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        if (null == sourceRoot) {
            throw new ResourceNotFoundException("Unknown source: \"" + sourceName + "\"");
        }
        // For the source named "-", a null identity and an authentication failure both lead to the
        // same bad request.
        if (sourceRoot.getName().equals("-")) {
            try {
                if (request.getIdentity() == null) {
                    throw new BadRequestException("Must be authenticated to show runs for global routines.");
                }
            } catch (AuthenticatorException ex) {
                throw new BadRequestException("Must be authenticated to show runs for global routines.");
            }
        }

        try {
            // A non-numeric RUN_ID such as "abc" becomes a bad request; a null one also ends here,
            // since Long.valueOf throws NumberFormatException for null.
            runId = Long.valueOf(request.getRouteParameter("RUN_ID"));
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid run id: " + request.getRouteParameter("RUN_ID"),e);
        }
    }
    
    // Access is governed by the policy rules of the source.
    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException
    {
        return sourceRoot.getPolicyRules();
    }
    
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        // include is split on commas with no trimming, so "tasks, tasks.messages" yields "
        // tasks.messages", which matches neither name; tasks.messages on its own also brings in
        // tasks.
        String includesParameter = request.getParameter("include");
        String[] includesArray = includesParameter == null ? new String[0] : includesParameter.split(",");
        Set<String> includes = new HashSet<String>(Arrays.asList(includesArray)); 
        
        // Filtering on both source name and id means a run id from another source is reported as
        // not found.
        Execution run = adapter.retrieveExecution(com.norlelio.kql.Clause.and(
            Execution.SOURCE_ROOT_NAME.equalTo(sourceRoot.getName()),
            Execution.ID.equalTo(runId)
        ));
            
        if (run == null) {
            throw new ResourceNotFoundException("Unable to retrieve run #" + runId + ".");
        }

        Map<String,Object> runObject = RestApiV1Serializer.toJsonObject(run);
        
        if (includes.contains("tasks") || includes.contains("tasks.messages")) {
            // Takes tasks belonging to the run or originating from it, oldest first.
            RecordList<Task> tasks = adapter.retrieveTasks(
                com.norlelio.kql.Clause.or(
                    Task.EXECUTION_ID.equalTo(runId),
                    Task.ORIGINATING_EXECUTION_ID.equalTo(runId)
                ),
                com.norlelio.kql.Clause.orderBy(Task.CREATED_AT.ascending)
            );

            // Keyed by task id so messages can be attached by id, and insertion-ordered so the
            // output keeps creation order.
            Map<Long,Map<String,Object>> taskObjectsMap = new LinkedHashMap<Long,Map<String,Object>>();
            
            // A task is kept only if its node still exists in its tree and is visible; tasks
            // dropped here also lose their messages below.
            for (Task task : tasks) {
                if (task.getTree().hasNode(task.getNodeId())
                    && task.getTree().getNode(task.getNodeId()).isVisible()) {

                    taskObjectsMap.put(task.getId(),RestApiV1Serializer.toJsonObject(task));
                }
            }
            
            if (includes.contains("tasks.messages")) {
                // Every kept task gets an empty list first, so a task with no messages still shows
                // "messages": [].
                for (Map<String,Object> taskObject : taskObjectsMap.values()) {
                    taskObject.put("messages", new ArrayList<Map<String,Object>>());
                }

                // Takes only messages of type Node for the run or work originating from it, oldest
                // first, so each task's list stays in creation order.
                RecordList<TaskMessage> taskMessages = adapter.retrieveTaskMessages(
                    Clause.and(
                        TaskMessage.TYPE.equalTo("Node"),
                        Clause.or(
                            TaskMessage.EXECUTION_ID.equalTo(runId),
                            TaskMessage.ORIGINATING_EXECUTION_ID.equalTo(runId)
                        )
                    ),
                    com.norlelio.kql.Clause.orderBy(TaskMessage.CREATED_AT.ascending)
                );
                
                for (TaskMessage taskMessage : taskMessages) {
                    Map<String,Object> taskObject = taskObjectsMap.get(taskMessage.getTask().getId());
                    // Messages of tasks filtered out above have no entry and are skipped.
                    if (taskObject != null) {
                        @SuppressWarnings("unchecked")
                        List<Map<String,Object>> messageObjectsList = 
                            (List<Map<String,Object>>)taskObject.get("messages");
                        messageObjectsList.add(RestApiV1Serializer.toJsonObject(taskMessage));
                    }
                }
            }
            // Tasks are emitted as a plain list; the id keys are used only for grouping.
            runObject.put("tasks", new ArrayList<Map<String,Object>>(taskObjectsMap.values()));
        }

        Map<String,Object> result = new LinkedHashMap<String,Object>();
        result.put("run", runObject);
        
        logger.info("{API v1} Retrieved Run " + runId + getOriginatorInfo(adapter, request));
        
        return new RestApiResponse(JsonUtils.toJsonString(result),"application/json");
    }
}
