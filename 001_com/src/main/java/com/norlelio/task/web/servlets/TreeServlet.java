/*
 * Serves the web console for task trees: process authenticates the caller, checks the console's
 * access rules, then matches the HTTP method and path and hands the work to one public operation
 * per route. Each operation reads or writes trees, executions and triggers through the TaskAdapter
 * using kql clauses, and asks the Engine for source consumers or handler definitions. Each returns
 * a map that process sets as JSP attributes, stores in the session, or renders as JSON or XML.
 * List filters carry over between requests in the "filterValues" session attribute. The builder
 * routes assemble XML catalogs of handler categories and definitions, and save edited tree XML
 * with an optimistic version check.
 */
package com.norlelio.task.web.servlets;

import com.google.common.base.Strings;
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
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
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
 * Route dispatcher plus the operations it calls; the operations receive the adapter, engine and
 * parameter maps as arguments, and only process and the builder methods deal with a
 * TaskActionRequest.
 */
public class TreeServlet extends TaskBaseServlet {

    private static final Logger logger = LogManager.getLogger(TreeServlet.class);
    /**
     * Default page size for list and listPausedTriggers when the limit parameter is missing or is
     * not a plain digit string.
     */
    private static final int PAGE_LIMIT = 15;
    /**
     * Request that the public builder overload passes to the private one; in this class only its
     * null initializer assigns it, while process calls the private overload with its own request.
     */
    private TaskActionRequest taskActionRequest = null;

