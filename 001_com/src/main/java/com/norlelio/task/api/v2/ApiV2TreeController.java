/*
 * Serves the version 2 HTTP API for trees and routines. `process` takes the category, source root,
 * tree and serialization services from the request and refuses the call when the console access
 * check returns any reasons. It then sends the call to exactly one private handler, chosen by
 * method and route. On success each handler loads or builds a `Tree` through those services, fills
 * the shared `response` map and renders it as JSON with status 200. Title and GUID lookups go
 * through helpers that turn a missing tree into a `ResourceNotFoundException`. Updates that
 * replace the tree's definition first compare a client-supplied version ID with the tree's commit
 * index.
 */
package com.norlelio.task.api.v2;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.StaleRecordException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.TreeJsonFormat;
import com.norlelio.task.models.TreeXmlFormat;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.SourceRootService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Relies on `evaluateKsl` and `getOriginatorInfo` inherited through `TaskBaseServlet`;
 * `getOriginatorInfo` is appended to log lines to say who made the call.
 */
public class ApiV2TreeController extends TaskBaseServlet {

    /**
     * Messages carry a "{API v2}" prefix: info level records who did what to which tree, and debug
     * level records elapsed milliseconds.
     */
    public static final Logger LOGGER = LogManager.getLogger(ApiV2TreeController.class);
    public static final String RESOURCE_ROUTE = "/trees";

    /**
     * These four fields are assigned at the start of every `process` call, and the handlers read
     * them from here rather than from the request, so they must be set before any dispatch.
     */
    private CategoryService categoryService;
    private SourceRootService sourceRootService;
    private TreeService treeService;
    private ApiV2SerializationService serializationService;
    /**
     * One map per controller instance that handlers add keys to before passing it to `renderJson`;
     * being a `LinkedHashMap`, the keys keep the order in which handlers put them, e.g. count,
     * limit, offset, trees in `list`.
     */
    private final Map<String,Object> response = new LinkedHashMap<String,Object>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Assigned before the access check and routing because every handler below depends on
        // these fields being populated for this request.
        categoryService = request.getCategoryService();
        sourceRootService = request.getSourceRootService();
        treeService = request.getTreeService();
        serializationService = request.getApiV2SerializationService();

