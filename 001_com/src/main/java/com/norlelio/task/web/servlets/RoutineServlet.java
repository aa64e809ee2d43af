/*
 * Serves the routine consoles over HTTP, where a routine is a tree whose type is "Global Routine"
 * or "Local Routine". The process method checks the caller's identity and console access, then
 * matches the route and calls one public helper that queries the TaskAdapter and Engine and
 * returns a map of named values. process copies that map onto the request as attributes, the
 * session or a JSON body, then renders a JSP, JSON or XML, or redirects or forwards. Listing
 * filters persist in the session between requests. The builder route stores its request in an
 * instance field before building, because the five-argument builder overload reads access-check
 * context from that field.
 */
package com.norlelio.task.web.servlets;

import com.google.common.base.Strings;
import com.ibm.icu.text.SimpleDateFormat;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.Query;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.Engine;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.StaleRecordException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each helper returns its values under fixed key names such as "routine", "tree", "routines" and
 * "count". The JSP views and JSON clients read those names, so renaming a key means changing the
 * matching view as well. Helpers report missing records by throwing ResourceNotFoundException and
 * report bad input by throwing BadRequestException. They do not render anything themselves;
 * process picks the output format.
 */
public class RoutineServlet extends TaskBaseServlet {
    
    /*----------------------------------------------------------------------------------------------
     * PRIVATE FIELDS
     *--------------------------------------------------------------------------------------------*/
    
    private static final Logger logger = LogManager.getLogger(RoutineServlet.class);
    /**
     * Default page size for listGlobal, listLocal and listPausedTriggers. It applies whenever the
     * "limit" parameter is absent, empty or not made only of digits.
     */
    private static final int PAGE_LIMIT = 15;
    
    // The request handled by the builder route, used to evaluate access to the categories.
    private TaskActionRequest taskActionRequest = null;
    
    /*----------------------------------------------------------------------------------------------
     * PROCESS
     *--------------------------------------------------------------------------------------------*/
    