    /**
     * Entry point for every trees console request. Without an identity it only starts
     * authentication. With one, the console access rules are checked before any route, and the
     * first matching branch of the chain below wins, so branch order matters where patterns could
     * overlap. A request matching no route gets no response from this method. Checked exceptions
     * from the operations, such as ResourceNotFoundException and BadRequestException, propagate to
     * the caller.
     */
    public void process(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, IOException, ParseException, ResourceNotFoundException, ServletException {
        Identity identity = request.getIdentity();

        if (identity == null) {
            request.authenticate();
        } else {
            // Evaluate the console KSL first and respond with a 403 and the
            // reasons for denial if access is not permitted. Otherwise route
            // the request.
            List<String> reasonsForDenial = evaluateKsl(Consoles.TREES, request);
            // Any single reason denies access; all reasons are joined one per line into the 403
            // body.
            if (reasonsForDenial.size() > 0) {
                request.renderError(HttpServletResponse.SC_FORBIDDEN, StringUtils.join(reasonsForDenial, "\n"));
            } else if (request.routeMatches("GET /")) {
                // Copied into a mutable HashMap because saved filter values are written into it
                // below.
                Map<String, String[]> parameters = new HashMap<>(request.getParameters());
                ParameterMap parameterMap = ParameterObjectBuilder.build(parameters);

                // Filter values saved by earlier requests in this session, or a new empty map on
                // the first visit.
                Map<String, String> filterValues = request.getSessionAttributes().containsKey("filterValues") ? (Map<String, String>)request.getSessionAttribute("filterValues") : new HashMap<>();
                // Each parameter of this request overwrites the saved value of the same name, so a
                // filter once sent keeps applying until a later request sends that name again with
                // another value.
                parameterMap.keySet().forEach(parameterName -> {
                    filterValues.put(parameterName, parameterMap.getString(parameterName));
                });
                // Stored back before use so the merged filters survive to the next request.
                request.setSessionAttribute("filterValues", filterValues);

                // Writes every saved filter into the parameters, so a request that omits a filter
                // still gets the saved one; for example a sourceName saved by an earlier request
                // is applied to an AJAX page request that sends only offset.
                filterValues.entrySet().forEach(entry -> {
                    parameters.put(entry.getKey(), new String[] { entry.getValue() });
                });

                // A full page load renders the JSP with categories and source roots added; an AJAX
                // call gets only the page of trees as JSON.
                if (!request.isAjax()) {
                    // Page loads always sort by source root name ascending, overriding any sort
                    // passed or saved; these two values are set after the session was updated, so
                    // they are not saved.
                    parameters.put("sortField", new String[] { Tree.SOURCE_ROOT_NAME.getPropertyPath() });
                    parameters.put("sortDirection", new String[] { "asc" });
                    Map<String, Object> variables = index(request.getTaskAdapter(), parameters);
                    request.setAttributes(variables);
                    request.renderJsp("/WEB-INF/app/consoles/trees/treeIndex.jsp");
                } else {
                    // AJAX requests keep whatever sortField and sortDirection the merged
                    // parameters carry.
                    Map<String, Object> data = list(request.getTaskAdapter(), parameters);
                    request.renderJson(data);
                }
            } else if (request.routeMatches("GET /new")) {
                Map<String, Object> variables = newTree(request.getTaskAdapter(), request.getEngine(), request.getParameters());
                request.setAttributes(variables);
                request.setAttribute("actionType", "New");

                request.renderJsp("/WEB-INF/app/consoles/trees/treeForm.jsp");
            } else if (request.routeMatches("GET /{ID}")) {
                // Show page: tree details from show, then run and error counts for the tree
                // computed relative to the current time.
                Map<String, Object> variables = show(request.getTaskAdapter(), request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(variables);

                Map<String, Object> detailVariables = generateRunsAndErrorsCounts(request.getTreeService(), request.getTaskAdapter(), request.getRouteParametersMap(), new Date());
                request.setAttributes(detailVariables);

                request.renderJsp("/WEB-INF/app/consoles/trees/treeShowDetails.jsp");
            } else if (request.routeMatches("GET /{ID}/edit")) {
                // Edit reuses show's variables in the shared form JSP; actionType tells the form
                // which mode it is in.
                Map<String, Object> variables = show(request.getTaskAdapter(), request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(variables);
                request.setAttribute("actionType", "Edit");

                request.renderJsp("/WEB-INF/app/consoles/trees/treeForm.jsp");
            } else if (request.routeMatches("GET /source/{ID}/options")) {
                // Source options are served by the sources route; the ID is passed through
                // unchanged.
                request.forward("/app/sources/"+request.getRouteParameter("ID")+"/options");
            } else if (request.routeMatches("GET /{ID}/paused") && !request.isAjax()) {
                // The paused triggers view is split: a page load gets the tree through show, and
                // the AJAX call gets the paginated triggers.
                Map<String, Object> variables = show(request.getTaskAdapter(), request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(variables);
                request.renderJsp("/WEB-INF/app/consoles/trees/treePausedTriggers.jsp");
            } else if (request.routeMatches("GET /{ID}/paused") && request.isAjax()) {
                Map<String, Object> data = listPausedTriggers(request.getTaskAdapter(), request.getParameters(), request.getRouteParametersMap());
                request.renderJson(data);
            } else if (request.routeMatches("POST /")) {
                // Creating a tree: with no ID route parameter save builds a new Tree, then the
                // client is sent to that tree's builder.
                Map<String, Object> variables = save(request.getTaskAdapter(), request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                // The Tree object is removed so it is not placed in the session or the JSON; only
                // its id survives, inside the redirect path.
                Tree tree = (Tree)variables.remove("tree");
                variables.put("redirectTo", "/app/trees/" + tree.getId() + "/builder");
                request.setSessionAttributes(variables);
                request.renderJson(variables);
            } else if (request.routeMatches("POST /{ID}")) {
                // Updating redirects to the tree's show page instead of the builder.
                Map<String, Object> variables = save(request.getTaskAdapter(), request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                Tree tree = (Tree)variables.remove("tree");
                variables.put("redirectTo", "/app/trees/" + tree.getId());
                request.setSessionAttributes(variables);
                request.renderJson(variables);
            } else if (request.routeMatches("DELETE /{ID}")) {
                // After deletion the session gets the success message and the client returns to
                // the tree list.
                Map<String, Object> results = delete(request.getTaskAdapter(), request.getEngine(), request.getRouteParametersMap());
                results.put("redirectTo", "/app/trees");
                request.setSessionAttributes(results);
                request.renderJson(results);
            } else if (request.routeMatches("GET /{ID}/run")) {
                // Run form: the tree, an optional earlier execution and the source data labels.
                Map<String,Object> attributes = showRunTree(request.getTaskAdapter(), request.getRouteParametersMap(), request.getParameters(), request.getEngine());
                request.setAttributes(attributes);

                request.renderJsp("/WEB-INF/app/consoles/trees/treeRun.jsp");
            } else if (request.routeMatches("POST /{ID}/run")) {
                // Starts a run; the remote address is recorded in the trigger's originator text.
                Map<String, Object> response = runTree(request.getTaskAdapter(), request.getRouteParametersMap(), request.getParameters(), request.getEngine(), request.getRemoteAddress());
                request.renderJson(response);
            } else if (request.routeMatches("GET /{ID}/clone")) {
                Map<String, Object> variables = show(request.getTaskAdapter(), request.getEngine(), request.getParameters(), request.getRouteParametersMap());
                request.setAttributes(variables);
                request.setAttribute("actionType", "Clone");
                request.renderJsp("/WEB-INF/app/consoles/trees/treeForm.jsp");
            } else if (request.routeMatches("POST /{CLONEID}/clone")) {
                // Clone save: the CLONEID route parameter makes save copy that tree's XML into a
                // new Tree.
                Map<String, Object> variables = save(request.getTaskAdapter(), request.getEngine(), request.getBodyJsonContent(), request.getRouteParametersMap());
                Tree tree = (Tree)variables.remove("tree");
                variables.put("redirectTo", "/app/trees/" + tree.getId() + "/builder");
                request.setSessionAttributes(variables);
                request.renderJson(variables);
            } else if (request.routeMatches("GET /{ID}/export")) {
                request.forward("/app/tree-export/"+request.getRouteParameter("ID"));
            } else if (request.routeMatches("GET /{ID}/builder")) {
                // Passes the live request so category access rules are evaluated for this caller.
                Map<String, Object> variables = builder(request.getTaskAdapter(), request.getRouteParameter("ID"), request.getEngine(), request.getConfiguration(), request.getParameters(), request);
                request.setAttributes(variables);
                request.renderJsp("/WEB-INF/app/consoles/trees/treeBuilder.jsp");
            } else if (request.routeMatches("POST /{ID}/builder")) {
                // Saving builder XML: a result holding an error key is rendered as that status and
                // message, otherwise the short taskTree XML from the save is returned.
                Map<String, Object> results = saveTreeXml(request.getTaskAdapter(), request.getRouteParameter("ID"), request.getEngine(), request.getParameters());
                if (results.containsKey("error")) {
                    request.renderError((Integer)results.get("error"), (String)results.get("errorMessage"));
                } else {
                    request.renderXml((String)results.get("result"));
                }
            } else if (request.routeMatches("POST /{ID}/builder/new")) {
                // Save as new: the posted XML goes into a copy of the tree, and the tree named by
                // ID keeps its stored XML.
                Map<String, Object> results = saveTreeXmlToNew(request.getTaskAdapter(), request.getRouteParameter("ID"), request.getEngine(), request.getParameters());
                if (results.containsKey("error")) {
                    request.renderError((Integer)results.get("error"), (String)results.get("errorMessage"));
                } else {
                    request.renderXml((String)results.get("result"));
                }
            }

        }
    }

    /* ==========================================================================
     * Main Operations
     * ========================================================================*/
    public Map<String, Object> index(TaskAdapter taskAdapter, Map<String, String[]> requestParameters)
            throws AdapterException {
        // Retrieve the categories
        List<Category> categories = taskAdapter.retrieveCategories(Clause.orderBy(Category.NAME.ascending));

        // Retrieve a list of all active configured source roots so their names
        // can be used in the main filter.
        List<SourceRoot> sourceRoots = taskAdapter.retrieveSourceRoots(
            SourceRoot.NAME.notEqualTo("-"), Clause.orderBy(SourceRoot.NAME.ascending)                
        );

        // Backs the full list page: list's page of trees plus categories by name, every source
        // root except the one named "-", and the adapter's missing XML reference counts per type.
        Map<String,Integer> missingTreeXmlReferenceCounts = taskAdapter.countMissingTreeXmlReferencesByType();

        // List all trees matching the passed parameters
        Map<String, Object> results = list(taskAdapter, requestParameters);

        // Add the categories and source roots to the results
        results.put("categories", categories);
        results.put("sourceRoots", sourceRoots);
        results.put("missingTreeXmlReferenceCounts", missingTreeXmlReferenceCounts);

        return results;
    }

    /**
     * Prepares the new tree form. Source, group and name are the first value of each request
     * parameter, or null when absent. A non-blank source must equal the name of one listed source
     * root; that root's consumer then supplies the group and tree name choices. For example a
     * source of "abc" with no root of that name throws BadRequestException, while an absent or
     * blank source skips the lookup and leaves sourceGroups and treeNames out of the results.
     */
    public Map<String, Object> newTree(TaskAdapter taskAdapter, Engine engine, Map<String, String[]> requestParameters)
            throws AdapterException, BadRequestException {
        // Setup the results
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Retrieve the categories
        List<Category> categories = taskAdapter.retrieveCategories(Clause.orderBy(Category.NAME.ascending));

        // Retrieve a list of all active configured source roots so they can be
        // viewed from the new tree page and used for the adapter drop down.
        List<SourceRoot> sourceRoots = taskAdapter.retrieveSourceRoots(
            SourceRoot.NAME.notEqualTo("-"), Clause.orderBy(SourceRoot.NAME.ascending)                
        );

        // Parse the parameters from the request parameters
        String source = requestParameters.containsKey("source") ? requestParameters.get("source")[0] : null;
        String group = requestParameters.containsKey("group") ? requestParameters.get("group")[0] : null;
        String name = requestParameters.containsKey("name") ? requestParameters.get("name")[0] : null;

        // If the source parameter is defined we need to retrieve the available
        // groups and names from that source.  Validate the passed source is valid
        // for this task instance.
        if (StringUtils.isNotBlank(source)) {
            boolean validSourceName = false;
            for (SourceRoot sourceRoot : sourceRoots) {
                if (sourceRoot.getName().equals(source)) {

                    // Retrieve the source consumer and add the group and name
                    // values to the results.
                    SourceConsumer consumer = engine.getSourceConsumer(sourceRoot);
                    // The group and tree name choices come from the first root whose name matches;
                    // the loop stops there.
                    results.put("sourceGroups", consumer.getSourceGroups());
                    results.put("treeNames", consumer.getTreeNames());
                    validSourceName = true;
                    break;
                }
            }
            if (!validSourceName) {
                throw new BadRequestException("The \"source\" parameter value is not valid: \"" + source + "\".");
            }
        }

        // Add the all of the information to the response.
        results.put("categories", categories);
        results.put("sourceRoots", sourceRoots);
        results.put("source", source);
        results.put("group", group);
        results.put("name", name);
        return results;
    }

    /**
     * Prepares the run form for a tree of type Tree. The ID route parameter must parse as a Long,
     * otherwise Long.valueOf throws NumberFormatException. A missing tree throws
     * ResourceNotFoundException.
     */
    public Map<String,Object> showRunTree(TaskAdapter taskAdapter, Map<String,String> routeParameters, Map<String,String[]> requestParameters, Engine engine)
        throws AdapterException, ResourceNotFoundException {

        // Setup the results
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Retrieve the tree id from the route parameters
        Long treeId = Long.valueOf(routeParameters.get("ID"));

        // Retrieve the tree
        Tree tree = taskAdapter.retrieveTree(Clause.and(Tree.ID.equalTo(treeId), Tree.TYPE.equalTo("Tree")));

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+treeId);
        } else {
            // Retrieve the SourceConsumer
            SourceConsumer consumer = engine.getSourceConsumer(tree.getSourceRoot());

            // Build the parameters object
            ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);

            // Set the run value in the results if a run id was specified.
            if (parameters.containsKey("id")) {
                // When the request carries an id parameter, the execution with that id is added
                // under run for the view; the value must be numeric for Long.valueOf.
                Execution execution = taskAdapter.retrieveExecution(Long.valueOf(parameters.getString("id")));
                results.put("run",execution);
            }

            // Set the tree and the source data labels in the results
            results.put("tree", tree);
            // Label and description come from the consumer of the tree's source root, so they vary
            // with the source.
            results.put("sourceDataLabel", consumer.getSourceDataLabel());
            results.put("sourceDataDescription", consumer.getSourceDataDescription());
        }

        return results;
    }

    /**
     * Starts a run from the console. Unlike showRunTree, the lookup is by id alone with no type
     * filter, and a tree whose status is "Inactive" is rejected with BadRequestException. The
     * sourceData parameter goes to the consumer's handler, whose map supplies the source id and
     * source data for a new Execution; a Root trigger at the start node is then saved and offered
     * to the engine. The returned map holds a message plus JSON forms of the execution and
     * trigger.
     */
    public Map<String,Object> runTree(TaskAdapter taskAdapter, Map<String, String> routeParameters, Map<String,String[]> requestParameters, Engine engine, String sourceIpAddress)
        throws AdapterException, ResourceNotFoundException, BadRequestException {

        // Setup the results
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Retrieve the tree id from the route parameters
        Long treeId = Long.valueOf(routeParameters.get("ID"));

        // Retrieve the tree
        Tree tree = taskAdapter.retrieveTree(Tree.ID.equalTo(treeId));

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+treeId);
        } else if (tree.getStatus().equals("Inactive")) {
            throw new BadRequestException("The tree \""+tree.getTitle()+"\" is inactive.");
        } else {
            // Build the parameters object
            ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
            // Null when the parameter is absent; it is handed to the consumer as is.
            String sourceData = (String)parameters.get("sourceData");

            // Retrieve the SourceConsumer
            SourceConsumer consumer = engine.getSourceConsumer(tree.getSourceRoot());

            // Run the source consumer
            Map<String,String> consumerInfo = consumer.runTreeHandler(sourceData, null);

            // Create a new run object with the results from running the handler
            Execution execution = new Execution();
            execution.setSourceId(consumerInfo.get("source_id"));
            execution.setTree(tree);
            execution.setSourceData(new SourceData(consumerInfo.get("source_data")));

            // Saved before the trigger is built so the trigger refers to a stored execution; the
            // id used in the log and message is read after this save.
            taskAdapter.saveExecution(execution);

            // The first trigger of every console run: action Root at the node with id start and
            // name Start, status New.
            Trigger trigger = new Trigger();
            trigger.setAction("Root");
            trigger.setExecution(execution);
            trigger.setNodeId("start");
            trigger.setNodeName("Start");
            // Records who started the run and from where, in the form CONSOLE by <identity id>
            // from <remote address>.
            trigger.setOriginator("CONSOLE by "+taskAdapter.getIdentityId()+" from "+sourceIpAddress);
            trigger.setStatus("New");

            // Persisted before engine.offer, so the engine receives a trigger that is already
            // stored.
            taskAdapter.saveTrigger(trigger);

            // Send the new trigger on to the engine
            engine.offer(trigger);

            // Log the Tree execution
            logger.info("Run #" + execution.getId() + " was created from the web console for \"" + tree.getTitle() +
                "\" by " + taskAdapter.getIdentityId() + ".");

            // Set the message
            results.put("message","Initiated run #"+execution.getId()+" for the \""+tree.getTitle()+"\" "+tree.getType().toLowerCase()+".");
            results.put("execution", taskAdapter.toJsonObject(execution));
            results.put("trigger", taskAdapter.toJsonObject(trigger));
        }

        return results;
    }

    /**
     * Creates, updates or clones a tree from the JSON body. With no ID and no CLONEID a new Tree
     * is created; ID loads an existing tree of type Tree; CLONEID also starts from a new Tree but
     * takes its XML from the tree with that id, looked up with no type filter. Hydration copies
     * the body onto the tree, then the XML is kept in step with the name and owner email, routine
     * fields are set or removed, and the tree is saved. A missing tree for either id throws
     * ResourceNotFoundException.
     */
    public Map<String,Object> save(TaskAdapter taskAdapter, Engine engine, Map<String,Object> content, Map<String, String> routeParameters) throws AdapterException, ResourceNotFoundException {
        // The JSON mapping will take care of all fields but the following custom
        // fields will require additional steps to complete.  The categories are
        // removed so that the loader does not need to handle them.
        Map<String,Object> treeObject = content;
        // Read but left in the body; they are used only when the tree is a routine, and must then
        // be present since toArray is called on them.
        List<String> inputs = (List<String>)content.get("inputs");
        List<String> outputs = (List<String>)content.get("outputs");

        // Removed before jsonHydrate so the hydrate step never sees the category ids; they are
        // applied through loadCategories for global routines only.
        List<Long> categoryIds = (List<Long>)content.remove("categories");

        Long treeId = routeParameters.get("ID") == null ? null
                : Long.valueOf(routeParameters.get("ID"));
        Long cloneId = routeParameters.get("CLONEID") == null ? null
                : Long.valueOf(routeParameters.get("CLONEID"));

        Tree cloneTree = null;

        // Load or Create Tree
        Tree tree = treeId == null ? new Tree() : taskAdapter.retrieveTree(
            Clause.and(Tree.ID.equalTo(treeId), Tree.TYPE.equalTo("Tree"))
        );

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+treeId);
        }

