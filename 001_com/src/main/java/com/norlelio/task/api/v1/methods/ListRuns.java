package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.api.v1.RestApiV1Serializer;
import com.norlelio.task.api.v1.RestApiV1Servlet;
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

/**
 * Lists the top-level runs of one source root, one page at a time. A top-level run is an execution
 * with no originating execution. On request, each run also carries its visible tasks, and
 * optionally their node messages. These come from the run itself and from every routine execution
 * it started, grouped under the top-level run.
 */
public class ListRuns extends RestApiV1WebMethod {
    private final static Logger logger = LogManager.getLogger(ListRuns.class);
    
    private SourceRoot sourceRoot;
    private String sourceGroup;
    private String treeName;
    private String sourceId;
     
    public ListRuns(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException, ResourceNotFoundException {
        logger.info("{API v1} Request to list runs from "+request.getRemoteAddress());
        
        // Get the source root
        String sourceName = request.getRouteParameter("SOURCE");
        this.sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        if (this.sourceRoot == null) throw new ResourceNotFoundException("Unknown source: \"" + sourceName + "\"");
        
        // Check that if the source root is the global source that the request
        // is authenticated.
        if (this.sourceRoot.getName().equals("-")) {
            try {
                if (request.getIdentity() == null) throw new BadRequestException("Must be authenticated to list runs for global routines.");
            } catch (AuthenticatorException ex) {
                throw new BadRequestException("Must be authenticated to list runs for global routines.");
            }
        }
        
        // Set up the optional query filters
        this.sourceGroup = request.getParameter("sourceGroup");
        this.treeName = request.getParameter("tree");
        this.sourceId = request.getParameter("sourceId");
    }

    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request)
            throws AdapterException, BadRequestException {
        // Specifies the roles that have permission to execute this web method.
        return sourceRoot.getPolicyRules();
    }
    
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        // Parse the optional query params
        ParameterMap parameters = ParameterObjectBuilder.build(request.getParameters());
        String includesParameter = parameters.getString("include");
        // "include" is a comma list. "tasks" adds tasks, and "tasks.messages" adds tasks and their
        // messages. Tokens are not trimmed, so " tasks" with a space matches neither.
        String[] includesArray = includesParameter == null ? new String[]{} : includesParameter.split(",");
        Set<String> includes = new HashSet<String>(Arrays.asList(includesArray));
        
        // Set up standard expression parameters
        Expression expression = Clause.and(
            Execution.ORIGINATING_EXECUTION_ID.equalTo(null),
            Execution.SOURCE_ROOT_NAME.equalTo(this.sourceRoot.getName()));
        
        // Set up optional expression parameters
        if (sourceGroup != null) expression.addOperand(Execution.TREE_SOURCE_GROUP.equalTo(sourceGroup));
        if (treeName != null) expression.addOperand(Execution.TREE_NAME.equalTo(treeName));
        if (sourceId != null) expression.addOperand(Execution.SOURCE_ID.equalTo(sourceId));
        
        // Set up limit and offset parameters
        int limit = parameters.get("limit") == null ? 1000 : 
            Integer.valueOf(parameters.getString("limit"));
        int offset = parameters.get("offset") == null ? 0 : 
            Integer.valueOf(parameters.getString("offset"));
        
        // Set up primary objects maps
        List<Long> originatingRunIds = new ArrayList<Long>();
        // Maps every fetched execution id to its top-level run id. Top-level runs map to
        // themselves, so any task's execution id resolves to a key of runObjectsMap.
        Map<Long,Long> runIdsToOriginatingIdsMap = new LinkedHashMap<Long,Long>();
        Map<Long,Map<String,Object>> runObjectsMap = new LinkedHashMap<Long,Map<String,Object>>();
        
        // Query for all matching originating runs
        RecordList<Execution> originatingRuns = 
            adapter.retrieveExecutions(expression, 
                Clause.limit(limit), 
                Clause.offset(offset), 
                Clause.orderBy(Execution.CREATED_AT.ascending));
        
        // Populate the maps with the originating runs
        for (Execution originatingRun : originatingRuns) {
            originatingRunIds.add(originatingRun.getId());
            runIdsToOriginatingIdsMap.put(originatingRun.getId(), originatingRun.getId());
            runObjectsMap.put(originatingRun.getId(), RestApiV1Serializer.toJsonObject(originatingRun));
        }
        
