/*
 * Serves the API v2 "/errors" resource for task errors, which are stored as TaskException records.
 * `process` first copies the request's services into instance fields and checks access. It then
 * routes GET, DELETE and POST calls to handlers that fill the inherited `response` map and render
 * it as JSON. Count and list requests both build their query through `searchClauses`, which turns
 * query parameters into an optional ordering clause and one AND clause of filters. Show reads a
 * single error and can add resolution details from a related management trigger.
 */
package com.norlelio.task.api.v2;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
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
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Relies on the inherited `taskExceptionService` and `response` fields. `process` must run before
 * any handler, because it assigns the services the handlers use.
 */
public class ApiV2RunErrorController extends ApiV2ErrorController {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2RunErrorController.class);

    /**
     * Base path that every route pattern in `process` is built from, e.g. "GET /errors/{ID}" for a
     * single error.
     */
    public static final String RESOURCE_ROUTE = "/errors";

    /**
     * Assigned from the current request at the start of `process` and read by `list` and `show`.
     * It is instance state, so it only holds the service of the request most recently processed.
     */
    private ApiV2SerializationService serializationService;

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Both services are stored before the access check and routing, since every handler reads
        // them from fields rather than from the request.
        this.taskExceptionService = request.getTaskExceptionService();
        this.serializationService = request.getApiV2SerializationService();

        // The access check runs before route matching, so a denied caller gets a Forbidden error
        // even for an unknown route. Each denial reason becomes one line of the message.
        List<String> reasonsForDenial = evaluateKsl(Consoles.ERRORS, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            // Any value of `count` other than the exact string "false" selects counting, so
            // "count=true", "count=1" and an empty value all return only a count.
            if (request.getParameters().containsKey("count") && !"false".equals(request.getParameter("count"))) {
                count(request);
            } else {
                list(request);
            }
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{ID}")) {
            show(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{ID}")) {
            delete(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/resolve")) {
            resolve(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Returns only a "count" entry. It uses the same filters and ordering as `list` but no limit
     * or offset clause.
     */
    private void count(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Counting task errors{}", getOriginatorInfo(request));

        List<Clause> kqlClauses = searchClauses(request);

        // The clause list is converted to an array because the service takes clauses as varargs.
        Integer count = taskExceptionService.count(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        response.put("count", count);

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Counted task errors ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    /**
     * Appends paging clauses after the search clauses. The limit is always sent, and the offset
     * only when the caller gives one.
     */
    private void list(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving task errors{}", getOriginatorInfo(request));

        List<Clause> kqlClauses = searchClauses(request);

        // Defaults used when the parameters are absent. They are also echoed in the response, so
        // "offset" reads 0 even when no offset clause was added.
        Integer limit = 100;
        Integer offset = 0;

        if (request.getParameter("limit") != null) {
            try {
                // Any integer string is accepted here. Only non-numeric text such as "ten" raises
                // the bad-request error.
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
            kqlClauses.add(Clause.offset(offset));
        }

        long queryStart = System.currentTimeMillis();
        RecordList<TaskException> taskExceptions = taskExceptionService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved task errors ({}ms)", queryElapsed);


        // The count comes from the returned record list rather than from a separate count query.
        response.put("count", taskExceptions.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The raw "include" parameter is passed through unchanged, so list results serialize only
        // the relationships the caller asked for.
        response.put("errors", serializationService.toJsonObject(taskExceptions, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized task errors ({}ms)", elapsed);
        request.renderJson(200, response);
    }


    /**
     * Looks up one error by the route ID, serializes it with two relationships always included,
     * and may add resolution details from a management trigger.
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieve task error{}", getOriginatorInfo(request));

        TaskException taskException = findTaskException(request);

        LOGGER.info("{API v2} Retrieving task error id \"" + taskException.getId() + "\"" + getOriginatorInfo(request));
        // Build the include list that determines which relationships are serialized
        String includeParameter = request.getParameter("include");

        // A missing or empty parameter gives an empty mutable set. Otherwise "a, b,a" splits on
        // commas and is trimmed into the set {a, b}, which removes duplicates.
        Set<String> includeList = Strings.isNullOrEmpty(includeParameter) ? new HashSet<>()
            : Splitter.on(",").splitToList(includeParameter).stream()
                .map(include -> include.trim())
                .collect(Collectors.toSet());
        LOGGER.info("IncludeList: " + includeList);
        // "engineIdentification" and "text" are always serialized for a single error, whatever the
        // caller asked for. The set's iteration order decides the order in the joined string.
        if (!includeList.contains("engineIdentification")) {includeList.add("engineIdentification");}
        if (!includeList.contains("text")) {includeList.add("text");}        
        String includeString = Joiner.on(",").join(includeList);

        Map<String,Object> jsonObject = serializationService.toJsonObject(taskException, includeString);

        // Extra resolution fields are only added when the error's first related item is a
        // management trigger, identified by this exact type string.
        if ("KineticTask::Models::ManagementTrigger".equals(taskException.getRelatedItem1Type())) {
            Long managementTriggerId = null;

            try {
                // The related id is stored as text, so a non-numeric value is logged and the
                // trigger lookup is skipped instead of failing the request.
                managementTriggerId = Long.parseLong(taskException.getRelatedItem1Id());
            } catch (NumberFormatException e) {
                LOGGER.info("The management trigger id {} is invalid for task exception {}", taskException.getRelatedItem1Id(), taskException.getId());
            }

            if (managementTriggerId != null) {
                Trigger managementTrigger = request.getTriggerService().retrieve(managementTriggerId);

                // A missing trigger, or one without a management action, leaves the JSON
                // unchanged.
                if (managementTrigger != null) {
                    String managementAction = managementTrigger.getManagementAction();

                    if (managementAction != null) {
                        String managementMessage = null;

                        List<TaskExceptionMessage> messages = taskException.getMessages();

                        if (!messages.isEmpty()) {
                            // The message shown is the text of the last entry in the error's
                            // message list. With no messages, "resolutionAction" is still set and
                            // "resolutionMessage" is null.
                            TaskExceptionMessage lastMessage = messages.get(messages.size() - 1);
                            managementMessage = lastMessage.getText();
                        }

                        jsonObject.put("resolutionAction", managementAction);
                        jsonObject.put("resolutionMessage", managementMessage);
                    }
                }
            }
        }

        // The serialized error is merged into the top level of the response rather than nested
        // under a key.
        response.putAll(jsonObject);

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved task error ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    /**
     * Builds the query clauses shared by `count` and `list`. The list holds at most one ordering
     * clause followed by at most one AND clause. `list` appends paging clauses after them.
     */
    private List<Clause> searchClauses(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        List<Clause> kqlClauses = new ArrayList<>();

        List<Expression> searchExpressions = new ArrayList<>();

        // An "id" parameter bypasses every other filter and the ordering. The result then holds
        // only one AND clause, matching that id among errors that belong to a tree.
        if (request.getParameter("id") != null) {
            Long id;

            try {
                id = Long.valueOf(request.getParameter("id"));
                searchExpressions.add(TaskException.ID.equalTo(id));
                // Only match errors that belong to a tree
                searchExpressions.add(TaskException.TREE_ID.notEqualTo(null));
            } catch (NumberFormatException e) {
                // Only a value that cannot be parsed as a long fails here. Negative ids still
                // parse.
                throw new BadRequestException("The Error ID parameter must be a positive whole number");
            }
        } else {
            // Conflicting or malformed parameters are collected first, so one bad request reports
            // all problems, joined with spaces.
            List<String> errorMessages = new ArrayList<>();

            if (request.getParameter("group") != null && request.getParameter("groupFragment") != null) {
                errorMessages.add("Either the \"group\" parameter or the \"groupFragment\" parameter may be used, but not both.");
            }

            if (request.getParameter("tree") != null && request.getParameter("treeFragment") != null) {
                errorMessages.add("Either the \"tree\" parameter or the \"treeFragment\" parameter may be used, but not both.");
            }

            if (request.getParameter("runId") != null) {
                try {
                    // The run id is only validated here. The parse result is discarded, and the
                    // value is parsed again when its filter is built.
                    Long.parseLong(request.getParameter("runId"));
                } catch (NumberFormatException e) {
                    errorMessages.add("The run parameter must be a positive whole number.");
                }
            }

            if (!errorMessages.isEmpty()) {
                throw new BadRequestException(StringUtils.join(errorMessages, " "));
            }

            String timeline = "createdAt";
            // Only these exact, case-sensitive values are honoured. Any other "timeline" or
            // "direction" value is ignored and the defaults, createdAt and DESC, are kept.
            List<String> timelines = new ArrayList<>(Arrays.asList("createdAt", "updatedAt"));

            String direction = "DESC";
            List<String> directions = new ArrayList<>(Arrays.asList("ASC", "DESC"));

            if (request.getParameter("timeline") != null && timelines.contains(request.getParameter("timeline"))) {
                timeline = request.getParameter("timeline");
            }

            if (request.getParameter("direction") != null && directions.contains(request.getParameter("direction"))) {
                direction = request.getParameter("direction");
            }

            // The chosen timeline selects both the sort column and the column that "start" and
            // "end" filter on. For example, timeline=updatedAt&direction=ASC sorts by UPDATED_AT
            // ascending.
            if ("updatedAt".equals(timeline)) {
                if ("DESC".equalsIgnoreCase(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskException.UPDATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskException.UPDATED_AT.ascending));
                }
            } else {
                if ("DESC".equalsIgnoreCase(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskException.CREATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskException.CREATED_AT.ascending));
                }
            }

            if (request.getParameter("start") != null) {
                // The start bound is inclusive and the end bound is exclusive, so start=A&end=B
                // matches A <= time < B on the chosen column.
                Date startDate = Date.from(InstantUtils.parse(request.getParameter("start")));

                if ("updatedAt".equals(timeline)) {
                    searchExpressions.add(TaskException.UPDATED_AT.greaterThanOrEqualTo(startDate));
                } else {
                    searchExpressions.add(TaskException.CREATED_AT.greaterThanOrEqualTo(startDate));
                }
            }

            if (request.getParameter("end") != null) {
                Date endDate = Date.from(InstantUtils.parse(request.getParameter("end")));

                if ("updatedAt".equals(timeline)) {
                    searchExpressions.add(TaskException.UPDATED_AT.lessThan(endDate));
                } else {
                    searchExpressions.add(TaskException.CREATED_AT.lessThan(endDate));
                }
            }

            if (request.getParameter("handlerId") != null) {
                // "handlerId", "nodeId" and "relatedItem2Id" all filter RELATED_ITEM2_ID. When
                // more than one is given, all must match, since every expression is combined with
                // AND.
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("handlerId")));
            }

            if (request.getParameter("runId") != null) {
                // This parse cannot fail, because a non-numeric run id was already rejected by the
                // validation above.
                searchExpressions.add(TaskException.EXECUTION_ID.equalTo(Long.parseLong(request.getParameter("runId"))));
            }

            if (request.getParameter("source") != null) {
                searchExpressions.add(TaskException.SOURCE_ROOT_NAME.equalTo(request.getParameter("source")));
            }

            if (request.getParameter("sourceId") != null) {
                searchExpressions.add(TaskException.EXECUTION_SOURCE_ID.equalTo(request.getParameter("sourceId")));
            }

            if (request.getParameter("group") != null) {
                searchExpressions.add(TaskException.TREE_SOURCE_GROUP.equalTo(request.getParameter("group")));
            }

            if (request.getParameter("groupFragment") != null) {
                searchExpressions.add(TaskException.TREE_SOURCE_GROUP.like(request.getParameter("groupFragment")));
            }

            // When neither tree filter is given, results are still limited to errors that belong
            // to a tree, i.e. have a non-null TREE_ID.
            if (request.getParameter("tree") != null || request.getParameter("treeFragment") != null) {
                if (request.getParameter("tree") != null) {
                    searchExpressions.add(TaskException.TREE_NAME.equalTo(request.getParameter("tree")));
                }

                if (request.getParameter("treeFragment") != null) {
                    searchExpressions.add(TaskException.TREE_NAME.like(request.getParameter("treeFragment")));
                }
            } else {
                searchExpressions.add(TaskException.TREE_ID.notEqualTo(null));
            }

            if (request.getParameter("nodeId") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("nodeId")));
                // A node filter also pins the second related item's type, so the id is only
                // matched against tree nodes.
                searchExpressions.add(TaskException.RELATED_ITEM2_TYPE.equalTo("KineticTask::Models::Tree::Node"));
            }

            if (request.getParameter("status") != null) {
                searchExpressions.add(TaskException.STATUS.equalTo(request.getParameter("status")));
            }

            String type = request.getParameter("type");
            // A "type" that is not among the known TaskException types is ignored rather than
            // rejected, so the search runs without a type filter.
            if (type != null && TaskException.Type.getValues().contains(type)) {
                searchExpressions.add(TaskException.TYPE.equalTo(type));
            }

            if (request.getParameter("relatedItem1Id") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM1_ID.equalTo(request.getParameter("relatedItem1Id")));
            }

            if (request.getParameter("relatedItem1Type") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM1_TYPE.equalTo(request.getParameter("relatedItem1Type")));
            }

            if (request.getParameter("relatedItem2Id") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("relatedItem2Id")));
            }

            if (request.getParameter("relatedItem2Type") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM2_TYPE.equalTo(request.getParameter("relatedItem2Type")));
            }
        }

        // If any search expressions were added to the list, then add them to a big 'ol AND clause
        if (!searchExpressions.isEmpty()) {
            // When no filter applies, no AND clause is added at all, and the search uses only the
            // ordering clause.
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }

        return kqlClauses;
    }

}