        // Retain details of the original tree.
        String originalName = tree.getName();
        String originalOwnerEmail = tree.getOwnerEmail();

        // Bind form post values to the tree object
        taskAdapter.jsonHydrate(tree,treeObject);

        // Runs after hydration, so the cloned XML replaces any XML the body supplied.
        if (cloneId != null) {
            // Set the tree's XML to the clone tree's XML
            cloneTree = taskAdapter.retrieveTree(Tree.ID.equalTo(cloneId));
            if (cloneTree == null) {
                throw new ResourceNotFoundException("Unable to retrieve the source of the tree clone: "+cloneId);
            } else {
                // The source tree's XML is copied as it is; the name and owner email steps below
                // then adjust it when those values differ.
                tree.setXml(cloneTree.getXml());
            }
        }
        // If the tree does not have an existing XML definition then a default
        // must be assigned for the tree to save.
        if (tree.getId() == null && cloneId == null) {
            // A new tree that is not a clone starts from the default XML built from its hydrated
            // name.
            tree.setXml(Tree.getDefaultXml(tree.getName()));
        }

        // If the name of the tree has been changed, update the name in the XML.
        if (!StringUtils.equals(originalName, tree.getName())) {
            // Applied after the XML has been chosen, so a default, cloned or existing definition
            // all carry the current name.
            tree.updateNameInDefinition(tree.getName());
        }

