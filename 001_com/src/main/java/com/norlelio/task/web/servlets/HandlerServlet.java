/*
 * Serves the task handler console: it authenticates the caller, checks console access, and then
 * sends each GET, POST or DELETE route to one of the public methods below. Each of those methods
 * takes a TaskAdapter plus route, request or body data. It reads or changes handlers, categories,
 * tasks and triggers through the adapter and returns a map. process then either stores that map as
 * request attributes and renders a JSP, or renders it as JSON. The same paused-trigger criteria (a
 * node id starting with the handler's definition id, a "Paused" status and a "PausedHandler" flag)
 * are used for the counts on the edit, detail and usage views and for the paged JSON list.
 */
package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Request handler for the handlers console, built on TaskBaseServlet; its public methods return
 * plain maps, so they can be called with an adapter apart from any HTTP request.
 */
public class HandlerServlet extends TaskBaseServlet {
    
    private static final Logger logger = LogManager.getLogger(HandlerServlet.class);
    
    /**
     * Default page size for the paged paused-trigger listing, used when the "limit" request
     * parameter is missing or not all digits.
     */
    private static final int PAGE_LIMIT = 25;
    
    /**
     * Requests without an identity are passed to request.authenticate and go no further. For
     * authenticated requests, evaluateKsl is checked for the handlers console, and any non-empty
     * list of denial reasons is rendered as a 403 whose body is those reasons joined by newlines.
     */
    @Override
    public void process(TaskActionRequest request) throws 
        AdapterException, 
        AuthenticatorException, 
        BadRequestException, 
        ParseException, 
        ResourceNotFoundException {
        
        Identity identity = request.getIdentity();
        if (identity == null) {
            request.authenticate();
        } else {
            List<String> reasonsForDenial = evaluateKsl(Consoles.HANDLERS, request);
            if (reasonsForDenial.size() > 0) {
                request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
            } else {
                
                // Routes are tested as an if/else chain, so the first pattern that matches handles
                // the request.
                if (request.routeMatches("GET /")) {
                    Map<String,Object> data = this.list(request.getTaskAdapter(), request.getEngine());
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/handlerIndex.jsp");
                }
                else if (request.routeMatches("GET /missing")) {
                    Map<String,Object> data = this.listMissing(request.getTaskAdapter());
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/missingHandlers.jsp");
                }
                else if (request.routeMatches("GET /missing/{ID}")) {
                    // The route ID here is a handler definition id, passed on as a raw string, not
                    // the numeric handler id used by the other routes.
                    Map<String,Object> data = this.showMissing(request.getTaskAdapter(),
                        request.getRouteParameter("ID"));
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/missingHandler.jsp");
                }
                else if (request.routeMatches("GET /{ID}")) {
                    Map<String,Object> data = this.showDetails(request.getTaskAdapter(),
                        request.getRouteParametersMap());
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/handlerShowDetails.jsp");
                }
                else if (request.routeMatches("GET /{ID}/usage")) {
                    Map<String,Object> data = this.showUsage(request.getTaskAdapter(),
                        request.getRouteParametersMap());
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/handlerShowUsage.jsp");
                }
                else if (request.routeMatches("GET /{ID}/edit")) {
                    Map<String,Object> data = this.showEdit(request.getTaskAdapter(),
                        request.getRouteParametersMap());
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/handlerShowEdit.jsp");
                }
                else if (request.routeMatches("GET /{ID}/paused") && !request.isAjax()) {
                    Map<String,Object> data = this.showDetails(request.getTaskAdapter(),
                        request.getRouteParametersMap());
                    request.setAttributes(data);
                    request.renderJsp("/WEB-INF/app/consoles/handlers/handlerPausedTriggers.jsp");
                }
                else if (request.routeMatches("GET /{ID}/paused") && request.isAjax()) {
                    Map<String,Object> data = this.listPausedTriggers(request.getTaskAdapter(),
                        request.getParameters(), request.getRouteParametersMap());
                    request.renderJson(data);
                }
                else if (request.routeMatches("POST /{ID}")) {
                    Map<String,Object> results = this.save(request.getTaskAdapter(), 
                        request.getBodyJsonContent(), 
                        request.getRouteParametersMap(),
                        request.getEncrypter());
                    request.setSessionAttributes(results);
                    // redirectTo is added only after the results are handed to
                    // setSessionAttributes, and it is included in the JSON that is rendered.
                    results.put("redirectTo", "/app/handlers");
                    request.renderJson(results);
                }
                else if (request.routeMatches("DELETE /{ID}")) {
                    Map<String,Object> results = this.delete(request.getTaskAdapter(), 
                        request.getRouteParametersMap());
                    request.setSessionAttributes(results);
                    results.put("redirectTo", "/app/handlers");
                    request.renderJson(results);
                }
            }
        }
    }
    
