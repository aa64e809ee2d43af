/*
 * Serves the staged-trigger console, which has three tabs: backlog, paused and scheduled. process
 * first authenticates the caller and checks console access, then routes each GET either to an
 * index method or to a list method. The index methods feed a JSP with one page of rows plus counts
 * for the other two tabs. The list methods return only the page as JSON for AJAX paging and
 * sorting. Every list funnels into retrieveTriggers, which applies limit, offset and sort, then
 * adds execution details to rows sitting on the "start" node.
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
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class StagedTriggerServlet extends TaskBaseServlet {
    /**
     * The default page size is used when the request has no numeric "limit".
     */
    private final static Logger logger = LogManager.getLogger(StagedTriggerServlet.class);
    public final static int PAGE_LIMIT = 25;

    @Override
    public void process(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
               ParseException, ResourceNotFoundException
    {
        Identity identity = request.getIdentity();

        // A missing identity starts authentication and ends the request, so the console check
        // below always has a signed-in identity to evaluate.
        if (identity == null) {
            request.authenticate();
            return;
        }

        // Determine if the current identity should be able to access this
        // console.
        List<String> reasonsForDenial = evaluateKsl(Consoles.STAGED, request);

        // Any denial reason produces a 403 whose body lists every reason, one per line, and no
        // route is served.
        if (reasonsForDenial.size() > 0) {
            request.renderError(HttpServletResponse.SC_FORBIDDEN,
                    StringUtils.join(reasonsForDenial,"\n"));
        }
        else if (request.routeMatches("GET /")) {
            // The bare console root always redirects to the backlog tab; checking the trailing
            // slash avoids a doubled or missing separator, e.g. "/staged/" becomes
            // "/staged/backlog" and "/staged" becomes "/staged/backlog".
            if (request.getContextRelativeUri().endsWith("/")) {
                request.redirectTo(request.getContextRelativeUri() + "backlog");
            } else {
                request.redirectTo(request.getContextRelativeUri() + "/backlog");
            }
        } else if (request.routeMatches("GET /backlog")) {
            // A full page load renders the JSP with the table and tab counts, while an AJAX call
            // for the same route returns only the table data as JSON.
            if (!request.isAjax()) {
                Map<String,Object> data = indexBacklogTriggers(
                    request.getTaskAdapter(),
                    request.getParameters());
                request.setAttributes(data);
                request.renderJsp("/WEB-INF/app/consoles/staged/indexBacklog.jsp");
            } else {
                Map<String,Object> data = listBacklogTriggers(
                    request.getTaskAdapter(),
                    request.getParameters());
                request.renderJson(data);
            }
        } else if (request.routeMatches("GET /paused")) {
            if (!request.isAjax()) {
                Map<String,Object> data = indexPausedTriggers(
                    request.getTaskAdapter(),
                    request.getParameters());
                request.setAttributes(data);
                request.renderJsp("/WEB-INF/app/consoles/staged/indexPaused.jsp");
            } else {
                Map<String,Object> data = listPausedTriggers(
                    request.getTaskAdapter(),
                    request.getParameters());
                request.renderJson(data);
            }
        } else if (request.routeMatches("GET /scheduled")) {
            if (!request.isAjax()) {
                Map<String,Object> data = indexScheduledTriggers(
                    request.getTaskAdapter(),
                    request.getParameters());
                request.setAttributes(data);
                request.renderJsp("/WEB-INF/app/consoles/staged/indexScheduled.jsp");
            } else {
                Map<String,Object> data = listScheduledTriggers(
                    request.getTaskAdapter(),
                    request.getParameters());
                request.renderJson(data);
            }
        }
    }

    /**
     * Builds the backlog page model: "tableData" holds the paged backlog rows, and the counts of
     * the other two tabs fill their badges; each count is a separate adapter query.
     */
    public Map<String,Object> indexBacklogTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        Map<String,Object> backlogTriggers = listBacklogTriggers(adapter, requestParameters);
        Integer pausedCount = adapter.countTriggers(buildPausedExpression());
        Integer scheduledCount = adapter.countTriggers(buildScheduledExpression());

        result.put("tableData", backlogTriggers);
        result.put("pausedCount", pausedCount);
        result.put("scheduledCount", scheduledCount);

        return result;
    }

    /**
     * Same shape as the backlog index, with paused rows as tableData and backlog and scheduled
     * counts.
     */
    public Map<String,Object> indexPausedTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        Map<String,Object> pausedTriggers = listPausedTriggers(adapter, requestParameters);
        Integer backlogCount = adapter.countTriggers(buildBacklogExpression());
        Integer scheduledCount = adapter.countTriggers(buildScheduledExpression());

        result.put("tableData", pausedTriggers);
        result.put("backlogCount", backlogCount);
        result.put("scheduledCount", scheduledCount);

        return result;
    }

    /**
     * Same shape again, with scheduled rows as tableData and backlog and paused counts.
     */
    public Map<String,Object> indexScheduledTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        Map<String,Object> scheduledTriggers = listScheduledTriggers(adapter, requestParameters);
        Integer backlogCount = adapter.countTriggers(buildBacklogExpression());
        Integer pausedCount = adapter.countTriggers(buildPausedExpression());

        result.put("tableData", scheduledTriggers);
        result.put("backlogCount", backlogCount);
        result.put("pausedCount", pausedCount);

        return result;
    }

    public Map<String,Object> listBacklogTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        return retrieveTriggers(adapter, buildBacklogExpression(), requestParameters);
    }

    public Map<String,Object> listPausedTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        return retrieveTriggers(adapter, buildPausedExpression(), requestParameters);
    }

    public Map<String,Object> listScheduledTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        return retrieveTriggers(adapter, buildScheduledExpression(), requestParameters);
    }

    /**
     * Backlog means New or Unpaused triggers on an active tree whose scheduled time has already
     * passed; "now" is taken each time the expression is built.
     */
    private Expression buildBacklogExpression() {
        return Clause.and(
                Clause.or(
                    Trigger.STATUS.equalTo("New"),
                    Trigger.STATUS.equalTo("Unpaused")),
                Trigger.TREE_IS_ACTIVE.equalTo(true),
                Trigger.SCHEDULED_AT.lessThan(new Date()));
    }

    /**
     * Paused ignores the schedule entirely: any Paused trigger on an active tree counts.
     */
    private Expression buildPausedExpression() {
        return Clause.and(
                    Trigger.STATUS.equalTo("Paused"),
                    Trigger.TREE_IS_ACTIVE.equalTo(true));
    }

    /**
     * Scheduled means New triggers on an active tree whose time is now or later and differs from
     * the creation time; Unpaused triggers never appear here, and a New trigger that is past due
     * falls into the backlog instead.
     */
    private Expression buildScheduledExpression() {
        return Clause.and(
                    Trigger.STATUS.equalTo("New"),
                    Trigger.TREE_IS_ACTIVE.equalTo(true),
                    Trigger.SCHEDULED_AT.notEqualTo(Trigger.CREATED_AT),
                    Trigger.SCHEDULED_AT.greaterThanOrEqualTo(new Date()));
    }

    private Map<String,Object> retrieveTriggers(TaskAdapter adapter, Expression expression, Map<String,String[]> requestParameters)
        throws AdapterException
    {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String limitParameter = parameters.getString("limit");
        String offsetParameter = parameters.getString("offset");

        // StringUtils.isNumeric rejects null, empty, signed and decimal text, so "-5", "abc" or a
        // missing value fall back to 25 and 0. A digit string too large for an int still reaches
        // Integer.valueOf and throws NumberFormatException.
        Integer limit = StringUtils.isNumeric(limitParameter) ? Integer.valueOf(limitParameter) : PAGE_LIMIT;
        Integer offset = StringUtils.isNumeric(offsetParameter) ? Integer.valueOf(offsetParameter) : 0;

        String sortFieldName = parameters.getString("sortField");
        String sortFieldDirection = parameters.getString("sortDirection");

        Order order;

        // The base order keeps scheduledAt and id in the same direction; the id gives a stable
        // tie-break so rows don't shift between pages.
        if ("desc".equals(sortFieldDirection) && "scheduledAt".equals(sortFieldName)) {
            order = new Order(Trigger.SCHEDULED_AT.descending, Trigger.ID.descending);
        } else {
            order = new Order(Trigger.SCHEDULED_AT.ascending, Trigger.ID.ascending);
        }

        // A known sort field is placed ahead of the base order, e.g. sortField=createdAt with asc
        // gives createdAt asc, scheduledAt asc, id asc. An unknown name is only logged and the
        // base order is kept.
        if (StringUtils.isNotBlank(sortFieldName)) {
            Field field = BaseModel.getField(Trigger.class, sortFieldName);
            if (field == null) {
                logger.warn("Unknown "+Trigger.class.getSimpleName()+" field: "+sortFieldName);
            }
            else {
                order.prepend(("desc".equals(sortFieldDirection)) ? field.descending : field.ascending);
            }
        }

        // Rows come back as JSON maps, not model objects, so they can be returned or rendered
        // directly.
        RecordList<Map<String,Object>> jsonTriggers = adapter.jsonRetrieveMultiple(
                Trigger.class,
                new Query(expression, order, Clause.limit(limit), Clause.offset(offset)));
        
        // Each row costs one more adapter call to load the full Trigger, which is needed to read
        // its node and execution.
        for (Map<String,Object> jsonTrigger : jsonTriggers) {
            Trigger trigger = adapter.retrieveTrigger((Long)jsonTrigger.get("id"));
            // Only triggers on the "start" node get their "execution" JSON enriched. Inputs are
            // added when the execution's tree isn't a tree, and source data when it isn't a global
            // routine. The put calls change the row maps in jsonTriggers itself.
            if ("start".equals(trigger.getNodeId())) {
                Map<String,Object> jsonRun = (Map<String,Object>)jsonTrigger.get("execution");
                Execution run = trigger.getExecution();
                if (!run.getTree().isTree()) {
                    jsonRun.put("inputs", run.getInputsMap());
                }
                if (!run.getTree().isGlobalRoutine()) {
                    jsonRun.put("sourceData", run.getSourceDataContent());
                }
            }
        }

        result.put("triggers", jsonTriggers);
        result.put("limit", limit);
        result.put("offset", offset);
        // The count comes from the record list itself, not from the size of the current page.
        result.put("count", jsonTriggers.count());

        return result;
    }
}
