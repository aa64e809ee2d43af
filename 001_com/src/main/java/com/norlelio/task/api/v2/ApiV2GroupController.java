/*
 * REST handler for the /groups resource. It checks console access, then dispatches on HTTP method
 * and path to list, create, show, update or delete groups, or to add or remove a single member.
 * process copies the group, user and serialization services from the request into fields, so every
 * action method depends on process having run first. In create and update, membership comes from a
 * users array of objects keyed by loginId, each looked up through the user service. Lookups that
 * find nothing raise not-found errors, and successful writes answer 200 with a messageType and
 * message pair.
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
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;
import com.norlelio.task.services.GroupService;
import com.norlelio.task.services.UserService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2GroupController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2GroupController.class);
    /**
     * Base path that starts every route matched in process.
     */
    public static final String RESOURCE_ROUTE = "/groups";

    /* ----------------------------------------------------------------------
     * Class Members
     * ---------------------------------------------------------------------- */

    private GroupService groupService;
    private UserService userService;
    private ApiV2SerializationService serializationService;
    /**
     * JSON body for the current action. Keys come out in the order they are put.
     */
    private final Map<String, Object> response = new LinkedHashMap();


    /* ----------------------------------------------------------------------
     * Public Methods
     * ---------------------------------------------------------------------- */

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Obtain the services used by the resource actions.
        groupService = request.getGroupService();
        userService = request.getUserService();
        serializationService = request.getApiV2SerializationService();

        // Any denial reason from the Groups console policy check stops the request before a route
        // is matched. The reasons are joined one per line into the forbidden error.
        List<String> reasonsForDenial = evaluateKsl(Consoles.GROUPS, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // List / Create
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            list(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            create(request);

        // Delete / Show / Update
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{NAME}")) {
            delete(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{NAME}")) {
            show(request);
        } else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/{ORIGINAL_NAME}")) {
            // The route parameter holds the group's current name because the body may rename it.
            // That old name is handed to the service when saving.
            update(request);

        // Add / Remove User
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{NAME}/users")) {
            addUser(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE
                + "/{NAME}/users/{LOGIN_ID}")) {
            // The member is named by the LOGIN_ID path segment, not by the request body.
            removeUser(request);

        // No routes matched
        } else {
            // Reached for any unmatched method and path pair, for example PATCH /groups.
            throw new NotFoundException("Unknown API call: "
                + request.getMethod()
                + " " + request.getRequestUri());
        }
    }


    /* ----------------------------------------------------------------------
     * Resource Actions
     * ---------------------------------------------------------------------- */
    private void create(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ParseException
    {
        Group group = new Group();
        Map<String,Object> content = request.getBodyJsonContent();
        // The users list is taken out of the body before hydration, so jsonHydrate never sees it.
        // Members are set separately below.
        List<Map<String,Object>> userContent = (List<Map<String, Object>>) content.remove("users");

        groupService.jsonHydrate(group, content);

        // Now that the group has been hydrated, set it's members based on the
        // content provided.
        List<User> users = new ArrayList<User>();
        // A missing users key gives the new group an empty member list. Entries whose loginId
        // matches no user are skipped without error: with [{"loginId":"a"},{"loginId":"zz"}] and
        // only a known, the group gets one member.
        if (userContent != null) {
            for(Map<String,Object> userEntry : userContent) {
                User user = userService.retrieve((String) userEntry.get("loginId"));
                if (user != null) {
                    users.add(user);
                }
            }
        }
        group.setUsers(users);

        // Attempt to create the group
        groupService.create(group);

        LOGGER.info("{API v2} Created group \""
            + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Created group \""
            + group.getName() + "\".");
        request.renderJson(200, response);
    }

    private void delete(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException
    {
        String name = request.getRouteParameter("NAME");
        // The name comes straight from the route. An unknown name fails before anything is
        // deleted.
        Group group = groupService.retrieve(name);
        if (group == null) {
            throw new ResourceNotFoundException("Unable to retrieve the group with name \"" + name + "\"");
        }
        groupService.delete(group);
        LOGGER.info("{API v2} Deleted group \""
            + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Deleted group \""
            + group.getName() + "\".");
        request.renderJson(200, response);
    }

    private void list(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException
    {
        // Track the start time of this request in order to log how long it took.
        long start = System.currentTimeMillis();

        // Log the retrieval of the groups.
        LOGGER.info("{API v2} Retrieving groups" + getOriginatorInfo(request));

        // Configure the pagination parameters and build the KQL clauses that
        // are used for the search.
        Integer limit = 100;
        // Defaults used when the query omits limit or offset. They are also the values echoed back
        // in the response.
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList();

        // Retrieve the limit, and add it to the KQL clauses list.
        if (request.getParameter("limit") != null) {
            try {
                // Non-numeric text such as "ten", or an empty value, makes parseInt throw and
                // becomes a bad request.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a "
                    + "positive whole number", e);
            }
        }
        // A limit clause is always sent, 100 when the parameter is absent. The offset clause is
        // added only when the parameter is given, while the response reports 0 otherwise.
        kqlClauses.add(Clause.limit(limit));

        // Retrieve the offset, and add it to the KQL clauses list if necessary
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a "
                    + "positive whole number", e);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        // Retrieve the list of the groups and track how long it takes.
        long queryStart = System.currentTimeMillis();
        // The clause list is turned into an array for the search call. This step's time is logged
        // separately from the total.
        RecordList<Group> groups = groupService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved groups ({}ms)",queryElapsed);

        // Render the groups
        response.put("count", groups.count());
        // count comes from the search result, while limit and offset repeat the values used for
        // the query.
        response.put("limit", limit);
        response.put("offset", offset);
        // The include parameter, which may be null, is passed unchanged to the serializer.
        response.put("groups", serializationService.toJsonObject(
            groups,
            request.getParameter("include")
        ));
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized groups ({}ms)",elapsed);
        request.renderJson(200, response);
    }

    private void show(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException
    {
        String name = request.getRouteParameter("NAME");

        Group group = groupService.retrieve(name);
        if (group == null) {
            throw new ResourceNotFoundException("Unable to retrieve the group named \"" + name + "\"");
        }

        LOGGER.info("{API v2} Retrieved group \"" + group.getName() + "\""
                + getOriginatorInfo(request));
        // The serialized group's fields are copied to the top level of the response rather than
        // nested under a key.
        response.putAll(serializationService.toJsonObject(
                group,
            request.getParameter("include")
        ));
        request.renderJson(200, response);
    }

    private void update(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException,
            ParseException
    {
        String originalName = request.getRouteParameter("ORIGINAL_NAME");
        // The group is loaded under its current name before the body is parsed, so an unknown name
        // fails first.
        Group group = groupService.retrieve(originalName);
        if (group == null) {
            throw new ResourceNotFoundException("Group \"" + originalName
                + "\" was not found");
        }

        Map<String,Object> content = request.getBodyJsonContent();
        Map<String, Object> groupObject = content;
        // Because groupObject is the same map as content, removing users here also keeps it away
        // from jsonHydrate.
        List<Map<String,Object>> userContent = (List<Map<String, Object>>) groupObject.remove("users");

        // Member list as loaded. It is compared below against the members requested in the body.
        List<User> existingUsers = group.getUsers();
        List<User> addedUsers = new ArrayList<User>();
        List<User> removedUsers = new ArrayList<User>();

        // Hydrate the group with the content passed in.
        groupService.jsonHydrate(group, groupObject);

        // Now that the group has been hydrated, set it's members based on the
        // content provided.
        List<User> appliedUsers = new ArrayList<User>();
        // Without a users key, the group's membership is left as loaded. With an empty array the
        // group gets no members. Unknown loginIds are skipped, as in create.
        if (userContent != null) {
            for(Map<String,Object> userEntry : userContent) {
                User user = userService.retrieve((String) userEntry.get("loginId"));
                if (user != null) {
                    appliedUsers.add(user);
                }
            }
            group.setUsers(appliedUsers);
        }

        // Generate the list of added users
        for(User appliedUser : appliedUsers) {
            // Users are matched by loginId. For example, existing [a, b] and applied [b, c] give
            // added [c].
            boolean member = false;
            for(User existingUser : existingUsers) {
                if (existingUser.getLoginId().equals(appliedUser.getLoginId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                addedUsers.add(appliedUser);
            }
        }

        // Generate the list of removed users
        for(User existingUser : existingUsers) {
            // Matching is the reverse of the loop above: with existing [a, b] and applied [b, c],
            // removed becomes [a].
            boolean member = false;
            for(User appliedUser : appliedUsers) {
                if (existingUser.getLoginId().equals(appliedUser.getLoginId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                removedUsers.add(existingUser);
            }
        }

        // Attempt to update the group
        groupService.update(group, originalName);

        // The log and message use the name after hydration, which may differ from the original
        // name.
        LOGGER.info("{API v2} Updated group \"" + group.getName() + "\""
            + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Updated group \""
            + group.getName() + "\".");
        request.renderJson(200, response);

    }


    /* ----------------------------------------------------------------------
     * User Actions
     * ---------------------------------------------------------------------- */

    private void addUser(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException,
            ParseException
    {
        // Retrieve the group that the user(s) will be added to.
        String name = request.getRouteParameter("NAME");
        Group group = groupService.retrieve(name);
        if (group == null) {
            throw new ResourceNotFoundException("Group \"" + name + "\" was not found");
        }

        // Parse the user login id from the content and attempt to retrieve this
        // user from the API.
        Map<String,Object> content = request.getBodyJsonContent();
        // The body is expected as {"loginId": "..."}. Both a missing key and an unknown user end
        // in a not-found error.
        String loginId = (String) content.get("loginId");
        if (loginId == null) {
            throw new ResourceNotFoundException("User loginId must be provided");
        }
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("User \"" + loginId + "\" was not found");
        }

        // Attempt to add the user to the group
        groupService.addUser(group, user);

        LOGGER.info("{API v2} Added user \"" + loginId + "\" to group \""
            + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Added user \""
            + user.getLoginId() + "\" to group \""
            + group.getName() + "\".");
        request.renderJson(200, response);
    }

    private void removeUser(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException,
            ParseException
    {
        // Retrieve the group and the desired user to remove from the group.
        String name = request.getRouteParameter("NAME");
        Group group = groupService.retrieve(name);
        if (group == null) {
            throw new ResourceNotFoundException("Group \"" + name + "\" was not found");
        }

        // Take the user login id from the route and attempt to retrieve this
        // user from the API.
        String loginId = request.getRouteParameter("LOGIN_ID");
        // The user is resolved before removal, so an unknown login id fails without calling the
        // service.
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("User \"" + loginId + "\" was not found");
        }

        // Attempt to remove the user from the group.
        groupService.removeUser(group, user);

        LOGGER.info("{API v2} Removed user \"" + loginId + "\" from group \""
            + group.getName() + "\""+ getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Removed user \""
            + user.getLoginId() + "\" from group \"" 
            + group.getName() + "\".");
        request.renderJson(200, response);
    }

}