    /**
     * Builds the edit form data: the handler, every category for selection and the count of its
     * paused triggers. An unknown id raises ResourceNotFoundException.
     */
    public Map<String,Object> showEdit(TaskAdapter adapter, Map<String,String> routeParameters) throws 
        AdapterException, ResourceNotFoundException {
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        
        // Retrieve the handler to be displayed.
        String handlerId = routeParameters.get("ID");
        // The route ID must parse as a long; if it does not, Long.valueOf throws
        // NumberFormatException before any lookup takes place.
        TaskHandler taskHandler = adapter.retrieveTaskHandler(
            TaskHandler.ID.equalTo(Long.valueOf(handlerId)));
        if (taskHandler == null) {
            throw new ResourceNotFoundException("Unable to retrieve the handler with id #" + handlerId);
        }
        
        Integer pausedTriggersCount = adapter.countTriggers(
            Clause.and(
                // Retrieve triggers with a node id that starts with the handler definition id
                Trigger.NODE_ID.startsWith(taskHandler.getDefinitionId()),
                // Retrieve paused triggers
                Trigger.STATUS.equalTo("Paused"),
                // Retrieve triggers flagged with PausedHandler
                Trigger.FLAGS.like("PausedHandler")
            )
        );

        result.put("handler", taskHandler);
        result.put("categories", adapter.retrieveCategories());
        result.put("pausedTriggersCount", pausedTriggersCount);
        
        return result;
    }
    
    /**
     * Deletes the handler named by the route ID and returns a success message for the caller to
     * show.
     */
    public Map<String,Object> delete(TaskAdapter adapter, Map<String,String> routeParameters) throws 
        AdapterException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Retrieve the task handler that is going to be deleted.
        Long handlerId = Long.valueOf(routeParameters.get("ID"));
        // The handler is fetched before deletion so that a missing id gives
        // ResourceNotFoundException rather than a silent delete, and so that its name is still
        // available for the log line and the message afterwards.
        TaskHandler handler = adapter.retrieveTaskHandler(handlerId);
        if (handler == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the handler for deletion with id #" + handlerId);
        }
        
        // Delete the task handler.
        adapter.deleteTaskHandler(handlerId);
        
        // The acting identity comes from the adapter, so the audit line names whoever the adapter
        // was opened for.
        logger.info("The \"" + handler.getName() + "\" handler was deleted by " +
            adapter.getIdentityId() + ".");
        
        results.put("messageType", "success");
        results.put("message", "Deleted handler \"" + handler.getName() + "\".");
        
