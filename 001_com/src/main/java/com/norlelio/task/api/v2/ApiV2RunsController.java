/*
 * Serves the REST endpoints for runs: it authorizes each request, picks an action by HTTP method
 * and route pattern, and each action writes keys into the shared response map before rendering it
 * as JSON or streaming a stored run response. The run, tree and serialization services are read
 * from the request at the start of process and kept in fields that every action uses. Starting a
 * run, creating a manual node trigger and completing or updating a deferred task all build a
 * Trigger with status "New" and hand it to the run service. Listing and counting share
 * searchClauses for filters and ordering. Node triggers pass loop-index, branch, duplicate and
 * barrier checks before they are saved.
 */
package com.norlelio.task.api.v2;

import com.google.common.base.Objects;
import com.norlelio.commons.util.InstantUtils;
import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.AwaitedRunCallback;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.services.RunService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each public route is a private action method reached only through process, which sets up the
 * service fields those actions depend on.
 */
public class ApiV2RunsController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2RunsController.class);

    public static final String RESOURCE_ROUTE = "/runs";

    public static final int DEFAULT_PAGE_LIMIT = 25;

    /**
     * These three services stay null until process assigns them, so every action must run after
     * that assignment.
     */
    private RunService runService;
    private TreeService treeService;
    private ApiV2SerializationService serializationService;
    /**
     * Actions put their keys here and then render the map. LinkedHashMap keeps insertion order, so
     * JSON keys come out in the order each action added them.
     */
    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(final TaskActionRequest request) throws Exception {
        // The services are copied into fields first so the action methods need no request lookups
        // of their own.
        this.runService = request.getRunService();
        this.treeService = request.getTreeService();
        this.serializationService = request.getApiV2SerializationService();
        final Authenticator authenticator = request.getConfiguration().getAuthenticator();

        List<String> reasonsForDenial;

        // The callback route skips the console check here because callback runs its own check
        // after loading the run. There the creator is let through and everyone else is evaluated.
        if (request.routeMatches("GET /runs/{ID}/callback")) {
            reasonsForDenial = Collections.EMPTY_LIST;
        } else if (Authenticator.Type.Signature.name().equals(authenticator.getType().name())) {
            reasonsForDenial = Collections.EMPTY_LIST;
        } else {
            // evaluateKsl returns the reasons access is denied for the runs console. An empty list
            // means the request may proceed.
            reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
        }
        
        if (reasonsForDenial.size() > 0) {
            // All denial reasons are joined with newlines into one Forbidden message, so the
            // caller sees every failed rule at once.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        } else if (request.routeMatches("GET /runs")) {
            // Only the exact value "true" selects count. "false", any other value, or no parameter
            // goes to list, which reads the same parameter again to choose between a fuzzy and a
            // full count.
            if (request.getParameters().containsKey("count") && "true".equals( request.getParameter("count") )) {
                count(request);
            } else {
                list(request);
            }
        } else if (request.routeMatches("POST /runs")) {
            create(request);
        } else if (request.routeMatches("GET /runs/task/{TOKEN}")) {
            retrieveViaDeferredTask(request);
        } else if (request.routeMatches("POST /runs/task/{TOKEN}")) {
            completeDeferredTask(request);
        } else if (request.routeMatches("PUT /runs/task/{TOKEN}")) {
            updateDeferredTask(request);
        } else if (request.routeMatches("GET /runs/{ID}")) {
            show(request);
        } else if (request.routeMatches("DELETE /runs/{ID}")) {
            delete(request);
        } else if (request.routeMatches("PUT /runs/{ID}")) {
            updateRun(request);
        } else if (request.routeMatches("GET /runs/{ID}/callback")) {
            callback(request);
        } else if (request.routeMatches("GET /runs/{ID}/tasks")) {
            listTasks(request);
        } else if (request.routeMatches("GET /runs/{ID}/tasks/{TASK_ID}")) {
            showTask(request);
        } else if (request.routeMatches("PUT /runs/{ID}/tasks/{TASK_ID}")) {
            updateTaskResults(request);
        } else if (request.routeMatches("POST /runs/{ID}/triggers")) {
            createRootNodeTrigger(request);
        } else {
            // Any method and path pair not matched above ends here, and the message echoes both
            // for the caller.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /*--------------------------------------------------------------------------------------------
     * ACTIONS
     *------------------------------------------------------------------------------------------*/

    /**
     * Renders the stored return response of a run.
     */
    private void callback(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException,
               ParseException, AuthenticatorException, ForbiddenException
    {
        // The ID is parsed directly rather than through retrieveRun, so a non-numeric ID surfaces
        // as NumberFormatException from parseLong instead of a BadRequestException.
        final String callbackId = request.getRouteParameter("ID");
        final Long runId = Long.parseLong(callbackId);
        final Execution execution = runService.retrieve(runId);

        if (execution == null) {
            throw new ResourceNotFoundException("Unable to retrieve the run with id \"" + runId + "\"");
        }

        List<String> reasonsForDenial;

        // Guava's Objects.equal treats two nulls as equal and never throws on null. A caller whose
        // identity id matches the run's creator skips the console rules.
        if (Objects.equal(request.getIdentity().getId(), execution.getCreatedBy())) {
            reasonsForDenial = Collections.EMPTY_LIST;
        } else {
            reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
        }

        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // A null result means no return response is stored for this run yet. The caller receives a
        // 500 with errorKey run_results_unavailable and the runId.
        final RestApiResponse result = runService.retrieveReturnResponse(execution.getId());

        if (result == null) {
            // If the run hasn't responded yet.
            response.put("errorKey", "run_results_unavailable");
            response.put("messageType", "error");
            response.put(
                "message",
                "The results for run #" + execution.getId() + " are unavailable."
            );
            response.put("runId", execution.getId().toString());
            request.renderJson(500, response);
        } else {
            // If the run has responded with something.
            request.getServletResponse().setCharacterEncoding("UTF-8");

            if (result.getContentType() != null) {
                request.getServletResponse().setContentType(result.getContentType());
            }

            // Each stored header is copied onto the live response, so the caller sees the headers
            // the run recorded with its result.
            result.getHeaders().forEach((key, value) -> {
                request.setHeader(key, value);
            });

            try (
                PrintWriter out = request.getServletResponse().getWriter();
            ) {
                // println writes the stored body followed by the platform line separator.
                // try-with-resources closes the writer and commits the response.
                out.println(result.getBody());
            } catch (IOException e) {
                // A write failure is rethrown unchecked with the run id, because callback declares
                // no IOException.
                throw new RuntimeException(
                    "{API v2} Synchronous run #" + execution.getId() + " callback was unable to write body content.",
                    e
                );
            }
        }
    }

    /**
     * Count all the runs that match the incoming parameters.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     */
    private void count(final TaskActionRequest request)
        throws AdapterException, BadRequestException, AuthenticatorException
    {
        long start = System.currentTimeMillis();
        // Logged at info with the caller's origin so counts can be traced. The duration is logged
        // separately at debug.
        LOGGER.info("{API v2} Counting runs{}", getOriginatorInfo(request));

        // The same filters and ordering as list, but without limit or offset clauses, so the count
        // covers every matching run.
        List<Clause> kqlClauses = searchClauses(request);
        Integer count = runService.count(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        // The total is returned alone under "count". No runs are serialized.
        response.put("count", count);

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Counted runs in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Creates a run of the requested tree and starts it. If a timeout parameter is given,
     * waits for the run's return response and renders it.
     * @param request
     */
    private void create(final TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException
    {
        // Boxed Long is used only to compute elapsed milliseconds for the debug log lines below.
        Long start = System.currentTimeMillis();

        final String sourceName = request.getParameter("sourceName");
        final String sourceGroup = request.getParameter("sourceGroup");
        final String treeName = request.getParameter("name");
        final String guid = request.getParameter("guid");
        final TaskAdapter adapter = request.getTaskAdapter();
        Tree tree = null;

        // A non-blank guid takes precedence, and the three name parameters are then not required.
        // Without a guid, all three must be non-blank or a 400 names the first one missing.
        if (StringUtils.isNotBlank(guid)) {
            tree = adapter.retrieveTree(Tree.GUID.equalTo(guid));
        } else {
            if (StringUtils.isBlank(sourceName)) {
                throw new BadRequestException("The \"sourceName\" parameter cannot be null");
            }
            if (StringUtils.isBlank(sourceGroup)) {
                throw new BadRequestException("The \"sourceGroup\" parameter cannot be null");
            }
            if (StringUtils.isBlank(treeName)) {
                throw new BadRequestException("The \"name\" parameter cannot be null");
            }

            // The tree must match source root name, source group and tree name together.
            tree = adapter.retrieveTree(
                Clause.and(
                    Tree.SOURCE_ROOT_NAME.equalTo(sourceName),
                    Tree.SOURCE_GROUP.equalTo(sourceGroup),
                    Tree.NAME.equalTo(treeName)
                ));
        }

        if (tree == null) {
            // The message is built from the name parameters even when the lookup was by guid, in
            // which case those values may print as null.
            throw new ResourceNotFoundException("The \"" + sourceName + " :: " + sourceGroup + " :: " + treeName + "\" tree does not exist.");
        }
        // Only the literal status "Inactive" blocks a run. Any other status proceeds to create the
        // execution.
        if (tree.getStatus().equals("Inactive")) {
            throw new BadRequestException("The tree \"" + tree.getTitle() + "\" is inactive.");
        }

        final Execution execution = new Execution();
        execution.setTree(tree);

        /* If the tree was from a source, run the tree's run tree handler. */
        if (tree.isTree() || tree.isLocalRoutine()) {
            // Plain trees and local routines hand the raw request body and servlet request to
            // their source's consumer. The returned map supplies the source data and source id
            // stored on the execution.
            final SourceConsumer consumer = request.getEngine()
                .getSourceConsumer(tree.getSourceRoot());

            final Map<String, String> consumerInfo = consumer.runTreeHandler(
                request.getBodyStringContent(),
                request.getServletRequest()
            );

            execution.setSourceData(new SourceData(consumerInfo.get("source_data")));
            execution.setSourceId(consumerInfo.get("source_id"));
        }

        // For routines, "inputs" is read from the JSON body. A body that fails to parse is logged
        // and treated the same as an absent inputs object, an empty map, so only the
        // required-input check can reject it.
        if (tree.isRoutine()) {
            Map<String, String> inputsMap = null;
            try {
                inputsMap = (Map<String, String>)request.getBodyJsonContent().get("inputs");
            } catch (Exception e) {
                LOGGER.warn("Failed to parse the request body as JSON", e);
            }
            if (inputsMap == null) {
                inputsMap = Collections.EMPTY_MAP;
            }
            List<String> missingInputs = new ArrayList<String>();
            // Every required subtree parameter whose value is missing or blank is collected.
            // Example: parameters a (required) and b (optional) with inputs {"b":"x"} give
            // missingInputs [a] and a 400 naming a.
            for (Tree.SubtreeParameter parameter : tree.getSubtreeParameters()) {
                String name = parameter.getName();
                if (parameter.isRequired() && StringUtils.isBlank(inputsMap.get(name))) {
                    missingInputs.add(name);
                }
            }

            if (!missingInputs.isEmpty()) {
                throw new BadRequestException(
                    "The following inputs are required to run this routine: " +
                    StringUtils.join(missingInputs, ", ")
                );
            } else {
                // Inputs are stored as XML of the form <inputs><input
                // name="k">v</input>...</inputs>. Every supplied entry is written, including names
                // that are not declared as subtree parameters.
                Document document = XmlUtils.newDocument();
                Element inputsElement = document.createElement("inputs");
                for (Map.Entry<String, String> entry : inputsMap.entrySet()) {
                    Element inputElement = document.createElement("input");
                    inputElement.setAttribute("name", entry.getKey());
                    inputElement.setTextContent(entry.getValue());
                    inputsElement.appendChild(inputElement);
                }
                execution.setInputs(XmlUtils.toString(inputsElement));
            }
        }

        // Create a new run for the provided tree.
        runService.create(execution);

        // Create a trigger to start the run.
        final Trigger trigger = new Trigger();
        // A Root trigger on the node with id "start" begins the run. The originator records the
        // API path and the caller.
        trigger.setAction("Root");
        trigger.setExecution(execution);
        trigger.setNodeId("start");
        trigger.setNodeName("Start");
        trigger.setOriginator("API v2 Run Tree" + getOriginatorInfo(request));
        trigger.setStatus("New");

        // Only the presence of timeout is tested. Without it the trigger is created and the runId
        // returned at once, leaving the run to proceed on its own.
        if (request.getParameter("timeout") == null) {
            runService.createTrigger(trigger);

            response.put("messageType", "success");
            response.put(
                "message",
                "Initiated run #" + trigger.getExecution().getId() + "."
            );
            response.put("runId", execution.getId().toString());
            LOGGER.debug("{API v2} Run #" + execution.getId() + " was created for \"" + tree.getTitle() + "\"" + getOriginatorInfo(request) + " (" + (System.currentTimeMillis() - start) + "ms).");

            request.renderJson(200, response);
        } else {
            // The run is registered as awaited before its trigger is created, so a run that
            // finishes before anyone has started listening still has its result captured.
            final AwaitedRunCallback awaitedRunCallback = request.getEngine().getAwaitedRunCache().await(execution.getId());

            // The finally below unawaits the run on every outcome, including a failing
            // createTrigger or an unparsable timeout, so the cache entry from await is always
            // released.
            try {
                runService.createTrigger(trigger);
                LOGGER.debug("{API v2} Run #" + execution.getId() + " was created for \"" + tree.getTitle() + "\"" + getOriginatorInfo(request) + " (" + (System.currentTimeMillis() - start) + "ms).");

                // timeout is in seconds and may be fractional. "2.5" gives 2500.0 ms and a
                // deadline of now plus 2500. longValue truncates, so "0.0015" gives 1.5 and then 1
                // ms.
                final Double timeoutInMilliseconds = Double.parseDouble(request.getParameter("timeout")) * 1000;
                final Long timeoutTimestamp = System.currentTimeMillis() + timeoutInMilliseconds.longValue();

                /* Synchronously retrieve the results of the run. */
                RestApiResponse result = null;
                Exception resultException = null;

                try {
                    // The exception is captured rather than propagated so it can be reported as a
                    // 500 JSON response carrying errorKey run_results_error and the runId.
                    result = runService.retrieveReturnResponse(trigger, timeoutTimestamp, awaitedRunCallback);
                } catch (Exception e) {
                    resultException = e;
                }

                if (resultException != null) {
                    // In the case there was a problem processing on the run.
                    final String message = "There was a problem executing run #" + trigger.getExecution().getId() + ".";
                    LOGGER.warn(message, resultException);
                    response.put("errorKey", "run_results_error");
                    response.put("messageType", "error");
                    response.put("message", message);
                    response.put("runId", execution.getId().toString());
                    request.renderJson(500, response);
                } else if (result == null) {
                    // If the timeout is reached without receiving a response.
                    response.put("errorKey", "run_results_timeout");
                    response.put("messageType", "error");
                    response.put(
                        "message",
                        "Timeout waiting for run #" + trigger.getExecution().getId() + " results."
                    );
                    response.put("runId", execution.getId().toString());
                    request.renderJson(500, response);
                } else {
                    // If the run has responded with something.
                    request.getServletResponse().setStatus(result.getResponseCode());

                    request.getServletResponse().setCharacterEncoding("UTF-8");

                    if (result.getContentType() != null) {
                        request.getServletResponse().setContentType(result.getContentType());
                    }

                    result.getHeaders().forEach((key, value) -> {
                        request.setHeader(key, value);
                    });

                    try (
                        PrintWriter out = request.getServletResponse().getWriter();
                    ) {
                        out.println(result.getBody());
                    } catch (IOException e) {
                        // As in callback, an IOException is rethrown unchecked with the run id
                        // because create declares no IOException.
                        throw new RuntimeException(
                            "{API v2} Synchronous run #" + execution.getId() + " was unable to write body content.",
                            e
                        );
                    }
                }
            } finally {
                // Remove the AwaitedRun from the cache because it is no longer needed.
                request.getEngine().getAwaitedRunCache().unawait(execution.getId());
            }
        }
    }

    /**
     * Deletes a run.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void delete(final TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException
    {
        long start = System.currentTimeMillis();
        // retrieveRun turns a non-numeric ID into 400 and a missing run into 404, so delete only
        // ever receives an existing run.
        Execution run = retrieveRun(request);
        LOGGER.info("{API v2} Deleting run {}{}", run.getId(), getOriginatorInfo(request));

        runService.delete(run);

        response.put("messageType", "success");
        // The reply holds only a success message. No run data is returned after deletion.
        response.put("message", "Deleted run \"" + run.getId() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deleted run in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Retrieves a list of runs based off of the request parameters.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws AuthenticatorException
     */
    private void list(final TaskActionRequest request)
        throws AdapterException, BadRequestException, AuthenticatorException
    {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Listing runs" + getOriginatorInfo(request));

        boolean withFuzzyCount;

        List<Clause> kqlClauses = searchClauses(request);

        // limit defaults to 100 when absent. offset starts at 0 and is only added as a clause when
        // supplied, though the response always reports it.
        Integer limit = 100;
        Integer offset = 0;
        // withFuzzyCount is true only for count=false. In that case the response carries "more"
        // instead of a full "count". count=true never reaches list, because process sends it to
        // count.
        withFuzzyCount = request.getParameters().containsKey("count") && request.getParameter("count").equals("false");

        if (request.getParameter("limit") != null) {
            try {
                // Any text parseInt rejects yields a 400. The limit clause is then always appended
                // after the search clauses.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
        }
        kqlClauses.add(Clause.limit(limit));

        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            // searchClauses returns a mutable ArrayList, so limit and offset can be appended after
            // its order and filter clauses.
            kqlClauses.add(Clause.offset(offset));
        }

        long queryStart = System.currentTimeMillis();
        // The boolean selects the search mode. With fuzzy counting only more() is read from the
        // result, otherwise count() is read.
        RecordList<Execution> runs = runService.search(withFuzzyCount, kqlClauses.toArray(new Clause[kqlClauses.size()]));
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved runs in ({}ms)", queryElapsed);

        if (withFuzzyCount) {
            response.put("more", runs.more());
        } else {
            response.put("count", runs.count());
        }
        response.put("limit", limit);
        response.put("offset", offset);
        // The include parameter is passed through unchanged to decide which related data the
        // serializer adds to each run.
        response.put("runs", serializationService.toJsonObject(runs, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        if (withFuzzyCount) {
            LOGGER.debug("{API v2} Retrieved and serialized {} runs{} ({}ms) \n\tlimit: {}\n\toffset: {}\n\tmore: {}\n\tclauses: {}", runs.size(), getOriginatorInfo(request), elapsed, limit, offset, runs.more(), kqlClauses);
        } else {
            LOGGER.debug("{API v2} Retrieved and serialized {} runs with full count{} ({}ms) \n\tlimit: {}\n\toffset: {}\n\tcount: {}\n\tclauses: {}", runs.size(), getOriginatorInfo(request), elapsed, limit, offset, runs.count(), kqlClauses);
        }

        request.renderJson(200, response);
    }

    /**
     * Retrieves a run and returns a JSON object with all of it's data.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void show(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        long start = System.currentTimeMillis();
        long queryStart = System.currentTimeMillis();
        // queryElapsed covers only the lookup, while elapsed also covers serialization, so the two
        // info logs separate database time from rendering time.
        Execution run = retrieveRun(request);
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.info("{API v2} Retrieved run in ({}ms)", queryElapsed);

        // The run's serialized fields are merged into the top level of the response rather than
        // nested under a key.
        response.putAll(serializationService.toJsonObject(run, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Retrieved and serialized run in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Updates a run's inputs and source data, auditing each change.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void updateRun(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ParseException, ResourceNotFoundException
    {
        final Execution run = retrieveRun(request);

        // Only inputs, sourceData and message are taken from the body, and any other keys are
        // ignored. inputs must be a JSON object of strings and sourceData a string, or the casts
        // fail.
        final Map<String, Object> content = request.getBodyJsonContent();
        final Map<String, String> inputs = (Map<String, String>) content.remove("inputs");
        final String sourceDataContent = (String) content.remove("sourceData");
        final String message = (String) content.remove("message");

        // Run data before updates are applied
        final String previousInputs = run.getInputs();
        // Old values are captured before any change so the audits below can record what was
        // replaced and who last updated it.
        final String previousSourceData = run.getSourceDataContent();
        final Date previousUpdatedAt = run.getUpdatedAt();
        final String previousUpdatedBy = run.getUpdatedBy();

        // Replace the source data content if provided.
        if (sourceDataContent != null) {
            // The existing SourceData object is modified in place. The change is only saved by the
            // update call further down.
            run.getSourceData().setContent(sourceDataContent);
        }

        // Inputs can only be set on runs that are not of a tree
        if (run.getTree().getType().equals("Tree")) {
            // This throw happens before runService.update, so a source data change made above in
            // memory is not persisted when inputs are sent for a tree.
            if (inputs != null) {
                throw new BadRequestException("Inputs cannot be set on a tree");
            }
        } else if (inputs != null) {
            // The supplied map replaces the whole inputs XML, using the same shape as in create.
            // Names left out of the request are dropped from the stored inputs.
            final Document document = XmlUtils.newDocument();
            final Element inputsElement = document.createElement("inputs");
            for (Map.Entry<String, String> input : inputs.entrySet()) {
                final Element inputElement = document.createElement("input");
                inputElement.setAttribute("name", input.getKey());
                inputElement.setTextContent(input.getValue());
                inputsElement.appendChild(inputElement);
            }

            run.setInputs(XmlUtils.toString(inputsElement));
        }

        // perform the update
        runService.update(run);

        // If the run's inputs were selected for change, add an audit
        if (!Objects.equal(previousInputs, run.getInputs())) {
            ExecutionAudit audit = new ExecutionAudit(run);
            audit.setIdentifier(run.getId().toString());
            audit.setMessage(message);
            audit.setPreviousUpdatedAt(previousUpdatedAt);
            audit.setPreviousUpdatedBy(previousUpdatedBy);
            audit.setPreviousValue(previousInputs);
            audit.setType("Run Inputs");
            runService.createAudit(audit);
        }

        // If the run's source data was selected for change, add an audit
        if (!Objects.equal(previousSourceData, run.getSourceDataContent())) {
            // A second, independent audit covers source data. One request can therefore produce
            // zero, one or two audits sharing the same message.
            ExecutionAudit audit = new ExecutionAudit(run);
            audit.setIdentifier(run.getId().toString());
            audit.setMessage(message);
            audit.setPreviousUpdatedAt(previousUpdatedAt);
            audit.setPreviousUpdatedBy(previousUpdatedBy);
            audit.setPreviousValue(previousSourceData);
            audit.setType("Run Source Data");
            runService.createAudit(audit);
        }

        response.put("messageType", "success");
        response.put("message", "Updated run \"" + run.getId() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Lists the tasks for the specified run.
     * @param request
     * @throws AdapterException
     * @throws ResourceNotFoundException
     */
    private void listTasks(final TaskActionRequest request)
        throws AdapterException, ResourceNotFoundException, BadRequestException, AuthenticatorException
    {
        long start = System.currentTimeMillis();
        Execution run = retrieveRun(request);
        LOGGER.info("{API v2} Listing tasks for run {}{}", run.getId(), getOriginatorInfo(request));

        // The tasks come from the loaded run, not from a separate query, and are serialized under
        // "tasks" with the same include handling as runs.
        response.put("tasks", serializationService.toJsonObject(run.getTasks(), request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Listed tasks in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Returns all the properties and data of a single task.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void showTask(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        long start = System.currentTimeMillis();
        long queryStart = System.currentTimeMillis();
        Execution run = retrieveRun(request);
        // Long.valueOf throws NumberFormatException on a non-numeric TASK_ID. retrieveTask only
        // searches this run's tasks, so an id belonging to another run gives 404.
        Task task = retrieveTask(run, Long.valueOf(request.getRouteParameter("TASK_ID")));
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.info("{API v2} Retrieved task in ({}ms)", queryElapsed);

        response.putAll(serializationService.toJsonObject(task, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Retrieved and serialized task in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Updates a task's results and deferredResults.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void updateTaskResults(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ParseException, ResourceNotFoundException
    {
        final Execution run = retrieveRun(request);
        final Task task = retrieveTask(run, Long.valueOf(request.getRouteParameter("TASK_ID")));
        final Map<String, Object> content = request.getBodyJsonContent();
        // results and deferredResults are removed from the body as maps, and each one given
        // replaces the task's whole stored string for that field.
        final Map<String, String> taskResults = (LinkedHashMap<String, String>) content.remove("results");
        final Map<String, String> taskDeferredResults = (LinkedHashMap<String, String>) content.remove("deferredResults");
        final String message = (String) content.remove("message");

        // Run data before updates are applied (used for audits)
        final String previousResults = task.getResults();
        final String previousDeferredResults = task.getDeferredResults();
        final Date previousUpdatedAt = task.getUpdatedAt();
        final String previousUpdatedBy = task.getUpdatedBy();

        if (taskResults != null) {
            // The entries are copied into a new LinkedHashMap in the incoming iteration order
            // before the task encodes them with toResultsString.
            Map<String, String> resultsMap = new LinkedHashMap<>();
            for (Map.Entry<String, String> resultEntry : taskResults.entrySet()) {
                resultsMap.put(resultEntry.getKey(), resultEntry.getValue());
            }
            task.setResults(task.toResultsString(resultsMap));
        }
        if (taskDeferredResults != null) {
            Map<String, String> deferredResultsMap = new LinkedHashMap<>();
            for (Map.Entry<String, String> deferredResultEntry : taskDeferredResults.entrySet()) {
                deferredResultsMap.put(deferredResultEntry.getKey(), deferredResultEntry.getValue());
            }
            task.setDeferredResults(task.toResultsString(deferredResultsMap));
        }

        // perform the update
        runService.updateTask(task);

        // If the task's results was selected for change, add an audit
        if (!Objects.equal(previousResults, task.getResults())) {
            ExecutionAudit audit = new ExecutionAudit(run);
            audit.setIdentifier(task.getId().toString());
            audit.setMessage(message);
            audit.setPreviousUpdatedAt(previousUpdatedAt);
            audit.setPreviousUpdatedBy(previousUpdatedBy);
            audit.setPreviousValue(previousResults);
            audit.setType("Task Results");
            runService.createAudit(audit);

            // Update the calling tree task's deferredResults
            if (task.getNodeId().startsWith("system_tree_return_")) {
                // The run's token is used to find the deferred task that called this run. When the
                // run has no token or no task matches, the propagation is skipped.
                String treeCallTaskToken = task.getExecution().getToken();
                if (treeCallTaskToken != null) {
                    Task treeCallTask = runService.retrieveDeferredTask(treeCallTaskToken);
                    if (treeCallTask != null) {
                        Date previousTreeCallTaskUpdatedAt = treeCallTask.getUpdatedAt();
                        String previousTreeCallTaskUpdatedBy = treeCallTask.getUpdatedBy();
                        String previousTreeCallTaskDeferredResults = treeCallTask.getDeferredResults();
                        // The caller's deferredResults are set to this task's encoded results
                        // string verbatim, saved, and audited only if that value changed.
                        treeCallTask.setDeferredResults(task.getResults());
                        runService.updateTask(treeCallTask);
                        if (!Objects.equal(previousTreeCallTaskDeferredResults, treeCallTask.getDeferredResults())) {
                            ExecutionAudit treeCallTaskAudit = new ExecutionAudit(treeCallTask.getExecution());
                            treeCallTaskAudit.setIdentifier(treeCallTask.getId().toString());
                            treeCallTaskAudit.setMessage(message);
                            treeCallTaskAudit.setPreviousUpdatedAt(previousTreeCallTaskUpdatedAt);
                            treeCallTaskAudit.setPreviousUpdatedBy(previousTreeCallTaskUpdatedBy);
                            treeCallTaskAudit.setPreviousValue(previousTreeCallTaskDeferredResults);
                            treeCallTaskAudit.setType("Task Deferred Results");
                            runService.createAudit(treeCallTaskAudit);
                        }
                    }
                }
            }
        }

        // If the task's deferredResults was selected for change, add an audit
        if (!Objects.equal(previousDeferredResults, task.getDeferredResults())) {
            // The deferredResults audit is separate from the results audit, so one request can
            // record both, plus one on the calling task.
            ExecutionAudit audit = new ExecutionAudit(run);
            audit.setIdentifier(task.getId().toString());
            audit.setMessage(message);
            audit.setPreviousUpdatedAt(previousUpdatedAt);
            audit.setPreviousUpdatedBy(previousUpdatedBy);
            audit.setPreviousValue(previousDeferredResults);
            audit.setType("Task Deferred Results");
            runService.createAudit(audit);
        }

        response.put("messageType", "success");
        response.put("message", "Updated task \"" + task.getId() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Create a trigger for the requested node.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void createRootNodeTrigger(final TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException
    {
        final Execution run = retrieveRun(request);

        final Map<String, Object> content = request.getBodyJsonContent();

        // loopIndex defaults to "/" when missing or blank. Any supplied value must be a JSON
        // string for the cast to succeed.
        final String loopIndex = content.containsKey("loopIndex") && !StringUtils.isBlank((String)content.get("loopIndex")) ?
            (String)content.get("loopIndex") : "/";
        // branchId is optional but must be a JSON integer when given. nodeId is required and
        // checked just below.
        final Long branchId = (Long)content.get("branchId");
        final String nodeId = (String)content.get("nodeId");

        /*--------------------------------------------------------------------------------------------
         * Verify Parameters
         *------------------------------------------------------------------------------------------*/
        if (nodeId == null) {
            throw new BadRequestException("A nodeId is required to create a root trigger.");
        }

        // The node is looked up by id in the run's tree, so only nodes of the tree this run
        // executes can be targeted.
        final Tree.Node node = run.getTree().getNodeMap().get(nodeId);
        if (node == null) {
            throw new BadRequestException("The \"" + nodeId + "\" node could not be found in the \"" + run.getTree().getTitle() + "\" " + run.getTree().getType() + ".");
        }

        /* Verify the loop index is valid for the node. */
        wrapVerification(verifyLoopIndex(run, nodeId, loopIndex));

        /* Verify the branch id is valid for the node. */
        wrapVerification(verifyBranchId(run, nodeId, loopIndex, branchId));

        /* Verify the trigger we are about to add does not already exist. */
        wrapVerification(verifyNotExists(run, nodeId, loopIndex, branchId));

        /* Verify that no barrier nodes are incomplete. */
        wrapVerification(verifyBarrierNodes(run, nodeId, loopIndex));

        final Trigger trigger = new Trigger();
        // Like the run-start trigger, this is a Root trigger with status "New", but it targets the
        // verified node, loop index and branch id.
        trigger.setAction("Root");
        trigger.setExecution(run);
        trigger.setNodeId(node.getId());
        trigger.setNodeName(node.getName());
        trigger.setLoopIndex(loopIndex);
        trigger.setBranchId(branchId);
        trigger.setOriginator("API v2 Create Node Trigger" + getOriginatorInfo(request));
        trigger.setStatus("New");

        runService.createTrigger(trigger);

        response.put("messageType", "success");
        // The trigger id read here is whatever createTrigger left on the object.
        response.put(
            "message",
            "Created manual trigger #" + trigger.getId() + "."
        );

        request.renderJson(200, response);
    }

    /**
     * Returns the execution associated with a deferred token.
     *
     * @param request
     * @throws AdapterException
     * @throws ResourceNotFoundException If unable to retrieve a run for the
     * deferred task identified by the provided TOKEN
     */
    private void retrieveViaDeferredTask(
        final TaskActionRequest request
    ) throws AdapterException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        long queryStart = System.currentTimeMillis();

        final String token = request.getRouteParameter("TOKEN");
        // The token resolves to a deferred task, and the whole run that owns it is returned with
        // the same serialization as show.
        final Task task = runService.retrieveDeferredTask(token);
        if (task == null) {
            throw new ResourceNotFoundException(
                "Unable to find a deferred task identified by token \"" +
                token + "\"."
            );
        }
        final Execution run = task.getExecution();

        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.info("{API v2} Retrieved run via deferral token in ({}ms)", queryElapsed);

        response.putAll(serializationService.toJsonObject(run, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Retrieved and serialized run in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Complete a deferred task. The request body is passed to the task's source
     * consumer, and a trigger is created to complete the task.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void completeDeferredTask(final TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException
    {
        final String token = request.getRouteParameter("TOKEN");

        final Task task = runService.retrieveDeferredTask(token);
        if (task == null) {
            throw new ResourceNotFoundException(
                "Unable to find a deferred task identified by token \"" +
                token + "\"."
            );
        } else if ("Closed".equals(task.getStatus())) {
            throw new BadRequestException(
                "The deferred task identified by token \"" + token +
                "\" is already complete."
            );
        }

        final SourceRoot source = task.getSourceRoot();
        // Without a source root there is no consumer to interpret the body, so the request ends
        // with 404.
        if (source == null) {
            throw new ResourceNotFoundException(
                "Unable to find the source for the deferred task identified by token \"" +
                token + "\"."
            );
        }

        final Map<String, Object> bodyContent = request.getBodyJsonContent();
        // The route token is written into the body, replacing any "token" key the caller sent,
        // before the body is re-serialized for the consumer.
        bodyContent.put("token", token);

        final SourceConsumer consumer = request.getEngine().getSourceConsumer(source);

        // The consumer turns the body into the message, results and token carried by the Complete
        // trigger.
        final Map<String, String> consumerInfo = consumer.completeDeferredTaskHandler(
            JsonUtils.toJsonString(bodyContent),
            request.getServletRequest()
        );

        final Trigger trigger = new Trigger();
        trigger.setAction("Complete");
        trigger.setExecution(task.getExecution());
        trigger.setLoopIndex(task.getLoopIndex());
        trigger.setMessage(consumerInfo.get("message"));
        trigger.setNodeId(task.getNodeId());
        trigger.setNodeName(task.getNodeName());
        trigger.setOriginator("API v2 Complete Deferred Task" + getOriginatorInfo(request));
        trigger.setResults(consumerInfo.get("results"));
        trigger.setStatus("New");
        // The trigger's token is the one returned by the consumer, not the route token.
        trigger.setToken(consumerInfo.get("token"));

        runService.createTrigger(trigger);
        LOGGER.debug("{API v2} A Trigger to complete the \"" + task.getNodeName() + "\" deferred task on run #" + task.getExecution().getId() + " of \"" + task.getTree().getTitle() + "\" was created" + getOriginatorInfo(request));

        response.put("messageType", "success");
        response.put(
            "message",
            "Completed deferred task for token \"" + token + "\"."
        );

        request.renderJson(200, response);
    }

    /**
     * Update a deferred task. The request body is passed to the task's source
     * consumer, and a trigger is created to update the task.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void updateDeferredTask(final TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException
    {
        final String token = request.getRouteParameter("TOKEN");

        // Unlike completion, no status check is made here before the body is passed to the
        // consumer.
        final Task task = runService.retrieveDeferredTask(token);
        if (task == null) {
            throw new ResourceNotFoundException(
                "Unable to find a deferred task identified by token \"" +
                token + "\"."
            );
        }

        final SourceRoot source = task.getSourceRoot();
        if (source == null) {
            throw new ResourceNotFoundException(
                "Unable to find the source for the deferred task identified by token \"" +
                token + "\"."
            );
        }

        final Map<String, Object> bodyContent = request.getBodyJsonContent();
        bodyContent.put("token", token);

        final SourceConsumer consumer = request.getEngine().getSourceConsumer(source);

        final Map<String, String> consumerInfo = consumer.updateDeferredTaskHandler(
            JsonUtils.toJsonString(bodyContent),
            request.getServletRequest()
        );

        final Trigger trigger = new Trigger();
        // An Update trigger carries the consumer's message and token but no results.
        trigger.setAction("Update");
        trigger.setExecution(task.getExecution());
        trigger.setLoopIndex(task.getLoopIndex());
        trigger.setMessage(consumerInfo.get("message"));
        trigger.setNodeId(task.getNodeId());
        trigger.setNodeName(task.getNodeName());
        trigger.setOriginator("API v2 Update Deferred Task" + getOriginatorInfo(request));
        trigger.setStatus("New");
        trigger.setToken(consumerInfo.get("token"));

        runService.createTrigger(trigger);
        LOGGER.debug("{API v2} A Trigger to update the \"" + task.getNodeName() + "\" deferred task on run #" + task.getExecution().getId() + " of \"" + task.getTree().getTitle() + "\" was created" + getOriginatorInfo(request));

        response.put("messageType", "success");
        response.put(
            "message",
            "Updated deferred task for token \"" + token + "\"."
        );

        request.renderJson(200, response);
    }

    /*--------------------------------------------------------------------------------------------
     * HELPER METHODS
     *------------------------------------------------------------------------------------------*/

    /**
     * Creates a list of clauses that can be used to query the adapter for records.
     * @param request
     * @return the list of searching parameters
     * @throws AdapterException
     * @throws BadRequestException
     */
    private List<Clause> searchClauses(final TaskActionRequest request)
        throws AdapterException, BadRequestException
    {
        // The clauses come out in a fixed order: an Order clause first, then one AND of every
        // filter expression.
        final List<Clause> kqlClauses = new ArrayList<>();

        List<Expression> searchExpressions = new ArrayList<>();
        // The active-tree filter is always added, even when an id is given, so runs of inactive
        // trees are never returned. It also keeps searchExpressions non-empty.
        searchExpressions.add(Execution.TREE_IS_ACTIVE.equalTo(true));

        // When id is present it is the only filter besides the active-tree check, and every other
        // filter parameter is ignored.
        if (request.getParameter("id") != null) {
            try {
                Long id = Long.valueOf(request.getParameter("id"));
                searchExpressions.add(Execution.ID.equalTo(id));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The Run ID parameter must be a positive whole number");
            }
        } else {

            List<String> errorMessages = new ArrayList<>();

            // Both conflicts are collected first so a single 400 reports them together, joined
            // with spaces.
            if (request.getParameter("group") != null && request.getParameter("groupFragment") != null) {
                errorMessages.add("Either the \"group\" parameter or the \"groupFragment\" parameter may be used, but not both.");
            }

            if (request.getParameter("tree") != null && request.getParameter("treeFragment") != null) {
                errorMessages.add("Either the \"tree\" parameter or the \"treeFragment\" parameter may be used, but not both.");
            }

            if (!errorMessages.isEmpty()) {
                throw new BadRequestException(StringUtils.join(errorMessages, " "));
            }

            Long treeId = null;

            // Use the explicit treeId if provided.
            if (request.getParameter("treeId") != null) {
                // An explicit treeId wins over source/group/tree. A non-numeric value throws
                // NumberFormatException here rather than a BadRequestException.
                treeId = Long.valueOf(request.getParameter("treeId"));
                searchExpressions.add(Execution.TREE_ID.equalTo(treeId));
            } else if (
                request.getParameter("source") != null &&
                request.getParameter("group") != null &&
                request.getParameter("tree") != null
            ) {
                // Create a tree title using the provided source, group, and tree.
                final String treeTitle = Tree.getTitle(
                    request.getParameter("source"),
                    request.getParameter("group"),
                    request.getParameter("tree")
                );

                // Attempt to match a tree by its title.
                final Tree tree = treeService.retrieve(treeTitle);

                // When no tree has the built title, treeId stays null and the same source, group
                // and tree values are applied below as separate filters.
                if (tree != null) {
                    // If there was a match, use the tree's Id.
                    treeId = tree.getId();
                    searchExpressions.add(Execution.TREE_ID.equalTo(treeId));
                }
            }

            /* If no matching treeId was found, filter by the individual tree parameters. */
            if (treeId == null) {
                // The name filters only apply when no tree id was resolved. Example: source=A,
                // group=B, tree=C with no matching tree filters on source root A, group B and tree
                // name C.
                if (request.getParameter("source") != null) {
                    searchExpressions.add(Execution.SOURCE_ROOT_NAME.equalTo(request.getParameter("source")));
                }
                /* Do not return system runs, unless specified. */
                else if (!request.getParameters().containsKey("includeSystemRuns")) {
                    // Only the presence of includeSystemRuns matters, not its value. An explicit
                    // source parameter also skips this exclusion.
                    searchExpressions.add(Execution.SOURCE_ROOT_NAME.notEqualTo("Kinetic Task"));
                }

                if (request.getParameter("group") != null) {
                    searchExpressions.add(Execution.TREE_SOURCE_GROUP.equalTo(request.getParameter("group")));
                }

                if (request.getParameter("groupFragment") != null) {
                    searchExpressions.add(Execution.TREE_SOURCE_GROUP.like(request.getParameter("groupFragment")));
                }

                if (request.getParameter("tree") != null) {
                    searchExpressions.add(Execution.TREE_NAME.equalTo(request.getParameter("tree")));
                }

                if (request.getParameter("treeFragment") != null) {
                    searchExpressions.add(Execution.TREE_NAME.like(request.getParameter("treeFragment")));
                }

                if (request.getParameter("treeType") != null) {
                    searchExpressions.add(Execution.TREE_TYPE.equalTo(request.getParameter("treeType")));
                }
            }

            // These filters apply however the tree was resolved. The numeric ones throw
            // NumberFormatException on non-numeric text.
            if (request.getParameter("sourceId") != null) {
                searchExpressions.add(Execution.SOURCE_ID.equalTo(request.getParameter("sourceId")));
            }

            if (request.getParameter("originatingId") != null) {
                Long originatingId = Long.valueOf(request.getParameter("originatingId"));
                searchExpressions.add(Execution.ORIGINATING_EXECUTION_ID.equalTo(originatingId));
            }

            if (request.getParameter("parentId") != null) {
                Long parentId = Long.valueOf(request.getParameter("parentId"));
                searchExpressions.add(Execution.PARENT_EXECUTION_ID.equalTo(parentId));
            }

            if (request.getParameter("status") != null) {
                searchExpressions.add(Execution.STATUS.equalTo(request.getParameter("status")));
            }

            if (request.getParameter("start") != null) {
                // start is an inclusive lower bound and end an exclusive upper bound on creation
                // time: start=X and end=Y select X <= createdAt < Y.
                Date startDate = Date.from(InstantUtils.parse(request.getParameter("start")));
                searchExpressions.add(Execution.CREATED_AT.greaterThanOrEqualTo(startDate));
            }

            if (request.getParameter("end") != null) {
                Date endDate = Date.from(InstantUtils.parse(request.getParameter("end")));
                searchExpressions.add(Execution.CREATED_AT.lessThan(endDate));
            }

            if (request.getParameter("afterId") != null) {
                // afterId and beforeId are both exclusive: afterId=10 with beforeId=20 selects ids
                // 11 through 19.
                Long afterId = Long.valueOf(request.getParameter("afterId"));
                searchExpressions.add(Execution.ID.greaterThan(afterId));
            }

            if (request.getParameter("beforeId") != null) {
                Long beforeId = Long.valueOf(request.getParameter("beforeId"));
                searchExpressions.add(Execution.ID.lessThan(beforeId));
            }
        }

        //set search order parameter
        final Order customOrder = new Order();
        if (request.getParameter("orderBy") != null) {
            // The field names are walked from last to first and each is prepended, so the final
            // order matches the request. "status,createdAt" prepends createdAt, then status,
            // giving status then createdAt.
            String[] orderByFieldNames = request.getParameter("orderBy").split(",");
            if ( orderByFieldNames.length > 0 ) {
                for (int i = orderByFieldNames.length - 1; i >= 0; i--) {
                    String orderByFieldName = orderByFieldNames[i].trim();
                    Field field = BaseModel.getField(Execution.class, orderByFieldName);
                    //If we didn't find a field in the Model Class then log a warning and skip it
                    if (field == null) {
                        LOGGER.warn("Unknown {} field: {}", Execution.class.getSimpleName(), orderByFieldName );
                    } else {
                        // One direction applies to every listed field. Only "desc", in any case,
                        // sorts descending, and anything else sorts ascending.
                        String direction = request.getParameter("direction");
                        customOrder.prepend( "desc".equalsIgnoreCase(direction) ? field.descending : field.ascending );
                    }
                }
            }
        }

        // The default sort is used only when no orderBy field was recognized, including when
        // orderBy is absent.
        if (!customOrder.getSortItems().isEmpty()) {
            kqlClauses.add(customOrder);
        } else {
            kqlClauses.add(new Order(Execution.DEFAULT_SORT_ORDER));
        }

        if (!searchExpressions.isEmpty()) {
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }
        return kqlClauses;
    }

    /**
     * This method simply checks for a null message and throws a bad request exception
     * if the message is not null. This is used with all the verification methods.
     * @param message
     * @throws BadRequestException
     */
    private void wrapVerification(String message)
        throws BadRequestException
    {
        // A null message means the verification passed. Any text is returned to the caller as a
        // 400.
        if (message != null) {
            throw new BadRequestException(message);
        }
    }

    /**
     * Checks the loopIndex matches the node id.
     * @param run
     * @param nodeId
     * @param loopIndex
     * @return An error message if the loop index doesn't match the node id.
     */
    private String verifyLoopIndex(
        Execution run,
        String nodeId,
        String loopIndex
    ) {
        String error = null;
        String errorPrefix = "The loop index \"" + loopIndex + "\" is not valid for the node \"" + nodeId + "\"";

        // A node outside every loop accepts only the root index "/".
        final Tree.Node loopHeadNode = run.getTree().getLoopHeadNode(nodeId);
        if (loopHeadNode == null) {
            if (!"/".equals(loopIndex)) {
                error = errorPrefix + " because it is not in a loop.";
            }
        } else {
            // Get all loop indices of the loop head node's tasks
            List<String> loopIndices = new ArrayList<>();
            // The valid indices are the loop indices of the tasks created for the loop head node
            // in this run.
            for (Task task : run.getTasks()) {
                if (task.getNodeId().equals(loopHeadNode.getId())) {
                    loopIndices.add(task.getLoopIndex());
                }
            }

            // Remove the parent loop because it isn't valid
            loopIndices.remove(parentLoopIndex(loopIndices));

            if (!loopIndices.contains(loopIndex)) {
                error = errorPrefix + ", valid loop indices include: " + loopIndices;
            }
        }
        return error;
    }

    /**
     * verifyBranchId checks the provided branchId exists as a trigger and matches the provided
     * loop index.
     * @param run
     * @param nodeId
     * @param loopIndex
     * @param branchId
     * @return An error message if the branch id doesn't exist for the loop index.
     */
    private String verifyBranchId(
        Execution run,
        String nodeId,
        String loopIndex,
        Long branchId
    ) {
        String error = null;
        String errorPrefix = "The branch id " + branchId + " is not valid for the node \"" + nodeId + "\"";

        // A node not on an update branch only accepts a null branchId.
        final Tree.Node updateBranchNode = run.getTree().getUpdateBranchNode(nodeId);
        if (updateBranchNode == null) {
            if (branchId != null) {
                error = errorPrefix + " because it is not on an update branch.";
            }
        } else {
            // Get all valid branch ids.
            List<Long> branchIds = new ArrayList<>();
            // The valid branch ids are the ids of Update triggers on the branch node with the same
            // loop index, so branchId must name one of those triggers.
            for (final Trigger trigger : run.getTriggers()) {
                if (trigger.getNodeId().equals(updateBranchNode.getId()) &&
                    trigger.getLoopIndex().equals(loopIndex) &&
                    trigger.getAction().equals("Update"))
                {
                    branchIds.add(trigger.getId());
                }
            }

            if (!branchIds.contains(branchId)) {
                error = errorPrefix + ", valid branch ids include: " + branchIds;
            }
        }

        return error;
    }

    /**
     * Collects every barrier node of nodeId whose task in this loop index is missing or not
     * "Closed", and returns a message listing their ids, or null when all are closed.
     */
    private String verifyBarrierNodes(
        Execution run,
        String nodeId,
        String loopIndex
    ) {
        String error = null;
        List<Tree.Node> barrierNodes = run.getTree().getBarrierNodes(nodeId);

        List<String> incompleteBarrierNodes = new ArrayList<>();
        for (Tree.Node barrierNode : barrierNodes) {
            Task barrierTask = null;
            // The loop does not break, so when several tasks match, the last one in the run's task
            // list decides the barrier's state.
            for (Task task : run.getTasks()) {
                if (task.getNodeId().equals(barrierNode.getId()) && task.getLoopIndex().equals(loopIndex)) {
                    barrierTask = task;
                }
            }

            if (barrierTask == null || !barrierTask.getStatus().equals("Closed")) {
                incompleteBarrierNodes.add(barrierNode.getId());
            }
        }

        if (!incompleteBarrierNodes.isEmpty()) {
            error = "Cannot create trigger because the following nodes are incomplete:" + incompleteBarrierNodes;
        }

        return error;
    }

    /**
     * This loops through all the tasks to identify if any tasks match the node id, loop index,
     * and branch id that is being used to identify the new trigger being created.
     * @param run
     * @param nodeId
     * @param loopIndex
     * @param branchId
     * @return An the error message if the task already exists, null otherwise.
     */
    private String verifyNotExists(
        Execution run,
        String nodeId,
        String loopIndex,
        Long branchId
    ) {
        // A null branchId matches a task of the node and loop index on any branch. A given
        // branchId only matches tasks on that branch.
        for (final Task task : run.getTasks()) {
            if (task.getNodeId().equals(nodeId) &&
                task.getLoopIndex().equals(loopIndex) &&
                (branchId == null || branchId.equals(task.getBranchId())))
            {
                // The first matching task ends the scan, and its own branch id is shown in the
                // message.
                return "A task for the node \"" + nodeId + "\" with loop index \"" + loopIndex + "\" and branch id " + task.getBranchId() + " already exists.";
            }
        }
        return null;
    }

    /**
     * Returns the shortest of the loop indices, which is the parent loop index.
     * @param loopIndices
     * @return Parent Loop Index
     */
    private String parentLoopIndex(List<String> loopIndices) {
        String result = null;
        for (String loopIndex : loopIndices) {
            // The strict less-than keeps the first of equally short indices. An empty list returns
            // null.
            if (result == null || loopIndex.length() < result.length()) {
                result = loopIndex;
            }
        }
        return result;
    }


    /**
     * Retrieves a run from the run service based on the provided id.
     * @param request
     * @return A run found using the provided id.
     * @throws AdapterException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private Execution retrieveRun(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        Long runId;
        try {
            // Shared by most actions: a non-numeric route ID gives 400, and an unknown run gives
            // 404.
            runId = Long.parseLong(request.getRouteParameter("ID"));
        } catch (NumberFormatException e) {
            throw new BadRequestException("The id parameter must be a positive whole number", e);
        }

        final Execution run = runService.retrieve(runId);
        if (run == null) {
            throw new ResourceNotFoundException("Unable to retrieve the run with id \"" + runId + "\"");
        }
        return run;
    }

    /**
     * Generic method to retrieve a task using the execution and Long Id of that task.
     * @param run
     * @param taskId
     * @return A task on a given run that matches the provided long id.
     * @throws AdapterException
     * @throws ResourceNotFoundException
     */
    private Task retrieveTask(Execution run, Long taskId)
        throws AdapterException, ResourceNotFoundException
    {
        Task task = null;
        // A linear scan of the run's loaded tasks. Long.equals compares values, so ids match
        // regardless of boxing identity.
        for (Task runTask : run.getTasks()) {
            if (runTask.getId().equals(taskId)) {
                task = runTask;
                break;
            }
        }
        if (task == null) {
            throw new ResourceNotFoundException("Unable to retrieve the task with id \"" + taskId + "\"");
        }
        return task;
    }
}