    @Override
    public void process(final TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, IOException,
        ParseException, ResourceNotFoundException, ServletException {
        // The identity is null when the request carries no authenticated user. In that case
        // authenticate() is the only thing that happens, and no route below is tried.
        final Identity identity = request.getIdentity();
        
        if (identity == null) {
            request.authenticate();
        } else {
            // Evaluate KSL for KAPP access control
            List<String> reasonsForDenial = evaluateKsl(Consoles.ROUTINES, request);
            // If evaluateKsl returns any reason at all, the caller gets a 403 whose body lists
            // every reason, one per line. The else-if chain means no route runs after a denial.
            if (reasonsForDenial.size() > 0) {
                request.renderError(HttpServletResponse.SC_FORBIDDEN, StringUtils.join(reasonsForDenial, "\n"));
            }
            
            // GET /?
            else if (request.routeMatches("GET /") && !request.isAjax()) {
                // Redirects a bare console hit to the global listing, adding a slash only when the
                // URI lacks one. For example, "/app/routines" becomes "/app/routines/global", and
                // "/app/routines/" becomes "/app/routines/global" without a doubled slash.
                String subroute = "global";
                if (!request.getContextRelativeUri().endsWith("/")) {
                    subroute = "/" + subroute;
                }
                request.redirectTo(request.getContextRelativeUri() + subroute);
            }
            // GET /{local | global}, GET /local + AJAX, GET /global + AJAX
            else if (request.routeMatches("GET /global") || request.routeMatches("GET /local")) {
                // This a complicated route that uses: (1) a Java servlet method; (2) a JSP view; and (3) the
                // jquery.jsonTable library to asynchronously populate a table via a Java servlet method.  The
                // last servlet method uses distinct routes of its own, but is published with the other routes
                // because it is an integral part of the overall operation.
                
                // Remember the filter values in the session and merge them into the request parameters
                final Map<String, String[]> requestParameters = new HashMap<>(request.getParameters());
                // The map is built from a mutable copy of the request parameters. The merge below
                // can then add saved values without touching the request's own parameter map.
                final ParameterMap parameterMap = ParameterObjectBuilder.build(requestParameters);
                // Filters are kept in the session under "filterValues" as a map of single strings.
                // The first visit starts with an empty map, and later visits reuse and update the
                // same map object.
                final Map<String, String> filterValues = request.getSessionAttributes().containsKey("filterValues")
                    ? (Map<String, String>) request.getSessionAttribute("filterValues") : new HashMap<>();
                // Every parameter in this request overwrites its saved value, including paging and
                // sort parameters. A parameter that is not sent keeps whatever value it had
                // before, so a filter stays active until the client sends a new value for it.
                parameterMap.keySet().forEach(parameterName ->
                    filterValues.put(parameterName, parameterMap.getString(parameterName)));
                request.setSessionAttribute("filterValues", filterValues);
                // Saved values are pushed back into the request parameters as one-element arrays,
                // so only one value per name survives. For example, if the request sends
                // routineName=abc and the session already holds treeStatus=Active, the list
                // helpers see both filters.
                filterValues.entrySet().forEach(entry ->
                    requestParameters.put(entry.getKey(), new String[] {entry.getValue()}));
                
                // The full page load (no AJAX) always starts sorted by name ascending. This
                // overrides any saved or sent sort, because these puts come after the merge. The
                // session copy still keeps the sort the client sent.
                if (request.routeMatches("GET /global") && !request.isAjax()) {
                    // Add default sorting parameters
                    requestParameters.put("sortField", new String[] {Tree.NAME.getPropertyPath()});
                    requestParameters.put("sortDirection", new String[] {"asc"});
                    
                    // Uses indexGlobal rather than listGlobal so the page also gets the counts of
                    // missing references.
                    Map<String,Object> results = this.indexGlobal(request.getTaskAdapter(),requestParameters);
                    request.setAttributes(results);
                    request.renderJsp("/WEB-INF/app/consoles/routines/routineIndexGlobal.jsp");
                } else if (request.routeMatches("GET /local") && !request.isAjax()) {
                    // Add default sorting parameters
                    requestParameters.put("sortField", new String[] {Tree.SOURCE_ROOT_NAME.getPropertyPath()});
                    requestParameters.put("sortDirection", new String[] {"asc"});
                    
                    // Same flow as the global page, but the local page starts sorted by source
                    // root name and also receives the list of selectable source roots.
                    Map<String,Object> results = this.indexLocal(request.getTaskAdapter(),requestParameters);
                    request.setAttributes(results);
                    request.renderJsp("/WEB-INF/app/consoles/routines/routineIndexLocal.jsp");
                } else if (request.routeMatches("GET /global") && request.isAjax()) {
                    // The AJAX request fired by the table receives only the JSON page of rows. It
                    // applies the merged session filters together with the client's own sort,
                    // limit and offset.
                    Map<String,Object> results = this.listGlobal(request.getTaskAdapter(),
                        requestParameters);
                    request.renderJson(results);
                } else if (request.routeMatches("GET /local") && request.isAjax()) {
                    Map<String,Object> results = this.listLocal(request.getTaskAdapter(),
                        requestParameters);
                    request.renderJson(results);
                }
            }
            // GET /missing
            else if (request.routeMatches("GET /missing")) {
                // The missing-routines page lists references to routine definitions that no stored
                // routine provides.
                Map<String,Object> results = this.listMissing(request.getTaskAdapter());
                request.setAttributes(results);
                request.renderJsp("/WEB-INF/app/consoles/routines/missingRoutines.jsp");
            }
            // GET /missing/{ID}
            else if (request.routeMatches("GET /missing/{ID}")) {
                // On this route, ID is a routine definition identifier string, not a numeric tree
                // id. showMissing prefixes it with "routine_" before looking up usage.
                Map<String,Object> results = this.showMissing(request.getTaskAdapter(),
                    request.getRouteParameter("ID"));
                request.setAttributes(results);
                request.renderJsp("/WEB-INF/app/consoles/routines/missingRoutine.jsp");
            }
            // GET /global/new
            else if (request.routeMatches("GET /global/new")) {
                // The new global form needs only the category list; actionType and routineType
                // tell the shared form JSP which mode to render.
                Map<String,Object> results = this.newGlobalRoutine(request.getTaskAdapter(),request.getParameters());
                request.setAttributes(results);
                request.setAttribute("actionType", "New");
                request.setAttribute("routineType", "Global");
                request.renderJsp("/WEB-INF/app/consoles/routines/globalRoutineForm.jsp");
            }
            // GET /local/new
            else if (request.routeMatches("GET /local/new")) {
                // The new local form can be pre-filled through the source, group and name
                // parameters. An unknown source name makes newLocalRoutine throw
                // BadRequestException before anything is rendered.
                Map<String,Object> results = this.newLocalRoutine(request.getTaskAdapter(),
                    request.getEngine(), request.getParameters());
                request.setAttributes(results);
                request.setAttribute("actionType", "New");
                request.setAttribute("routineType", "Local");
                request.renderJsp("/WEB-INF/app/consoles/routines/localRoutineForm.jsp");
            }
            // GET /{ID}
            else if (request.routeMatches("GET /{ID}")) {
                // The details page combines the routine data with 30 days of run and error counts.
                // Passing new Date() fixes the window to end with the current day.
                Map<String,Object> results = this.showRoutine(request.getTaskAdapter(),
                    request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(results);
                
                Map<String,Object> statsResults = this.generateRunsAndErrorsCounts(request.getTaskAdapter(),
                    request.getRouteParametersMap(), new Date());
                request.setAttributes(statsResults);
                
                request.renderJsp("/WEB-INF/app/consoles/routines/routineShowDetails.jsp");
            }
            // GET /{ID}/usage
            else if (request.routeMatches("GET /{ID}/usage")) {
                // Loads the same routine attributes as the details page, then adds usage totals
                // for the routine's definition id.
                Map<String,Object> results = this.showRoutine(request.getTaskAdapter(),
                    request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(results);
                
                Map<String,Object> usageResults = this.showUsage(request.getTaskAdapter(),
                    request.getRouteParametersMap());
                request.setAttributes(usageResults);
                
                request.renderJsp("/WEB-INF/app/consoles/routines/routineShowUsage.jsp");
            }
            // GET /{ID}/edit
            else if (request.routeMatches("GET /{ID}/edit")) {
                // Reads back the "routine" attribute that showRoutine just placed on the request.
                // The global flag then picks which of the two form pages to render.
                Map<String,Object> results = this.showRoutine(request.getTaskAdapter(),
                    request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(results);
                request.setAttribute("actionType", "Edit");
                Tree routine = (Tree)request.getAttribute("routine");
                String page = routine.isGlobalRoutine() ? "globalRoutineForm.jsp" : "localRoutineForm.jsp";
                request.renderJsp("/WEB-INF/app/consoles/routines/" + page);
            }
            // GET /{ID}/paused + AJAX, GET /{ID}/paused 
            else if (request.routeMatches("GET /{ID}/paused") && !request.isAjax()) {
                // This a complicated route that uses: (1) a Java servlet method; (2) a JSP view; and (3) the
                // jquery.jsonTable library to asynchronously populate a table via a Java servlet method.  The
                // last servlet method uses distinct routes of its own, but is published with the other routes
                // because it is an integral part of the overall operation.
                Map<String,Object> results = this.showRoutine(request.getTaskAdapter(),
                    request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                // The page and its table share the route. The table's AJAX call to the same URI
                // takes the next branch and receives JSON rows.
                request.setAttributes(results);
                request.renderJsp("/WEB-INF/app/consoles/routines/routinePausedTriggers.jsp");
            } else if (request.routeMatches("GET /{ID}/paused") && request.isAjax()) {
                // Paused trigger rows for the table, paged with the same limit and offset rules as
                // the routine lists.
                Map<String,Object> results = this.listPausedTriggers(request.getTaskAdapter(),
                    request.getParameters(), request.getRouteParametersMap());
                request.renderJson(results);
            }
            // POST /global
            else if (request.routeMatches("POST /global")) {
                // The route has no ID or CLONEID, so save creates a new Tree from the JSON body.
                // The type in the body decides whether it becomes a global routine.
                Map<String,Object> results = this.save(request.getTaskAdapter(),
                    request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                
                //set session attribute and redirect to the builder
                Tree tree = (Tree)results.remove("tree");
                results.put("redirectTo", "/app/routines/" + tree.getId() + "/builder");
                // Session attributes let the next page show the message and messageType that save
                // adds for updates. The JSON "redirectTo" tells the client where to go next.
                request.setSessionAttributes(results);
                request.renderJson(results);
            }
            // POST /local
            else if (request.routeMatches("POST /local")) {
                // Identical to the global create route; the routine type comes from the JSON body
                // rather than from the path.
                Map<String,Object> results = this.save(request.getTaskAdapter(),
                    request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                
                //set session attribute and redirect to the builder
                Tree tree = (Tree)results.remove("tree");
                results.put("redirectTo", "/app/routines/" + tree.getId() + "/builder");
                request.setSessionAttributes(results);
                request.renderJson(results);
            }
            // POST /{ID}
            else if (request.routeMatches("POST /{ID}")) {
                // With an ID present, save updates the existing routine. The client is sent back
                // to the routine overview, not to the builder.
                Map<String,Object> results = this.save(request.getTaskAdapter(),
                    request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                
                // set session attribute and redirect back to the routine overview
                Tree tree = (Tree)results.remove("tree");
                results.put("redirectTo", "/app/routines/" + tree.getId());
                request.setSessionAttributes(results);
                request.renderJson(results);
            }
            // DELETE /{ID}
            else if (request.routeMatches("DELETE /{ID}")) {
                // delete returns only "global" or "local" under "redirectTo". Here that value is
                // turned into the listing path, for example "/app/routines/local".
                Map<String,Object> results = this.delete(request.getTaskAdapter(),
                    request.getEngine(), request.getRouteParametersMap());
                results.put("redirectTo", "/app/routines/" + (String)results.get("redirectTo"));
                request.setSessionAttributes(results);
                request.renderJson(results);
            }
            // GET /{ID}/run
            else if (request.routeMatches("GET /{ID}/run")) {
                // Renders the run form, including the run selected by an "id" parameter if one is
                // given.
                final Map<String,Object> attributes = this.showRunRoutine(request.getTaskAdapter(),
                    request.getRouteParametersMap(), request.getParameters(), request.getEngine());
                request.setAttributes(attributes);
                request.renderJsp("/WEB-INF/app/consoles/routines/routineRun.jsp");
            }
            // POST /{ID}/run
            else if (request.routeMatches("POST /{ID}/run")) {
                // The caller's remote address is passed along so runRoutine can record it in the
                // trigger's originator text.
                final Map<String,Object> response = this.runRoutine(request.getTaskAdapter(), 
                    request.getRouteParametersMap(), request.getParameters(), 
                    request.getEngine(), request.getRemoteAddress());
                request.renderJson(response);
            }
            // GET /{ID}/clone
            else if (request.routeMatches("GET /{ID}/clone")) {
                Map<String,Object> results = this.showRoutine(request.getTaskAdapter(),
                    request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(results);
                request.setAttribute("actionType", "Clone");
                // The clone form reuses the routine's own type. For example, a local routine gives
                // routineType "Local" and renders "localRoutineForm.jsp".
                String routineType = ((Tree)results.get("routine")).isGlobalRoutine() ? "Global" : "Local";
                request.setAttribute("routineType", routineType);
                request.renderJsp("/WEB-INF/app/consoles/routines/" + routineType.toLowerCase() + "RoutineForm.jsp");
            }
            // POST /{CLONEID}/clone
            else if (request.routeMatches("POST /{CLONEID}/clone")) {
                // The source routine's id arrives as CLONEID and the body describes the new
                // routine. save copies the source's XML into a new Tree.
                Map<String,Object> results = this.save(request.getTaskAdapter(),
                    request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                
                //set session attribute and redirect to the builder
                Tree tree = (Tree)results.remove("tree");
                results.put("redirectTo", "/app/routines/" + tree.getId() + "/builder");
                request.setSessionAttributes(results);
                request.renderJson(results);
            }
            // GET /{ID}/export
            else if (request.routeMatches("GET /{ID}/export")) {
                // Export is handled by the tree export endpoint; only the routine id is passed in
                // the path.
                request.forward("/app/tree-export/" + request.getRouteParameter("ID"));
            }
            // POST /upload/{TYPE}
            else if (request.routeMatches("POST /upload/{TYPE}")) {
                // Sets the page the upload handler returns to, such as "/app/routines/global",
                // before forwarding the multipart request.
                request.setAttribute("redirectTo", "/app/routines/" + request.getRouteParameter("TYPE"));
                request.forward("/app/tree-upload");
            }
            // GET /{ID}/builder
            else if (request.routeMatches("GET /{ID}/builder")) {
                // Stores the request in the field that the five-argument public builder overload
                // reads. This route itself calls the six-argument overload directly with the
                // request.
                this.taskActionRequest = request;
                // The builder needs the request to run per-category access checks, and it needs
                // the configuration, which evaluateKsl receives.
                Map<String,Object> results = this.builder(request.getTaskAdapter(),
                    request.getRouteParameter("ID"), request.getEngine(),
                    request.getConfiguration(), request.getParameters(), request);
                request.setAttributes(results);
                request.renderJsp("/WEB-INF/app/consoles/trees/treeBuilder.jsp");
            }
            // POST /{ID}/builder
            else if (request.routeMatches("POST /{ID}/builder")) {
                // Saves XML posted from the builder. A result that contains an "error" key is
                // rendered as an error with that status code; otherwise the small XML string under
                // "result" is returned.
                Map<String,Object> results = this.saveTreeXml(request.getTaskAdapter(),
                    request.getRouteParameter("ID"), request.getEngine(), request.getParameters());
                if (results.containsKey("error")) {
                    request.renderError((Integer)results.get("error"), (String)results.get("errorMessage"));
                } else {
                    request.renderXml((String)results.get("result"));
                }
            }
            // POST /{ID}/builder/new
            else if (request.routeMatches("POST /{ID}/builder/new")) {
                // Saves the posted XML as a separate copy of the routine instead of overwriting
                // it. The response has the same shape as the overwrite route.
                Map<String,Object> results = this.saveTreeXmlToNew(request.getTaskAdapter(),
                    request.getRouteParameter("ID"), request.getEngine(), request.getParameters());
                if (results.containsKey("error")) {
                    request.renderError((Integer)results.get("error"), (String)results.get("errorMessage"));
                } else {
                    request.renderXml((String)results.get("result"));
                }
            }
            // GET /source/{ID}/options
            else if (request.routeMatches("GET /source/{ID}/options")) {
                // Source options are served by the sources console; only the source id is passed
                // along.
                request.forward("/app/sources/" + request.getRouteParameter("ID") + "/options");
          }
        }
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * INDEX METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The REST endpoint that serves the default Global Routine listing page
     */
    public Map<String,Object> indexGlobal(final TaskAdapter adapter,
        final Map<String,String[]> requestParameters)
        throws AdapterException {
        // Counts of missing references grouped by type. The listing page shows them next to the
        // first page of rows.
        final Map<String,Integer> missingTreeXmlReferenceCounts = adapter.countMissingTreeXmlReferencesByType();
        final Map<String,Object> results = this.listGlobal(adapter, requestParameters);
        results.put("missingTreeXmlReferenceCounts", missingTreeXmlReferenceCounts);
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the default Local Routine listing page
     */
    public Map<String,Object> indexLocal(final TaskAdapter adapter,
        final Map<String,String[]> requestParameters)
        throws AdapterException {
        final Map<String,Integer> missingTreeXmlReferenceCounts = adapter.countMissingTreeXmlReferencesByType();
        // Source roots named "-" are left out. save gives that placeholder root to new global
        // routines, so it is not a real source for local routines.
        final List<SourceRoot> sourceRoots = adapter.retrieveSourceRoots(
            SourceRoot.NAME.notEqualTo("-"), Clause.orderBy(SourceRoot.NAME.ascending));
        final Map<String,Object> results = this.listLocal(adapter, requestParameters);
        results.put("missingTreeXmlReferenceCounts", missingTreeXmlReferenceCounts);
        results.put("sourceRoots", sourceRoots);
        
        return results;
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * LIST METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The REST endpoint that serves the Global Routines index listing JSON
     */
    public Map<String,Object> listGlobal(final TaskAdapter adapter, final Map<String,String[]> requestParameters)
        throws AdapterException {
        // Parses the request parameters again inside the method, so this method gives the same
        // result whether process or another caller supplies the map.
        final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        final String routineName = parameters.getString("routineName");
        final String routineStatus = parameters.getString("treeStatus");
        
        // Parse the provided parameters.
        final String limitParameter = parameters.getString("limit");
        final String offsetParameter = parameters.getString("offset");
        // StringUtils.isNumeric rejects null, the empty string, signs and decimals, so "-5", "abc"
        // or a missing value give the default. For example, "30" gives 30 and "" gives 15. A digit
        // string too large for an int makes Integer.valueOf throw NumberFormatException.
        final Integer limit = StringUtils.isNumeric(limitParameter) ?
            Integer.valueOf(limitParameter) : PAGE_LIMIT;
        final Integer offset = StringUtils.isNumeric(offsetParameter) ?
            Integer.valueOf(offsetParameter) : 0;
        final String sortFieldName = parameters.getString("sortField");
        final String sortFieldDirection = parameters.getString("sortDirection");
        // The query starts with Tree's default order. A valid sortField is prepended, so it
        // becomes the primary key and the defaults break ties. An unknown field name only logs a
        // warning. Any direction other than exactly "desc" sorts ascending.
        final Order order = new Order(Tree.DEFAULT_SORT_ORDER);
        if (StringUtils.isNotBlank(sortFieldName)) {
            Field field = BaseModel.getField(Tree.class, sortFieldName);
            if (field == null) {
                logger.warn("Unknown " + Tree.class.getSimpleName() + " field: " + sortFieldName);
            } else {
                order.prepend("desc".equals(sortFieldDirection) ? field.descending : field.ascending);
            }
        }
        
        // Build the expression based on the parms.
        final Expression expression = new Expression(Expression.Type.AND);
        // This type clause is always present, so the list can never include local routines or
        // plain trees.
        expression.addOperand(Tree.TYPE.equalTo("Global Routine"));
        if (StringUtils.isNotBlank(routineName)) {
            // Name filtering uses like, while status filtering uses exact equality. Each blank
            // filter is simply left out of the AND expression.
            expression.addOperand(Tree.NAME.like(routineName));
        }
        if (StringUtils.isNotBlank(routineStatus)) {
            expression.addOperand(Tree.STATUS.equalTo(routineStatus));
        }
        // Paging is done in the database through limit and offset. For example, limit 15 with
        // offset 30 returns the third page.
        final Query query = new Query(expression, order, Clause.limit(limit), Clause.offset(offset));

        RecordList<Map<String, Object>> routinesJsonObject =
            adapter.jsonRetrieveMultiple(Tree.class, query);
        
        final Map<String,Object> results = new HashMap<>();
        results.put("routines", routinesJsonObject);
        results.put("limit", limit);
        results.put("offset", offset);
        // The returned limit and offset echo the values actually used, after defaults were
        // applied, so the client's table can build its pager from them.
        results.put("count", routinesJsonObject.count());
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the Local Routines index listing JSON
     */
    public Map<String,Object> listLocal(final TaskAdapter adapter, final Map<String,String[]> requestParameters)
        throws AdapterException {
        // Same parsing and sorting as listGlobal, with extra filters for the local source and
        // group.
        final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        final String sourceName = parameters.getString("sourceName");
        final String sourceGroup = parameters.getString("sourceGroup");
        final String routineName = parameters.getString("routineName");
        final String routineStatus = parameters.getString("treeStatus");
        
        // Parse the provided parameters.
        final String limitParameter = parameters.getString("limit");
        final String offsetParameter = parameters.getString("offset");
        // A limit that is missing or not all digits falls back to PAGE_LIMIT; a bad offset falls
        // back to 0.
        final Integer limit = StringUtils.isNumeric(limitParameter) ?
            Integer.valueOf(limitParameter) : PAGE_LIMIT;
        final Integer offset = StringUtils.isNumeric(offsetParameter) ?
            Integer.valueOf(offsetParameter) : 0;
        final String sortFieldName = parameters.getString("sortField");
        final String sortFieldDirection = parameters.getString("sortDirection");
        // Default order with an optional valid sort field prepended, exactly as in listGlobal.
        final Order order = new Order(Tree.DEFAULT_SORT_ORDER);
        if (StringUtils.isNotBlank(sortFieldName)) {
            Field field = BaseModel.getField(Tree.class, sortFieldName);
            if (field == null) {
                logger.warn("Unknown " + Tree.class.getSimpleName() + " field: " + sortFieldName);
            } else {
                order.prepend("desc".equals(sortFieldDirection) ? field.descending : field.ascending);
            }
        }
        
        // Build the expression based on the parms.
        final Expression expression = new Expression(Expression.Type.AND);
        // Only local routines. The source name must match exactly, while the source group and
        // routine name use like matching.
        expression.addOperand(Tree.TYPE.equalTo("Local Routine"));
        if (StringUtils.isNotBlank(sourceName)) {
            expression.addOperand(Tree.SOURCE_ROOT_NAME.equalTo(sourceName));
        }
        if (StringUtils.isNotBlank(sourceGroup)) {
            expression.addOperand(Tree.SOURCE_GROUP.like(sourceGroup));
        }
        if (StringUtils.isNotBlank(routineName)) {
            expression.addOperand(Tree.NAME.like(routineName));
        }
        if (StringUtils.isNotBlank(routineStatus)) {
            expression.addOperand(Tree.STATUS.equalTo(routineStatus));
        }
        // The AND expression contains between one and five operands, depending on which filters
        // are non-blank.
        final Query query = new Query(expression, order, Clause.limit(limit), Clause.offset(offset));

        RecordList<Map<String, Object>> routinesJsonObject =
            adapter.jsonRetrieveMultiple(Tree.class, query);
        
        final Map<String,Object> results = new HashMap<>();
        results.put("routines", routinesJsonObject);
        results.put("limit", limit);
        results.put("offset", offset);
        results.put("count", routinesJsonObject.count());
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the paused triggers listing JSON for the give routine
     */
    public Map<String,Object> listPausedTriggers(final TaskAdapter adapter,
        final Map<String,String[]> requestParameters, final Map<String,String> routeParameters)
        throws AdapterException {
        final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        // The ID route parameter must parse as a Long; otherwise Long.valueOf throws
        // NumberFormatException before any query runs.
        final Long treeId = Long.valueOf(routeParameters.get("ID"));
        final String limitParameter = parameters.getString("limit");
        final String offsetParameter = parameters.getString("offset");
        final Integer limit = StringUtils.isNumeric(limitParameter) ?
            Integer.valueOf(limitParameter) : PAGE_LIMIT;
        final Integer offset = StringUtils.isNumeric(offsetParameter) ?
            Integer.valueOf(offsetParameter) : 0;

        // A trigger counts as paused by this routine only when its status is "Paused" and its
        // flags match "PausedTree". showRoutine counts with the same clause, so its badge total
        // matches this list. The most recently updated triggers come first.
        RecordList<Map<String, Object>> pausedTriggers =
            adapter.jsonRetrieveMultiple(Trigger.class,
                           new Query(Clause.and(Trigger.TREE_ID.equalTo(treeId),
                                                Trigger.STATUS.equalTo("Paused"),
                                                Trigger.FLAGS.like("PausedTree")),
                                                Clause.orderBy(Trigger.UPDATED_AT.descending),
                                                Clause.limit(limit),
                                                Clause.offset(offset)));
        
        final Map<String,Object> results = new HashMap<>();
        results.put("pausedTriggers", pausedTriggers);
        results.put("count", pausedTriggers.count());
        
        return results;
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * NEW METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The REST endpoint that serves the New Global Routine form page
     */
    public Map<String,Object> newGlobalRoutine(final TaskAdapter adapter,
        final Map<String,String[]> requestParameters)
        throws AdapterException {
        // Categories are sorted by name so the form's selection list is alphabetical.
        final Map<String,Object> results = new LinkedHashMap<>();
        
        final List<Category> categories = adapter.retrieveCategories(Clause.orderBy(Category.NAME.ascending));
        results.put("categories", categories);
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the New Local Routine form page
     */
    public Map<String,Object> newLocalRoutine(final TaskAdapter adapter, final Engine engine,
        final Map<String,String[]> requestParameters)
        throws AdapterException, BadRequestException {
        // Source roots exclude the "-" placeholder, matching the local listing page.
        final Map<String,Object> results = new LinkedHashMap<>();
        
        final List<Category> categories = adapter.retrieveCategories(Clause.orderBy(Category.NAME.ascending));
        final List<SourceRoot> sourceRoots = adapter.retrieveSourceRoots(
            SourceRoot.NAME.notEqualTo("-"), Clause.orderBy(SourceRoot.NAME.ascending));
        
        // Parse the provided parameters.
        final String source = requestParameters.containsKey("source") ? requestParameters.get("source")[0] : null;
        final String group = requestParameters.containsKey("group") ? requestParameters.get("group")[0] : null;
        final String name = requestParameters.containsKey("name") ? requestParameters.get("name")[0] : null;
        
        // If a source was provided, lookup the groups and names.
        if (StringUtils.isNotBlank(source)) {
            // Linear search over the retrieved roots using exact, case-sensitive name equality. On
            // a match, that root's SourceConsumer supplies the group and tree name options for the
            // form. A non-blank name with no match is rejected. A blank source skips the lookup,
            // so "sourceGroups" and "treeNames" are absent.
            boolean validSourceName = false;
            for (final SourceRoot sourceRoot : sourceRoots) {
                if (sourceRoot.getName().equals(source)) {
                    final SourceConsumer consumer = engine.getSourceConsumer(sourceRoot);
                    results.put("sourceGroups", consumer.getSourceGroups());
                    results.put("treeNames", consumer.getTreeNames());
                    validSourceName = true;
                    break;
                }
            }
            if (!validSourceName) {
                throw new BadRequestException(
                    "The \"source\" parameter value is not valid: \"" + source + "\".");
            }
        }
        
        // These keys are always set, so the form can read them unconditionally; source, group and
        // name may be null.
        results.put("categories", categories);
        results.put("sourceRoots", sourceRoots);
        results.put("source", source);
        results.put("group", group);
        results.put("name", name);
        
        return results;
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * SHOW METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The REST endpoint that serves the Show Run Routine page
     */
    public Map<String, Object> showRunRoutine(final TaskAdapter adapter,
        final Map<String, String> routeParameters, final Map<String,String[]> requestParameters,
        final Engine engine)
        throws AdapterException, ResourceNotFoundException {
        // LinkedHashMap keeps insertion order for the view: "run", then "tree", then the source
        // data values.
        final Map<String, Object> results = new LinkedHashMap<>();
        
        // Retrieve the routine using the provided ID.
        final Long treeId = Long.valueOf(routeParameters.get("ID"));
        // The ID must belong to a global or local routine. A plain tree with that ID also gives
        // ResourceNotFoundException.
        final Tree tree = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(treeId), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));
        if (tree == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + treeId);
        } else {
            // If an execution's id is given as a parameter, retrieve the run using that id.
            final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
            // An "id" parameter picks an existing execution to show. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            if (parameters.containsKey("id")) {
                final Execution execution = adapter.retrieveExecution(
                    Long.valueOf(parameters.getString("id")));
                results.put("run", execution);
            }
            
            // Add the routine to the results.
            results.put("tree", tree);
            
            // Add the source data label and description if this is a Local Routine.
            if (tree.isLocalRoutine()) {
                // Only local routines are tied to a source, so only they get the consumer's label
                // and description for the source data field.
                final SourceConsumer consumer = engine.getSourceConsumer(tree.getSourceRoot());
                results.put("sourceDataLabel", consumer.getSourceDataLabel());
                results.put("sourceDataDescription", consumer.getSourceDataDescription());
            }
        }
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the Run Routine POST method
     */
    public Map<String, Object> runRoutine(final TaskAdapter adapter,
        final Map<String, String> routeParameters, final Map<String,String[]> requestParameters,
        final Engine engine, final String sourceIpAddress)
        throws AdapterException, ResourceNotFoundException, BadRequestException {
        // Runs the routine in several steps: check the routine exists, check required inputs,
        // serialize the inputs, create and save an Execution, then save a start Trigger and hand
        // it to the engine.
        final Map<String, Object> results = new LinkedHashMap<>();
        
        // Retrieve the routine using the provided ID.
        final Long treeId = Long.valueOf(routeParameters.get("ID"));
        final Tree tree = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(treeId), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));
        if (tree == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + treeId);
        } else {
            // Retrieve the provided parameters.
            final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
            final String sourceData = parameters.getString("sourceData");
            // Inputs come in as a map from input name to value, taken from the "inputs" parameter
            // structure.
            Map<String,String> inputsMap = parameters.getMap("inputs");
            
            // Evaluate the inputs against the subtrees defined parameters.
            List<String> missingInputs = new ArrayList<String>();
            // Every required subtree parameter whose input is missing or blank is collected first.
            // All of them are reported in one BadRequestException, for example "...required to run
            // this routine: ticketId, priority". Nothing is saved when any input is missing.
            for (Tree.SubtreeParameter parameter : tree.getSubtreeParameters()) {
                String name = parameter.getName();
                if (parameter.isRequired() && StringUtils.isBlank(inputsMap.get(name))) {
                    missingInputs.add(name);
                }
            }
            if (!missingInputs.isEmpty()) {
                throw new BadRequestException(
                    "The following inputs are required to run this routine: " +
                    StringUtils.join(missingInputs, ", "));
            }
            
            // Convert the inputs map to a string.
            final Document document = XmlUtils.newDocument();
            // Builds one input element per entry. For example, {a=1, b=x} becomes an inputs
            // element holding input name="a" with text 1 and input name="b" with text x. Element
            // order follows the map's iteration order.
            final Element inputsElement = document.createElement("inputs");
            for (Map.Entry<String,String> entry : inputsMap.entrySet()) {
                final Element inputElement = document.createElement("input");
                inputElement.setAttribute("name", entry.getKey());
                inputElement.setTextContent(entry.getValue());
                inputsElement.appendChild(inputElement);
            }
            // The execution stores its inputs as this XML string, not as a map.
            final String inputs = XmlUtils.toString(inputsElement);
            
            // Build a new execution containing the tree and inputs.
            final Execution execution = new Execution();
            // The execution starts out holding only the tree and inputs; source details are added
            // below for local routines.
            execution.setTree(tree);
            execution.setInputs(inputs);
            
            // If this is a Local Routine we should get the sourceId and sourceData.
            if (tree.isLocalRoutine()) {
                // For local routines, the consumer turns the submitted source data into the
                // "source_id" and "source_data" values stored on the execution. Global routines
                // skip this, so their sourceData parameter is ignored.
                final SourceConsumer consumer = engine.getSourceConsumer(tree.getSourceRoot());
                final Map<String,String> consumerInfo = consumer.runTreeHandler(sourceData, null);
                execution.setSourceId(consumerInfo.get("source_id"));
                execution.setSourceData(new SourceData(consumerInfo.get("source_data")));
            }
            
            // Save the execution.
            adapter.saveExecution(execution);
            
            // Build a new trigger that will start the execution immediately.
            final Trigger trigger = new Trigger();
            // The trigger is aimed at the tree's "start" node with action "Root". It points at the
            // execution saved just before, which is why that save must come first.
            trigger.setAction("Root");
            trigger.setExecution(execution);
            trigger.setNodeId("start");
            trigger.setNodeName("Start");
            // The originator records who started the run and from which address, for example
            // "CONSOLE by <identity> from <address>".
            trigger.setOriginator("CONSOLE by " + adapter.getIdentityId() + " from " + sourceIpAddress);
            trigger.setStatus("New");
            
            // The trigger is saved before it is offered, so the engine receives a trigger that
            // already exists in storage.
            adapter.saveTrigger(trigger);
            engine.offer(trigger);
            
            // Finally setup the response values.
            results.put("message", "Initiated run #" + execution.getId() + " for the \"" +
                tree.getTitle() + "\" " + tree.getType() + ".");
            // JSON forms of both records are returned so the client can show or link to the new
            // run.
            results.put("execution", adapter.toJsonObject(execution));
            results.put("trigger", adapter.toJsonObject(trigger));
        }
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the POST method for the new and edit component of the OBT
     */
    public Map<String,Object> save(final TaskAdapter adapter, final Engine engine,
        final Map<String, Object> content, final Map<String,String> routeParameters)
        throws AdapterException, ResourceNotFoundException {
        // The content map is changed in place: "categories" is removed before jsonHydrate so the
        // list of ids is not applied to the tree. The "inputs" and "outputs" lists must be
        // present, because both are converted to arrays further down.
        final Map<String, Object> treeObject = content;
        final List<String> inputs = (List<String>) content.get("inputs");
        final List<String> outputs = (List<String>) content.get("outputs");
        // Missing categories become an empty list, so a body without categories clears all of the
        // routine's categories.
        List<Long> categoryIds = (List<Long>)content.remove("categories");
        if (categoryIds == null) { categoryIds = new ArrayList<Long>(); }

        // ID present means update, CLONEID present means clone, and neither means create. The
        // values come from route parameters, so the body cannot choose the target tree.
        final Long treeId = routeParameters.get("ID") == null ? null:
            Long.valueOf(routeParameters.get("ID"));
        final Long cloneId = routeParameters.get("CLONEID") == null ? null:
            Long.valueOf(routeParameters.get("CLONEID"));

        Tree cloneTree = null;
        // A null tree here can only mean that an ID was given but does not name a global or local
        // routine.
        final Tree tree = (treeId == null ? new Tree() :
            adapter.retrieveTree(Clause.and(Tree.ID.equalTo(treeId),
                Clause.or(Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine")))));

        if (tree == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + treeId);
        }

        // Grab the tree name and process owner email for constructing the definition
        final String originalName = tree.getName();
        // The name and owner email are read before hydrating. The body may change them, and the
        // definition is only rewritten when they actually differ.
        final String originalOwnerEmail = tree.getOwnerEmail();
        // Copies the body's fields onto the tree, whether it is new or already exists.
        adapter.jsonHydrate(tree, treeObject);
        // A new global routine is attached to the source root named "-" with group "-", because it
        // has no real source of its own.
        if (tree.getId() == null && "Global Routine".equals(tree.getType())) {
            tree.setSourceRoot(adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo("-")));
            tree.setSourceGroup("-");
        }

        // Check if this is a clone
        if (cloneId != null) {
            // The clone source is looked up by id alone, without the routine type clause, and only
            // its XML is copied over.
            cloneTree = adapter.retrieveTree(Tree.ID.equalTo(cloneId));
            if (cloneTree == null) {
                throw new ResourceNotFoundException(
                    "Unable to retrieve the source of the tree clone #" + cloneId);
            }

            // Copy the definition in
            tree.setXml(cloneTree.getXml());
        }

        // If a new tree was created, build our files
        if (tree.getId() == null && cloneId == null) {
            // A brand-new routine that is not a clone starts from the default XML generated for
            // its name. A clone keeps the copied XML.
            tree.setXml(Tree.getDefaultXml(tree.getName()));
        }

        // If the tree's name was changed, propagate the change to the tree definition as well.
        if (!StringUtils.equals(originalName, tree.getName())) {
            // For a new tree the original name is null, so any name in the body triggers this
            // update. StringUtils.equals treats two nulls as equal.
            tree.updateNameInDefinition(tree.getName());
        }
        // If the tree's owner was changed, update the tree definition as well.
        if (!StringUtils.equals(originalOwnerEmail, tree.getOwnerEmail())) {
            tree.updateProcessOwnerEmailInDefinition(tree.getOwnerEmail());
        }
        // The routine task's inputs and outputs are always written into the definition under the
        // current definition id, whether the tree was created, updated or cloned.
        tree.setRoutineTaskInDefinition(tree.getDefinitionId(),
            inputs.toArray(new String[inputs.size()]), outputs.toArray(new String[outputs.size()]));
        
        // Replaces the tree's categories with those loaded for the given ids.
        tree.setCategories(adapter.loadCategories(categoryIds.toArray(new Long[0])));

        // Save the tree
        adapter.saveTree(tree);

        // The log entry names the identity that made the change and whether the tree was created,
        // updated or cloned.
        if (cloneTree == null) {
            logger.info("The \"" + tree.getTitle() + "\" " + tree.getType() + " was " +
                (treeId == null ? "created" : "updated") + " by " + adapter.getIdentityId() + ".");
        } else {
            logger.info("The \"" + tree.getTitle() + "\" " + tree.getType() + " was cloned from " +
                "the \"" + cloneTree.getTitle() + "\" " + cloneTree.getType() +
                " by " + adapter.getIdentityId() + ".");
        }
        
        final Map<String,Object> results = new HashMap<>();
        // Only updates carry a success message. Create and clone return just the tree, because
        // process redirects them to the builder.
        if (treeId != null) {
            results.put("messageType", "success");
            results.put("message", "Updated the \"" + tree.getName() + "\" routine.");
        }
        results.put("tree", tree);
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the DELETE method for the show component of the OBT
     */
    public Map<String,Object> delete(final TaskAdapter adapter, final Engine engine,
        final Map<String,String> routeParameters)
        throws AdapterException, BadRequestException, ResourceNotFoundException {
        // Deleting only deactivates the routine. Deleting an already inactive routine is rejected,
        // so repeating the request gives BadRequestException instead of a second success.
        final Map<String,Object> results = new LinkedHashMap<>();
        final Long treeId = Long.valueOf(routeParameters.get("ID"));
        
        final Tree tree = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(treeId), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));
        if (tree == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine for deletion with id #" + treeId);
        } else if (!tree.getActive()) {
            throw new BadRequestException(
                "Attempted to delete an already deleted routine with id #" + treeId);
        } else {
            adapter.deactivateTree(tree);
            logger.info("The \"" + tree.getTitle() + "\" " + tree.getType() + " was deleted by " +
                adapter.getIdentityId() + ".");

            // Setup the results and redirectTo return values.
            results.put("redirectTo", tree.isGlobalRoutine() ? "global" : "local");
            // The message and messageType end up in the session through process, so the listing
            // page can show them after the redirect.
            results.put("messageType", "success");
            results.put("message", "Deleted " +
                (tree.isGlobalRoutine() ? "global" : "local") + " routine \"" + tree.getName() + "\".");
        }
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the Show Routine page
     */
    public Map<String,Object> showRoutine(final TaskAdapter adapter, final Engine engine,
        final Map<String,String[]> requestParameters, final Map<String,String> routeParameters)
        throws AdapterException, ResourceNotFoundException {
        // The ID must parse as a Long; otherwise Long.valueOf throws NumberFormatException.
        final Long id = Long.valueOf(routeParameters.get("ID"));
        final Map<String,Object> results = new LinkedHashMap<>();
        
        final Tree routine = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(id), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));
        if (routine == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + id);
        } else {
            final List<Category> categories = adapter.retrieveCategories(Clause.orderBy(Category.NAME.ascending));
            // Global routines get an empty list instead of null, so the view can iterate over it
            // without checking.
            List<SourceRoot> sourceRoots = new ArrayList<>();
            if (routine.isLocalRoutine()) {
                sourceRoots = adapter.retrieveSourceRoots(
                    SourceRoot.NAME.notEqualTo("-"), Clause.orderBy(SourceRoot.NAME.ascending));
            }
            
            // Retrieve all the missing tree xml references and count them up.
            final List<Map<String, Object>> missingTreeXmlReferences =
                adapter.retrieveMissingTreeXmlReferencesByTree(routine);
            int missingHandlers = 0;
            int missingRoutines = 0;
            // Each missing reference whose type is "Handler" is counted as a handler, and anything
            // else is counted as a routine. For example, reference types [Handler, Routine,
            // Routine] give {Handler=1, Routine=2}.
            for (Map<String, Object> reference : missingTreeXmlReferences) {
                if ("Handler".equals(reference.get("type"))) {
                    missingHandlers++;
                } else {
                    missingRoutines++;
                }
            }
            final Map<String,Integer> missingTreeXmlReferenceCounts = new LinkedHashMap<>();
            missingTreeXmlReferenceCounts.put("Handler", missingHandlers);
            missingTreeXmlReferenceCounts.put("Routine", missingRoutines);
            
            // Uses the same paused-trigger criteria as listPausedTriggers, so the count matches
            // the rows of the paused page.
            final Integer pausedTriggersCount = adapter.countTriggers(Clause.and(
                Trigger.TREE_ID.equalTo(routine.getId()), Trigger.STATUS.equalTo("Paused"),
                Trigger.FLAGS.like("PausedTree")));
            
            results.put("categories", categories);
            results.put("sourceRoots", sourceRoots);
            results.put("routine", routine);
            results.put("missingTreeXmlReferences", missingTreeXmlReferences);
            results.put("missingTreeXmlReferenceCountsType", "routine");
            results.put("missingTreeXmlReferenceCounts", missingTreeXmlReferenceCounts);
            results.put("pausedTriggersCount", pausedTriggersCount);

            // The consumer is requested for every routine, including global ones whose root is the
            // "-" placeholder, and its groups feed the form's group choices.
            SourceConsumer consumer = engine.getSourceConsumer(routine.getSourceRoot());
            results.put("sourceGroups", consumer.getSourceGroups());
        }
        
        return results;
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * MISSING METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The REST endpoint that serves the Missing Routines page
     */
    public Map<String,Object> listMissing(final TaskAdapter adapter) throws AdapterException {
        // Every missing reference of type "Routine" for the missing-routines page.
        final Map<String,Object> results = new LinkedHashMap<>();
        
        final List<Map<String,Object>> missingRoutines =
            adapter.retrieveMissingTreeXmlReferencesByType("Routine");
        results.put("missingRoutines", missingRoutines);
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the Show Missing Routine page
     */
    public Map<String,Object> showMissing(final TaskAdapter adapter, final String routineDefinitionId)
        throws AdapterException {
        final Map<String,Object> results = new LinkedHashMap<>();
        
        // Usage is looked up by the definition id with "routine_" prepended. For example, an ID of
        // "foo" queries usage of "routine_foo".
        final List<Map<String,Object>> routineUsage =
            adapter.retrieveTreeXmlReferenceUsage("routine_" + routineDefinitionId);
        
        // Count up the trees and routines and total count of all nodes using the missing routine.
        int totalTrees = 0;
        int totalRoutines = 0;
        int totalNodes = 0;
        // Each usage row must carry an Integer "nodeCount"; a null would fail on unboxing. For
        // example, rows [Tree with 2 nodes, Routine with 3 nodes] give totalTrees 1, totalRoutines
        // 1 and totalNodes 5. Any row whose type is not "Tree" counts as a routine.
        for (final Map<String, Object> usage : routineUsage) {
            totalNodes += (Integer)usage.get("nodeCount");
            if ("Tree".equals(usage.get("type"))) {
                totalTrees++;
            } else {
                totalRoutines++;
            }
        }
        
        results.put("routineDefinitionId", routineDefinitionId);
        results.put("routineUsage", routineUsage);
        results.put("totalTrees", totalTrees);
        results.put("totalRoutines", totalRoutines);
        results.put("totalNodes", totalNodes);
        
        return results;
    }
    
    /**
     * The REST endpoint that serves the Show Routine Usage page
     */
    public Map<String,Object> showUsage(final TaskAdapter adapter, final Map<String,String> routeParameters)
        throws AdapterException, ResourceNotFoundException {
        // Unlike the other lookups, this one filters by id only, so any tree type is accepted. Its
        // definition id is used as it is, without a prefix.
        final Map<String,Object> results = new LinkedHashMap<>();
        final String routineId = routeParameters.get("ID");
        final Tree routine = adapter.retrieveTree(Tree.ID.equalTo(Long.valueOf(routineId)));
        
        if (routine == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine with id #" + routineId);
        } else {
            final List<Map<String,Object>> routineUsage = adapter.retrieveTreeXmlReferenceUsage(
                routine.getDefinitionId());
            
            // Count up the trees and routines and total count of all nodes using the routine.
            int totalTrees = 0;
            int totalRoutines = 0;
            int totalNodes = 0;
            for (final Map<String, Object> usage : routineUsage) {
                // Same tally as showMissing: node counts are summed, and each row counts as either
                // a tree or a routine.
                totalNodes += (Integer)usage.get("nodeCount");
                if ("Tree".equals(usage.get("type"))) {
                    totalTrees++;
                } else {
                    totalRoutines++;
                }
            }
            
            results.put("routine", routine);
            results.put("routineUsage", routineUsage);
            results.put("totalTrees", totalTrees);
            results.put("totalRoutines", totalRoutines);
            results.put("totalNodes", totalNodes);
        }
        
        return results;
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * BUILDER METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The REST endpoint that serves the Routine Builder page
     */
    public Map<String,Object> builder(final TaskAdapter adapter, final String treeId, final Engine engine,
        final Configuration configuration, final Map<String,String[]> requestParameters)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        // Uses the request stored in the taskActionRequest field, so that field must be set before
        // this overload is called.
        return builder(adapter, treeId, engine, configuration, requestParameters, this.taskActionRequest);
    }
    
    private Map<String,Object> builder(final TaskAdapter adapter, final String treeId, final Engine engine,
        final Configuration configuration, final Map<String,String[]> requestParameters,
        final TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException {

        // The built map is not kept; only the route's tree id is used below.
        ParameterObjectBuilder.build(requestParameters);

        final Long id = Long.valueOf(treeId);
        final Map<String,Object> results = new LinkedHashMap<>();
        
        final Tree tree = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(id), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));
        if (tree == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + id);
        } else {

            //Retrieve all handlers, trees, and categories to build the builder page
            final Map<Category,Set<TaskHandler>> categoryToTasksMap = new TreeMap<>(new Comparator<Category>() {
                @Override
                public int compare(Category obj1, Category obj2) {
                    
                    // Fixes the category order for the builder palette: "Local Routines" first,
                    // then "System Controls", then every other category by name. Two other
                    // categories with equal names compare as 0, so the map keeps one key and the
                    // later put replaces its value.
                    if ("Local Routines".equals(obj1.getName())) {
                        return -1;
                    }
                    if ("Local Routines".equals(obj2.getName())) {
                        return 1;
                    }
                    if ("System Controls".equals(obj1.getName())) {
                        return -1;
                    }
                    if ("System Controls".equals(obj2.getName())) {
                        return 1;
                    }
                    
                    return obj1.getName().compareTo(obj2.getName());
                }
                
            });
            
            //loop through all the categories setup the category to task map
            //needs to include trees and integrated handlers
            for (final Category category : adapter.retrieveCategories()) {

                // Check access to category
                boolean accessPermitted = evaluateKsl(category, request, adapter, configuration);
                // Categories the request is denied access to are left out of the palette
                // completely, along with their handlers and routines.
                if (accessPermitted) {

                    final List<TaskHandler> taskHandlers = category.getTaskHandlers();
                    // Copies the category's trees into a new list so the loop below does not
                    // iterate over the category's own collection.
                    final List<Tree> routines = new ArrayList<Tree>(category.getTrees());

                    // Categories with no handlers and no routines get no entry. Each routine is
                    // added to the set as the task definition that calls it.
                    if (taskHandlers.size() > 0 || routines.size() > 0) {
                        final SortedTaskHandlerSet taskHandlerSet = new SortedTaskHandlerSet();
                        taskHandlerSet.addAll(taskHandlers);

                        for (final Tree routine : routines) {
                            // The set orders by name, so a handler or routine whose name equals
                            // one already in the set is not added.
                            taskHandlerSet.add((routine.buildTreeCallTaskDefinition()));
                        }

                        categoryToTasksMap.put(category, taskHandlerSet);

                    }

                }
            
            }
            
            //loop through all the integrated categories and only include the integrated handlers
            for (final Category category : engine.getIntegratedCategories()) {
                // Integrated categories are added with no access check and always get an entry,
                // even when filtering leaves their set empty. Handlers whose definition id starts
                // with system_start_, utilities_eval_ or system_tree_call_ are left out of the
                // palette.
                final SortedTaskHandlerSet taskHandlerSet = new SortedTaskHandlerSet();
                
                categoryToTasksMap.put(category, taskHandlerSet);
                
                for (final TaskHandler taskHandler : category.getTaskHandlers()) {
                    if (!(taskHandler.getDefinitionId().startsWith("system_start_")
                        || taskHandler.getDefinitionId().startsWith("utilities_eval_")
                        || taskHandler.getDefinitionId().startsWith("system_tree_call_"))) {
                        taskHandlerSet.add(taskHandler);
                    }
                }
            }
            
            //build task categories xml with the category map
            final Document categoriesDocument = XmlUtils.newDocument();
            // The taskList XML has one category element per map entry and one task element per
            // handler, holding a label (the name) and data (the definition id). It is built from
            // the map as it stands now, so the "Local Routines" entry added further down appears
            // in categoryToTasksMap but not in this XML.
            final Element taskList = (Element) categoriesDocument.appendChild(
                categoriesDocument.createElement("taskList"));
            taskList.setAttribute("version", "1.0");
            
            for (Map.Entry<Category, Set<TaskHandler>> entry : categoryToTasksMap.entrySet()) {
                final Element category = (Element) taskList.appendChild(
                    categoriesDocument.createElement("category"));
                category.setAttribute("name", entry.getKey().getName());
                
                for (TaskHandler handler : entry.getValue()) {
                    final Element task = (Element) category.appendChild(
                        categoriesDocument.createElement("task"));
                    final Element taskLabel = (Element) task.appendChild(
                        categoriesDocument.createElement("label"));
                    taskLabel.appendChild(categoriesDocument.createTextNode(handler.getName()));
                    final Element taskData = (Element) task.appendChild(
                        categoriesDocument.createElement("data"));
                    taskData.appendChild(categoriesDocument.createTextNode(handler.getDefinitionId()));
                }
            }
            
            //build a single list of task handlers
            final List<TaskHandler> taskHandlers = new ArrayList<>();
            // Integrated tasks come first, then stored handlers, and this order carries into the
            // taskHandlers XML.
            taskHandlers.addAll(engine.getIntegratedTasks());
            taskHandlers.addAll(adapter.retrieveTaskHandlers());
            
            //build task definitions xml using the single list of task handlers
            final Document document = XmlUtils.newDocument();
            // The taskHandlers document has one taskHandler wrapper per definition, holding the
            // first node of that handler's own XML.
            final Element taskHandlersElement = (Element) document.appendChild(
                document.createElement("taskHandlers"));
            taskHandlersElement.setAttribute("version", "1.0");
            for (TaskHandler taskHandler : taskHandlers) {
                // The tree here is always a routine, so every handler whose id starts with
                // system_tree_return is replaced by the engine's version built for this tree. Only
                // the loop variable is replaced; the taskHandlers list keeps the original, which
                // taskIds uses below.
                if (taskHandler.getDefinitionId().startsWith("system_tree_return") && !"Tree".equals(tree.getType())) {
                    taskHandler = engine.buildSystemTreeReturnHandler(tree);
                }
               // Each handler's XML is parsed separately and its first child is adopted into the
               // shared document. A DOMException is logged and that handler is left out, while the
               // rest are still added.
               try {
                    final Document taskHandlerDocument =
                        XmlUtils.buildDocument(taskHandler.getXml());
                    final Element taskHandlerElement = document.createElement("taskHandler");
                    taskHandlerElement.appendChild(document.adoptNode(
                        taskHandlerDocument.getFirstChild()));
                    taskHandlersElement.appendChild(taskHandlerElement);
                } catch (DOMException buildHandlerException) {
                    logger.warn("The XML for task handler " + taskHandler.getDefinitionId() +
                        " is invalid", buildHandlerException);
                }
            }

            // Set routines into taskHandlers
            List<Tree> routines = adapter.retrieveTrees(Clause.and(
                Tree.DEFINITION_ID.notEqualTo(null), Clause.or(
                    Tree.TYPE.equalTo("Global Routine"), Clause.and(
                        Tree.TYPE.equalTo("Local Routine"),
                        Tree.SOURCE_ROOT_ID.equalTo(tree.getSourceRoot().getId()),
                        Tree.SOURCE_GROUP.equalTo(tree.getSourceGroup())))));
            
            // A "Local Routines" category built only for this page and never saved. It collects
            // the local routines found by the query above, which are those with a definition id
            // that share this tree's source root id and source group. Every global routine is
            // included too.
            final Category localRoutines = new Category();
            localRoutines.setName("Local Routines");
            final SortedTaskHandlerSet taskHandlerSet = new SortedTaskHandlerSet();
            // Every routine found becomes a tree-call definition in the taskHandlers XML, but only
            // local routines also go into the "Local Routines" palette set. If the edited routine
            // matches the query, it appears among them as well.
            for (final Tree routine : routines) {
                try {
                    TaskHandler routineTask = routine.buildTreeCallTaskDefinition();
                    final Document taskHandlerDocument =
                        XmlUtils.buildDocument(routineTask.getXml());
                    final Element taskHandlerElement = document.createElement("taskHandler");
                    taskHandlerElement.appendChild(document.adoptNode(
                        taskHandlerDocument.getFirstChild()));
                    taskHandlersElement.appendChild(taskHandlerElement);

                    if ("Local Routine".equals(routine.getType())) {
                        taskHandlerSet.add((routineTask));
                    }

                } catch (org.w3c.dom.DOMException exception) {
                    logger.warn("The XML for task routine " + routine.getDefinitionId() +
                        " is invalid", exception);
                }
            }
            // Set local routines into category map
            if (!taskHandlerSet.isEmpty()) {
                categoryToTasksMap.put(localRoutines, taskHandlerSet);
            }
            
            // Create a list of task definition IDs and their associated handler/routine id
            final Map<String,Map<String,Object>> taskIds = new HashMap<>();
            // Maps each definition id to its database id, its name and the kind "handler" or
            // "routine"; integrated handlers are skipped. Routine entries are written second, so a
            // routine whose definition id equals a handler's replaces that handler's entry.
            for (final TaskHandler handler : taskHandlers) {
                if (!handler.getType().equals("Integrated")) {
                    taskIds.put(handler.getDefinitionId(), new HashMap<String,Object>() {{
                        put("id",handler.getId());
                        put("name",handler.getName());
                        put("type","handler");
                    }});
                }
            }
            for (final Tree r : routines) {
                taskIds.put(r.getDefinitionId(), new HashMap<String,Object>() {{
                    put("id",r.getId());
                    put("name",r.getName());
                    put("type","routine");
                }});
            }
            
            // The view receives both the category map and its XML form, the handler definitions
            // XML, the taskIds JSON string and the tree being edited.
            results.put("bindings", engine.retrieveBindingDefinitions(tree));
            results.put("categoryToTasksMap", categoryToTasksMap);
            results.put("taskCategories", XmlUtils.toString(categoriesDocument));
            results.put("taskDefinitions", XmlUtils.toString(document));
            results.put("taskIds", JsonUtils.toJsonString(taskIds));
            results.put("tree", tree);
        }

        return results;
    }
    
    public Map<String,Object> saveTreeXml(final TaskAdapter adapter, final String treeId,
        final Engine engine, final Map<String,String[]> requestParameters)
        throws AdapterException, ResourceNotFoundException {
        final Map<String,Object> results = new LinkedHashMap<>();
        final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        // The XML comes as a form parameter, and versionId is the commit index the client loaded.
        final String treeXml = parameters.getString("xml");
        final String versionIdString = parameters.getString("versionId");

        final Tree tree = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(Long.valueOf(treeId)), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));

        if (tree == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + treeId);
        } else {
            // Optimistic concurrency check: compare the provided version with the stored commit index
            // to determine whether the tree was changed in the meantime.
            if (!Strings.isNullOrEmpty(versionIdString)) {
                // A missing or empty versionId skips the check and overwrites without comparing.
                // Otherwise, a value that differs from the stored commit index aborts the save
                // with StaleRecordException, and a non-numeric value makes Long.valueOf throw
                // NumberFormatException.
                final Long version = Long.valueOf(versionIdString);
                if (!version.equals(tree.getCommitIndex())) {
                    final Long elapsedTime = new Date().getTime() - tree.getUpdatedAt().getTime();
                    final String duration;
                    // Under one second the age is shown in milliseconds, for example 250 becomes
                    // "250 milliseconds". Longer ages are shown in words with zero leading and
                    // trailing parts dropped, for example 90000 becomes "1 minute 30 seconds".
                    if (elapsedTime < 1000L) {
                        duration = DurationFormatUtils.formatDuration(elapsedTime, "S' milliseconds'");
                    } else {
                        duration = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
                    }
                    // The message names the last updater and the lowercased type, for example
                    // "<updater> changed this global routine 5 minutes ago. Would you like to
                    // overwrite their changes?".
                    final String message = new StringBuilder(tree.getUpdatedBy())
                        .append(" changed this ")
                        .append(tree.getType().toLowerCase(Locale.ENGLISH))
                        .append(" ")
                        .append(duration)
                        .append(" ago.")
                        .append(" Would you like to overwrite their changes?")
                        .toString();
                    throw new StaleRecordException(message);
                }
            }

            // Escape the connector expressions before saving.
            tree.setXml(Tree.escapeConnectorExpressions(treeXml));

            // The response id and versionId are read after saveTree, so the client gets the values
            // that are stored now.
            adapter.saveTree(tree);
            results.put("result", "<taskTree id=\"" + tree.getId() + "\" versionId=\"" + tree.getCommitIndex() + "\"/>");
        }
        
        return results;
    }
    
    public Map<String,Object> saveTreeXmlToNew(final TaskAdapter adapter, final String treeId,
        final Engine engine, final Map<String,String[]> requestParameters)
        throws AdapterException, ResourceNotFoundException {
        final Map<String,Object> results = new LinkedHashMap<>();
        final ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        final String treeXml = parameters.getString("xml");
        
        final Tree tree = adapter.retrieveTree(Clause.and(
            Tree.ID.equalTo(Long.valueOf(treeId)), Clause.or(
                Tree.TYPE.equalTo("Global Routine"), Tree.TYPE.equalTo("Local Routine"))));
        if (tree != null) {
            // Works on a clone, so the stored routine is left unchanged and no version check is
            // made.
            final Tree newTree = tree.clone();

            // Escape the connector expressions before saving.
            newTree.setXml(Tree.escapeConnectorExpressions(treeXml));
            // A millisecond timestamp makes the name and definition id distinct. For example, with
            // a timestamp of 12345, "Notify" becomes "Notify - 12345" and definition id "d"
            // becomes "d_v12345".
            final Long ts = System.currentTimeMillis();
            final String treeName = newTree.getName() + " - " + ts;

            // Update the tree name and definition with the new name
            newTree.setName(treeName);
            newTree.updateNameInDefinition(treeName);
            newTree.setDefinitionId(newTree.getDefinitionId() + "_v" + ts);
            // The routine's inputs and outputs are written into the definition again under the new
            // definition id, so the copy is called with its own id.
            newTree.setRoutineTaskInDefinition(newTree.getDefinitionId(), newTree.getRoutineInputs(), newTree.getRoutineOutputs());

            // Save the tree
            adapter.saveTree(newTree);

            // Respond to Javascript
            results.put("result",
                "<taskTree id=\"" + newTree.getId() + "\" versionId=\"" + newTree.getCommitIndex() +
                "\"/>");
        } else {
            throw new ResourceNotFoundException(
                "Unable to retrieve the routine using id #" + treeId);
        }
        
        return results;
    }

    public Map<String, Object> generateRunsAndErrorsCounts(final TaskAdapter adapter,
        final Map<String, String> routeParameters, final Date now)
        throws AdapterException, BadRequestException {
        final Map<String, Object> results = new LinkedHashMap<>();

        // Count the runs and errors of the routine for each day of the past 30 days
        if (StringUtils.isBlank(routeParameters.get("ID")) || 
            !routeParameters.get("ID").matches("\\d+")) {
            // The ID must be all digits, which also rules out blanks and signs. A bad ID is
            // rejected before any query runs.
            throw new BadRequestException("Missing required routine id.");
        } else {
            final Long treeId = Long.valueOf(routeParameters.get("ID"));

            // Counts the routine's task exceptions that are still "Active", regardless of when
            // they were created.
            final Integer activeErrorCount = adapter.countTaskExceptions(
                Clause.and(
                    TaskException.TREE_ID.equalTo(treeId), 
                    TaskException.STATUS.equalTo("Active")));

            // Set the default values
            final Date end = DateUtils.ceiling(now, Calendar.DATE);
            // ceiling moves the end up to the start of the next day, and the start is 30 days
            // before that. The window is therefore the 30 whole days that end with the current
            // day, with the end excluded.
            final Date start = DateUtils.addDays(end, -30);

            final ArrayList<Object> labels = new ArrayList<>();
            final ArrayList<Object> runData = new ArrayList<>();
            final ArrayList<Object> errorData = new ArrayList<>();
            // Day-of-month labels with two digits, for example "07". It uses the ICU formatter
            // with the default locale and time zone.
            final SimpleDateFormat formatter = new SimpleDateFormat("dd");

            Long before = System.currentTimeMillis();
            // Run query
            final StringBuilder runs = new StringBuilder()
                .append("SELECT ")
                    .append("this.createdAt ")
                .append("FROM com.norlelio.task.models.Execution this ")
                .append("WHERE this.tree.id = :treeId ")
                .append("AND this.createdAt >= :startDate ")
                    .append("AND this.createdAt < :endDate ")
                .append("ORDER BY this.createdAt");

            // HQL over the half-open window [start, end). Ordering by createdAt is required,
            // because the counting loop below only moves forward through each list.
            final List<Date> runDates =
                adapter.getSession().createQuery(runs.toString())
                    .setParameter("treeId", treeId).setParameter("startDate", start)
                    .setParameter("endDate", end).list();

            if (logger.isTraceEnabled()) {
                logger.trace("Retrieved " + runDates.size() + " runs for routine #" + treeId + " (" +
                    (System.currentTimeMillis() - before) + "ms).");
            }

            before = System.currentTimeMillis();
            // Error Query
            final StringBuilder errors = new StringBuilder()
                .append("SELECT ")
                .append("this.createdAt ")
                .append("FROM com.norlelio.task.models.TaskException this ")
                .append("WHERE this.execution.tree.id = :treeId ")
                .append("AND this.createdAt >= :startDate ")
                .append("AND this.createdAt < :endDate ")
                .append("ORDER BY this.createdAt");

            // Errors are linked to the routine through their execution's tree, and they use the
            // same window and ordering as the runs.
            final List<Date> errorDates =
                adapter.getSession().createQuery(errors.toString())
                .setParameter("treeId", treeId).setParameter("startDate", start)
                .setParameter("endDate", end).list();

            if (logger.isTraceEnabled()) {
                logger.trace("Retrieved " + errorDates.size() + " errors for routine #" + treeId + " (" +
                    (System.currentTimeMillis() - before) + "ms).");
            }

            // Both lists are ordered by date, so keep track of the current index in the run dates
            // and in the error dates.
            int runPosition = 0;
            // Each date is used at most once: a pointer only moves while its date falls on the
            // current day. Because both lists are sorted and lie inside the window, every date is
            // counted on its own day.
            int errorPosition = 0;

            // Not every day in the 30 day range has runs or errors, so move over each day
            // explicitly and count the dates of both lists that fall on it.
            for (Date truncated = start; truncated.getTime() < end.getTime(); truncated = DateUtils.addDays(truncated, 1)) {
                // One label and one data point per series are produced for each day in the window,
                // so days with no activity still appear with y=0.
                labels.add(formatter.format(truncated));

                // Parse the runs for the current day
                int runCount = 0;
                // For example, runs on day 1 at 09:00 and 17:00 and on day 3 at 10:00 give y
                // values 2, 0 and 1 for the first three days.
                while (runPosition < runDates.size() && DateUtils.isSameDay(runDates.get(runPosition), truncated)) {
                    runCount++;
                    runPosition++;
                }
                final LinkedHashMap<String, Object> runDataPoint = new LinkedHashMap<>();
                // Each point is keyed by the day's start as epoch milliseconds, together with its
                // count.
                runDataPoint.put("startTime", truncated.getTime());
                runDataPoint.put("y", runCount);
                runData.add(runDataPoint);

                // Parse the errors for the current day
                int errorCount = 0;
                while (errorPosition < errorDates.size() && DateUtils.isSameDay(errorDates.get(errorPosition), truncated)) {
                    errorCount++;
                    errorPosition++;
                }
                final LinkedHashMap<String, Object> errorDataPoint = new LinkedHashMap<>();
                errorDataPoint.put("startTime", truncated.getTime());
                errorDataPoint.put("y", errorCount);
                errorData.add(errorDataPoint);
            }

            // Each series is a one-element list of a map with a name and its data points.
            final Map<String, Object> runSeries = new LinkedHashMap<>();
            runSeries.put("name", "Runs");
            runSeries.put("data", runData);
            final ArrayList<Map<String, Object>> runsSeries = new ArrayList<>();
            runsSeries.add(runSeries);

            final Map<String, Object> errorSeries = new LinkedHashMap<>();
            errorSeries.put("name", "Errors");
            errorSeries.put("data", errorData);
            final ArrayList<Map<String, Object>> errorsSeries = new ArrayList<>();
            errorsSeries.add(errorSeries);

            final SimpleDateFormat outputFormatter = new SimpleDateFormat("MMMM d, yyyy");
            final String startDay = outputFormatter.format(start);
            // The end is exclusive, so one day is subtracted to show the current day as the last
            // day of the range.
            final String endDay = outputFormatter.format(DateUtils.addDays(end, -1));

            results.put("startDay", startDay);
            results.put("endDay", endDay);
            results.put("days", labels);
            results.put("activeErrorCount", activeErrorCount);
            results.put("errorsSeries", errorsSeries);
            results.put("runsSeries", runsSeries);
        }

        return results;
    }
    
    /*----------------------------------------------------------------------------------------------
     * UTILITY METHODS
     *--------------------------------------------------------------------------------------------*/
     
    private boolean evaluateKsl(final Category category, final TaskActionRequest request,
        final TaskAdapter adapter, final Configuration configuration)
        throws AdapterException, AuthenticatorException {
        // Runs the request's access evaluation on the category and logs every reason at trace
        // level. It returns true only when the list of reasons is empty.
        final List<String> reasonsForDenial = request.evaluateKsl(category);
        if (reasonsForDenial.size() > 0) {
            for (String reason : reasonsForDenial) {
                logger.trace("There was a reason for denial for access to the \"" + category.getName() +
                    "\" Category:  " + reason);
            }
        } else {
            logger.trace("There were zero reasons for denial for access to the \"" + category.getName() +
                "\" Category.");
        }

        logger.trace("Evaluated access to the \"" + category.getName() + "\" Category.");

        return reasonsForDenial.isEmpty();
    }

    /**
     * A TreeSet ordered by handler name. Handlers with equal names count as duplicates and only
     * the first one added is kept, and every handler must have a non-null name.
     */
    private static class SortedTaskHandlerSet extends TreeSet<TaskHandler> {
    
        public SortedTaskHandlerSet() {
            super(new TaskHandlerNameComparator());
        }
        
        public SortedTaskHandlerSet(Collection<TaskHandler> taskHandlers) {
            super(new TaskHandlerNameComparator());
            super.addAll(taskHandlers);
        }
        
        private static class TaskHandlerNameComparator implements Comparator<TaskHandler> {
            @Override
            public int compare(TaskHandler obj1, TaskHandler obj2) {
                // Plain String comparison, so uppercase letters sort before lowercase ones, for
                // example "Zeta" before "alpha".
                return obj1.getName().compareTo(obj2.getName());
            }
        }
        
    }
    
    /**
     * Returns the given number of days before the date, oldest first and formatted as yyyy-MM-dd.
     * The date's own day is not included. For example, number 3 gives three days back, two days
     * back and one day back.
     */
    private static ArrayList<String> generatePastDays(final Date date, final int number) {
        final ArrayList<String> results = new ArrayList<>();
        final Date referenceDate = DateUtils.truncate(date, Calendar.DATE);
        final java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
        for (int i = number; i > 0; i--) {
            // The reference date is already truncated to midnight, so each bucket is the start of
            // its day.
            final Date bucket = DateUtils.truncate(DateUtils.addDays(referenceDate, -i), Calendar.DATE);
            results.add(dateFormatter.format(bucket));
        }
        
        return results;
    }
}
