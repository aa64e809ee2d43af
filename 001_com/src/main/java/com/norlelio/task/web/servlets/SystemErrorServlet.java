/*
 * Serves the system-errors console for errors not tied to any tree. process authenticates and
 * checks console access, then routes GET / to the index JSP, or to JSON via list for AJAX. It
 * routes GET /{ID} to a detail JSP via show and POST /{ID} to resolve. list pages and sorts Active
 * errors. resolve marks one error Handled, records the required notes as a message on it, and
 * returns a success message with a redirect target.
 */
package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.Query;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class SystemErrorServlet extends TaskBaseServlet {
    private final static Logger logger = LogManager.getLogger(SystemErrorServlet.class);
    private static final int PAGE_LIMIT = 25;

    @Override
    public void process(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
               ParseException, ResourceNotFoundException
    {
        Identity identity = request.getIdentity();

        // A missing identity starts authentication and stops processing, so later steps can rely
        // on a signed-in user.
        if (identity == null) {
            request.authenticate();
            return;
        }

        // Determine if the current identity should be able to access this
        // console.
        List<String> reasonsForDenial = evaluateKsl(Consoles.SYSTEM_ERRORS, request);

        // Any denial reason gives a 403 listing all reasons, one per line.
        if (reasonsForDenial.size() > 0) {
            request.renderError(HttpServletResponse.SC_FORBIDDEN,
                    StringUtils.join(reasonsForDenial,"\n"));
        }
        else if (request.routeMatches("GET /") && !request.isAjax()) {
            Map<String,Object> variables = index(request.getTaskAdapter());
            request.setAttributes(variables);
            request.renderJsp("/WEB-INF/app/consoles/systemErrors/systemErrorIndex.jsp");
        }
        else if (request.routeMatches("GET /") && request.isAjax()) {
            Map<String,Object> data = list(
                    request.getTaskAdapter(),
                    request.getParameters());

            request.renderJson(data);
        }

        else if (request.routeMatches("GET /{ID}")) {
            Map<String,Object> variables = show(
                    request.getTaskAdapter(),
                    request.getParameters(),
                    request.getRouteParametersMap());

            request.setAttributes(variables);
            // "actionType" is set in addition to the values from show, for use by the detail JSP.
            request.setAttribute("actionType", "Edit");

            request.renderJsp("/WEB-INF/app/consoles/systemErrors/systemErrorShow.jsp");
        }

        else if (request.routeMatches("POST /{ID}")) {
            Map<String,Object> variables = resolve(
                request.getTaskAdapter(),
                request.getBodyJsonContent(),
                request.getRouteParametersMap());

            // The result is stored as session attributes and also sent as JSON. redirectTo is
            // built from the servlet path and the current route, so it points back at the same
            // error's page.
            request.setSessionAttributes(variables);
            variables.put("redirectTo", request.getServletPath() + request.getRoute());
            request.renderJson(variables);
        }
    }

    /**
     * Returns an empty map, so the index JSP receives no attributes from this method.
     */
    public Map<String,Object> index(TaskAdapter taskAdapter) throws AdapterException{
        
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        return results;
    }

    public Map<String,Object> list(TaskAdapter taskAdapter, Map<String,String[]> requestParameters)
        throws AdapterException {
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String limitParameter = parameters.getString("limit");
        String offsetParameter = parameters.getString("offset");
        // Parsing matches the staged console: only plain digit strings are accepted, otherwise
        // limit 25 and offset 0.
        Integer limit = (StringUtils.isNumeric(limitParameter)) ? Integer.valueOf(limitParameter) : PAGE_LIMIT;
        Integer offset = (StringUtils.isNumeric(offsetParameter)) ? Integer.valueOf(offsetParameter) : 0;

        String sortFieldName = parameters.getString("sortField");
        String sortFieldDirection = parameters.getString("sortDirection");

        // Newest errors come first by default; a known sortField is prepended ahead of this, in
        // the requested direction, and an unknown one is logged and ignored.
        Order order = new Order(TaskException.CREATED_AT.descending);
        if (StringUtils.isNotBlank(sortFieldName)) {
            Field field = BaseModel.getField(TaskException.class, sortFieldName);
            if (field == null) {
                logger.warn("Unknown "+TaskException.class.getSimpleName()+" field: "+sortFieldName);
            }
            else {
                order.prepend(("desc".equals(sortFieldDirection)) ? field.descending : field.ascending);
            }
        }
        // Only Active errors with no tree id are listed, which keeps tree-specific errors out of
        // this console.
        Expression expression = Clause.and(
                TaskException.STATUS.equalTo("Active"),
                TaskException.TREE_ID.equalTo(null));
        Query query = new Query(expression, order, Clause.limit(limit), Clause.offset(offset));

        RecordList<TaskException> errors = taskAdapter.retrieveTaskExceptions(query.getClauses());

        List<Map<String,Object>> errorJsonObjects = new ArrayList<Map<String,Object>>();
        // Each model is turned into its JSON map through the adapter, so the response carries
        // plain maps.
        for (TaskException error : errors) {
            errorJsonObjects.add(taskAdapter.toJsonObject(error));
        }

        Map<String,Object> results = new HashMap<String,Object>();
        results.put("errors", errorJsonObjects);
        results.put("limit", limit);
        results.put("offset", offset);
        results.put("count", errors.count());

        return results;
    }

    public Map<String,Object> show(TaskAdapter taskAdapter, Map<String,String[]> requestParameters, Map<String,String> routeParameters)
            throws AdapterException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // The route ID must parse as a long; a non-numeric ID throws NumberFormatException before
        // any lookup.
        Long exceptionId = Long.valueOf(routeParameters.get("ID"));
        TaskException error = taskAdapter.retrieveTaskException(TaskException.ID.equalTo(exceptionId));

        // A missing record becomes ResourceNotFoundException, so the detail page is rendered only
        // for an existing error.
        if (error == null) {
            throw new ResourceNotFoundException("Unable to retrieve the error with id #"+exceptionId);
        } else {
            results.put("error", error);
        }

        return results;
    }

    public Map<String,Object> resolve(TaskAdapter taskAdapter, Map<String,Object> content, Map<String,String> routeParameters)
            throws AdapterException, BadRequestException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Notes are checked before the database lookup, so a blank or missing "notes" value fails
        // with BadRequestException without touching the error.
        String resolutionNotes = (String)content.get("notes");
        if (StringUtils.isBlank(resolutionNotes)) {
            throw new BadRequestException("Resolution notes must be provided when resolving this error.");
        }

        Long exceptionId = Long.valueOf(routeParameters.get("ID"));
        TaskException error = taskAdapter.retrieveTaskException(TaskException.ID.equalTo(exceptionId));

        if (error == null) {
            throw new ResourceNotFoundException("Unable to retrieve the error with id #"+exceptionId);
        }

        // The status change is saved first; the notes are then stored as a separate message linked
        // to the same error, and the resolver's identity goes only to the log.
        error.setStatus("Handled");
        taskAdapter.saveTaskException(error);

        logger.info("System Error #"+error.getId()+" was resolved by "+taskAdapter.getIdentityId()+".");
        TaskExceptionMessage message = new TaskExceptionMessage();
        message.setTaskException(error);
        message.setText(resolutionNotes);
        taskAdapter.saveTaskExceptionMessage(message);

        results.put("message", "Resolved System Error");
        results.put("messageType", "success");

        return results;
    }
}
