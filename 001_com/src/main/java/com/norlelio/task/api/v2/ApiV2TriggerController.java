/*
 * Serves the v2 JSON endpoints for triggers: listing with filters, three preset list views
 * (backlog, paused, scheduled), showing one trigger, unpausing it and deleting it. process first
 * takes the services from the request and checks access, then sends the call to one handler by
 * method and route. The list handlers turn query parameters and preset defaults into KQL clauses
 * through buildSearchOptions and pass them to TriggerService.search. The single-trigger handlers
 * load the record through retrieveTrigger. Each handler fills the shared response map and renders
 * it as JSON with status 200.
 */
package com.norlelio.task.api.v2;

import com.norlelio.commons.util.InstantUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.services.TriggerService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * A servlet that handles trigger routes; its fields are set per call in process and read by the
 * private handlers.
 */
public class ApiV2TriggerController extends TaskBaseServlet {

    public final static Logger LOGGER = LogManager.getLogger(ApiV2TriggerController.class);

    /*---------------------------------------------------------------------------------------------
     * CONSTANTS
     *--------------------------------------------------------------------------------------------*/

    public static final String RESOURCE_ROUTE = "/triggers";

    /*---------------------------------------------------------------------------------------------
     * FIELDS
     *--------------------------------------------------------------------------------------------*/

    private TriggerService triggerService;
    /**
     * Set from the request at the start of process, together with triggerService, before any
     * handler turns records into JSON maps.
     */
    private ApiV2SerializationService serializationService;
    /**
     * A field, so it lives as long as the controller instance; handlers add keys to it and render
     * it. LinkedHashMap keeps keys in the order they are put.
     */
    private final Map<String, Object> response = new LinkedHashMap<>();

    /*---------------------------------------------------------------------------------------------
     * PUBLIC METHODS
     *--------------------------------------------------------------------------------------------*/

    @Override
    public void process(TaskActionRequest request) throws Exception {

        // Both services must be taken from the request before dispatch, because every handler
        // reads these fields.
        this.triggerService = request.getTriggerService();
        this.serializationService = request.getApiV2SerializationService();

        // evaluateKsl returns the reasons access to the runs console is refused; an empty list
        // means the caller may go on.
        List<String> reasonsForDenial = evaluateKsl(Consoles.RUNS, request);

        if (reasonsForDenial.size() > 0) {
            // All reasons are joined with newlines into one forbidden message, so no handler runs
            // for a refused caller.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        } else {
            // The fixed paths backlog, paused and scheduled are tested before the GET {ID}
            // pattern; in this if/else chain the first matching route wins.
            if (request.routeMatches("GET /triggers")) {
                list(request);
            } else if (request.routeMatches("GET /triggers/backlog")) {
                listBacklog(request);
            } else if (request.routeMatches("GET /triggers/paused")) {
                listPaused(request);
            } else if (request.routeMatches("GET /triggers/scheduled")) {
                listScheduled(request);
            } else if (request.routeMatches("GET /triggers/{ID}")) {
                show(request);
            } else if (request.routeMatches("PUT /triggers/{ID}")) {
                update(request);
            } else if (request.routeMatches("DELETE /triggers/{ID}")) {
                delete(request);
            } else {
                // Any method and path pair not matched above ends here, with the method and
                // request URI in the message.
                throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
            }
        }

    }