        // If the owner email of the tree has changed, update the email in the XML.
        if (!StringUtils.equals(originalOwnerEmail, tree.getOwnerEmail())) {
            // Same rule for the owner email stored in the definition.
            tree.updateProcessOwnerEmailInDefinition(tree.getOwnerEmail());
        }

        // Routine management
        if (tree.isGlobalRoutine() || tree.isLocalRoutine()) {
            
            // Set the tree definition fields
            tree.setRoutineTaskInDefinition(tree.getDefinitionId(), inputs.toArray(new String[inputs.size()]), outputs.toArray(new String[outputs.size()]));

            // Set the tree's categories
            if (tree.isGlobalRoutine()) {
                // Global routines take their categories from the body's ids, which must be present
                // here; local routines always end up with an empty category list.
                tree.setCategories(taskAdapter.loadCategories(categoryIds.toArray(new Long[0])));
            }
            else {
                List<Category> typeSafeEmptyList = Collections.emptyList();
                tree.setCategories(typeSafeEmptyList);
            }
        } else {
            // Non-routines have the routine task removed from the XML and the definition id
            // cleared on the record.
            tree.removeRoutineTaskFromDefinition();
            tree.setDefinitionId(null);
            // Cleared here, but the type is set to Tree just below before the save, so every tree
            // this method saves has that type.
            tree.setType(null);
        }

        // Explicitly set the Tree type to make sure it is always right
        tree.setType("Tree");

        // Attempt to save the tree
        taskAdapter.saveTree(tree);

        // Log the creation of the tree
        if (cloneTree == null) {
            logger.info("The \"" + tree.getTitle()
                    + "\" " + tree.getType() + " was "
                    + (treeId == null ? "created" : "updated")
                    + " by " + taskAdapter.getIdentityId() + ".");
        } else {
            logger.info("The \"" + tree.getTitle()
                    + "\" " + tree.getType() + " was cloned from the \"" + cloneTree.getTitle()
                    + "\" " + cloneTree.getType() + " by " + taskAdapter.getIdentityId() + ".");
        }

