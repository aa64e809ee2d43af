/*
 * Serves the version 2 REST API for task categories, mapping each HTTP method and route under the
 * categories path to one private handler method. process first copies the category, policy rule,
 * task handler, tree and serialization services off the request into fields, then checks console
 * access, then dispatches; every handler method reads those fields, so they depend on process
 * having run first. Create and full update read lists of handler ids, routine ids and policy rule
 * names from the JSON body and quietly drop any that cannot be found, while the single-item add
 * and remove routes throw not found instead. Listing and show also draw on the engine's integrated
 * categories, which are not read through the category service.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.TaskHandlerService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Subclass of TaskBaseServlet whose process override is the entry point; evaluateKsl and
 * getOriginatorInfo used below come from that base type, and each handler method writes its result
 * into the response map before calling renderJson.
 */
public class ApiV2CategoryController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2CategoryController.class);
    /**
     * Prefix joined with an HTTP method and an optional sub-pattern to build every route string in
     * process, for example "GET /categories/{NAME}".
     */
    public static final String RESOURCE_ROUTE = "/categories";

    // Services
    private CategoryService categoryService;
    /**
     * These service fields are null until process assigns them from the current request, so none
     * of the private handler methods can be called before process.
     */
    private PolicyRuleService policyRuleService;
    private TaskHandlerService handlerService;
    private TreeService treeService;
    private ApiV2SerializationService serializationService;

    // Response content
    private final Map<String, Object> response = new LinkedHashMap<>();

    public ApiV2CategoryController() {
    }

    /**
     * Order matters here: services are set first, then the access check runs before any route is
     * matched, so a denied caller gets a forbidden error even for an unknown route. Routes are
     * tried top to bottom, and the first pattern that matches wins; the brace segments name the
     * route parameters that the handler later reads with getRouteParameter.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {

        categoryService = request.getCategoryService();
        policyRuleService = request.getPolicyRuleService();
        handlerService = request.getTaskHandlerService();
        treeService = request.getTreeService();
        serializationService = request.getApiV2SerializationService();

        // evaluateKsl returns the reasons access to the categories console is refused; any
        // non-empty list stops the request, with the reasons joined by newlines, so reasons "a"
        // and "b" become the message "a\nb".
        List<String> reasonsForDenial = evaluateKsl(Consoles.CATEGORIES, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            list(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            create(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{NAME}")) {
            delete(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{NAME}")) {
            show(request);
        } else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/{ORIGINAL_NAME}")) {
            update(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{NAME}/handlers")) {
            addHandler(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{NAME}/handlers/{DEFINITION_ID}")) {
            removeHandler(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{NAME}/routines")) {
            addRoutine(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{NAME}/routines/{DEFINITION_ID}")) {
            removeRoutine(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{NAME}/policyRules")) {
            addPolicyRule(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{NAME}/policyRules/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            removePolicyRule(request);
        } else {
            // Reached only when no pattern above matched; the message echoes the raw method and
            // request URI.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Builds a new category from the JSON body, attaches whatever handlers, routines and policy
     * rules can be resolved, persists it through the category service and replies 200 with a
     * success message.
     */
    private void create(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, NotFoundException {

        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Creating category{}", getOriginatorInfo(request));

        // Instantiate a category object to add to.
        Category category = new Category();

        // Get the content from the body of the request.
        Map<String, Object> content = request.getBodyJsonContent();
        // Plain reference assignment, so categoryObject and content are the same map and the
        // remove calls below change the parsed body itself.
        Map<String, Object> categoryObject = content;

        // Pull out the handlers, routines and policy rules from the request body.
        List<String> handlerContent = (List<String>) categoryObject.remove("handlers");
        // The body key for routines is "trees"; each remove returns null when the key is absent,
        // and a non-list value there fails the unchecked cast only when the list is later
        // iterated.
        List<String> routineContent = (List<String>) categoryObject.remove("trees");
        List<String> policyRuleContent = (List<String>) categoryObject.remove("policyRules");

        // Hydration runs after the three association keys were removed, so jsonHydrate only sees
        // the plain category fields left in the map.
        categoryService.jsonHydrate(category, categoryObject);

        // If one or more handlers exist, verify they exist and add them
        // to the newly created category.
        List<TaskHandler> appliedHandlers = new ArrayList<>();
        // A null list means the key was absent and the setter is skipped, leaving the new
        // category's default handlers; an empty list still calls the setter with an empty list.
        if (handlerContent != null) {

            // Each id is looked up one at a time; an unknown id is logged and skipped rather than
            // failing the request, so ids ["a", "b"] where only "a" exists attach just handler
            // "a".
            for (String definitionId : handlerContent) {
                TaskHandler handler = handlerService.retrieve(definitionId);
                if (handler == null) {
                    LOGGER.warn("Task Handler with definitionId \"" + definitionId + "\" could not be found.");
                } else {
                    appliedHandlers.add(handler);
                }
            }
            category.setTaskHandlers(appliedHandlers);
        }

        // If one or more routines exist, verify they exist and add them
        // to the newly created category.
        List<Tree> appliedRoutines = new ArrayList<>();
        // Same pattern as handlers, but resolved through the tree service's routine lookup.
        if (routineContent != null) {

            for (String definitionId : routineContent) {
                Tree routine = treeService.retrieveRoutine(definitionId);
                if (routine == null) {
                    LOGGER.warn("Routine with defintiionId \"" + definitionId + "\" could not be found.");
                } else {
                    appliedRoutines.add(routine);
                }
            }
            // Wrapping in a LinkedHashSet keeps the request order while dropping any routine equal
            // to one already added under Tree's equals.
            category.setTrees(new LinkedHashSet<>(appliedRoutines));
        }

        // If one or more policy rules exist, verify they exist and add them
        // to the newly created category.
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();
        if (policyRuleContent != null) {

            for (String policyRuleName : policyRuleContent) {
                // Every name in the list is looked up with this fixed type, so the create body can
                // only attach policy rules of type "Category Access"; the body carries names only.
                String policyRuleType = "Category Access";
                PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
                if (policyRule == null) {
                    LOGGER.warn("Policy Rule with type \"" + policyRuleType + "\" and name \"" + policyRuleName + "\" could not be found.");
                } else {
                    appliedPolicyRules.add(policyRule);
                }
            }
            category.setPolicyRules(appliedPolicyRules);
        }

        // Save the category.
        categoryService.create(category);

        // Populate the response.
        response.put("messageType", "success");
        // The message uses the name as set by jsonHydrate from the body.
        response.put("message", "Created category \"" + category.getName() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Created category \"{}\" ({}ms)", category.getName(), elapsed);

        // Creation also answers with status 200, not a separate created status.
        request.renderJson(200, response);
    }

    /**
     * Deletes a stored category named by the NAME route segment. Only the category service is
     * consulted, so a name that show resolves from the engine's integrated categories is reported
     * as not found here.
     */
    private void delete(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {

        long start = System.currentTimeMillis();
        String name = request.getRouteParameter("NAME");
        LOGGER.info("{API v2} Deleting category \"{}\"{}", name, getOriginatorInfo(request));

        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Unable to retrieve the category with name \"" + name + "\"");
        }

        categoryService.delete(category);

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Deleted category \"" + category.getName() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deleted category \"{}\" ({}ms)", category.getName(), elapsed);

        request.renderJson(200, response);
    }

    /**
     * Returns one page of stored categories, preceded on the first page by the engine's integrated
     * categories, with count, limit and offset echoed back. Paging values come from the limit and
     * offset query parameters as search clauses passed to the category service.
     */
    private void list(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving categories{}", getOriginatorInfo(request));

        RecordList<Category> categories = new RecordList<Category>();

        // Defaults used when the parameters are absent; they are echoed into the response either
        // way, so a bare request reports limit 100 and offset 0.
        Integer limit = 100;
        Integer offset = 0;

        List<Clause> kqlClauses = new ArrayList<Clause>();

        // Integer.parseInt accepts signs, so "-5" parses and is passed on as is, while "abc" or
        // "1.5" raise a bad request error wrapping the NumberFormatException.
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
        }
        // The limit clause is added on every call, with 100 when no limit was given.
        kqlClauses.add(Clause.limit(limit));

        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            // The offset clause is added only when the parameter was supplied, so a request
            // without it sends no offset clause to the search.
            kqlClauses.add(Clause.offset(offset));
        }

        long queryStart = System.currentTimeMillis();
        categories.addAll(categoryService.search(kqlClauses.toArray(new Clause[kqlClauses.size()])));

        // Add in the integrated categories to the category list
        if (offset.equals(0)) {
            List<Category> integratedCategories = new ArrayList<>();
            // Each integrated category is turned into a display copy: its handlers are filtered
            // and sorted, and setTaskHandlers is then called on the copy, not on the category the
            // engine returned.
            request.getEngine().getIntegratedCategories().forEach(category -> {
                // Hide system handlers and sort the rest by name, then definition id
                List<TaskHandler> filteredTaskHandlers = category.getTaskHandlers().stream()
                    .filter(handler -> !handler.getDefinitionId().startsWith("system_start_"))
                    .filter(handler -> !handler.getDefinitionId().startsWith("system_tree_call_"))
                    .filter(handler -> !handler.getDefinitionId().startsWith("system_tree_return_"))
                    .filter(handler -> !handler.getDefinitionId().startsWith("utilities_eval_"))
                    .collect(Collectors.toCollection(ArrayList::new))
                    .stream()
                    .sorted((handler1, handler2) -> {
                        // Orders handlers by name and breaks ties by definition id, so two
                        // handlers both named "Echo" with ids "b_v1" and "a_v1" come out as "a_v1"
                        // then "b_v1".
                        int result = handler1.getName().compareTo(handler2.getName());
                        if (result == 0) {
                            result = handler1.getDefinitionId().compareTo(handler2.getDefinitionId());
                        }
                        return result;
                    })
                    .collect(Collectors.toCollection(ArrayList::new));
                // Any handler whose definition id starts with one of the four prefixes above has
                // already been dropped before the sorted list is set on this copy.
                Category simulatedIntegratedCategory = category.copy();
                simulatedIntegratedCategory.setTaskHandlers(new ArrayList<>(filteredTaskHandlers));
                integratedCategories.add(simulatedIntegratedCategory);
            });
            // Inserting at index 0 puts every integrated category ahead of the stored ones, in the
            // order the engine supplied them.
            categories.addAll(0, integratedCategories);
        }
        // Count is the size of the list actually returned, not a total in the store: with limit
        // 10, ten stored results and three integrated categories, count is 13 while limit still
        // reports 10.
        categories.setCount(categories.size());

        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved categories ({}ms)", queryElapsed);

        // Add contents to the response.
        response.put("count", categories.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The include query parameter is passed straight to the serializer and is null when
        // absent.
        response.put("categories", serializationService.toJsonObject(categories, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized categories ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Looks a category up by the NAME route segment, first among stored categories and then among
     * the engine's integrated categories by exact, case-sensitive name, using the first match. An
     * integrated category found this way is serialized as the engine returns it, without the
     * handler filtering and sorting that list applies.
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {

        long start = System.currentTimeMillis();
        String name = request.getRouteParameter("NAME");
        LOGGER.info("{API v2} Retrieve category \"{}\"{}", name, getOriginatorInfo(request));

        // Retrieve the category
        Category category = categoryService.retrieve(name);
        if (category == null) {

            // Try to retrieve integrated categories
            Optional<Category> optional = request.getEngine().getIntegratedCategories().stream()
                .filter(integratedCategory -> integratedCategory.getName().equals(name))
                .findFirst();

            if (!optional.isPresent()) {
                throw new ResourceNotFoundException("Unable to retrieve the category named \"" + name + "\"");
            } else {
                category = optional.get();
            }
        }

        // Add contents to the response.
        response.putAll(serializationService.toJsonObject(category, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved category ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Replaces a stored category's fields and, for each association key present in the body, its
     * full set of handlers, routines or policy rules, then saves it through the category service
     * under the original name from the route. Association keys missing from the body leave the
     * current associations untouched.
     */
    private void update(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException, NotFoundException {

        long start = System.currentTimeMillis();
        // The route's ORIGINAL_NAME picks the record to load, and the same value is handed to
        // categoryService.update at the end together with the hydrated category.
        String originalName = request.getRouteParameter("ORIGINAL_NAME");
        LOGGER.info("{API v2} Update category \"{}\"{}", originalName, getOriginatorInfo(request));

        // Retrieve the category.
        Category category = categoryService.retrieve(originalName);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + originalName + "\" was not found");
        }

        // Get the content from the body of the request.
        Map<String, Object> content = request.getBodyJsonContent();
        Map<String, Object> categoryObject = content;

        // Pull out the handlers, routines and policy rules from the request body.
        List<String> handlerContent = (List<String>) categoryObject.remove("handlers");
        // As in create, these removes change the body map itself, so jsonHydrate below never sees
        // the association keys.
        List<String> routineContent = (List<String>) categoryObject.remove("trees");
        List<String> policyRuleContent = (List<String>) categoryObject.remove("policyRules");

        // Retrieve the current set of handlers.
        List<TaskHandler> existingHandlers = category.getTaskHandlers();
        List<TaskHandler> addedHandlers = new ArrayList<TaskHandler>();
        List<TaskHandler> removedHandlers = new ArrayList<TaskHandler>();

        // Retrieve the current set of routines.
        List<Tree> existingRoutines = new ArrayList<Tree>(category.getTrees());
        List<Tree> addedRoutines = new ArrayList<Tree>();
        List<Tree> removedRoutines = new ArrayList<Tree>();

        // Retrieve the current set of policy rules.
        List<PolicyRule> existingPolicyRules = category.getPolicyRules();
        List<PolicyRule> addedPolicyRules = new ArrayList<PolicyRule>();
        List<PolicyRule> removedPolicyRules = new ArrayList<PolicyRule>();

        // Hydration writes the remaining body fields onto the loaded category, which starts with
        // its current values.
        categoryService.jsonHydrate(category, categoryObject);

        // If one or more handlers exist, verify they exist and add them
        // to the category.
        List<TaskHandler> appliedHandlers = new ArrayList<>();
        // A present list replaces the category's handlers wholesale with those that resolve, so
        // sending "handlers": [] clears every handler, while omitting the key keeps them; unknown
        // ids are logged and skipped.
        if (handlerContent != null) {
            for (String definitionId : handlerContent) {
                TaskHandler handler = handlerService.retrieve(definitionId);
                if (handler == null) {
                    LOGGER.warn("Task Handler with definitionId \"" + definitionId + "\" could not be found.");
                } else {
                    appliedHandlers.add(handler);
                }
            }
            category.setTaskHandlers(appliedHandlers);
        }

        // Determine the added handlers.
        for (TaskHandler appliedHandler : appliedHandlers) {
            boolean member = false;
            for (TaskHandler existingHandler : existingHandlers) {
                if (existingHandler.getDefinitionId().equals(appliedHandler.getDefinitionId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                addedHandlers.add(appliedHandler);
            }
        }

        // Determine the removed handlers.
        for (TaskHandler existingHandler : existingHandlers) {
            boolean member = false;
            for (TaskHandler appliedHandler : appliedHandlers) {
                if (existingHandler.getDefinitionId().equals(appliedHandler.getDefinitionId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                removedHandlers.add(existingHandler);
            }
        }

        // If one or more routines exist, verify they exist and add them
        // to the category.
        List<Tree> appliedRoutines = new ArrayList<>();
        // Same replacement rule for routines read from the "trees" key, wrapped in a LinkedHashSet
        // to keep order and drop entries equal under Tree's equals.
        if (routineContent != null) {
            for (String definitionId : routineContent) {
                Tree routine = treeService.retrieveRoutine(definitionId);
                if (routine == null) {
                    LOGGER.warn("Routine with defintiionId \"" + definitionId + "\" could not be found.");
                } else {
                    appliedRoutines.add(routine);
                }
            }
            category.setTrees(new LinkedHashSet<>(appliedRoutines));
        }

        // Determine the added routines.
        for (Tree appliedRoutine : appliedRoutines) {
            boolean member = false;
            for (Tree existingRoutine : existingRoutines) {
                if (existingRoutine.getDefinitionId().equals(appliedRoutine.getDefinitionId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                addedRoutines.add(appliedRoutine);
            }
        }

        // Determine the removed routines.
        for (Tree existingRoutine : existingRoutines) {
            boolean member = false;
            for (Tree appliedRoutine : appliedRoutines) {
                if (existingRoutine.getDefinitionId().equals(appliedRoutine.getDefinitionId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                removedRoutines.add(existingRoutine);
            }
        }

        // If one or more policy rules exist, verify they exist and add them
        // to the category.
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();
        // As in create, each name is looked up with the fixed type "Category Access", and a
        // present list replaces every policy rule on the category.
        if (policyRuleContent != null) {
            for (String policyRuleName : policyRuleContent) {
                String policyRuleType = "Category Access";
                PolicyRule rule = policyRuleService.retrieve(policyRuleType, policyRuleName);
                if (rule == null) {
                    LOGGER.warn("Policy Rule with type \"" + policyRuleType + "\" and name \"" + policyRuleName + "\" could not be found.");
                } else {
                    appliedPolicyRules.add(rule);
                }
            }
            category.setPolicyRules(appliedPolicyRules);
        }

        // Determine the added policy rules.
        for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
            boolean member = false;
            for (PolicyRule existingPolicyRule : existingPolicyRules) {
                if (existingPolicyRule.getType().equals(appliedPolicyRule.getType())
                    && existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                addedPolicyRules.add(appliedPolicyRule);
            }
        }

        // Determine the removed policy rules.
        for (PolicyRule existingPolicyRule : existingPolicyRules) {
            boolean member = false;
            for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
                if (existingPolicyRule.getType().equals(appliedPolicyRule.getType())
                    && existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                removedPolicyRules.add(existingPolicyRule);
            }
        }

        // Saves the hydrated category, including any replaced association lists, under the
        // original name read from the route.
        categoryService.update(category, originalName);

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Updated category \"" + category.getName() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Updated category ({}ms)", elapsed);

        request.renderJson(200, response);
    }

    /**
     * Attaches one existing task handler to a stored category. The definitionId comes from the
     * JSON body, and unlike create and update a missing category, missing id or unknown handler
     * each fails the request with a not found error before anything changes.
     */
    private void addHandler(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {

        String name = request.getRouteParameter("NAME");
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + name + "\" was not found");
        }

        // Get the content from the body of the request.
        Map<String, Object> content = request.getBodyJsonContent();

        // The cast raises a ClassCastException if the body holds a non-string value under this
        // key.
        String definitionId = (String) content.get("definitionId");
        if (definitionId == null) {
            throw new ResourceNotFoundException("Handler definitionId must be provided");
        }

        TaskHandler handler = handlerService.retrieve(definitionId);
        if (handler == null) {
            throw new ResourceNotFoundException("Task handler \"" + definitionId + "\" was not found");
        }

        // The category service performs the change; the log line and response below run only after
        // it returns without throwing.
        categoryService.addHandler(category, handler);

        LOGGER.info("{API v2} Added handler \"" + handler.getName() + "\" to the \"" + category.getName() + "\" category" + getOriginatorInfo(request));

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Added task handler \"" + handler.getDefinitionId() + "\" to category \"" + category.getName() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Detaches one task handler from a stored category, taking both the category name and the
     * definition id from the route, so no body is read; both must resolve or a not found error is
     * thrown.
     */
    private void removeHandler(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {

        String name = request.getRouteParameter("NAME");
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + name + "\" was not found");
        }

        String definitionId = request.getRouteParameter("DEFINITION_ID");
        TaskHandler handler = handlerService.retrieve(definitionId);
        if (handler == null) {
            throw new ResourceNotFoundException("Task handler \"" + definitionId + "\" was not found");
        }

        categoryService.removeHandler(category, handler);

        LOGGER.info("{API v2} Removed handler \"" + handler.getName() + "\" from the \"" + category.getName() + "\" category" + getOriginatorInfo(request));

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Removed task handler \"" + handler.getDefinitionId() + "\" from category \"" + category.getName() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Attaches one existing routine, looked up through the tree service by the body's
     * definitionId, to a stored category via categoryService.addTree, failing with not found for a
     * missing category, id or routine.
     */
    private void addRoutine(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {

        String name = request.getRouteParameter("NAME");
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + name + "\" was not found");
        }

        // Get the content from the body of the request.
        Map<String, Object> content = request.getBodyJsonContent();

        String definitionId = (String) content.get("definitionId");
        if (definitionId == null) {
            throw new ResourceNotFoundException("Routine definitionId must be provided");
        }

        Tree routine = treeService.retrieveRoutine(definitionId);
        if (routine == null) {
            throw new ResourceNotFoundException("Routine \"" + definitionId + "\" was not found");
        }

        categoryService.addTree(category, routine);

        LOGGER.info("{API v2} Added routine \"" + routine.getName() + "\" to the \"" + category.getName() + "\" category" + getOriginatorInfo(request));

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Added routine \"" + routine.getDefinitionId() + "\" to category \"" + category.getName() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Detaches one routine from a stored category using the NAME and DEFINITION_ID route segments;
     * both lookups must succeed before categoryService.removeTree is called.
     */
    private void removeRoutine(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {

        String name = request.getRouteParameter("NAME");
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + name + "\" was not found");
        }

        String definitionId = request.getRouteParameter("DEFINITION_ID");
        Tree routine = treeService.retrieveRoutine(definitionId);
        if (routine == null) {
            throw new ResourceNotFoundException("Routine \"" + definitionId + "\" was not found");
        }

        categoryService.removeTree(category, routine);

        LOGGER.info("{API v2} Removed routine \"" + routine.getName() + "\" from the \"" + category.getName() + "\" category" + getOriginatorInfo(request));

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Removed routine \"" + routine.getDefinitionId() + "\" from category \"" + category.getName() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Attaches one policy rule to a stored category. Unlike create and update, both the type and
     * the name come from the body, so any rule type that policyRuleService can retrieve may be
     * attached here.
     */
    private void addPolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {

        String name = request.getRouteParameter("NAME");
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + name + "\" was not found");
        }

        // Get the content from the body of the request.
        Map<String, Object> content = request.getBodyJsonContent();

        String policyRuleType = (String) content.get("type");
        if (policyRuleType == null) {
            throw new ResourceNotFoundException("Policy Rule type must be provided");
        }

        String policyRuleName = (String) content.get("name");
        if (policyRuleName == null) {
            throw new ResourceNotFoundException("Policy Rule name must be provided");
        }

        // The rule is found by the pair of type and name; either part alone does not identify it.
        PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Policy Rule \"" + policyRuleType + " :: " + policyRuleName + "\" was not found");
        }

        categoryService.addPolicyRule(category, policyRule);

        LOGGER.info("{API v2} Added policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" to the \"" + category.getName() + "\" category" + getOriginatorInfo(request));

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Added policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" to category \"" + category.getName() + "\".");

        request.renderJson(200, response);
    }

    /**
     * Detaches one policy rule from a stored category, with the rule's type and name taken from
     * the last two route segments rather than from a body.
     */
    private void removePolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {

        String name = request.getRouteParameter("NAME");
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + name + "\" was not found");
        }

        String policyRuleType = request.getRouteParameter("POLICY_RULE_TYPE");
        String policyRuleName = request.getRouteParameter("POLICY_RULE_NAME");

        // The rule must still exist to be removed; a type and name pair that policyRuleService
        // cannot retrieve ends in not found before the category service is called.
        PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Policy Rule \"" + policyRuleType + " :: " + policyRuleName + "\" was not found");
        }

        categoryService.removePolicyRule(category, policyRule);

        LOGGER.info("{API v2} Removed policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" from the \"" + category.getName() + "\" category" + getOriginatorInfo(request));

        // Populate the response.
        response.put("messageType", "success");
        response.put("message", "Removed policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" from category \"" + category.getName() + "\".");

        request.renderJson(200, response);
    }

}
