package com.norlelio.task.web.servlets;

import com.google.common.base.Function;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.TreeMultiset;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.json.simple.parser.ParseException;

/**
 * Servlet for the runs console. It serves the run index and its JSON list, the show page with its
 * tabs, the audits and manual-trigger pages, and forwards run error links.
 */
public class RunServlet extends TaskBaseServlet {

    /*---------------------------------------------------------------------------------------------
     *                           LOGGER SETTINGS
     *-------------------------------------------------------------------------------------------*/

    private static final Logger logger = LogManager.getLogger(RunServlet.class);

    /*---------------------------------------------------------------------------------------------
     *                           SETTINGS
     *-------------------------------------------------------------------------------------------*/

    public static final int PAGE_LIMIT = 15;

    /*---------------------------------------------------------------------------------------------
     *                           SERVLET METHODS
     *-------------------------------------------------------------------------------------------*/

    @Override
    public void process(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException,
            ResourceNotFoundException, ServletException, IOException {

        Identity identity = request.getIdentity();
        // An unauthenticated request is only sent to authenticate; no route below is handled for
        // it.
        if (identity == null) {
            request.authenticate();
            return;
        }

        // Any denial reason ends the request with a 403 listing every reason, one per line, and no
        // route is handled.
        List<String> reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
        if (reasonsForDenial.size() > 0) {
            request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
        } else if (request.routeMatches("/{ID}/create-manual-trigger")) {
            Long executionId = Long.valueOf(request.getRouteParameter("ID"));

            // Retrieve the Execution object from the TaskAdapter.
            Execution run = request.getTaskAdapter().retrieveExecution(Execution.ID.equalTo(executionId));

            // If the execution was not found, throw an exception.
            if (run == null) {
                throw new ResourceNotFoundException("Unable to retrieve the run with id #" + executionId);
            }

            request.setAttribute("run", run);
            request.renderJsp("/WEB-INF/app/consoles/runs/createManualTrigger.jsp");
        } else if (request.routeMatches("/{ID}/audits")) {
            Long executionId = Long.valueOf(request.getRouteParameter("ID"));

            // Retrieve the Execution object from the TaskAdapter.
            Execution run = request.getTaskAdapter().retrieveExecution(Execution.ID.equalTo(executionId));

            // If the execution was not found, throw an exception.
            if (run == null) {
                throw new ResourceNotFoundException("Unable to retrieve the run with id #" + executionId);
            }

            request.setAttribute("run", run);
            request.renderJsp("/WEB-INF/app/consoles/runs/runAudits.jsp");
        } else if (request.routeMatches("/{ID}") || request.routeMatches("/{ID}/{TAB}")) {
            Map<String,Object> variables = showAll(request.getTaskAdapter(), request.getParameters(),
                request.getRouteParametersMap());
            request.setAttributes(variables);

            // Render the show page with time line view as default.
            if (StringUtils.isBlank(request.getRouteParameter("TAB"))) {
                // The show page opens on the timeline tab when no tab is given.
                request.setAttribute("tab", "timeline");
            } else {
                request.setAttribute("tab", request.getRouteParameter("TAB"));
            }

            request.renderJsp("/WEB-INF/app/consoles/runs/runShow.jsp");
        } else if (request.routeMatches("/{ID}/errors/{ERRORID}")) {
            request.setAttribute("runId", request.getRouteParameter("ID"));
            // The run id is passed along as a request attribute so the error page can relate the
            // error to this run.
            request.forward("/app/errors/" + request.getRouteParameter("ERRORID"));

        /**
         * This default case handles all other requests. Note that the difference
         * between an AJAX and standard request is that AJAX requests return
         * JSON.
         */
        } else {
            // Copy parameters for reuse.
            Map<String,String[]> parameters = new HashMap<String,String[]>(request.getParameters());

            // Build the URL parameters present in this request.
            ParameterMap parameterMap = ParameterObjectBuilder.build(parameters);

            // Get the filter from the session.
            Map<String,String> filterValues = request.getSessionAttributes().containsKey("filterValues") ?
                (Map<String,String>) request.getSessionAttribute("filterValues") :
                new HashMap<String,String>();
            
            // Merge the request parameters into the filter values.
            parameterMap.keySet().forEach(parameterName -> {
                // Request values overwrite stored filter values key by key. Filters a request does
                // not send stay as they were in the session, so a filter sticks across requests
                // until a new value replaces it.
                filterValues.put(parameterName, parameterMap.getString(parameterName));
            });

            // Store the filter values in the session again.
            request.setSessionAttribute("filterValues", filterValues);

            // Store filter from the session in parameters.
            filterValues.entrySet().forEach(entry -> {
                // The merged filters, including ones only stored from earlier requests, replace
                // the matching request parameters, each as a single-element array.
                parameters.put(entry.getKey(), new String[]{entry.getValue()});
            });

            // AJAX requests keep whatever sortField and sortDirection came from the request or
            // session. Full page loads below always overwrite them with newest first by creation
            // time.
            if (request.isAjax()) {
                // Get the runs list and render as JSON.
                Map<String,Object> data = list(request.getTaskAdapter(), parameters);
                request.renderJson(data);
            } else {
                // Setup default sort.
                parameters.put("sortField", new String[] { Execution.CREATED_AT.getPropertyPath() });
                parameters.put("sortDirection", new String[] { "desc" });

                Map<String,Object> variables = index(request.getTaskAdapter(), parameters);
                request.setAttributes(variables);
                request.renderJsp("/WEB-INF/app/consoles/runs/runIndex.jsp");
            }
        }
    }

    public Map<String,Object> index(TaskAdapter taskAdapter, Map<String,String[]> requestParameters)
        throws AdapterException, BadRequestException {
        // Source roots named "-" are left out. The rest, ordered by name, go to the index page
        // beside the first page of runs.
        RecordList<SourceRoot> sourceRoots = taskAdapter.retrieveSourceRoots(SourceRoot.NAME.notEqualTo("-"),
            Clause.orderBy(SourceRoot.NAME.ascending));

        // Get the initial runs list.
        Map<String,Object> results = list(taskAdapter, requestParameters);
        results.put("sourceRoots", sourceRoots);

        return results;
    }

    public Map<String,Object> list(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException, BadRequestException {

        // Build the parameters object.
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        // Grab filter criteria
        String treeType = parameters.getString("treeType");
        String sourceName = parameters.getString("sourceName");
        String sourceGroup = parameters.getString("sourceGroup");
        String sourceId = parameters.getString("sourceId");
        String treeName = parameters.getString("treeName");
        // Boolean.valueOf is true only for "true" in any case. A missing or other value means
        // false.
        Boolean includeSystemRuns = Boolean.valueOf(parameters.getString("includeSystemRuns"));
        Long runId = null;
        if (StringUtils.isNotBlank(parameters.getString("runId"))) {
            try {
                runId = Long.parseLong(parameters.getString("runId"));
            } catch (NumberFormatException e) {
                // A blank runId adds no filter. Any other non-Long text is a bad request.
                throw new BadRequestException("Run Id must be an Integer, you entered \"" +
                    parameters.getString("runId") + "\"");
            }
        }

        String limitParameter = parameters.getString("limit");
        String offsetParameter = parameters.getString("offset");

        // isNumeric is false for null, empty, negative or decimal text, so those fall back to the
        // default. For example "-5" gives a limit of 15. A digit string beyond int range passes
        // isNumeric but makes Integer.valueOf throw NumberFormatException.
        Integer limit = StringUtils.isNumeric(limitParameter) ?
            Integer.valueOf(limitParameter) : PAGE_LIMIT;
        Integer offset = StringUtils.isNumeric(offsetParameter) ?
            Integer.valueOf(offsetParameter) : 0;
        String sortFieldName = parameters.getString("sortField");
        String sortFieldDirection = parameters.getString("sortDirection");

        // Build the list to return.
        RecordList<Map<String, Object>> runs = new RecordList<Map<String,Object>>();

        // Base query components, used by 2 queries below.
        String queryFromString = " FROM com.norlelio.task.models.Execution run";
        // One WHERE clause and one parameter map are shared by the list and count queries, so the
        // total always counts the same filtered runs. Every named parameter appended here must
        // also be put in queryParameters.
        StringBuilder queryWhereString = new StringBuilder();
        Map<String,Object> queryParameters = new TreeMap<String,Object>();

        // Create the base of the where clause, which is always defined.
        queryWhereString.append(" WHERE run.status = :runStarted AND run.tree.active = :treeActive");
        // Only started runs of active trees are ever listed.
        queryParameters.put("runStarted", "Started");
        queryParameters.put("treeActive", true);

        // If it is not 'All', include the tree type associated
        if (!"All".equals(treeType)) {
            queryWhereString.append(" AND run.tree.type = :treeType");
            // "All" drops the type filter. A missing or blank treeType filters on "Tree".
            queryParameters.put("treeType", StringUtils.isNotBlank(treeType) ? treeType : "Tree");
        }

        // Filter out rows for system runs unless a source root is provided or
        // the include system runs checked box is checked
        if (StringUtils.isNotBlank(sourceName)) {
            // An explicit source name is an exact match and shows system runs too. Both branches
            // bind the same :sourceName name, but only one of them is ever appended.
            queryWhereString.append(" AND run.tree.sourceRoot.name = :sourceName");
            queryParameters.put("sourceName", sourceName);
        } else if (!includeSystemRuns) {
            // Without a source name, runs of the system source root are hidden unless
            // includeSystemRuns is "true".
            queryWhereString.append(" AND run.tree.sourceRoot.name != :sourceName");
            queryParameters.put("sourceName", "Kinetic Task");
        }

        if (StringUtils.isNotBlank(sourceGroup)) {
            queryWhereString.append(" AND run.tree.sourceGroup LIKE :sourceGroup");
            // Substring match. A % or _ in the input also acts as a LIKE wildcard.
            queryParameters.put("sourceGroup", "%" + sourceGroup + "%");
        }

        if (StringUtils.isNotBlank(treeName)) {
            queryWhereString.append(" AND run.tree.name LIKE :treeName");
            queryParameters.put("treeName", "%" + treeName + "%");
        }

        if (StringUtils.isNotBlank(sourceId)) {
            queryWhereString.append(" AND run.sourceId = :sourceId");
            queryParameters.put("sourceId", sourceId);
        }

        if (runId != null) {
            queryWhereString.append(" AND run.id = :runId");
            queryParameters.put("runId", runId);
        }

        // Construct the query that will be used to retrieve the runs data.
        StringBuilder listQueryString = new StringBuilder("SELECT run");
        listQueryString.append(queryFromString);
        listQueryString.append(queryWhereString.toString());

        if (StringUtils.isNotBlank(sortFieldName)) {
            // Find the field that corresponds to the sort criteria.
            Field field = BaseModel.getField(Execution.class, sortFieldName);

            // If the field existed, then add it to the HQL.
            if (field != null) {
                listQueryString.append(" ORDER BY ");
                listQueryString.append("run.").append(field.getPropertyPath());
                // Only an exact "desc" sorts descending. Anything else, including null, sorts
                // ascending.
                listQueryString.append("desc".equals(sortFieldDirection) ? " desc" : " asc");
            }
        }

        // Retrieve the list of runs for the page.
        Long start = System.currentTimeMillis();
        Query hqlQuery = adapter.getSession()
            .createQuery(listQueryString.toString())
            .setMaxResults(limit).setFirstResult(offset);
        for (Map.Entry<String,Object> parameter : queryParameters.entrySet()) {
            hqlQuery.setParameter(parameter.getKey(), parameter.getValue());
        }
        List<Object> rows = (List<Object>)hqlQuery.list();
        if (logger.isTraceEnabled()) {
            logger.trace("Retrieved " + rows.size() + (rows.size() == 1 ? " run " : " runs ") +
                "(" + (System.currentTimeMillis() - start) + "ms): " + listQueryString.toString());
        }

        // Avoid calling count if less than limit runs were returned.
        if (rows.size() < limit) {
            runs.setCount(offset > 0 ? rows.size() + offset : rows.size());
        } else {
            // Build the HQL for the row count query
            StringBuilder countQueryString = new StringBuilder("SELECT count(run) as count");
            countQueryString.append(queryFromString.toString()).append(queryWhereString.toString());

            // start is reset here, so the final trace measures from the count query when it runs
            // and from the list query otherwise.
            start = System.currentTimeMillis();
            Query hqlRowCountQuery = adapter.getSession().createQuery(countQueryString.toString());
            for (Map.Entry<String,Object> parameter : queryParameters.entrySet()) {
                hqlRowCountQuery.setParameter(parameter.getKey(), parameter.getValue());
            }
            Object object = hqlRowCountQuery.uniqueResult();
            Integer count = 0;
            // If there is a count, convert it to an integer to extract the int value since we can't
            // cast directly from Object. If count returns null default to 0.
            if (object != null) {
                 count = ((Number) object).intValue();
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Retrieved count for " + count.toString() + (count == 1 ? " run " : " runs ") +
                    "(" + (System.currentTimeMillis() - start) + "ms): " + countQueryString.toString());
            }

            // Standard row count query.
            runs.setCount(count);
        }

        // Flatten each run, including its nested field paths, before returning it.
        List<String> columnNames = new ArrayList<String>();
        // "this" emits the run itself. Each field with a dotted property path is added so that
        // nested values are flattened into the same JSON object.
        columnNames.add("this");
        for (Field field : BaseModel.getFields(Execution.class).values()) {
            if (field.getPropertyPath().contains(".")) {
                columnNames.add("this." + field.getPropertyPath());
            }
        }

        for (Object row : rows) {
            runs.add(adapter.toJsonObject(columnNames, row, true));
        }

        Map<String,Object> results = new HashMap<String,Object>();
        results.put("runs", runs);
        results.put("limit", limit);
        results.put("offset", offset);
        // The count set on runs above, whichever way it was obtained.
        results.put("count", runs.count());

        if (logger.isTraceEnabled()) {
            logger.trace("Runs #list (" + (System.currentTimeMillis() - start) + "ms).");
        }
        return results;
    }

    /**
     * Builds the show page model for the run in route parameter ID. A missing run throws
     * ResourceNotFoundException, and a non-numeric ID throws NumberFormatException from
     * Long.valueOf.
     */
    public Map<String,Object> showAll(TaskAdapter adapter, Map<String,String[]> requestParameters,
        Map<String,String> routeParameters)
        throws AdapterException, ResourceNotFoundException {

        // Insertion order is kept for the attributes set on the request.
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Obtain the id route parameter.
        Long executionId = Long.valueOf(routeParameters.get("ID"));

        // Retrieve the Execution object from the TaskAdapter.
        Execution run = adapter.retrieveExecution(Execution.ID.equalTo(executionId));

        // If the execution was not found, then throw an exception.
        if (run == null) {
            throw new ResourceNotFoundException("Unable to retrieve the run with id #" + executionId);
        }

        // Retrieve any child runs that exist.
        RecordList<Execution> childRuns = adapter.retrieveExecutions(Execution.PARENT_EXECUTION_ID.equalTo(executionId));

        // Create rows from the triggers, tasks, and errors on the run.
        List<Map<String,Object>> rows = new Rows(adapter, run).getList();

        // Turn the list of child runs into a map for easy lookup of the
        // related child run by its token.
        Map<String,Execution> childRunMap = new HashMap<String,Execution>();
        for (Execution childRun : childRuns) {
            // Keyed by token. If two child runs share a token, the later one replaces the earlier.
            childRunMap.put(childRun.getToken(), childRun);
        }

        // Need to customize how the tasks are serialized to JSON.
        List<Object> tasks = new ArrayList<Object>();

        // Each task's messages are embedded under "messages" as a list of JSON objects.
        for (Task task : run.getTasks()) {
            Map<String, Object> taskObjectMap = adapter.toJsonObject(task);
            List<Object> taskMessageList = new ArrayList<Object>();
            for (TaskMessage taskMessage : task.getMessages()) {
                taskMessageList.add(adapter.toJsonObject(taskMessage));
            }
            taskObjectMap.put("messages", taskMessageList);
            tasks.add(taskObjectMap);
        }

        // Store required objects to build the timeline.
        results.put("run", run);
        results.put("triggers", adapter.toJsonObject(run.getTriggers()));
        results.put("tasks", tasks);
        results.put("audits", adapter.toJsonObject(run.getAudits()));
        results.put("errors", adapter.toJsonObject(run.getTaskExceptions()));
        results.put("rows", rows);
        results.put("childRunMap", childRunMap);

        return results;
    }

    /**
     * Sorted timeline rows built from the triggers, tasks and errors of a run.
     */
    private static class Rows {
        private TaskAdapter adapter;
        /**
         * Ordered by Row.compareTo. Being a multiset, it also keeps rows that compare equal
         * instead of dropping them.
         */
        private TreeMultiset<Row> rows = TreeMultiset.create();

        /**
         * Maps.uniqueIndex throws if two triggers share an id or an id is null.
         */
        public Rows(TaskAdapter adapter, Execution execution) {
            this.adapter = adapter;

            // Build a map of trigger IDs to triggers.
            ImmutableMap<Long,Trigger> map = Maps.uniqueIndex(execution.getTriggers(), new Function<Trigger, Long>() {
                @Override public Long apply(Trigger trigger) {
                    return trigger.getId();
                }
            });

            // Add the triggers to the sorted set.
            for (Trigger trigger : execution.getTriggers()) {
                rows.add(new Row(trigger));
            }

            // Add the tasks to the sorted set.
            for (Task task : execution.getTasks()) {
                rows.add(new Row(task));
            }

            // Add error rows to the sorted set.
            for (TaskException exception : execution.getTaskExceptions()) {
                // Errors need the trigger index to find the node of the trigger they relate to.
                rows.add(new Row(exception, map));
            }
        }

        public List<Map<String,Object>> getList() {
            List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
            for (Row row : rows) result.add(row.toJsonObject(adapter));
            return result;
        }
    }

    /**
     * A single timeline entry for a trigger, task or error.
     */
    private static class Row implements Comparable<Row> {
        private String type;
        private String nodeId;
        private String nodeName;
        private String recordClass;
        private BaseModel record;
        private Map<String,Object> recordAssociationMap = new TreeMap<String,Object>();

        public Row(Trigger trigger) {
            // A "Root" action is shown as plain "Trigger". Any other action A is shown as "A
            // Trigger".
            this.type = ("Root".equals(trigger.getAction()) ?
                "Trigger" :
                trigger.getAction() + " Trigger");
            this.nodeName = trigger.getNodeName();
            this.nodeId = trigger.getNodeId();
            this.recordClass = "Trigger";
            this.record = trigger;
        }

        public Row(Task task) {
            this.type = "Task";
            this.nodeName = task.getNodeName();
            this.nodeId = task.getNodeId();
            this.recordClass = "Task";
            this.record = task;
            // Only task rows carry associations. Their messages are serialized in toJsonObject.
            this.recordAssociationMap.put("messages", task.getMessages());
        }

        public Row(TaskException exception, Map<Long,Trigger> triggerMap) {
            this.type = exception.getType();

            // For trigger related errors we need to try to get the node name and ID.
            if ("KineticTask::Models::BranchHeadTrigger".equals(exception.getRelatedItem1Type()) ||
                "KineticTask::Models::ManagementTrigger".equals(exception.getRelatedItem1Type())) {
                // Only for the two trigger error types is related item 1 looked up among this
                // run's own triggers. Other errors keep a null node name and id.
                Trigger trigger = triggerMap.get(
                    Long.valueOf(exception.getRelatedItem1Id()));
                this.nodeName = trigger.getNodeName();
                this.nodeId = trigger.getNodeId();
            }

            this.recordClass = "Error";
            this.record = exception;
        }

        /**
         * Orders rows by creation time, then by record class, then by record id.
         */
        @Override
        public int compareTo(Row that) {
            // Rows created at the same time list triggers, then tasks, then errors. Ties within a
            // class fall back to record id, so the timeline order is stable.
            return ComparisonChain.start()
                // First, sort by the created at date.
                .compare(record.getCreatedAt(), that.record.getCreatedAt())
                // Second, sort by the record class: triggers, then tasks, then errors.
                .compare(this, that, new Comparator<Row>() {
                    @Override
                    public int compare(Row row1, Row row2) {
                        if (row1.recordClass.equals(row2.recordClass)) {
                            return 0;
                        } else if ("Trigger".equals(row1.recordClass)) {
                            return -1;
                        } else if ("Trigger".equals(row2.recordClass)) {
                            return 1;
                        } else if ("Task".equals(row1.recordClass)) {
                            return -1;
                        } else if ("Task".equals(row2.recordClass)) {
                            return 1;
                        } else if ("Error".equals(row1.recordClass)) {
                            return -1;
                        } else if ("Error".equals(row2.recordClass)) {
                            return 1;
                        } else {
                            // Never reached for rows built by the constructors above, since they
                            // only set these three classes.
                            throw new RuntimeException("Unexpected record class: " + row1.getClass());
                        }
                    }
                })
                // Third, sort by the record id.
                .compare(record.getId(), that.record.getId())
                // Convert the ComparisonChain to an integer.
                .result();
        }

        public Map<String,Object> toJsonObject(TaskAdapter adapter) {
            Map<String,Object> result = new LinkedHashMap<String,Object>();

            result.put("type", type);
            result.put("nodeId", nodeId);
            result.put("nodeName", nodeName);
            result.put("recordClass", recordClass);

            Map<String,Object> recordObjectMap = adapter.toJsonObject(record);
            for(Map.Entry<String, Object> recordAssociationEntry : this.recordAssociationMap.entrySet()) {
                List<Map<String,Object>> associatedEntryObjectMap = new ArrayList<Map<String,Object>>();

                // Every association value is treated as a list of records. Task messages are the
                // only association set.
                for (BaseModel associatedRecord : (List<BaseModel>)recordAssociationEntry.getValue()) {
                    associatedEntryObjectMap.add(adapter.toJsonObject(associatedRecord));
                }

                // This replaces any value the record's own serialization put under the same key.
                recordObjectMap.put(recordAssociationEntry.getKey(), associatedEntryObjectMap);
            }

            result.put("record", recordObjectMap);

            return result;
        }
    }
}