        // An empty page skips all further queries, which also avoids IN clauses over an empty
        // list.
        if (originatingRunIds.size() > 0) {
            // Query for all matching routine executions
            RecordList<Execution> routineExecutions = 
                adapter.retrieveExecutions(
                    Execution.ORIGINATING_EXECUTION_ID.in(originatingRunIds), 
                    Clause.limit(RestApiV1Servlet.MAX_PAGE_SIZE));
            
            // count() is the total number of matches and size() the rows fetched. If routine
            // executions exceed MAX_PAGE_SIZE, the request fails rather than grouping a partial
            // set.
            if (routineExecutions.count().intValue() > routineExecutions.size()) {
                throw new BadRequestException("There were " + routineExecutions.count() + 
                    " routine executions associated to the " + originatingRunIds.size() + 
                    " runs matching the query.  A maximum of " + RestApiV1Servlet.MAX_PAGE_SIZE + " routine " +
                    "executions are allowed.");
            }
            
            // Update map the map iteratevely so that all routine executions are grouped
            // under it's originating run.  The ids map to the origin id too.
            for (Execution routineExecution : routineExecutions) {
                runIdsToOriginatingIdsMap.put(routineExecution.getId(), routineExecution.getOriginatingExecutionId());
            }
            
            // Only create the task structure if requested
            if (includes.contains("tasks") || includes.contains("tasks.messages")) {
                // Set up an empty array of tasks for each run.
                for (Map<String,Object> runObject : runObjectsMap.values()) {
                    // Every run gets a list, so a run with no visible tasks still shows an empty
                    // "tasks" array.
                    runObject.put("tasks", new ArrayList<Map<String,Object>>());
                }

                // Query for all matching tasks
                RecordList<Task> tasks = adapter.retrieveTasks(
                    Clause.or(
                        Task.EXECUTION_ID.in(runIdsToOriginatingIdsMap.keySet()),
                        Task.ORIGINATING_EXECUTION_ID.in(runIdsToOriginatingIdsMap.keySet())),
                    Clause.orderBy(Task.CREATED_AT.ascending));

                // Iterate through all the tasks and move them to the cooresponding
                // objects in the map.  Also prevent any tasks that are not visible
                // from being included in the results.
                Map<Long,Map<String,Object>> taskObjectsMap = new LinkedHashMap<Long,Map<String,Object>>();
                for (Task task : tasks) {
                    // Tasks whose node is missing from the tree or is not visible are dropped.
                    // Because they never enter taskObjectsMap, their messages are dropped below as
                    // well.
                    if (task.getTree().hasNode(task.getNodeId()) && 
                        task.getTree().getNode(task.getNodeId()).isVisible()) {
                        
                        Map<String,Object> taskObject = RestApiV1Serializer.toJsonObject(task);
                        taskObjectsMap.put(task.getId(), taskObject);

                        // Add the task to the originating run object.
                        Long runId = task.getExecution().getId();
                        // The task query was limited to these execution ids, so the lookup is
                        // expected to find a top-level run.
                        Long originatingRunId = runIdsToOriginatingIdsMap.get(runId);
                        Map<String,Object> runObject = runObjectsMap.get(originatingRunId);
                        List<Map<String,Object>> tasksObjectList = ((List<Map<String,Object>>)runObject.get("tasks"));
                        tasksObjectList.add(taskObject);
                    }
                }

                // Only retrieve task messages if requested specifically now that tasks
                // are being returned.
                if (includes.contains("tasks.messages")){
                    // Set up an empty array of messages for each task.
                    for (Map<String,Object> taskObject : taskObjectsMap.values()) {
                        // Every kept task gets a list, so tasks with no messages show an empty
                        // "messages" array.
                        taskObject.put("messages", new ArrayList<Map<String,Object>>());
                    }

                    // Query for all matching task messages
                    RecordList<TaskMessage> taskMessages = adapter.retrieveTaskMessages(
                        Clause.and(
                            TaskMessage.TYPE.equalTo("Node"), 
                            Clause.or(
                                TaskMessage.EXECUTION_ID.in(runIdsToOriginatingIdsMap.keySet()),
                                TaskMessage.ORIGINATING_EXECUTION_ID.in(runIdsToOriginatingIdsMap.keySet()))),
                        Clause.orderBy(TaskMessage.CREATED_AT.ascending));

                    // Iterate through all the task message and move them to the cooresponding
                    // objects in the map.
                    for (TaskMessage taskMessage : taskMessages) {
                        Map<String,Object> taskObject = taskObjectsMap.get(taskMessage.getTask().getId());
                        // Messages of tasks filtered out above have no entry and are skipped.
                        if (taskObject != null) {
                            List<Map<String,Object>> messageObjectsList = ((List<Map<String,Object>>)taskObject.get("messages"));
                            messageObjectsList.add(RestApiV1Serializer.toJsonObject(taskMessage));
                        }
                    }
                }
            }
        }
        
        // Set up a result map.  
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        // Get total count of runs
        result.put("count", originatingRuns.count());
        // Get the total number of items per page of data
        result.put("limit", limit);
        // Get the total number of items skipped before retrieving the data
        result.put("offset", offset);
        // Get the run data
        result.put("runs", new ArrayList<Map<String,Object>>(runObjectsMap.values()));
        
        logger.info("{API v1} Listing runs"+getOriginatorInfo(adapter, request));
        
        // Serialize the array in JSON.
        return new RestApiResponse(JsonUtils.toJsonString(result), "application/json");
    }
}