        // Setup the response message
        Map<String,Object> results = new HashMap<>();
        // Only updates get a message; creates and clones return just the tree, which process
        // removes before redirecting to the builder.
        if (treeId != null) {
            results.put("messageType", "success");
            results.put("message", "Updated the \""+tree.getName()+"\" task tree.");
        }
        results.put("tree", tree);
        return results;
    }

    /**
     * Retires a tree looked up by id with no type filter. A missing tree throws
     * ResourceNotFoundException and an inactive one throws BadRequestException, so deleting the
     * same id twice fails the second time. Otherwise deactivateTree carries out the change and a
     * success message is returned.
     */
    public Map<String,Object> delete(TaskAdapter taskAdapter, Engine engine, Map<String, String> routeParameters) throws AdapterException, BadRequestException, ResourceNotFoundException {
        // Setup the results
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Retrieve the tree id from the route parameters
        Long treeId = Long.valueOf(routeParameters.get("ID"));

        // Retrieve the tree
        Tree tree = taskAdapter.retrieveTree(treeId);

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree for deletion with id #"+treeId);
        } else if (!tree.getActive()) {
            throw new BadRequestException("Attempted to delete an already deleted tree with id #"+treeId);
        } else {
            // Delete the tree
            taskAdapter.deactivateTree(tree);

            // Log the deletion of the tree
            logger.info("The \"" + tree.getTitle() + "\" " + tree.getType() +" was deleted by " + taskAdapter.getIdentityId() + ".");

            // Set the message
            results.put("messageType", "success");
            results.put("message","Deleted tree \""+tree.getName()+"\".");
        }

        return results;
    }

    /**
     * Gathers what the show, edit, clone and paused pages need for a tree of type Tree: source
     * roots, categories, the tree's missing XML references with counts per type, the number of
     * triggers paused with the tree, and the group and tree name choices from its source consumer.
     * A missing tree throws ResourceNotFoundException.
     */
    public Map<String, Object> show(TaskAdapter taskAdapter, Engine engine, Map<String,String[]> requestParameters, Map<String, String> routeParameters) throws AdapterException, ResourceNotFoundException {
        // Retrieve the pathParameters
        Long id = Long.valueOf(routeParameters.get("ID"));

        // Setup the results
        Map<String, Object> results = new LinkedHashMap<>();

        // Retrieve the tree
        Tree tree = taskAdapter.retrieveTree(Clause.and(Tree.ID.equalTo(id), Tree.TYPE.equalTo("Tree")));

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+id);
        } else {
            // Retrieve a list of all active configured source roots so they can be
            // viewed from the new tree page and used for the adapter drop down.
            List<SourceRoot> sourceRoots = taskAdapter.retrieveSourceRoots(
                SourceRoot.NAME.notEqualTo("-"), Clause.orderBy(SourceRoot.NAME.ascending)          
            );

            // Retrieve the categories
            List<Category> categories = taskAdapter.retrieveCategories(Clause.orderBy(Category.NAME.ascending));

            // Retrieve the Tree missing XML references and count the total for each type and add
            // all of the information to the response for the view to use
            List<Map<String,Object>> missingTreeXmlReferences = taskAdapter.retrieveMissingTreeXmlReferencesByTree(tree);

            // Any reference whose type is not exactly Handler, including one with no type, is
            // counted as a routine; for example types Handler, Routine, Handler give Handler 2 and
            // Routine 1.
            int missingHandlers = 0;
            int missingRoutines = 0;
            for (Map<String,Object> reference : missingTreeXmlReferences) {
                if ("Handler".equals((String)reference.get("type"))) {
                    missingHandlers++;
                } else {
                    missingRoutines++;
                }
            }
            // LinkedHashMap keeps Handler ahead of Routine in iteration order for the view.
            Map<String,Integer> missingTreeXmlReferenceCounts = new LinkedHashMap();
            missingTreeXmlReferenceCounts.put("Handler", missingHandlers);
            missingTreeXmlReferenceCounts.put("Routine", missingRoutines);

            // Uses the same three conditions as listPausedTriggers: this tree's id, status Paused
            // and flags like PausedTree.
            Integer pausedTriggersCount = taskAdapter.countTriggers(Clause.and(Trigger.TREE_ID.equalTo(tree.getId()), Trigger.STATUS.equalTo("Paused"), Trigger.FLAGS.like("PausedTree")));

            results.put("sourceRoots", sourceRoots);
            results.put("categories", categories);
            results.put("tree", tree);
            results.put("missingTreeXmlReferences", missingTreeXmlReferences);
            // Marks these counts as belonging to a single tree; index supplies its counts without
            // this key.
            results.put("missingTreeXmlReferenceCountsType", "tree");
            results.put("missingTreeXmlReferenceCounts",missingTreeXmlReferenceCounts);
            results.put("pausedTriggersCount",pausedTriggersCount);

            // Retrieve the Source Consumer
            SourceConsumer consumer = engine.getSourceConsumer(tree.getSourceRoot());

            // Retrieve the source groups and tree names and add them to the response
            results.put("sourceGroups", consumer.getSourceGroups());
            results.put("treeNames", consumer.getTreeNames());
        }

        return results;
    }

    /**
     * Returns one page of trees of type Tree as JSON-ready maps, filtered, sorted and paged from
     * the request parameters. AJAX requests get it directly; index wraps it for page loads.
     */
    public Map<String,Object> list(TaskAdapter taskAdapter, Map<String, String[]> requestParameters) throws AdapterException {
        // Setup the parameters object
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);

        // Retrieve the filter parameters
        String sourceName = parameters.getString("sourceName");
        String sourceGroup = parameters.getString("sourceGroup");
        String treeName = parameters.getString("treeName");
        String treeStatus = parameters.getString("treeStatus");

        // Setup the pagination variables and make sure the parameters are valid
        String limitParameter = parameters.getString("limit");
        String offsetParameter = parameters.getString("offset");        
        // isNumeric is false for null, empty, signed or decimal text, so a missing limit or "-5"
        // gives 15 and a missing offset gives 0; a digit string beyond the int range makes
        // Integer.valueOf throw NumberFormatException.
        Integer limit = StringUtils.isNumeric(limitParameter) ? Integer.valueOf(limitParameter) : PAGE_LIMIT;
        Integer offset = StringUtils.isNumeric(offsetParameter) ? Integer.valueOf(offsetParameter) : 0;

        // Setup the order and make sure the passed parameters are valid
        String sortFieldName = parameters.getString("sortField");
        String sortFieldDirection = parameters.getString("sortDirection");
        // Starts from the model's default order; a valid sort field is prepended so it leads ahead
        // of the default keys.
        Order order = new Order(Tree.DEFAULT_SORT_ORDER);
        if (StringUtils.isNotBlank(sortFieldName)) {
            // Verify that the field is valid
            Field field = BaseModel.getField(Tree.class, sortFieldName);
            if (field == null) {
                logger.warn("Unknown "+Tree.class.getSimpleName()+" field: "+sortFieldName);
            } else {
                // Any direction other than exactly desc sorts ascending, including a missing
                // direction.
                order.prepend("desc".equals(sortFieldDirection) ? field.descending : field.ascending);
            }
        }

        // Setup the search expression, adding a clause for each filter
        // parameter that was passed.
        Expression expression = new Expression(Expression.Type.AND);
        // The Tree type condition is always present, so routines never appear in this list.
        expression.addOperand(Tree.TYPE.equalTo("Tree"));
        if (StringUtils.isNotBlank(sourceName)) {
            // Source root name and status must match exactly, while group and name use like.
            expression.addOperand(Tree.SOURCE_ROOT_NAME.equalTo(sourceName));
        }
        if (StringUtils.isNotBlank(sourceGroup)) {
            expression.addOperand(Tree.SOURCE_GROUP.like(sourceGroup));
        }
        if (StringUtils.isNotBlank(treeName)) {
            expression.addOperand(Tree.NAME.like(treeName));
        }
        if (StringUtils.isNotBlank(treeStatus)) {
            expression.addOperand(Tree.STATUS.equalTo(treeStatus));
        }
        
        // Build the query
        Query query = new Query(expression, order, Clause.limit(limit), Clause.offset(offset));

        // Retrieve the trees and log the results in TRACE only mode
        final Long start = System.currentTimeMillis();
        // The timer brackets only this retrieval, and the trace message is built only when trace
        // logging is enabled.
        RecordList<Map<String, Object>> trees = taskAdapter.jsonRetrieveMultiple(Tree.class, query);

        if (logger.isTraceEnabled()) {
            logger.trace(
                    "Retrieved " + trees.size()
                    + (trees.size() == 1 ? " tree " : " trees ")
                    + "(" + (System.currentTimeMillis() - start) + "ms): "
                    + query.toString()
            );
        }

        Map<String, Object> results = new HashMap<>();
        results.put("trees", trees);
        results.put("limit", limit);
        results.put("offset", offset);
        // count comes from the record list's count(), returned next to the page itself and the
        // limit and offset that were applied.
        results.put("count",trees.count());

        return results;
    }

    /**
     * Pages through one tree's triggers whose status is Paused and whose flags are like
     * PausedTree, most recently updated first, with the same limit and offset defaults as list.
     * The ID route parameter must parse as a Long.
     */
    public Map<String,Object> listPausedTriggers(TaskAdapter taskAdapter, Map<String, String[]> requestParameters, Map<String,String> routeParameters) throws AdapterException {
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        Long treeId = Long.valueOf(routeParameters.get("ID"));

        // Setup the pagination variables and make sure the parameters are valid
        String limitParameter = parameters.getString("limit");
        String offsetParameter = parameters.getString("offset");        
        Integer limit = StringUtils.isNumeric(limitParameter) ? Integer.valueOf(limitParameter) : PAGE_LIMIT;
        Integer offset = StringUtils.isNumeric(offsetParameter) ? Integer.valueOf(offsetParameter) : 0;

        RecordList<Map<String,Object>> pausedTriggers = taskAdapter.jsonRetrieveMultiple(Trigger.class,
            new Query(
                Clause.and(
                    Trigger.TREE_ID.equalTo(treeId),
                    Trigger.STATUS.equalTo("Paused"),
                    Trigger.FLAGS.like("PausedTree")
                ), 
                Clause.orderBy(Trigger.UPDATED_AT.descending),
                Clause.limit(limit),
                Clause.offset(offset)
            ));

        Map<String,Object> results = new HashMap<>();
        results.put("pausedTriggers", pausedTriggers);
        results.put("count",pausedTriggers.count());

        return results;
    }

    /* ==========================================================================
     * Tree Builder
     * ========================================================================*/
    public Map<String,Object> builder(TaskAdapter taskAdapter, String treeId, Engine engine, Configuration configuration, Map<String,String[]> requestParameters)
    throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        // Delegates to the private overload, passing the taskActionRequest field as the request
        // whose access rules filter the categories.
        return builder(taskAdapter, treeId, engine, configuration, requestParameters, taskActionRequest);
    }

    /**
     * Builds the tree builder's data. Business categories the caller may see and the engine's
     * integrated categories are collected into a map ordered for display and serialized as the
     * taskCategories XML. Every integrated and business handler, plus each reachable routine's
     * tree call definition, is serialized into the taskDefinitions XML. A taskIds JSON map finds a
     * handler or routine by definition id. Engine bindings for the tree and the tree itself
     * complete the results.
     */
    private Map<String,Object> builder(TaskAdapter taskAdapter, String treeId, Engine engine, Configuration configuration, Map<String,String[]> requestParameters, TaskActionRequest request)
    throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        // Parse the parameters from the request parameters
        ParameterObjectBuilder.build(requestParameters);
        // treeId must parse as a Long, otherwise NumberFormatException is thrown before any
        // lookup.
        Long id = Long.valueOf(treeId);
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Load the tree instance for the passed treeId
        Tree tree = taskAdapter.retrieveTree(Tree.ID.equalTo(id));

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+id);
        } else {
            // Display order: a category named Local Routines first, then one named System
            // Controls, then the rest by name. Because the map is keyed through this comparator,
            // two categories with the same other name share one key, so a later put, such as an
            // integrated category named like a business one, replaces the earlier set.
            Map<Category,Set<TaskHandler>> categoryToTasksMap = new TreeMap<Category,Set<TaskHandler>>(new Comparator<Category>(){
                public int compare(Category obj1, Category obj2) {
                    if ("Local Routines".equals(obj1.getName())) {
                        return -1;
                    } else if ("Local Routines".equals(obj2.getName())) {
                        return 1;
                    } else if ("System Controls".equals(obj1.getName())) {
                        return -1;
                    } else if ("System Controls".equals(obj2.getName())) {
                        return 1;
                    } else {
                        return obj1.getName().compareTo(obj2.getName());
                    }
                }
            });

            // Add the handlers and trees that are available for all business categories,
            // but verify that the current user has permission to view the category
            // before adding items to this category.
            for (Category category : taskAdapter.retrieveCategories()) {
                // Uses the private evaluateKsl with the given request; a category with any reason
                // for denial is left out completely.
                boolean accessPermitted = evaluateKsl(category, request, taskAdapter, configuration);

                if (accessPermitted) {
                    List<TaskHandler> taskHandlers = category.getTaskHandlers();
                    List<Tree> routines = new ArrayList<Tree>(category.getTrees());

                    // Categories with neither handlers nor routines are skipped; routines appear
                    // as tree call definitions next to the handlers, sorted together by name.
                    if (taskHandlers.size() > 0 || routines.size() > 0) {
                        SortedTaskHandlerSet taskHandlerSet = new SortedTaskHandlerSet();
                        taskHandlerSet.addAll(taskHandlers);
                        for (Tree routine : routines) {
                            taskHandlerSet.add(routine.buildTreeCallTaskDefinition());
                        }
                        categoryToTasksMap.put(category, taskHandlerSet);
                    }
                }
            }

            // Add the integrated tasks for each category except the start, eval
            // and tree call handlers
            for (Category category : engine.getIntegratedCategories()) {
                // Integrated categories are added without an access check, and each is kept even
                // when every handler is filtered out and its set stays empty.
                SortedTaskHandlerSet taskHandlerSet = new SortedTaskHandlerSet();
                categoryToTasksMap.put(category, taskHandlerSet);
                for (TaskHandler taskHandler : category.getTaskHandlers()) {
                    // Start, eval and tree call handlers are excluded by their definition id
                    // prefixes.
                    if (!taskHandler.getDefinitionId().startsWith("system_start_")
                        && !taskHandler.getDefinitionId().startsWith("utilities_eval_")
                        && !taskHandler.getDefinitionId().startsWith("system_tree_call_")) {
                            taskHandlerSet.add(taskHandler);
                    }
                }
            }

            // Build up the XML definition for the handler categories to display
            // in the tree builder.
            Document categoriesDocument = XmlUtils.newDocument();
            // Shape: a taskList element with version 1.0 holding one category element per map
            // entry, each with task elements whose label is the handler name and whose data is the
            // definition id. It is built before the Local Routines entry is added further down, so
            // that category is in categoryToTasksMap but not in this XML.
            Element taskList = (Element)categoriesDocument.appendChild(categoriesDocument.createElement("taskList"));
            taskList.setAttribute("version","1.0");
            for (Map.Entry<Category,Set<TaskHandler>> entry : categoryToTasksMap.entrySet()) {
                Element category = (Element)taskList.appendChild(categoriesDocument.createElement("category"));
                category.setAttribute("name", entry.getKey().getName());
                for (TaskHandler handler : entry.getValue()) {
                    Element task = (Element)category.appendChild(categoriesDocument.createElement("task"));
                    Element taskLabel = (Element)task.appendChild(categoriesDocument.createElement("label"));
                    taskLabel.appendChild(categoriesDocument.createTextNode(handler.getName()));
                    Element taskData = (Element)task.appendChild(categoriesDocument.createElement("data"));
                    taskData.appendChild(categoriesDocument.createTextNode(handler.getDefinitionId()));
                }
            }

            // Get all task handlers, both integrated and Business
            List<TaskHandler> taskHandlers = new ArrayList<TaskHandler>();
            // Integrated handlers come first, then business handlers; both go into
            // taskDefinitions, but only non-integrated ones into taskIds.
            taskHandlers.addAll(engine.getIntegratedTasks());
            taskHandlers.addAll(taskAdapter.retrieveTaskHandlers());

            // Build up a handler XML document for all available handlers.
            Document document = XmlUtils.newDocument();
            Element taskHandlersElement = (Element)document.appendChild(document.createElement("taskHandlers"));
            taskHandlersElement.setAttribute("version","1.0");
            for (TaskHandler taskHandler : taskHandlers) {
                // Any handler whose definition id starts with system_tree_return is swapped for
                // one the engine builds for this tree.
                if (taskHandler.getDefinitionId().startsWith("system_tree_return")) {
                    taskHandler = engine.buildSystemTreeReturnHandler(tree);
                }
                try {
                    // The handler's XML is parsed on its own and its first child adopted into the
                    // shared document, wrapped in a taskHandler element.
                    Document taskHandlerDocument = XmlUtils.buildDocument(taskHandler.getXml());
                    Element taskHandlerElement = document.createElement("taskHandler");
                    taskHandlerElement.appendChild(document.adoptNode(taskHandlerDocument.getFirstChild()));
                    taskHandlersElement.appendChild(taskHandlerElement);
                } catch (DOMException buildHandlerException) {
                    // A DOMException drops only this handler from taskDefinitions; the loop
                    // continues with the next one.
                    logger.warn("The XML for task handler "+taskHandler.getDefinitionId()+"is invalid", buildHandlerException);
                }
            }

            // Retrieve all available trees.
            List<Tree> routines = taskAdapter.retrieveTrees(
                Clause.or(
                    Tree.TYPE.equalTo("Global Routine"),
                    Clause.and(
                        Tree.TYPE.equalTo("Local Routine"), 
                        Tree.SOURCE_ROOT_ID.equalTo(tree.getSourceRoot().getId()), 
                        Tree.SOURCE_GROUP.equalTo(tree.getSourceGroup())
                        )
                    )
            );

            // The routines fetched above are every Global Routine plus the Local Routines that
            // share this tree's source root id and source group; only the local ones are gathered
            // under this category, which exists only in memory.
            Category localRoutines = new Category();
            localRoutines.setName("Local Routines");

            SortedTaskHandlerSet taskHandlerSet = new SortedTaskHandlerSet();
            for (Tree routine : routines) {
                try {
                    // Each routine adds its tree call definition to taskDefinitions, whatever its
                    // type.
                    TaskHandler routineTask = routine.buildTreeCallTaskDefinition();
                    Document taskHandlerDocument = XmlUtils.buildDocument(routineTask.getXml());
                    Element taskHandlerElement = document.createElement("taskHandler");
                    taskHandlerElement.appendChild(document.adoptNode(taskHandlerDocument.getFirstChild()));
                    taskHandlersElement.appendChild(taskHandlerElement);
                    if (routine.getType().equals("Local Routine")) {
                        taskHandlerSet.add(routineTask);
                    }
                } catch (DOMException exception) {
                    logger.warn("The XML for task routine" + routine.getDefinitionId() + "is invalid",exception);
                }
            }
            // The category is added only when at least one local routine was built without a
            // DOMException.
            if (!taskHandlerSet.isEmpty()) {
                categoryToTasksMap.put(localRoutines, taskHandlerSet);
            }

            // Setup the task ids map which is used to lookup which task is being
            // executed based on the definitionId.
            Map<String,Map<String,Object>> taskIds = new HashMap<>();
            // Integrated handlers are left out of taskIds; routine entries are written after
            // handler entries, so when a routine and a handler share a definition id the routine's
            // entry wins.
            for (TaskHandler handler : taskHandlers) {
                if (!handler.getType().equals("Integrated")) {
                    // Each value is an anonymous HashMap subclass filled in its initializer with
                    // id, name and the type handler.
                    taskIds.put(handler.getDefinitionId(), new HashMap<String,Object>() {{
                        put("id", handler.getId());
                        put("name", handler.getName());
                        put("type", "handler");
                    }});
                }
            }
            for (Tree routine : routines) {
                taskIds.put(routine.getDefinitionId(), new HashMap<String,Object>() {{
                    put("id", routine.getId());
                    put("name", routine.getName());
                    put("type", "routine");
                }});
            }

            results.put("bindings", engine.retrieveBindingDefinitions(tree));
            results.put("categoryToTasksMap", categoryToTasksMap);
            results.put("taskCategories", XmlUtils.toString(categoriesDocument));
            results.put("taskDefinitions", XmlUtils.toString(document));
            // Serialized to a JSON string, so the view receives text rather than a map.
            results.put("taskIds", JsonUtils.toJsonString(taskIds));
            results.put("tree", tree);
        }

        return results;
    }

    /**
     * Saves XML posted from the builder into an existing tree of type Tree, with an optimistic
     * version check. When versionId is given it must equal the tree's commit index; otherwise a
     * StaleRecordException says who changed the tree and how long ago. An absent or empty
     * versionId skips the check, and the posted XML replaces the stored one.
     */
    public Map<String,Object> saveTreeXml(TaskAdapter taskAdapter, String treeId, Engine engine, Map<String,String[]> requestParameters)
    throws AdapterException, ResourceNotFoundException {
        // Setup the results
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Parse the parameters from the request parameters
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String treeXml = parameters.getString("xml");
        String versionIdString = parameters.getString("versionId");

        // Retrieve the tree instance with the passed ID parameter
        Tree tree = taskAdapter.retrieveTree(Clause.and(Tree.ID.equalTo(Long.valueOf(treeId)), Tree.TYPE.equalTo("Tree")));

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+treeId);
        } else {
            if (!Strings.isNullOrEmpty(versionIdString)) {
                // A non-numeric versionId makes Long.valueOf throw NumberFormatException.
                Long version = Long.valueOf(versionIdString);
                if (!version.equals(tree.getCommitIndex())) {
                    // Time since the tree's last update; 450 ms gives "450 milliseconds", and
                    // 90000 ms gives "1 minute 30 seconds" because zero-valued leading and
                    // trailing units are dropped.
                    Long elapsedTime = new Date().getTime() - tree.getUpdatedAt().getTime();
                    String duration;
                    if (elapsedTime < 1000) {
                        duration = DurationFormatUtils.formatDuration(elapsedTime, "S' milliseconds'");
                    } else {
                        duration = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
                    }
                    // Produces text such as "<updatedBy> changed this tree 2 minutes ago. Would
                    // you like to overwrite their changes?", using the tree's lower-cased type.
                    String message = new StringBuilder(tree.getUpdatedBy())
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

            // Connector expressions in the posted XML are escaped before it is stored.
            tree.setXml(Tree.escapeConnectorExpressions(treeXml));
            taskAdapter.saveTree(tree);
            // The reply carries the tree id and, as versionId, the commit index read after
            // saveTree.
            results.put("result", "<taskTree id=\""+tree.getId()+"\" versionId=\""+tree.getCommitIndex()+"\"/>");
        }
        return results;
    }

    /**
     * Saves builder XML as a new tree: a clone of the existing tree of type Tree receives the
     * posted XML, and the stored tree keeps its own XML. No version check is made, and a missing
     * tree throws ResourceNotFoundException.
     */
    public Map<String,Object> saveTreeXmlToNew(TaskAdapter taskAdapter, String treeId, Engine engine, Map<String,String[]> requestParameters)
    throws AdapterException, ResourceNotFoundException {
        // Setup the results
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Parse the parameters from the request parameters
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String treeXml = parameters.getString("xml");

        // Retrieve the tree instance with the passed ID parameter
        Tree tree = taskAdapter.retrieveTree(Clause.and(Tree.ID.equalTo(Long.valueOf(treeId)), Tree.TYPE.equalTo("Tree")));

        // If the specified tree was not found, throw a ResourceNotFoundException
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using id #"+treeId);
        } else {
            // Clone the tree
            Tree newTree = tree.clone();

            // Set the xml from the posted parameters
            newTree.setXml(Tree.escapeConnectorExpressions(treeXml));

            // Make sure that the titles match the name in the XML
            String treeName = newTree.getName() + " - " + System.currentTimeMillis();
            // The name gets the current time in milliseconds appended, so a tree named Approve
            // becomes "Approve - " followed by those digits, and the XML definition is renamed to
            // match.
            newTree.setName(treeName);
            newTree.updateNameInDefinition(treeName);

            // Save the new tree
            taskAdapter.saveTree(newTree);
            results.put("result", "<taskTree id=\""+newTree.getId()+"\" versionId=\""+newTree.getCommitIndex()+"\"/>");
        }
        return results;
    }

    /**
     * Validates the ID route parameter and hands the counting to TreeService for the given
     * reference date. ID must consist of digits only, so a missing, blank or "12a" value throws
     * BadRequestException, while a digit string beyond the long range still makes Long.valueOf
     * throw NumberFormatException.
     */
    public Map<String,Object> generateRunsAndErrorsCounts(TreeService treeService, TaskAdapter taskAdapter, Map<String,String> routeParameters, Date referenceDate)
    throws AdapterException, BadRequestException {
        // Extract the tree ID from the routeParameters
        if (StringUtils.isBlank(routeParameters.get("ID")) || !routeParameters.get("ID").matches("\\d+")) {
            throw new BadRequestException("Missing required tree id.");
        } else {
            Long treeId = Long.valueOf(routeParameters.get("ID"));
            return treeService.generateRunsAndErrorsCounts(taskAdapter, treeId, referenceDate);
        }
    }

    /* ==========================================================================
     * Helper Methods
     * ========================================================================*/
    private boolean evaluateKsl(Category category, TaskActionRequest request, TaskAdapter taskAdapter, Configuration configuration)
        throws AdapterException, AuthenticatorException {

        // Check to see if the Category is permitted by KSL
        List<String> reasonsForDenial = request.evaluateKsl(category);

        // Checks one category against the caller's access rules through request.evaluateKsl,
        // traces each reason for denial, and returns true only when there are none.
        if (reasonsForDenial.size() > 0) {
            for (String reason : reasonsForDenial) {
                logger.trace("There was a reason for denial for access to the \""+category.getName()+"\" Category: " + reason);
            }
        } else {
            logger.trace("There were zero reasons for denial for access to the \""+ category.getName() +"\" Category.");
        }
        logger.trace("Evaluated access to the \"" + category.getName() + "\" Category.");

        return reasonsForDenial.isEmpty() ? true : false;
    }

    /**
     * Returns the number of days before the given date as yyyy-MM-dd strings, oldest first,
     * leaving out the date's own day; for number 3 the list is three, two and one days back. Zero
     * or a negative number gives an empty list. Truncation and formatting use the default time
     * zone.
     */
    private static ArrayList<String> generatePastDays(Date date, int number) {
        ArrayList<String> results = new ArrayList<>();
        Date referenceDate = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        for (int i=number; i>0; --i) {
            Date bucket = DateUtils.truncate(DateUtils.addDays(referenceDate, -i), Calendar.DAY_OF_MONTH);
            results.add(dateFormatter.format(bucket));
        }

        return results;
    }

    /**
     * TreeSet ordered by handler name. TreeSet treats a compare result of 0 as equal, so a handler
     * or routine whose name matches one already in the set is not added, and only the first of
     * each name is kept.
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
            /**
             * Plain String compareTo, so ordering is case sensitive and uppercase names sort
             * before lowercase ones; a null name throws NullPointerException.
             */
            public int compare(TaskHandler obj1, TaskHandler obj2) {
                return obj1.getName().compareTo(obj2.getName());
            }
        }
    }

}