    /**
     * Loads the trigger named in the route, deletes it through the service and answers with a
     * success message that holds its id. A bad or unknown id stops the call before anything is
     * deleted.
     */
    private void delete(TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException {
        // Wall-clock start in milliseconds, used only for the debug timing log at the end.
        long start = System.currentTimeMillis();
        final Trigger trigger = retrieveTrigger(request);

        LOGGER.info("{API v2} Deleting trigger " + trigger.getId());

        triggerService.delete(trigger);

        response.put("messageType", "success");
        response.put("message", "Deleted trigger \"" + trigger.getId() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deleted trigger in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Lists triggers filtered only by the caller's parameters. With none given, buildSearchOptions
     * yields createdAt descending order, no filter clause, limit 100 and offset 0.
     */
    private void list(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        LOGGER.info(
            "{API v2} Retrieving triggers{}", getOriginatorInfo(request));

        // Build the KQL clauses and other post processing step info from the parameters
        final Map<String, Object> searchOptions =
            buildSearchOptions(request.getParameters(), Collections.EMPTY_MAP);
        // buildSearchOptions always stores a List of Clause under this key, so the cast holds.
        final List<Clause> kqlClauses = (List<Clause>) searchOptions.get("kqlClauses");

        final RecordList<Trigger> triggers =
            triggerService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Build the response object
        response.put("count", triggers.count());
        // Limit and offset echo the values actually used, including the defaults of 100 and 0 when
        // the caller gave none.
        response.put("limit", (Integer) searchOptions.get("limit"));
        response.put("offset", (Integer) searchOptions.get("offset"));
        // The include parameter goes to the serializer unchanged; it may be null when absent.
        response.put("triggers", serializationService.toJsonObject(triggers,
            request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized triggers in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Lists triggers waiting to run: status New or Unpaused, in an active tree, created before now
     * and scheduled before now. A request parameter of the same name replaces a default here.
     */
    private void listBacklog(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving backlogged triggers{}", getOriginatorInfo(request));

        // With no parameters these defaults become: order by createdAt DESC, then AND(createdAt <
        // now, scheduledAt < now, status New OR Unpaused, treeIsActive true), limit 100, offset 0.
        final Map<String, String> defaults = new HashMap<String, String>() {{
                put("status", "New");
                put("orStatus", "Unpaused");
                put("treeIsActive", "true");
                // The end bound is the instant the request is handled, formatted so
                // buildSearchOptions can parse it back like a caller-given value.
                put("end", InstantUtils.format(Instant.now()));
                // Makes buildSearchOptions also bound scheduledAt by the end value, so triggers
                // scheduled for later than now are left out.
                put("excludeFutureScheduled", "true");
            }};
        // Build the KQL clauses and other post processing step info from the parameters
        final Map<String, Object> searchOptions =
            buildSearchOptions(request.getParameters(), defaults);
        final List<Clause> kqlClauses = (List<Clause>) searchOptions.get("kqlClauses");

        final RecordList<Trigger> triggers =
            triggerService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Build the response object
        response.put("count", triggers.count());
        response.put("limit", (Integer) searchOptions.get("limit"));
        response.put("offset", (Integer) searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,
            request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized backlogged triggers in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Lists paused triggers in active trees; unlike the backlog view, it sets no time bounds by
     * default.
     */
    private void listPaused(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving paused triggers{}", getOriginatorInfo(request));

        final Map<String, String> defaults = new HashMap<String, String>() {{
                put("status", "Paused");
                put("treeIsActive", "true");
            }};
        // Build the KQL clauses and other post processing step info from the parameters
        final Map<String, Object> searchOptions =
            buildSearchOptions(request.getParameters(), defaults);
        final List<Clause> kqlClauses = (List<Clause>) searchOptions.get("kqlClauses");

        final RecordList<Trigger> triggers =
            triggerService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Build the response object
        response.put("count", triggers.count());
        response.put("limit", (Integer) searchOptions.get("limit"));
        response.put("offset", (Integer) searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,
            request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized paused triggers in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Lists New triggers in active trees whose scheduled time is now or later, ordered by
     * scheduledAt.
     */
    private void listScheduled(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        // The time in the log is formatted separately from the start default below, so the two can
        // differ by the time between the calls.
        LOGGER.info("{API v2} Retrieving triggers scheduled after {}{}",
            InstantUtils.format(Instant.now()), getOriginatorInfo(request));

        // With no parameters this gives order by scheduledAt DESC, AND(scheduledAt >= now, status
        // New, treeIsActive true), limit 100, offset 0. Passing timeline=createdAt would apply the
        // start bound to createdAt instead.
        final Map<String, String> defaults = new HashMap<String, String>() {{
                put("status", "New");
                put("start", InstantUtils.format(Instant.now()));
                put("timeline", "scheduledAt");
                put("treeIsActive", "true");
            }};
        // Build the KQL clauses and other post processing step info from the parameters
        final Map<String, Object> searchOptions =
            buildSearchOptions(request.getParameters(), defaults);
        final List<Clause> kqlClauses = (List<Clause>) searchOptions.get("kqlClauses");

        final RecordList<Trigger> triggers =
            triggerService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Build the response object
        response.put("count", triggers.count());
        response.put("limit", (Integer) searchOptions.get("limit"));
        response.put("offset", (Integer) searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,
            request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized scheduled triggers in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Returns one trigger; its serialized fields are merged at the top level of the response
     * instead of under a key.
     */
    private void show(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
        ResourceNotFoundException {
        long start = System.currentTimeMillis();

        // Loaded before logging, so an invalid or unknown id ends the call before the info line is
        // written.
        final Trigger trigger = retrieveTrigger(request);

        LOGGER.info("{API v2} Retrieving trigger {}{}", trigger.getId(), getOriginatorInfo(request));

        response.putAll(serializationService.toJsonObject(
            trigger, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized the trigger in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Changes a trigger from the request's JSON body. Only the status property is acted on, and
     * only the move from Paused to Unpaused is allowed. A body with no status saves nothing and
     * returns the trigger as it is.
     */
    private void update(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
        ResourceNotFoundException {
        long start = System.currentTimeMillis();
        final Trigger trigger = retrieveTrigger(request);

        LOGGER.info("{API v2} Updating trigger {}{}", trigger.getId(), getOriginatorInfo(request));

        final Map<String, Object> bodyContent;
        try {
            // A body that is not valid JSON becomes a 400 instead of a parse error.
            bodyContent = request.getBodyJsonContent();
        } catch (ParseException e) {
            throw new BadRequestException("The body content must be provided as JSON");
        }

        // The cast assumes a JSON string; an absent key gives null and skips the status change.
        final String updatedStatus = (String) bodyContent.get("status");
        if (updatedStatus != null) {
            // Example: a trigger in Paused with body {"status":"Unpaused"} is set to Unpaused and
            // saved. The same body for a trigger in New is refused, and any other status value
            // such as "Paused" is refused too.
            if ("Unpaused".equals(updatedStatus)) {
                if (!trigger.getStatus().equals("Paused")) {
                    throw new BadRequestException("Attempted to unpause a trigger that was not "
                        + "in a paused status #" + trigger.getId());
                }
                // The status is set on the loaded record and then saved, so the serialized
                // response below shows the new status.
                trigger.setStatus("Unpaused");
                triggerService.update(trigger);
            } else {
                throw new BadRequestException(
                    "The \"status\" property may only be set to \"Unpaused\"");
            }
        }

        response.putAll(serializationService.toJsonObject(
            trigger, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Updated and serialized the trigger in ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Reads the ID route parameter as a long and loads that trigger. A missing or non-numeric id
     * gives a 400, and an id with no record gives a not-found error, so callers get either a
     * trigger or an exception and never null.
     */
    private Trigger retrieveTrigger(TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException {
        // Parse the trigger's id from the route parameters
        Long triggerId;
        try {
            // Long.parseLong throws NumberFormatException for null as well as for text such as
            // "abc", so both cases reach the catch.
            triggerId = Long.parseLong(request.getRouteParameter("ID"));
        } catch (NumberFormatException e) {
            throw new BadRequestException("The id parameter must be a positive whole number", e);
        }
        // Attempt to retrieve the trigger
        final Trigger trigger = triggerService.retrieve(triggerId);
        // If the trigger record was not found then throw a not found exception
        if (trigger == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the trigger with id \"" + triggerId + "\"");
        }
        return trigger;
    }

    /**
     * Turns the merged defaults and request parameters into a result map. Under kqlClauses it
     * holds, in order, one orderBy clause, at most one AND clause of all filters, then a limit and
     * an offset clause. The limit and offset used are also stored as Integers for the response.
     */
    private Map<String, Object> buildSearchOptions(
        final Map<String, String[]> requestParameters,
        final Map<String, String> defaults) throws BadRequestException {
        final Map<String, Object> results = new HashMap<>();
        final List<Clause> kqlClauses = new ArrayList<>();
        Integer limit = 100;
        Integer offset = 0;

        final List<Expression> searchExpressions = new ArrayList<>();

        final Map<String, String[]> multiValueParameters = new HashMap<>();

        // Defaults go in first and request values after, so a request parameter with the same key
        // replaces the default. Only request parameters with exactly one value are put here.
        final Map<String, String> parameters = new HashMap<>();
        if (defaults != null) {
            defaults.entrySet().forEach(defaultEntry -> {
                if (defaultEntry.getValue() != null) {
                    parameters.put(defaultEntry.getKey(), defaultEntry.getValue());
                }
            });
        }
        if (requestParameters != null) {
            requestParameters.entrySet().forEach(parameter -> {
                String[] value = parameter.getValue();
                if (value != null && value.length == 1) {
                    parameters.put(parameter.getKey(), value[0]);
                } else if (value != null) {
                    multiValueParameters.put(parameter.getKey(), value);
                }
            });
        }

        String timeline = "createdAt";
        // Accepted timeline names; any other value, or none, leaves the default createdAt. The
        // match is exact and case-sensitive.
        List<String> timelines = new ArrayList<>(Arrays.asList(
            new String[] {"createdAt", "updatedAt", "scheduledAt"}));

        String direction = "DESC";
        // Direction accepts only the exact strings ASC and DESC; anything else keeps DESC.
        List<String> directions = new ArrayList<>(Arrays.asList("ASC", "DESC"));

        if (parameters.get("timeline") != null && timelines.contains(parameters.get("timeline"))) {
            timeline = parameters.get("timeline");
        }

        if (parameters.get("direction") != null
            && directions.contains(parameters.get("direction"))) {
            direction = parameters.get("direction");
        }

        // The sort column follows the chosen timeline. Example: timeline=updatedAt with
        // direction=ASC gives orderBy(updatedAt ascending), while timeline=foo falls to the
        // default branch and sorts by createdAt.
        switch (timeline) {
            case "scheduledAt":
                if ("DESC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(Trigger.SCHEDULED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(Trigger.SCHEDULED_AT.ascending));
                }
                break;
            case "updatedAt":
                if ("DESC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(Trigger.UPDATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(Trigger.UPDATED_AT.ascending));
                }
                break;
            default:
                if ("DESC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(Trigger.CREATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(Trigger.CREATED_AT.ascending));
                }
        }

        // The start bound is inclusive (>=) on the timeline column. The end bound below is
        // exclusive (<).
        if (parameters.get("start") != null) {
            final Date startDate = Date.from(InstantUtils.parse(parameters.get("start")));
            switch (timeline) {
                case "scheduledAt":
                    searchExpressions.add(Trigger.SCHEDULED_AT.greaterThanOrEqualTo(startDate));
                    break;
                case "updatedAt":
                    searchExpressions.add(Trigger.UPDATED_AT.greaterThanOrEqualTo(startDate));
                    // Only when no end is given: future-scheduled triggers are cut off at the
                    // current time here. With an end value, the end block adds the scheduledAt
                    // bound instead, so the bound is never added twice.
                    if ("true".equals(parameters.get("excludeFutureScheduled")) 
                        && parameters.get("end") == null) {
                        // This bound compares against the formatted current time string, while the
                        // other bounds use parsed Date values.
                        searchExpressions.add(
                            Trigger.SCHEDULED_AT.lessThan(InstantUtils.format(Instant.now())));
                    }
                    break;
                default:
                    searchExpressions.add(Trigger.CREATED_AT.greaterThanOrEqualTo(startDate));
                    if ("true".equals(parameters.get("excludeFutureScheduled")) 
                        && parameters.get("end") == null) {
                        searchExpressions.add(
                            Trigger.SCHEDULED_AT.lessThan(InstantUtils.format(Instant.now())));
                    }
            }            
        }

        if (parameters.get("end") != null) {
            final Date endDate = Date.from(InstantUtils.parse(parameters.get("end")));
            // For the scheduledAt timeline the end bound is already on scheduledAt, so
            // excludeFutureScheduled adds nothing in that branch.
            switch (timeline) {
                case "scheduledAt":
                    searchExpressions.add(Trigger.SCHEDULED_AT.lessThan(endDate));
                    break;
                case "updatedAt":
                    searchExpressions.add(Trigger.UPDATED_AT.lessThan(endDate));
                    // Only the exact lowercase string "true" turns this on.
                    if ("true".equals(parameters.get("excludeFutureScheduled"))) {
                        searchExpressions.add(Trigger.SCHEDULED_AT.lessThan(endDate));
                    }
                    break;
                default:
                    searchExpressions.add(Trigger.CREATED_AT.lessThan(endDate));
                    if ("true".equals(parameters.get("excludeFutureScheduled"))) {
                        searchExpressions.add(Trigger.SCHEDULED_AT.lessThan(endDate));
                    }
            } 
        }

        // sourceId, group and tree are only read inside this block, so they filter nothing unless
        // source is also given.
        if (parameters.get("source") != null) {
            searchExpressions.add(Trigger.SOURCE_ROOT_NAME.equalTo(parameters.get("source")));

            if (parameters.get("sourceId") != null) {
                searchExpressions.add(
                    Trigger.EXECUTION_SOURCE_ID.equalTo(parameters.get("sourceId")));
            }

            if (parameters.get("group") != null) {
                searchExpressions.add(Trigger.TREE_SOURCE_GROUP.equalTo(parameters.get("group")));
            }

            if (parameters.get("tree") != null) {
                searchExpressions.add(Trigger.TREE_NAME.equalTo(parameters.get("tree")));
            }
        }

        if (parameters.get("action") != null) {
            searchExpressions.add(Trigger.ACTION.equalTo(parameters.get("action")));
        }

        if (parameters.get("branchId") != null) {
            // branchId, runId and treeId must parse as longs, since Long.valueOf throws
            // NumberFormatException for non-numeric text.
            final Long branchId = Long.valueOf(parameters.get("branchId"));
            searchExpressions.add(Trigger.BRANCH_ID.equalTo(branchId));
        }

        if (parameters.get("managementAction") != null) {
            searchExpressions.add(Trigger.MANAGEMENT_ACTION.equalTo(parameters.get("managementAction")));
        }

        if (parameters.get("runId") != null) {
            final Long runId = Long.valueOf(parameters.get("runId"));
            searchExpressions.add(Trigger.EXECUTION_ID.equalTo(runId));
        }

        if (parameters.get("selectionCriterion") != null) {
            searchExpressions.add(Trigger.SELECTION_CRITERION.equalTo(parameters.get("selectionCriterion")));
        }

        // orStatus is only used together with status. Example: status=New and orStatus=Unpaused
        // give (status = New OR status = Unpaused). orStatus given alone is ignored.
        if (parameters.get("status") != null) {
            if (parameters.get("orStatus") != null) {
                searchExpressions.add(Clause.or(
                    Trigger.STATUS.equalTo(parameters.get("status")),
                    Trigger.STATUS.equalTo(parameters.get("orStatus"))));
            } else {
                searchExpressions.add(Trigger.STATUS.equalTo(parameters.get("status")));
            }
        }

        if (parameters.get("token") != null) {
            searchExpressions.add(Trigger.TOKEN.equalTo(parameters.get("token")));
        }

        if (parameters.get("treeId") != null) {
            final Long treeId = Long.valueOf(parameters.get("treeId"));
            searchExpressions.add(Trigger.TREE_ID.equalTo(treeId));
        }

        if (parameters.get("treeIsActive") != null) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other value
            // filters for inactive trees.
            searchExpressions.add(
                Trigger.TREE_IS_ACTIVE.equalTo(Boolean.valueOf(parameters.get("treeIsActive"))));
        }

        if (parameters.get("treeType") != null) {
            searchExpressions.add(Trigger.TREE_TYPE.equalTo(parameters.get("treeType")));
        }

        // Only add the clause if there are search expressions
        if (!searchExpressions.isEmpty()) {
            // All filters join into one AND clause. Without any filter, no clause is added and the
            // search is limited only by order, limit and offset.
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }

        // Override the default limit if the limit parameter was provided
        if (parameters.get("limit") != null) {
            try {
                // Example: limit=25 gives Clause.limit(25), while limit=abc is refused with a 400.
                // A missing limit keeps 100.
                limit = Integer.parseInt(parameters.get("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a whole number", e);
            }
        }
        // The limit clause is always added, with 100 when the caller gave none.
        kqlClauses.add(Clause.limit(limit));

        // Override the default offset if the offset parameter was provided
        if (parameters.get("offset") != null) {
            try {
                offset = Integer.parseInt(parameters.get("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a whole number", e);
            }
        }
        // The offset clause is always added, with 0 when the caller gave none; limit then offset
        // sets which page of results the search returns.
        kqlClauses.add(Clause.offset(offset));

        // Add the values to the results object
        results.put("kqlClauses", kqlClauses);
        // The Integer values are stored next to the clauses so the list handlers can echo them in
        // the response without parsing again.
        results.put("limit", limit);
        results.put("offset", offset);

        return results;
    }

}