        return results;
    }
    
    /**
     * Gathers the index page data: every handler, missing tree XML reference counts keyed by type,
     * and the handlers the engine reports as having updated tasks.
     */
    public Map<String,Object> list(TaskAdapter adapter, Engine engine) throws
        AdapterException {
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        
        // Handlers are fetched as JSON-ready maps rather than TaskHandler objects and sorted by
        // name ascending; no limit clause is applied, so all rows are returned.
        RecordList<Map<String, Object>> handlers = adapter.jsonRetrieveMultiple(
            TaskHandler.class,
            new Query(
                Clause.orderBy(TaskHandler.NAME.ascending)
            )
        );
        
        Map<String,Integer> missingTreeXmlReferenceCounts = adapter.countMissingTreeXmlReferencesByType();

        // Get the handlers with updated tasks.
        List<TaskHandler> updatedHandlers = engine.getUpdatedTasks(adapter);
        
        result.put("handlers", handlers);
        result.put("missingTreeXmlReferenceCounts", missingTreeXmlReferenceCounts);
        result.put("updatedHandlers", updatedHandlers);
        
        return result;
    }
    
    /**
     * Returns one page of paused triggers for the handler named by the route ID, paged with the
     * optional "limit" and "offset" request parameters.
     */
    public Map<String,Object> listPausedTriggers(TaskAdapter adapter, Map<String,String[]> requestParameters, 
        Map<String,String> routeParameters) throws AdapterException, ResourceNotFoundException {
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        
        // Retrieve the handler for which paused triggers are to be retrieved.
        Long handlerId = Long.valueOf(routeParameters.get("ID"));
        TaskHandler handler = adapter.retrieveTaskHandler(
            TaskHandler.ID.equalTo(handlerId));
        if (handler == null) {
            throw new ResourceNotFoundException("Unable to retrieve the handler with id #" + handlerId);
        }
        
        // Retrieve the paused triggers using the handler definition id, a 
        // status of "Paused" and a "PausedHandler" flag.
        
        String limitParameter = parameters.getString("limit");
        String offsetParameter = parameters.getString("offset");
        
        // StringUtils.isNumeric is false for null, empty or signed text, so such values fall back
        // to the defaults. For example, limit=abc with no offset gives limit 25 and offset 0, and
        // "-5" also becomes 25.
        Integer limit = StringUtils.isNumeric(limitParameter) ? Integer.valueOf(limitParameter) : PAGE_LIMIT;
        Integer offset = StringUtils.isNumeric(offsetParameter) ? Integer.valueOf(offsetParameter) : 0;
        
        // Results are ordered by most recently updated first. With the default limit, offset=25
        // returns the second page, covering rows 26 to 50.
        RecordList<Map<String,Object>> pausedTriggers = adapter.jsonRetrieveMultiple(
            Trigger.class,
            // Build a query with a where clause
            // that retrieves paused triggers for
            // this handler.
            new Query(
                Clause.and(
                    // Retrieve triggers with a node id that starts with the handler definition id
                    Trigger.NODE_ID.startsWith(handler.getDefinitionId()),
                    // Retrieve paused triggers
                    Trigger.STATUS.equalTo("Paused"),
                    // Retrieve triggers flagged with PausedHandler
                    Trigger.FLAGS.like("PausedHandler")
                ),
                // Clause: Order by updated at descending.
                Clause.orderBy(Trigger.UPDATED_AT.descending),
                // Clause: Limit the number of results.
                Clause.limit(limit),
                // Clause: Offset the returned results.
                Clause.offset(offset)
            )
        );
        
        Map<String,Object> results = new HashMap<String,Object>();
        
        results.put("pausedTriggers", pausedTriggers);
        results.put("count", pausedTriggers.count());
        
        return results;
    }
    
    /**
     * Creates or updates a handler from posted JSON, replaces its categories, applies posted
     * property values, saves it, and then writes one audit log line for each detected change.
     */
    public Map<String,Object> save(TaskAdapter adapter, Map<String,Object> content, 
        Map<String,String> routeParameters, StringEncrypter encrypter) throws AdapterException,
        ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Retrieve the categories and properties from the content object
        Map<String,Object> handlerObject = content;
        // content and handlerObject are the same map. Removing "categories" and "properties"
        // mutates the caller's map, so jsonHydrate later sees only the plain handler fields. The
        // body must carry both entries, because categoryIds and propertyMap are used without null
        // checks.
        List<Long> categoryIds = (List)content.remove("categories");
        Map<String,String> propertyMap = (Map<String,String>)handlerObject.remove("properties");
        
        // Retrieve the existing task handler or construct a new one.
        Long handlerId = routeParameters.get("ID") == null ? null : 
            Long.valueOf(routeParameters.get("ID"));
        TaskHandler handler = handlerId == null ? new TaskHandler() : 
            adapter.retrieveTaskHandler(handlerId);
        
        // Ensure the handler being updated exists.
        if (handler == null) {
            throw new ResourceNotFoundException("Unable to retrieve the handler with id #" + handlerId);
        }
        
        // Capture the original status and selection criterion
        String existingStatus = handler.getStatus();
        // Status, selection criterion and categories are captured before jsonHydrate and
        // setCategories change the handler, so the logs can compare the old state with the new
        // one.
        String existingSelectionCriterion = handler.getSelectionCriterion();
        
        // Retrieve the original associated categories
        List<Category> existingCategories = handler.getCategories();
        
        // Construct lists of categories that are being added and removed.  These
        // lists will be used to log the changes.
        List<Category> removedCategories = new ArrayList<Category>();
        List<Category> addedCategories = new ArrayList<Category>();
        
        // Create new map to track changed properties key = property, value = original value
        Map<TaskHandlerProperty,String> updatedProperties = new LinkedHashMap<TaskHandlerProperty,String>();
        
        // Assign the values from the posted JSON to the task handler.
        adapter.jsonHydrate(handler, handlerObject);
        
        // Replace existing categories with Category records created from the categoryIds.
        handler.setCategories(adapter.loadCategories(categoryIds.toArray(new Long[0])));
        
        // Determine which categories were added.
        for(Long categoryId : categoryIds) {
            // A posted id counts as added when no existing category has the same id; it is then
            // fetched again so its name can be logged. For example, existing ids {1,2} and posted
            // [2,3] give added [3] and, in the next loop, removed [1].
            boolean hasCategory = false;
            for(Category existingCategory : existingCategories) {
                if (existingCategory.getId().equals(categoryId)) {
                    hasCategory = true;
                    break;
                }
            }
            if (!hasCategory) {
                addedCategories.add(adapter.retrieveCategory(categoryId));
            }
        }
        
        // Determine which categories were removed.
        for(Category existingCategory : existingCategories) {
            // An existing category counts as removed when its id is absent from the posted list;
            // the check relies on Long.equals through List.contains.
            if (!categoryIds.contains(existingCategory.getId())) {
                removedCategories.add(existingCategory);
            }
        }
        
        // Look for any changes in the property values that were posted.  Empty 
        // Strings are treated as null values.
        for (TaskHandlerProperty property : handler.getProperties()) {
            // Encrypted properties are decrypted with the encrypter so the comparison is made on
            // plain text on both sides.
            String oldValue = property.isEncrypted() ? property.getValue(encrypter) : property.getValue();
            // Empty strings are turned into null on both sides, so switching between "" and no
            // value is not recorded as a change.
            if ("".equals(oldValue)) {
                oldValue = null;
            }
            // Only properties already on the handler are considered; posted names that match none
            // of them are ignored.
            if (propertyMap.containsKey(property.getName())) {
                String newValue = propertyMap.get(property.getName());
                if ("".equals(newValue)) {
                    newValue = null;
                }
                if (property.isEncrypted()) {
                    property.setValue(newValue, encrypter);
                    if (!StringUtils.equals(oldValue, newValue)) {
                        // For encrypted properties the change is recorded with a null original
                        // value, so no secret reaches the log. For plain properties the old value
                        // is kept, so "30" changed to "45" logs "from \"30\" to \"45\"".
                        updatedProperties.put(property, null);
                    }
                } else {
                    property.setValue(newValue);
                    if (!StringUtils.equals(oldValue, newValue)) {
                        updatedProperties.put(property, oldValue);
                    }
                }
            } else {
                // Properties that were not posted keep their existing value.
                if (property.isEncrypted()) {
                    // Properties that were not posted are set back to their old value; because of
                    // the normalisation above, a stored "" is written back as null.
                    property.setValue(oldValue, encrypter);
                } else {
                    property.setValue(oldValue);
                }
            }
        }
        
        // The save happens before any logging, so an AdapterException from it leaves no audit
        // lines claiming a change.
        adapter.saveTaskHandler(handler);
        
        logger.info("The \"" + handler.getName() + "\" handler was " +
            (handlerId == null ? "created" : "updated") + " by " + adapter.getIdentityId() + ".");
        // StringUtils.equals treats two nulls as equal, so a new handler with no status on either
        // side logs nothing here.
        if (!StringUtils.equals(handler.getStatus(), existingStatus)) {
            logger.info("The \"" + handler.getName() + "\" handler status was changed " +
                "from \"" + existingStatus + "\" to \"" + handler.getStatus() + "\" by " + 
                adapter.getIdentityId() + ".");
        }
        if (!StringUtils.equals(handler.getSelectionCriterion(), existingSelectionCriterion)) {
            logger.info("The \"" + handler.getName() + "\" handler selection criterion was " +
                "changed from \"" + existingSelectionCriterion + "\" to \"" + 
                handler.getSelectionCriterion() + "\" by " + adapter.getIdentityId() + ".");
        }
        for(Category category : addedCategories) {
            logger.info("The \"" + handler.getName() + "\" handler was added to " + 
                "the \"" + category.getName() + "\" category by " + 
                adapter.getIdentityId() + ".");
        }
        for(Category category : removedCategories) {
            logger.info("The \"" + handler.getName() + "\" handler was removed from " + 
                "the \"" + category.getName() + "\" category by " + 
                adapter.getIdentityId() + ".");
        }
        // updatedProperties is a LinkedHashMap, so the log lines follow the order of
        // handler.getProperties(). For plain properties the new value is read back from the
        // property itself.
        for(Map.Entry<TaskHandlerProperty,String> updatedPropertyEntry : updatedProperties.entrySet()) {
            TaskHandlerProperty property = updatedPropertyEntry.getKey();
            String originalValue = updatedPropertyEntry.getValue();
            if (property.isEncrypted()) {
                logger.info("The \"" + handler.getName() + "\" handler \"" +
                    property.getName() + "\" property was changed by " + 
                    adapter.getIdentityId() + ".  Value not displayed because " +
                    "it is a sensitive property.");
            } else {
                logger.info("The \"" + handler.getName() + "\" handler \"" +
                    property.getName() + "\" property was changed from " +
                    "\"" + originalValue + "\" to " +
                    "\"" + property.getValue() + "\" by " + 
                    adapter.getIdentityId() + ".");
            }
        }
        
        results.put("messageType", "success");
        results.put("message", "Saved handler \"" + handler.getName() + "\".");
        
        return results;
    }
    
    /**
     * Builds the detail view: the handler, duration statistics over its most recent closed tasks
     * and its paused-trigger count. An unknown id raises ResourceNotFoundException.
     */
    public Map<String,Object> showDetails(TaskAdapter adapter, Map<String,String> routeParameters) throws 
        AdapterException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Retrieve the handler to be displayed.
        String handlerId = routeParameters.get("ID");
        // The route ID must parse as a long, or Long.valueOf throws NumberFormatException.
        TaskHandler taskHandler = adapter.retrieveTaskHandler(
            TaskHandler.ID.equalTo(Long.valueOf(handlerId)));
        if (taskHandler == null) {
            throw new ResourceNotFoundException("Unable to retrieve the handler with id #" + handlerId);
        }
        
        // Load the task durations for the last 100 completed tasks that use this handler
        List<Task> tasks = adapter.retrieveTasks(
            Clause.and(
                Task.DEFINITION_ID.equalTo(taskHandler.getDefinitionId()), 
                Task.STATUS.equalTo("Closed"),
                Task.DURATION.notEqualTo(null)
            ),
            Clause.orderBy(Task.UPDATED_AT.descending),
            Clause.limit(100)
        );
        // The task query keeps only closed tasks with a non-null duration, newest first and at
        // most 100, so the unboxing of getDuration below never meets a null.
        List<Integer> taskDurations = new ArrayList<Integer>();
        
        // Initialize max, min, average variables for handler tasks
        Integer taskMinDuration = Integer.MAX_VALUE;
        // The minimum starts at Integer.MAX_VALUE as a sentinel. With no matching tasks it stays
        // at that value, while the maximum and the average stay at 0.
        Integer taskMaxDuration = 0;
        Integer taskAverageDuration = 0;
        Float totalDuration = new Float(0.0F);
        
        // Loop through tasks and add values to list & calculate max, min, average for
        // current handler
        for(Task task : tasks) {
            // Inserting at index 0 reverses the newest-first query order, so the list runs oldest
            // to newest. For example, durations fetched as [5,3,8] are stored as [8,3,5].
            taskDurations.add(0, task.getDuration());
            taskMinDuration = Math.min(taskMinDuration, task.getDuration());
            taskMaxDuration = Math.max(taskMaxDuration, task.getDuration());
            totalDuration += task.getDuration();
        }
        
        // Calculate average value of handler tasks
        if (taskDurations.size() > 0) {
            // The sum is kept as a float so the division is not truncated, and Math.round on a
            // float returns an int. For example, 5+3+8=16 over 3 tasks gives 5.33, rounded to 5.
            taskAverageDuration = Math.round(totalDuration / taskDurations.size());
        }
        
        // Same paused-trigger criteria as the paged list, so this count refers to the same set of
        // triggers.
        Integer pausedTriggersCount = adapter.countTriggers(
            Clause.and(
                // Retrieve triggers with a node id that starts with the handler definition id
                Trigger.NODE_ID.startsWith(taskHandler.getDefinitionId()),
                // Retrieve paused triggers
                Trigger.STATUS.equalTo("Paused"),
                // Retrieve triggers flagged with PausedHandler
                Trigger.FLAGS.like("PausedHandler")
            )
        );

        results.put("handler", taskHandler);
        results.put("taskDurations", taskDurations);
        results.put("taskMinDuration", taskMinDuration);
        results.put("taskMaxDuration", taskMaxDuration);
        results.put("taskAverageDuration", taskAverageDuration);
        results.put("pausedTriggersCount", pausedTriggersCount);
        
        return results;
    }
    
    /**
     * Lists tree XML references whose source type is "Handler" and which the adapter reports as
     * missing.
     */
    public Map<String,Object> listMissing(TaskAdapter adapter) throws AdapterException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Get the missing references for source type of "Handler".
        List<Map<String,Object>> missingHandlers = adapter.retrieveMissingTreeXmlReferencesByType("Handler");
        
        results.put("missingHandlers", missingHandlers);
        
        return results;
    }
    
    /**
     * Summarises where a missing handler definition id is used across trees and routines. No
     * handler lookup is made, since the definition may have no stored handler.
     */
    public Map<String,Object> showMissing(TaskAdapter adapter, String handlerDefinitionId) throws
        AdapterException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Get a list of trees and nodes that use the missing handler.
        List<Map<String,Object>> handlerUsage = adapter.retrieveTreeXmlReferenceUsage(handlerDefinitionId);
        
        // Generate summary statistics
        int totalTrees = 0;
        int totalRoutines = 0;
        int totalNodes = 0;
        // Each usage row must carry an Integer "nodeCount", which is unboxed here. A type of
        // "Tree" counts as a tree and any other value, null included, counts as a routine. For
        // example, rows (Tree,3), (Routine,2), (Tree,1) give 2 trees, 1 routine and 6 nodes.
        for (Map<String,Object> usage : handlerUsage) {
            totalNodes += (Integer)usage.get("nodeCount");
            if ("Tree".equals((String)usage.get("type"))) { totalTrees++; }
            else { totalRoutines++; }
        }
        
        // Add the records.
        results.put("handlerDefinitionId", handlerDefinitionId);
        results.put("handlerUsage", handlerUsage);
        results.put("totalTrees", totalTrees);
        results.put("totalRoutines", totalRoutines);
        results.put("totalNodes", totalNodes);
        
        return results;
    }
    
    /**
     * Like showMissing, but it first resolves the handler by numeric id, raising
     * ResourceNotFoundException if none exists, and also adds the paused-trigger count.
     */
    public Map<String,Object> showUsage(TaskAdapter adapter, Map<String,String> routeParameters) throws 
        AdapterException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Retrieve the handler to be displayed.
        String handlerId = routeParameters.get("ID");
        TaskHandler handler = adapter.retrieveTaskHandler(
            TaskHandler.ID.equalTo(Long.valueOf(handlerId)));
        if (handler == null) {
            throw new ResourceNotFoundException("Unable to retrieve the handler with id #" + handlerId);
        }
        
        // Get a list of trees and nodes that use the handler.
        List<Map<String,Object>> handlerUsage = adapter.retrieveTreeXmlReferenceUsage(handler.getDefinitionId());
        
        // Generate summary statistics
        int totalTrees = 0;
        int totalRoutines = 0;
        int totalNodes = 0;
        // Same tallying as in showMissing: node counts are summed, and rows are split into "Tree"
        // and everything else.
        for (Map<String,Object> usage : handlerUsage) {
            totalNodes += (Integer)usage.get("nodeCount");
            if ("Tree".equals((String)usage.get("type"))) { totalTrees++; }
            else { totalRoutines++; }
        }
        
        Integer pausedTriggersCount = adapter.countTriggers(
            Clause.and(
                // Retrieve triggers with a node id that starts with the handler definition id
                Trigger.NODE_ID.startsWith(handler.getDefinitionId()),
                // Retrieve paused triggers
                Trigger.STATUS.equalTo("Paused"),
                // Retrieve triggers flagged with PausedHandler
                Trigger.FLAGS.like("PausedHandler")
            )
        );

        results.put("handler", handler);
        results.put("handlerUsage", handlerUsage);
        results.put("totalTrees", totalTrees);
        results.put("totalRoutines", totalRoutines);
        results.put("totalNodes", totalNodes);
        results.put("pausedTriggersCount", pausedTriggersCount);
        
        return results;
    }
}