        // Asks the inherited access check about the trees console; an empty list means allowed,
        // and any non-empty list rejects the call with all reasons joined by newlines as the
        // message.
        List<String> reasonsForDenial = evaluateKsl(Consoles.TREES, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // The patterns are tried top to bottom and only the first match runs, so fixed paths such
        // as `/trees/missing` and the `/trees/guid/...` forms are tested before the `{TITLE}`
        // patterns that could otherwise take them.
        if (request.routeMatches("GET /trees")) {
            list(request);
        } else if (request.routeMatches("GET /trees/missing")) {
            listMissing(request);
        } else if (request.routeMatches("GET /trees/guid/{TREE_GUID}")) {
            showByGuid(request);
        } else if (request.routeMatches("DELETE /trees/guid/{TREE_GUID}")) {
            deactivateByGuid(request);
        } else if (request.routeMatches("PUT /trees/guid/{TREE_GUID}")) {
            updateByGuid(request);
        } else if (request.routeMatches("POST /trees")) {
            createOrUpload(request);
        } else if (request.routeMatches("GET /trees/{TITLE}")) {
            show(request);
        } else if (request.routeMatches("GET /trees/{TITLE}/export")) {
            export(request);
        } else if (request.routeMatches("POST /trees/{TITLE}/clone")) {
            clone(request);
        } else if (request.routeMatches("POST /trees/{TITLE}/restore")) {
            restore(request);
        } else if (request.routeMatches("DELETE /trees/{TITLE}")) {
            deactivate(request);
        } else if (request.routeMatches("PUT /trees/{TITLE}")) {
            update(request);
        } else if (request.routeMatches("GET /trees/{DEFINITION_ID}/usage")) {
            showUsage(request);
        } else if (request.routeMatches("GET /trees/{TITLE}/counts")) {
            showRunAndErrorCounts(request);
        } else {
            // Reached only when no pattern matched; the message echoes the HTTP method and request
            // URI so the caller sees exactly which call was unknown.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Copies the tree named by the `TITLE` route parameter to a new source, group and name taken
     * from the JSON body, creates it as a separate record, and returns the serialized copy.
     */
    private void clone(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            BadRequestException, ParseException, ResourceNotFoundException {
        // Get the tree object that the response will be generated off of
        Tree tree = retrieve(request);

        // The lookup runs before the body is read, so a missing source tree is reported even when
        // the body would also be invalid.
        LOGGER.info("{API v2} Cloning the \"" + tree.getTitle() + "\" " + tree.getType()
            + getOriginatorInfo(request));

        // Get the request attributes from the content
        LinkedHashMap<String,Object> content = request.getBodyJsonContent();

        // Set the new source
        String newSource = (String)content.get("sourceName");
        // `isBlank` treats null, empty and whitespace-only values alike, so an absent `sourceName`
        // key and `"  "` both keep the original tree's source.
        if (StringUtils.isBlank(newSource)) {
            // The original's source is used by its name here; below it is looked up again by that
            // name, so the fallback path still needs the source to resolve.
            newSource = tree.getSourceRoot().getName();
        }

        // Set the new group
        String newGroup = (String)content.get("sourceGroup");
        // Same fallback as the source: a blank `sourceGroup` keeps the original tree's group.
        if (StringUtils.isBlank(newGroup)) {
            newGroup = tree.getSourceGroup();
        }

        // Set the new name
        String newName = (String)content.get("name");
        // Same fallback again: a blank `name` keeps the original name, so at least one of the
        // three parts must differ for the copy to be accepted.
        if (StringUtils.isBlank(newName)) {
            newName = tree.getName();
        }

        // Set the new title based on the parameters from the request content
        String newTitle = newSource + " :: " + newGroup + " :: " + newName;
        // The title is built as source :: group :: name. For example, cloning "S :: G :: N" with
        // an empty body yields "S :: G :: N" and is rejected. Because the comparison ignores case,
        // "s :: g :: n" is rejected too.
        if (tree.getTitle().equalsIgnoreCase(newTitle)) {
            throw new BadRequestException("Cannot clone a tree to the same title.");
        }

        // The target source must exist; this is checked before `clone()` and `create`, so a bad
        // source name leaves nothing behind.
        SourceRoot sourceRoot = sourceRootService.retrieve(newSource);
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the \"" + newSource + "\" source");
        }

        Tree clonedTree = tree.clone();

        // Set platform item type and id
        String platformItemType = (String)content.get("platformItemType");
        // Both platform item values are set straight from the body, so when the keys are absent
        // the copy gets null for them.
        String platformItemId = (String)content.get("platformItemId");
        clonedTree.setPlatformItemType(platformItemType);
        clonedTree.setPlatformItemId(platformItemId);

        // Set status
        if (content.containsKey("status")) {
            clonedTree.setStatus((String)content.get("status"));
        } else {
            clonedTree.setStatus(tree.getStatus());
        }

        // Set the new name
        clonedTree.setName(newName);

        // Set the new source group
        clonedTree.setSourceGroup(newGroup);

        // Set the new source root
        clonedTree.setSourceRoot(sourceRoot);

        // Sync name changes
        clonedTree.updateNameInDefinition(newName);

        // If it's a routine, give it a new definition ID and update it in the task definition
        String newDefinitionId = (String)content.get("definitionId");
        // Only routines get a new definition ID. Without one in the body it is the old ID with the
        // current epoch milliseconds appended: old ID "rt" at millis 123 becomes "rt123".
        if (tree.isRoutine()) {
            if (StringUtils.isBlank(newDefinitionId)) {
                newDefinitionId = tree.getDefinitionId() + System.currentTimeMillis();
            }
            clonedTree.setDefinitionId(newDefinitionId);
            // Pushes the new definition ID into the copy's definition, passing back the copy's own
            // routine inputs and outputs so they are carried over unchanged.
            clonedTree.setRoutineTaskInDefinition(newDefinitionId, clonedTree.getRoutineInputs(), clonedTree.getRoutineOutputs());
        }

        // Create this new tree
        treeService.create(clonedTree);

        // Build the response json
        response.put("tree", serializationService.toJsonObject(clonedTree, request.getEngine(), request.getParameter("include")));
        response.put("messageType", "success");
        response.put("message", "Cloned " + tree.getType() + " \"" + tree.getTitle() + "\" to \"" + clonedTree.getTitle() + "\"");
        // The success message names both the source title and the new title so the caller can see
        // where the copy landed.
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Marks the tree named by the `TITLE` route parameter inactive through the tree service and
     * answers with a message only, without the tree itself.
     */
    private void deactivate(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        // The timer starts before the lookup, so the logged duration covers both retrieval and
        // deactivation.
        long start = System.currentTimeMillis();
        Tree tree = retrieve(request);

        LOGGER.info("{API v2} Deactivating the \"{}\" {}{}", tree.getTitle(), tree.getType(),
                getOriginatorInfo(request));

        treeService.deactivate(tree);

        response.put("messageType", "success");
        response.put("message", "Deactivated " + tree.getType() + " \"" + tree.getTitle() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deactivated the \"{}\" {} in ({}ms)", tree.getTitle(), tree.getType(), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Returns `tree.toExportFormat()` under the `tree` key; unlike the show handlers, it ignores
     * the `include` parameter.
     */
    private void export(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        long start = System.currentTimeMillis();
        Tree tree = retrieve(request);

        LOGGER.info("{API v2} Exporting the \"{}\" {}{}", tree.getTitle(), tree.getType(), getOriginatorInfo(request));

        response.put("tree", tree.toExportFormat());

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Exported the \"{}\" {} in ({}ms)", tree.getTitle(), tree.getType(), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Lists trees with paging, filters and ordering taken from query parameters. It builds KQL
     * clauses in the order limit, offset, AND-filter, order, and runs one search.
     */
    private void list(TaskActionRequest request) throws AdapterException, BadRequestException,
            AuthenticatorException {

        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving trees{}", getOriginatorInfo(request));

        // Optional paging parameters
        Integer limit = 100;
        Integer offset = 0;

        // Search and ordering clause variables
        List<Clause> kqlClauses = new ArrayList<>();
        List<Expression> searchExpressions = new ArrayList<>();
        List<String> errorMessages = new ArrayList<>();

        // Define sets used to check for multiple present parameters that are mutually exclusive.
        Set<String> exclusiveGroupParameters = new HashSet<>(Arrays.asList("group","group[]", "groupFragment"));
        Set<String> exclusiveNameParameters = new HashSet<>(Arrays.asList("name","name[]", "nameFragment"));

        // Ensure that only one of the "exclusive parameters" is used
        if (Sets.intersection(request.getParameters().keySet(), exclusiveGroupParameters).size() > 1) {
            errorMessages.add("Only one of the \"group\", \"group[]\", or \"groupFragment\" parameters may be used. " +
                    "Note that multiple \"group[]\" parameters may be used.");
        }
        if (Sets.intersection(request.getParameters().keySet(), exclusiveNameParameters).size() > 1) {
            errorMessages.add("Only one of the \"name\", \"name[]\", or \"nameFragment\" parameters may be used. " +
                    "Note that multiple \"name[]\" parameters may be used.");
        }

        // Check for a limit param and set the limit
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                errorMessages.add("The limit parameter must be a positive whole number.");
            }
        }
        // The limit clause is always added, so every search is capped (100 by default), while the
        // offset clause is added only when the parameter was sent.
        kqlClauses.add(Clause.limit(limit));
        // Check for an offset param and set the offset
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                errorMessages.add("The offset parameter must be a positive whole number.");
            }
            kqlClauses.add(Clause.offset(offset));
        }

        // If there are any errors, report them
        if (!errorMessages.isEmpty()) {
            throw new BadRequestException(StringUtils.join(errorMessages, " "));
        }

        // Check which of the expected parameters are present and add an
        // expression for each of them to the search expressions array.
        if (request.getParameter("source") != null) {
            searchExpressions.add(Tree.SOURCE_ROOT_NAME.equalTo(request.getParameter("source")));
        }
        // Add an "equalTo" or "in" search for group
        if (request.getParameter("group") != null) {
            searchExpressions.add(Tree.SOURCE_GROUP.equalTo(request.getParameter("group")));
        } else if(request.getParameter("group[]") != null) {
            List<String> groups = request.getParameters("group[]");
            // One value becomes `equalTo` and several become `in`: `group[]=a&group[]=b` gives
            // SOURCE_GROUP in [a, b]. An empty list adds no expression at all.
            if (groups.size() == 1) {
                searchExpressions.add(Tree.SOURCE_GROUP.equalTo(groups.get(0)));
            } else if (groups.size() > 1) {
                searchExpressions.add(Tree.SOURCE_GROUP.in(groups));
            }
        } else if (request.getParameter("groupFragment") != null) {
            // A fragment becomes a `like` expression on the group, as opposed to the exact matches
            // above.
            searchExpressions.add(Tree.SOURCE_GROUP.like(request.getParameter("groupFragment")));
        }
        // Add an "equalTo" or "in" search for name
        if (request.getParameter("name") != null) {
            searchExpressions.add(Tree.NAME.equalTo(request.getParameter("name")));
        } else if(request.getParameter("name[]") != null) {
            List<String> names = request.getParameters("name[]");
            if (names.size() == 1) {
                searchExpressions.add(Tree.NAME.equalTo(names.get(0)));
            } else if (names.size() > 1) {
                searchExpressions.add(Tree.NAME.in(names));
            }
        } else if (request.getParameter("nameFragment") != null) {
            searchExpressions.add(Tree.NAME.like(request.getParameter("nameFragment")));
        }
        // The remaining filters are each exact matches on one tree attribute and may be combined
        // freely.
        if (request.getParameter("ownerEmail") != null) {
            searchExpressions.add(Tree.OWNER_EMAIL.equalTo(request.getParameter("ownerEmail")));
        }
        if (request.getParameter("status") != null) {
            searchExpressions.add(Tree.STATUS.equalTo(request.getParameter("status")));
        }
        if (request.getParameter("type") != null) {
            searchExpressions.add(Tree.TYPE.equalTo(request.getParameter("type")));
        }
        if (request.getParameter("platform_item_id") != null) {
            searchExpressions.add(Tree.PLATFORM_ITEM_ID.equalTo(request.getParameter("platform_item_id")));
        }
        if (request.getParameter("platform_item_type") != null) {
            searchExpressions.add(Tree.PLATFORM_ITEM_TYPE.equalTo(request.getParameter("platform_item_type")));
        }
        if (request.getParameter("event") != null) {
            searchExpressions.add(Tree.EVENT.equalTo(request.getParameter("event")));
        }

        // Only add the "AND" expression to the clauses if it will contain any search parameters.
        if (!searchExpressions.isEmpty()) {
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }

        Order customOrder = new Order();
        // If orderBy parameters were provided in the request, traverse them
        // and prepend them to the clause.
        if (request.getParameter("orderBy") != null) {
            // Assuming comma-separated list of parameter names
            String[] orderByFieldNames = request.getParameter("orderBy").split(",");

            if (orderByFieldNames.length > 0) {
                // Reverse iterate over order parameter names and prepend them so
                // they encode the correct sorting priority.
                for (int i = (orderByFieldNames.length - 1); i >= 0; i--) {
                    String orderByFieldName = orderByFieldNames[i].trim();

                    // Names are resolved against the `Tree` model's fields. An unknown name is
                    // only logged and skipped, so a typo falls back silently rather than failing
                    // the request.
                    Field field = BaseModel.getField(Tree.class, orderByFieldName);
                    if (field == null) {
                        LOGGER.warn("Unknown {} field: {}", Tree.class.getSimpleName(), orderByFieldName);
                    } else {
                        // The one `direction` parameter applies to every listed field. Only
                        // "desc", in any case, gives descending order; any other value or none
                        // gives ascending.
                        String direction = request.getParameter("direction");
                        customOrder.prepend("desc".equalsIgnoreCase(direction) ? field.descending : field.ascending);
                    }
                }
            }
        }
        // When no `orderBy` was given, or every name was unknown, the model's default sort order
        // is used, so results always have a defined order.
        if (!customOrder.getSortItems().isEmpty()) {
            kqlClauses.add(customOrder);
        } else {
            // Add default order if no order parameters were supplied
            kqlClauses.add(new Order(Tree.DEFAULT_SORT_ORDER));
        }

        // Run the search
        long queryStart = System.currentTimeMillis();
        // The clause list is turned into an array in the order it was built: limit, optional
        // offset, optional AND filter, then order.
        RecordList<Tree> trees = treeService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved trees in ({}ms)", queryElapsed);

        // Prepare and render the response
        response.put("count", trees.count());
        // The limit and offset echoed back are the parsed values, or the defaults when the
        // parameters were absent.
        response.put("limit", limit);
        response.put("offset", offset);

        // Include the requested tree information (definition)
        response.put("trees", serializationService.toJsonObject(trees, request.getEngine(), request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized trees in ({}ms)", elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Reports routines found missing by the tree service, passing it the request's task adapter;
     * no parameters are read.
     */
    private void listMissing(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving missing routines" + getOriginatorInfo(request));

        response.put("missingRoutines", treeService.listMissing(request.getTaskAdapter()));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved missing routines in ({}ms)", elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Reactivates a deactivated tree identified by its title. The lookup bypasses the session
     * filter that normally hides deactivated trees.
     */
    private void restore(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            BadRequestException, ParseException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        String title = request.getRouteParameter("TITLE");

        LOGGER.info("{API v2} Restoring the \"{}\" tree{}", title, getOriginatorInfo(request));

        // Titles take the form source :: group :: name: "S :: G :: N" splits into [S, G, N], while
        // "S :: N" gives two parts and is rejected. Splitting uses the exact separator with its
        // spaces.
        List<String> titleParts = Splitter.on(" :: ").splitToList(title);

        if (titleParts == null || titleParts.size() != 3) {
            throw new BadRequestException("Invalid tree title: \"" + title + "\"");
        }

        String sourceName = titleParts.get(0);
        String sourceGroup = titleParts.get(1);
        String treeName = titleParts.get(2);

        // The source is resolved by name because the search below filters on the source root's ID
        // rather than its name.
        SourceRoot sourceRoot = sourceRootService.retrieve(sourceName);

        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the \"" + sourceName + "\" source");
        }

        // Setup filtering expression to only return one deactivated tree
        // The tree may have been deactivated multiple times so find the most recently updated one
        Expression expression = Clause.and(
                Tree.SOURCE_ROOT_ID.equalTo(sourceRoot.getId()),
                Tree.SOURCE_GROUP.equalTo(sourceGroup),
                Tree.NAME.equalTo(treeName)
        );
        // Newest update first with a limit of 1, so when the same title was deactivated several
        // times, only the most recently updated record is restored.
        Clause orderBy = Clause.orderBy(Tree.UPDATED_AT.descending);
        Clause limit = Clause.limit(1);

        // The `DeactivatedExclude` filter is turned off on the adapter's session before searching;
        // without this, deactivated trees would not be found and nothing could be restored.
        request.getTaskAdapter().getSession().disableFilter("DeactivatedExclude");
        RecordList<Tree> trees = treeService.search(expression, orderBy, limit);

        if (trees.count() > 0) {
            Tree tree = trees.get(0);

            // An already active tree is not updated and still gets a success answer, so repeating
            // a restore is harmless.
            if (!tree.getActive()) {
                tree.setActive(true);
                treeService.update(tree);
                response.put("messageType", "success");
                response.put("message", "Restored " + tree.getType() + " \"" + tree.getTitle() + "\".");
            } else {
                response.put("messageType", "success");
                response.put("message", tree.getType() + " \"" + tree.getTitle() + "\" is already active.");
            }

            // The filter is turned back on with `value` true before rendering, so later queries in
            // the same session hide deactivated trees again.
            request.getTaskAdapter().getSession().enableFilter("DeactivatedExclude").setParameter("value", true);

            long elapsed = System.currentTimeMillis() - start;
            LOGGER.debug("{API v2} Restored the \"{}\" tree in ({}ms)", title, elapsed);

            request.renderJson(HttpServletResponse.SC_OK, response);
        } else {
            // The not-found branch also turns the filter back on before throwing.
            request.getTaskAdapter().getSession().enableFilter("DeactivatedExclude").setParameter("value", true);

            throw new ResourceNotFoundException("Unable to retrieve the \"" + title + "\" tree");
        }
    }

    /**
     * Renders one tree found by the `TITLE` route parameter. `putAll` places the tree's serialized
     * fields at the top level of the response, not under a `tree` key.
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        long start = System.currentTimeMillis();
        // Both timers start together: `queryElapsed` covers only the lookup, while `elapsed` also
        // includes serialization.
        long queryStart = System.currentTimeMillis();

        Tree tree = retrieve(request);

        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved the \"{}\" {} ({}ms)", tree.getTitle(), tree.getType(), queryElapsed);

        // Use the include parameter to decide what additional details to render
        response.putAll(serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized the \"{}\" {} ({}ms)", tree.getTitle(), tree.getType(), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Same as `show`, but the tree is looked up by the `TREE_GUID` route parameter, and only the
     * lookup time is logged.
     */
    private void showByGuid(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        long queryStart = System.currentTimeMillis();

        Tree tree = retrieveByGuid(request.getRouteParameter("TREE_GUID"));

        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved the \"{}\" {} ({}ms)", tree.getTitle(), tree.getType(), queryElapsed);

        // Use the include parameter to decide what additional details to render
        response.putAll(serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));

        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Unlike `deactivate`, this also returns the serialized tree under `tree`, after the
     * deactivation has been applied.
     */
    private void deactivateByGuid(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        long start = System.currentTimeMillis();

        Tree tree = retrieveByGuid(request.getRouteParameter("TREE_GUID"));

        LOGGER.info("{API v2} Deactivating the \"{}\" {}{}", tree.getTitle(), tree.getType(),
                getOriginatorInfo(request));

        treeService.deactivate(tree);

        response.put("tree", serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));
        response.put("messageType", "success");
        response.put("message", "Deactivated " + tree.getType() + " \"" + tree.getTitle() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deactivated the \"{}\" {} in ({}ms)", tree.getTitle(), tree.getType(), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Adds run and error counts for the tree to the response. The tree's ID and the current time
     * are passed to the tree service, which computes them.
     */
    private void showRunAndErrorCounts(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException, BadRequestException {
        long start = System.currentTimeMillis();
        Tree tree = retrieve(request);

        LOGGER.info("{API v2} Retrieving run and error counts for the \"" + tree.getTitle() + "\" " + tree.getType()
                + getOriginatorInfo(request));

        response.putAll(treeService.generateRunsAndErrorsCounts(request.getTaskAdapter(), tree.getId(), new Date()));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved run and error counts for the \"{}\" {} ({}ms)", tree.getTitle(),
                tree.getType(), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);

    }

    /**
     * The route parameter is passed straight to the tree service as a routine definition ID; no
     * tree is looked up first, so an unknown ID is left for the service to handle.
     */
    private void showUsage(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            BadRequestException {
        long start = System.currentTimeMillis();
        String definitionId = request.getRouteParameter("DEFINITION_ID");

        LOGGER.info("{API v2} Showing usage for routine \"" + definitionId + "\"" + getOriginatorInfo(request));

        response.putAll(treeService.showUsage(request.getTaskAdapter(), definitionId));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved usage for routine \"{}\" ({}ms)", definitionId, elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);

    }

    /**
     * Starts the timer before the lookup, so the duration that `updateTree` logs includes
     * retrieval.
     */
    private void update(TaskActionRequest request) throws AuthenticatorException, AdapterException,
            ResourceNotFoundException, BadRequestException, ParseException {
        long start = System.currentTimeMillis();
        Tree tree = retrieve(request);

        updateTree(request, tree, start);
    }

    /**
     * Same as `update`, but finds the tree by GUID; both then share `updateTree`.
     */
    private void updateByGuid(TaskActionRequest request) throws AuthenticatorException, AdapterException,
            ResourceNotFoundException, BadRequestException, ParseException {
        long start = System.currentTimeMillis();
        Tree tree = retrieveByGuid(request.getRouteParameter("TREE_GUID"));

        updateTree(request, tree, start);
    }

    /**
     * Helper function to update a tree from a request and tree
     */
    private void updateTree(TaskActionRequest request, Tree tree, long start) throws AdapterException,
            AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException,
            StaleRecordException {

        // Every special key below is removed from `content`, so the map later handed to
        // `jsonHydrate` holds only the remaining plain attributes.
        Map<String,Object> content = request.getBodyJsonContent();

        String source = (String)content.remove("sourceName");
        List<String> categoryNames = (List<String>)content.remove("categories");
        List<Map<String,Object>> inputs = (List<Map<String,Object>>)content.remove("inputs");
        List<Map<String,Object>> outputs = (List<Map<String,Object>>)content.remove("outputs");
        String treeXml = (String)content.remove("treeXml");
        Map<String,Object> treeJson = (Map<String,Object>)content.remove("treeJson");
        String versionId = (String)content.remove("versionId");

        // Sending both definition forms is refused before anything on the tree changes.
        if (treeXml != null && treeJson != null) {
            throw new IllegalArgumentException("Only one of the two parameters can be provided: " +
                    "treeJson, treeXml");
        }

        // Applies the plain attributes first, so the name, owner email and type used further down
        // already reflect this request.
        treeService.jsonHydrate(tree, content);

        // The version check runs only when the definition itself is being replaced. A request
        // without `versionId` skips it inside `validateCommitIndex`.
        if (treeXml != null || treeJson != null) {
            validateCommitIndex(request.getTaskAdapter(), tree, versionId);
        }

        String updatedTreeXml = null;
        if (treeJson != null) {
            // If the tasks taskDefinition isn't included in the treeJSON
            // take the existing definition and set it into the Tree model json
            // before converting to XML
            Map existingJson = TreeJsonFormat.toJsonObject(tree.getXml());
            if (!treeJson.containsKey("taskDefinition")
                    && existingJson.containsKey("taskDefinition")) {
                treeJson.put("taskDefinition", existingJson.get("taskDefinition"));
            }
            // Convert the json content into a structured XML document and apply
            // the updates to the tree instance.
            TreeXmlFormat xmlFormat = new TreeXmlFormat(treeJson);
            updatedTreeXml = xmlFormat.toString();
        }
        // Raw XML has its connector expressions escaped before use. Since both forms cannot be
        // present, at most one of these two branches sets `updatedTreeXml`.
        if (treeXml != null) {
            updatedTreeXml = Tree.escapeConnectorExpressions(treeXml);
        }
        if (updatedTreeXml != null) {
            tree.setXml(updatedTreeXml);
        }

        // If the tree is not a routine, remove the routine task, otherwise update the routine parameters.
        if (tree.getType().equals("Tree")) {
            tree.removeRoutineTaskFromDefinition();
        } else {
            // If the input parameter isn't present, use the parameters from the definition.
            String[] routineParameters;
            // No `inputs` key means the existing subtree parameters are re-serialized and kept. A
            // present list replaces them, and an empty list leaves zero parameters.
            if (inputs == null) {
                List<Tree.SubtreeParameter> subtreeParameters = tree.getSubtreeParameters();
                routineParameters = new String[subtreeParameters.size()];
                int i = 0;
                for (Tree.SubtreeParameter subtreeParameter : subtreeParameters) {
                    routineParameters[i] = subtreeParameter.toXml();
                    i++;
                }
            } else {
                routineParameters = new String[inputs.size()];
                int i = 0;
                for (Map<String,Object> input : inputs) {
                    // Each input map supplies name, description, default value and required, cast
                    // straight to the expected types, so a JSON `required` must be a boolean or
                    // null.
                    routineParameters[i] = new Tree.SubtreeParameter(
                            (String)input.get("name"),
                            (String)input.get("description"),
                            (String)input.get("defaultValue"),
                            (Boolean)input.get("required")).toXml();
                    i++;
                }
            }
            // If the output parameter isn't present, use the results from the definition.
            String[] routineResults;
            // Outputs follow the same rule as inputs: absent keeps the current results, a present
            // list replaces them.
            if (outputs == null) {
                List<Tree.SubtreeResult> subtreeResults = tree.getSubtreeResults();
                routineResults = new String[subtreeResults.size()];
                int i = 0;
                for (Tree.SubtreeResult subtreeResult : subtreeResults) {
                    routineResults[i] = subtreeResult.toXml();
                    i++;
                }
            } else {
                routineResults = new String[outputs.size()];
                int i = 0;
                for (Map<String,Object> output : outputs) {
                    routineResults[i] = new Tree.SubtreeResult(
                            (String) output.get("name"),
                            (String) output.get("description")
                    ).toXml();
                    i++;
                }
            }
            // Sets the parameters and/or results on the task definition.
            tree.setRoutineTaskInDefinition(tree.getDefinitionId(), routineParameters, routineResults);
        }

        // Sync name changes from the tree to the task definition
        tree.updateNameInDefinition(tree.getName());
        // Sync the ownerEmail
        tree.updateProcessOwnerEmailInDefinition(tree.getOwnerEmail());

        // Set the SourceRoot attribute based on the specified source name.
        if (source != null) {
            SourceRoot sourceRoot = sourceRootService.retrieve(source);
            if (sourceRoot == null) {
                throw new ResourceNotFoundException("Unable to retrieve the \"" + source + "\" source");
            }
            tree.setSourceRoot(sourceRoot);
        }

        // Set the Category attribute based on the specified category names.
        if (categoryNames != null) {
            List<Category> updatedCategoryList = new ArrayList<>();
            List<Category> existingCategories = tree.getCategories();

            for (String categoryName : categoryNames) {
                // Reuse a matching category that is already assigned to the tree
                // before retrieving it through the category service.
                Category category = null;

                // Categories already on the tree are matched by exact name and reused; only names
                // not already assigned are fetched from the category service.
                for (Category existingCategory : existingCategories) {
                    if (existingCategory.getName().equals(categoryName)) {
                        category = existingCategory;
                        break;
                    }
                }

                // If the category wasn't found in the existing categories list,
                // retrieve it.
                if (category == null) {
                    category = categoryService.retrieve(categoryName);
                }

                updatedCategoryList.add(category);
            }

            tree.setCategories(updatedCategoryList);
        }

        // Save the updated tree.
        treeService.update(tree);

        response.put("tree", serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));
        response.put("messageType", "success");
        response.put("message", "Updated " + tree.getType() + " \"" + tree.getTitle() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Updated the \"{}\" {}{} ({}ms)", tree.getTitle(), tree.getType(),
                getOriginatorInfo(request), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Handles a POST whose JSON body has `title`: it copies that existing tree into a new record,
     * optionally with a new name, definition ID, status or definition.
     */
    private void updateToNew(TaskActionRequest request, Map<String,Object> bodyContent) throws AdapterException,
            AuthenticatorException, BadRequestException, ResourceNotFoundException, StaleRecordException {
        long start = System.currentTimeMillis();

        // `title` and the two definition keys are removed from the body, while `name` and
        // `definitionId` are only read.
        String title = (String)bodyContent.remove("title");
        String name = (String)bodyContent.get("name");
        String definitionId = (String)bodyContent.get("definitionId");
        String treeXml = (String)bodyContent.remove("treeXml");
        Map<String,Object> treeJson = (Map<String,Object>)bodyContent.remove("treeJson");

        if (treeXml != null && treeJson != null) {
            throw new IllegalArgumentException("Only one of the two parameters can be provided: " +
                    "treeJson, treeXml");
        }

        // The title lookup throws not-found when no tree has that title.
        Tree existingTree = retrieve(title);

        // Ensure the tree exists before creating a copy of it.
        if (existingTree == null) {
            throw new ResourceNotFoundException(
                    "The \"" + title + "\" tree could not be found.");
        }

        // Clone the existing tree as the base of the new tree.
        Tree newTree = existingTree.clone();

        // If a new status is provided, set that on the new tree, otherwise
        // copy the one from the existing tree.
        if (bodyContent.containsKey("status")) {
            newTree.setStatus((String)bodyContent.get("status"));
        } else {
            newTree.setStatus(existingTree.getStatus());
        }

        // Use the treeXml parameter directly as the tree xml.
        if (treeXml != null) {
            newTree.setXml(Tree.escapeConnectorExpressions(treeXml));
        }

        // Convert the structured JSON content into XML and assign to the
        // tree instance.
        if (treeJson != null) {
            TreeXmlFormat xmlFormat = new TreeXmlFormat(treeJson);
            newTree.setXml(xmlFormat.toString());
        }

        // If no name was provided, generate one based on the existing 'name' value
        Long ts = System.currentTimeMillis();
        if (name == null || name.trim().equals("")) {
            name = newTree.getName() + " - " + ts;
        }

        // Set the name on the tree.
        newTree.setName(name);
        // Sync name changes
        newTree.updateNameInDefinition(name);

        // Every type other than "Tree" gets a definition ID, either the one from the body or one
        // generated from the source's ID.
        if (!"Tree".equals(newTree.getType())) {
            // If no definitionId is provided, we attempt to create one using the old one
            // as a base. We create the new using the current timestamp.
            if (definitionId == null || definitionId.trim().equals("")) {
                definitionId = newTree.getDefinitionId() + "_v" + ts;
            }
            // Set the definitionId on the tree.
            newTree.setDefinitionId(definitionId);
        }

        // Save that new tree.
        treeService.create(newTree);

        response.put("tree", serializationService.toJsonObject(newTree, request.getEngine(), request.getParameter("include")));
        response.put("messageType", "success");
        response.put("message", "Created " + newTree.getType() + " \"" + newTree.getTitle() + "\""
                + " from \"" + existingTree.getTitle() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Created the \"{}\" {} from {}{} ({}ms)", newTree.getTitle(), newTree.getType(),
                existingTree.getTitle(), getOriginatorInfo(request), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Sends a POST to one of four creation paths depending on its content type and body keys.
     */
    private void createOrUpload(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            BadRequestException, IOException, ResourceNotFoundException {
        // If the request is a multipart mime request
        if (ServletFileUpload.isMultipartContent(request.getServletRequest())) {
            // Use the content in the request as the tree package
            uploadFromFile(request);
        }
        /*
        * If the content type is JSON then we might be creating a new tree
        * based on an existing one, for this we need to check for the title of
        * the source tree.
        */
        else if (request.getServletRequest().getContentType().toLowerCase().contains("application/json")) {
            Map<String,Object> bodyContent;
            // Parse the JSON content
            try {
                bodyContent = request.getBodyJsonContent();
            } catch(ParseException e) {
                throw new BadRequestException("The body content was not valid JSON.", e);
            }

            // If the JSON content contains a contentUrl then upload from the URL
            if (bodyContent.containsKey("contentUrl")) {
                uploadFromUrl(request, bodyContent);
            }

            // Else if the JSON content contains a title then copy that tree
            else if (bodyContent.containsKey("title")) {
                updateToNew(request, bodyContent);
            }

            // Otherwise just create a blank tree with the passed in options
            else if (bodyContent.containsKey("sourceName") || bodyContent.containsKey("name")) {
                create(request, bodyContent);
            }

            // Otherwise assume this isn't a valid request
            else {
                throw new BadRequestException("Invalid data, please read the API " +
                        "documentation and try again.");
            }
        }
        else {
            // Any other content type is refused, with the two accepted forms spelled out in the
            // message.
            throw new BadRequestException("Must use either \"multipart/form-data\" content type " +
                    "with a field named \"content\" to identity the tree file, or use the " +
                    "\"application/json\" content type with a body property named" +
                    " \"contentUrl\" to identify the location of the tree URL.");
        }
    }

    /**
     * Builds a new tree from the JSON body, validating source, status and type and filling in
     * defaults for status, type, GUID and group before saving.
     */
    private void create(TaskActionRequest request, Map<String,Object> bodyContent) throws AdapterException,
            AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();

        LOGGER.info("{API v2} Request to create a tree{}", getOriginatorInfo(request));

        // The check is on key presence, so sending both keys is refused even when one of them is
        // null.
        if (bodyContent.containsKey("treeXml") && bodyContent.containsKey("treeJson")) {
            throw new BadRequestException("Only one of the two parameters can be provided: " +
                    "treeJson, treeXml");
        }

        String guid = (String)bodyContent.get("guid");
        String sourceName = (String)bodyContent.get("sourceName");
        String sourceGroup = (String)bodyContent.get("sourceGroup");
        String name = (String)bodyContent.get("name");
        String notes = (String)bodyContent.get("notes");
        String status = (String)bodyContent.get("status");
        String platformItemId = (String)bodyContent.get("platformItemId");
        String platformItemType = (String)bodyContent.get("platformItemType");
        String event = (String)bodyContent.get("event");

        // A missing status defaults to "Active", which is then validated like any supplied value.
        if (status == null) {
            status = "Active";
        }

        Map<String,Object> treeJson = null;
        // `treeJson` must be a JSON object; a string or array in that key is refused rather than
        // cast.
        if (bodyContent.containsKey("treeJson")) {
            Object treeJsonContent = bodyContent.get("treeJson");
            if (treeJsonContent instanceof Map) {
                treeJson = ((Map<String,Object>)treeJsonContent);
            } else {
                throw new BadRequestException("The treeJson property must be a JSON object.");
            }
        }
        String treeXml = (String)bodyContent.get("treeXml");

        // Name and source name are required, and whitespace-only values count as blank.
        if (name == null || name.trim().equals("")) {
            throw new BadRequestException("The name cannot be blank");
        }
        if (sourceName == null || sourceName.trim().equals("")) {
            throw new BadRequestException("The sourceName cannot be blank");
        }

        // Lookup the source root based on the incoming name.
        SourceRoot sourceRoot = request.getSourceRootService().retrieve(sourceName);

        // Ensure that the specified source name was valid
        if (sourceRoot == null) {
            throw new BadRequestException("\"" + sourceName + "\" is not a valid source name.");
        }

        // Check the newly specified status value to ensure it is valid.
        if (!Tree.Status.getValues().contains(status)) {
            throw new BadRequestException("The status must be one of: " + Joiner.on(", ")
                    .join(Tree.Status.getValues()));
        }

        // If the type appears in the payload use that value, otherwise attempt to resolve
        // its value by checking the values of the source and group attributes.
        String type = (String)bodyContent.get("type");
        // With no `type` given, it is inferred from "-" markers. Source "-" with group "-" gives
        // "Global Routine", any other source with group "-" gives "Local Routine", and everything
        // else gives "Tree". A null group compares unequal to "-", so it yields "Tree".
        if (type == null) {
            if ("-".equals(sourceName) && "-".equals(sourceGroup)) {
                type = "Global Routine";
            } else if (!"-".equals(sourceName) && "-".equals(sourceGroup)) {
                type = "Local Routine";
            } else {
                type = "Tree";
            }
        }

        if (!Tree.Type.getValues().contains(type)) {
            throw new BadRequestException("The type must be one of: " + Joiner.on(", ")
                    .join(Tree.Type.getValues()));
        }

        // If no GUID has been provided, generate a new one.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }

        // A missing group falls back to the GUID, so a tree created without one gets a group equal
        // to its GUID. Type inference above already ran with the null group.
        if (sourceGroup == null) {
            sourceGroup = guid;
        }

        Tree tree = new Tree(sourceRoot, sourceGroup, name);

        tree.setOwnerEmail((String)bodyContent.get("ownerEmail"));
        tree.setNotes(notes);
        tree.setStatus(status);
        tree.setType(type);
        tree.setGuid(guid);
        tree.setPlatformItemId(platformItemId);
        tree.setPlatformItemType(platformItemType);
        tree.setEvent(event);

        if (treeJson != null) {
            TreeXmlFormat treeXmlFormat = new TreeXmlFormat(treeJson);
            tree.setXml(treeXmlFormat.toString());
        }

        // Raw XML is parsed, and only the node at `/tree/taskTree` is kept and escaped as the
        // tree's definition.
        if (treeXml != null) {
            Document document = XmlUtils.buildDocument(treeXml);
            String definitionXml = XmlUtils.toString((Node)XmlUtils.query(document, "/tree/taskTree", XPathConstants.NODE));
            tree.setXml(Tree.escapeConnectorExpressions(definitionXml));
        }

        // If the new routine is of type 'Global Routine' or 'Local Routine',
        // parse the input and output parameters from the JSON content and set
        // them and the definitionId on the tree instance.
        if ("Global Routine".equals(type)
                || "Local Routine".equals(type)) {
            // Ensure the defintionId is provided, and if it is set the values.
            String definitionId = (String)bodyContent.get("definitionId");
            if (definitionId == null || definitionId.trim().equals("")) {
                throw new BadRequestException("The definitionId cannot be blank for a " + type);
            }
            // Builds the list of routine input parameters.
            List<String> inputsList = Collections.EMPTY_LIST;
            if (bodyContent.containsKey("inputs")) {
                inputsList = ((List<Map<String,Object>>)bodyContent.get("inputs")).stream()
                    .map(inputContentMap -> {
                        // `required` is read leniently: null gives false, and anything else goes
                        // through `String.valueOf` and `Boolean.valueOf`. So `true` and "TRUE"
                        // give true, while "yes" or 1 give false.
                        Object requiredValue = inputContentMap.get("required");
                        Boolean isRequired = (requiredValue == null)
                                ? Boolean.FALSE
                                : Boolean.valueOf(String.valueOf(requiredValue));
                        return tree.buildRoutineParameter(
                                inputContentMap.get("name"),
                                inputContentMap.get("description"),
                                isRequired,
                                inputContentMap.get("defaultValue"));
                    })
                    .collect(Collectors.toCollection(ArrayList::new));
            }
            // Builds the list of routine output parameters.
            List<String> outputsList = Collections.EMPTY_LIST;
            if (bodyContent.containsKey("outputs")) {
                outputsList = ((List<Map<String,Object>>)bodyContent.get("outputs")).stream()
                    .map(outputContentMap -> tree.buildRoutineResult(
                        outputContentMap.get("name"),
                        outputContentMap.get("description")))
                    .collect(Collectors.toCollection(ArrayList::new));
            }

            // Set the inputs and outputs created above on the new tree.
            String[] inputs = (inputsList.isEmpty()) ? null : inputsList.toArray(new String[0]);
            String[] outputs = (outputsList.isEmpty()) ? null : outputsList.toArray(new String[0]);

            tree.setDefinitionId(definitionId);
            tree.setRoutineTaskInDefinition(definitionId, inputs, outputs);
        }

        // All categories are fetched once and matched by exact name. Names with no match are
        // dropped silently instead of failing the request.
        if (bodyContent.containsKey("categories")) {
            List<Category> existingCategories = request.getCategoryService().search();
            List<Category> categories = new ArrayList<>();
            ((List<String>)bodyContent.get("categories")).stream().forEach(categoryName -> {
                Category category = existingCategories.stream()
                        .filter(cat -> cat.getName().equals(categoryName))
                        .findFirst()
                        .orElse(null);
                if (category != null) {
                    categories.add(category);
                }
            });
            tree.setCategories(categories);
        }

        treeService.create(tree);

        response.put("tree", serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));
        response.put("messageType", "success");
        response.put("message", "Created " + tree.getType() + " \"" + tree.getTitle() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.info("{API v2} Created the \"{}\" {} in ({}ms)", tree.getTitle(), tree.getType(), elapsed);
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Uploads a tree package from the multipart field named "content". The `force` parameter, when
     * "true" in any case, lets the upload overwrite an existing tree.
     */
    private void uploadFromFile(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            BadRequestException, IOException {
        long start = System.currentTimeMillis();

        LOGGER.info("{API v2} Request to upload a tree from a file{}", getOriginatorInfo(request));

        Tree tree = null;
        try {
            // Upload the tree from the "content" field, passing the force parameter as the overwrite flag
            tree = treeService.upload("content", "true".equalsIgnoreCase(request.getParameter("force")));

            // The tree is uploaded
            response.put("tree", serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));
            response.put("messageType", "success");
            response.put("message", "Uploaded " + tree.getType() + " \"" + tree.getTitle() + "\".");

            long elapsed = System.currentTimeMillis() - start;
            LOGGER.info("{API v2} Uploaded the \"{}\" {} in ({}ms)", tree.getTitle(), tree.getType(), elapsed);
            request.renderJson(HttpServletResponse.SC_OK, response);
        } catch (RecordValidationException e) {
            throw new BadRequestException("The content in tree file was invalid: " + e.getMessage(), e);
        } catch (TreeService.DuplicateTreeException e) {
            throw new BadRequestException(e.getMessage() + " Use the 'force=true' parameter to update the tree.", e, "uniqueness_violation");
        } catch (Exception e) {
            String message = "The \"content\" parameter must be used to identify the tree file.";
            if (e.getCause() != null) {
                message = e.getCause().getMessage();
            }
            throw new BadRequestException(message, e);
        }
    }

    /**
     * Downloads a tree package from the `contentUrl` in the body into the work directory, then
     * uploads it like a file.
     */
    private void uploadFromUrl(TaskActionRequest request, Map<String,Object> bodyContent) throws AdapterException,
            AuthenticatorException, BadRequestException, IOException {
        long start = System.currentTimeMillis();

        LOGGER.info("{API v2} Request to upload a tree from a URL{}", getOriginatorInfo(request));

        // The key is known to exist, since `createOrUpload` checked it, but its value may still be
        // null.
        if (bodyContent.get("contentUrl") == null) {
            throw new BadRequestException("The \"contentUrl\" property must be used to identify" +
                    " the URL to the tree file.");
        } else {
            String url = (String)bodyContent.get("contentUrl");

            // Validate that the URL is a properly formed URL
            try {
                URL validUrl = new URL(url);
                // Only protocols starting with "http" are accepted, so http and https pass while
                // ftp or file are turned into a bad request by the catch below.
                if (!validUrl.getProtocol().startsWith("http")) {
                    throw new MalformedURLException(url);
                }
                LOGGER.info("{API v2} Uploading tree/routine from URL: " + validUrl.toString());
            } catch (MalformedURLException e) {
                LOGGER.info("{API v2} Tried to upload a tree/routine from an invalid URL: " + url);
                throw new BadRequestException("Tried to upload a tree/routine from an invalid URL: " + url);
            }

            // Retrieve the tree/routine from the URL
            CloseableHttpClient proxyHttp = HttpClients.createDefault();
            HttpGet proxyRequest = new HttpGet(url);
            HttpEntity treeEntity;
            CloseableHttpResponse proxyResponse;

            // attempt to execute the created proxy request and keep the response entity
            try {
                // A network failure becomes a bad request carrying the I/O error message.
                proxyResponse = proxyHttp.execute(proxyRequest);
                treeEntity = proxyResponse.getEntity();
            } catch (IOException e) {
                //throw an exception if we cant retrieve
                LOGGER.info("{API v2} Error uploading tree/routine from URL: " + e.getMessage());
                throw new BadRequestException("Error uploading tree/routine from URL: " + e.getMessage());
            }

            // once the tree is retrieved get the filename
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            // Build the file path based on the work directory
            String workPath = request.getConfiguration().getDataDirectory() + File.separator + "work";
            Path filePath = Paths.get(workPath + File.separator + fileName);

            // Create a work file to store the tree package.
            File treeFile = filePath.toAbsolutePath().normalize().toFile();
            // Tree upload parameter is overwrite so we are reinterpreting it as force in this context
            boolean forceOverwrite = "true".equalsIgnoreCase(request.getParameter("force"));

            // The downloaded body is written to the work file before that file is passed to
            // `upload`, and try-with-resources closes the stream when the block exits.
            try (FileOutputStream os = new FileOutputStream(treeFile)) {
                // Write the downloaded content to the work file
                treeEntity.writeTo(os);
                // Pass in the work file and overwrite parameter
                Tree tree = treeService.upload(treeFile, forceOverwrite);

                // The tree is uploaded
                response.put("tree", serializationService.toJsonObject(tree, request.getEngine(), request.getParameter("include")));
                response.put("messageType", "success");
                response.put("message", "Uploaded " + tree.getType() + " \"" + tree.getTitle() + "\".");

                long elapsed = System.currentTimeMillis() - start;
                LOGGER.info("{API v2} Uploaded the \"{}\" {} in ({}ms)", tree.getTitle(), tree.getType(), elapsed);
                request.renderJson(HttpServletResponse.SC_OK, response);
            } catch (RecordValidationException e) {
                throw new BadRequestException("The content in tree file was invalid: " + e.getMessage(), e);
            } catch (TreeService.DuplicateTreeException e) {
                throw new BadRequestException(e.getMessage() + " Use the 'force=true' parameter to update the tree.", e, "uniqueness_violation");
            }
        }
    }

    /**
     * Reads the `TITLE` route parameter and delegates to the title lookup below.
     */
    private Tree retrieve(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        return retrieve(request.getRouteParameter("TITLE"));
    }

    /**
     * Turns a null result from the tree service into not-found, so callers can use the returned
     * tree without a null check.
     */
    private Tree retrieve(String title) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        Tree tree = treeService.retrieve(title);
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the \"" + title + "\" tree");
        }
        return tree;
    }

    /**
     * GUID counterpart of the title lookup, with the same not-found rule.
     */
    private Tree retrieveByGuid(String guid) throws AdapterException, AuthenticatorException,
            ResourceNotFoundException {
        Tree tree = treeService.retrieveByGuid(guid);
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree by \"" + guid + "\" GUID.");
        }
        return tree;
    }

    /**
     * The commit index can be provided to throw a stale record exception when the
     * user submits an update based on an outdated commit index.
     *
     * This prevents users from overwriting the updates recently committed
     * by others.
     *
     * @param adapter - The task adapter used for logging purposes.
     * @param tree - The tree instance
     * @param versionIdString - The provided commit index
     * @throws BadRequestException
     * @throws StaleRecordException
     */
    private void validateCommitIndex(TaskAdapter adapter, Tree tree, String versionIdString) throws BadRequestException, StaleRecordException {
        // Without a version ID the optimistic check is skipped, so such updates always overwrite.
        if (versionIdString == null) {
            return;
        }

        Long versionId;
        try {
            // A non-numeric version ID is refused as a bad request rather than treated as a
            // mismatch.
            versionId = Long.valueOf(versionIdString);
        } catch (NumberFormatException e) {
            throw new BadRequestException("The versionId provided was not in the expected format.", e);
        }

        // Any difference from the stored commit index counts as stale; the request is refused
        // rather than merged.
        if (!tree.getCommitIndex().equals(versionId)) {
            // Milliseconds since the tree was last updated, used only to word the error message.
            Long elapsedTime = (new Date().getTime() - tree.getUpdatedAt().getTime());

            String duration;
            // Short gaps are shown in milliseconds: 250 gives "250 milliseconds". Longer ones are
            // spelled out in words with leading and trailing zero units dropped: 65000 gives "1
            // minute 5 seconds".
            if (elapsedTime < 1000) {
                duration = DurationFormatUtils.formatDuration(elapsedTime, "S' milliseconds'");
            } else {
                duration = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
            }

            String message = "The " + tree.getTitle() + " " + tree.getType().toLowerCase(Locale.ENGLISH) + " was updated "
                    + duration + " ago by " + tree.getUpdatedBy() + ".";
            // The log line adds the caller's identity from the adapter, which the client-facing
            // message leaves out.
            LOGGER.info("Tree version mismatch. {} failed to update the {} {} because it was updated {} ago by {}.",
                    adapter.getIdentityId(), tree.getTitle(), tree.getType().toLowerCase(Locale.ENGLISH), duration, tree.getUpdatedBy());

            throw new StaleRecordException(message);
        }
    }
}
