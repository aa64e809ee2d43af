/*
 * Serves the v2 REST endpoints for system errors, which are task exceptions whose tree id is null.
 * process first copies services from the request into instance fields, rejects callers that fail
 * the errors console check, then routes by method and path. count and list both build their query
 * through searchClauses, with list adding limit and offset. show loads one record and, for
 * management triggers, adds resolution data from the trigger and the error's messages. Results are
 * gathered into the response map and rendered as JSON with status 200.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiV2SystemErrorController extends ApiV2ErrorController {
    
    final public static Logger LOGGER = LogManager.getLogger(ApiV2SystemErrorController.class);

    
    /**
     * Base path of this resource; the routes matched in process spell the path out literally
     * rather than using this constant.
     */
    public static final String RESOURCE_ROUTE = "/systemErrors";
    
    /**
     * Assigned at the start of each process call; count, list and show read it, so they rely on
     * process having run first on this instance.
     */
    private ApiV2SerializationService serializationService;
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Both services are stored in fields before any routing, because the handler methods reach
        // them through those fields rather than through the request.
        taskExceptionService = request.getTaskExceptionService();
        serializationService = request.getApiV2SerializationService();
        // Each entry is a reason access to the errors console is denied; a single entry stops the
        // request, and all reasons are joined one per line into the 403 message.
        List<String> reasonsForDenial = evaluateKsl(Consoles.ERRORS, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        if (request.routeMatches("GET /systemErrors")) {
            // Any count value other than the exact string false selects counting, so count=true,
            // count=1 and an empty count= all count, while count=false or no count parameter
            // lists.
            if (request.getParameters().containsKey("count") && !"false".equals(request.getParameter("count"))) {
                count(request);
            } else {
                list(request);
            }
        } else if (request.routeMatches("GET /systemErrors/{ID}")) {
            show(request);
        } else if (request.routeMatches("DELETE /systemErrors/{ID}")) {
            delete(request);
        } else if (request.routeMatches("POST /systemErrors/resolve")) {
            resolve(request);
        } else {
            // Any method and path pair not matched above is reported as not found, with the method
            // and URI in the message.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }
    
    private void count(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        long start = System.currentTimeMillis();
        
        LOGGER.info("{API v2} Counting system errors{}", getOriginatorInfo(request));
        
        // Counting uses the same filters and ordering as listing but no limit or offset, so the
        // number covers every matching error.
        List<Clause> kqlClauses = searchClauses(request);

        // Count the task errors with the KQL query 
        Integer count = taskExceptionService.count(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        response.put("count", count);

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Counted system errors ({}ms)", elapsed);
        
        request.renderJson(200, response);
    }
    
    private void list(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        long start = System.currentTimeMillis();
        
        LOGGER.info("{API v2} Retrieving system errors{}", getOriginatorInfo(request));
        
        List<Clause> kqlClauses = searchClauses(request);
        
        // Defaults apply when the parameters are absent; a non-numeric value fails with 400, while
        // any parsed integer is used as given.
        Integer limit = 100;
        Integer offset = 0;
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("The limit parameter must be a positive whole number", nfe);
            }
        }
        // The limit clause is always added, so a request without limit returns at most 100 errors.
        kqlClauses.add(Clause.limit(limit));
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("The offset parameter must be a positive whole number", nfe);
            }
            // The offset clause is added only when supplied; without it the query has no offset,
            // yet the response still reports offset 0.
            kqlClauses.add(Clause.offset(offset));
        }

        long queryStart = System.currentTimeMillis();

        // Perform the KQL query 
        RecordList<TaskException> taskExceptions = taskExceptionService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved system errors ({}ms)", queryElapsed);
        // The count comes from the returned record list, not from a separate count query.
        response.put("count", taskExceptions.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The raw include parameter is passed through unchanged here, unlike show, which forces
        // extra fields.
        response.put("errors", serializationService.toJsonObject(taskExceptions, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized system errors ({}ms)", elapsed);
        
        request.renderJson(200, response);
    }
    
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException {
        long start = System.currentTimeMillis();

        LOGGER.info("{API v2} Retrieve system error{}", getOriginatorInfo(request));
        
        // Attempt to find the task exception, throwing an error if it doesn't 
        // exist
        TaskException taskException = findTaskException(request);

        // Process the includes parameter upfront so that the engine 
        // identification and text fields are always returned on the task 
        // exception.
        String includeParameter = request.getParameter("include");
        // Splits the include value on commas and trims each entry, then appends
        // engineIdentification and text if missing; for example include=details, messages becomes
        // details,messages,engineIdentification,text, and a missing or empty value becomes
        // engineIdentification,text.
        List<String> includeList = Strings.isNullOrEmpty(includeParameter) ? 
            new ArrayList<String>() : 
            Splitter.on(",").splitToList(includeParameter).stream().map(include -> include.trim()).collect(Collectors.toList());
        if (!includeList.contains("engineIdentification")) {
            includeList.add("engineIdentification");
        }
        if (!includeList.contains("text")) {
            includeList.add("text");
        }
        String includeString = Joiner.on(",").join(includeList);
        
        Map<String, Object> jsonObject = serializationService.toJsonObject(taskException, includeString);
        
        // If the task exception is related to a management trigger, attempt to retrive it and add the management action and management message if the trigger has a management action.
        if ("KineticTask::Models::ManagementTrigger".equals(taskException.getRelatedItem1Type())) {      
            // An unparsable related item id is only logged; the error is still returned, just
            // without resolution fields.
            Long managementTriggerId = null;
            try {
                managementTriggerId = Long.parseLong(taskException.getRelatedItem1Id());
            } catch (NumberFormatException nfe) {
                LOGGER.info("The management trigger id {} is invalid for task exception {}", taskException.getRelatedItem1Id(), taskException.getId());
            }
            // If we have a valid management trigger id, attempt to retrieve the
            // trigger.
            if (managementTriggerId != null) {
                // A trigger that is not found, or one without a management action, also leaves the
                // resolution fields out.
                Trigger managementTrigger = request.getTriggerService().retrieve(managementTriggerId);
                // If the management trigger exists
                if (managementTrigger != null) {
                    String managementAction = managementTrigger.getManagementAction();
                    // If we have a management action include add to response the
                    // management action and attempt to add the management 
                    // message if we have one.
                    if (managementAction != null) {
                        String managementMessage = null;
                        List<TaskExceptionMessage> messages = taskException.getMessages();
                        // If the task exception has at least 1 message, set 
                        // the last message to the managementMessage varaible.
                        if (!messages.isEmpty()) {
                            // The last message in the list is taken as the management message;
                            // with no messages, resolutionMessage is still added but with a null
                            // value.
                            TaskExceptionMessage lastMessage = messages.get(messages.size()-1);
                            managementMessage = lastMessage.getText();
                        }
                        jsonObject.put("resolutionAction", managementAction);
                        jsonObject.put("resolutionMessage", managementMessage);
                    } 
                }
            }
        } 
        
        // Merges the serialized error, plus any resolution fields, into the top level of the
        // response rather than nesting it under a key.
        response.putAll(jsonObject);
         
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved system error ({}ms)", elapsed);
        
        request.renderJson(200, response);
    }
    
    /**
     * Builds the clauses shared by count and list: an optional order by clause followed by one AND
     * of all filter expressions. When id is given, only that id and the null tree id are filtered
     * on, and ordering, dates, status, type and related items are ignored.
     */
    private List<Clause> searchClauses (TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        List<Clause> kqlClauses = new ArrayList<Clause>();
        List<Expression> searchExpressions = new ArrayList<Expression>();
        
        // Default search for getting only task errors without a tree.
        searchExpressions.add(TaskException.TREE_ID.equalTo(null));
        
        // A non-numeric id fails with 400 before any query runs.
        if (request.getParameter("id") != null) {
            try {
                Long id = Long.valueOf(request.getParameter("id"));
                searchExpressions.add(TaskException.ID.equalTo(id));
                searchExpressions.add(TaskException.TREE_ID.equalTo(null));
            } catch (NumberFormatException nfe) {
                  throw new BadRequestException("The Error ID parameter must be a positive whole number");
            }
        } else {    
            // Direction and Timeline have default values for setting the order by
            // in the query.
            String timeline = "createdAt";
            // Only these exact, case-sensitive values are accepted; anything else, such as
            // timeline=deletedAt or direction=asc, silently keeps the defaults createdAt and DESC.
            List<String> timelines = new ArrayList<String>(Arrays.asList(
                "createdAt",
                "updatedAt"));
            
            String direction = "DESC";
            List<String> directions = new ArrayList<String>(Arrays.asList(
                "ASC",
                "DESC"));
            
            if (request.getParameter("timeline") != null && timelines.contains(request.getParameter("timeline"))) {
                timeline = request.getParameter("timeline");
            }

            if (request.getParameter("direction") != null && directions.contains(request.getParameter("direction"))) {
                direction = request.getParameter("direction");
            }
            
            // Add the order by expressions
            if ("updatedAt".equals(timeline)) {
                if ("DESC".equalsIgnoreCase(direction)) {
                    // The order by clause sorts on the same field that the start and end bounds
                    // below filter on.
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
            
            // Add the start/end queries
            if (request.getParameter("start") != null) {
                // Both bounds apply to the field chosen by timeline: start is inclusive and end
                // exclusive, so timeline=updatedAt&start=A&end=B keeps errors whose updatedAt is
                // at least A and before B.
                Date startDate = (Date.from(InstantUtils.parse(request.getParameter("start"))));
                if ("updatedAt".equals(timeline)) {
                    searchExpressions.add(TaskException.UPDATED_AT.greaterThanOrEqualTo(startDate));
                } else {
                    searchExpressions.add(TaskException.CREATED_AT.greaterThanOrEqualTo(startDate));
                }
            }
            if (request.getParameter("end") != null) {
                Date endDate = (Date.from(InstantUtils.parse(request.getParameter("end"))));
                if ("updatedAt".equals(timeline)) {
                    searchExpressions.add(TaskException.UPDATED_AT.lessThan(endDate));
                } else {
                    searchExpressions.add(TaskException.CREATED_AT.lessThan(endDate));
                }
            }
            
            // Add the status/type queries
            if (request.getParameter("status") != null) {
                // Status is matched exactly as given, with no check against a list of allowed
                // values.
                searchExpressions.add(TaskException.STATUS.equalTo(request.getParameter("status")));
            }
            
            // A type outside these three values is ignored rather than rejected, leaving the
            // results unfiltered by type.
            List<String> types = new ArrayList<String>(Arrays.asList(
                "Missing Tree Error",
                "Polling Error",
                "Processing Error"));
            String type = request.getParameter("type");
            if (type != null && types.contains(type)) {
                searchExpressions.add(TaskException.TYPE.equalTo(type));
            }
            
            // Add the related item filter queries
            if (request.getParameter("relatedItem1Id") != null) {
                // Related item ids and types are compared as exact strings, and each supplied
                // filter narrows the result further.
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
        
        // The null tree id filter added at the start keeps this list non-empty, so the AND clause
        // is always present.
        if (!searchExpressions.isEmpty()) {
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }
        
        // Callers append further clauses after these, as list does with limit and offset.
        return kqlClauses;
    }
}
