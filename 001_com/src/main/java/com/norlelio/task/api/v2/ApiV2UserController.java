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

/**
 * API v2 controller for the users resource.
 */
public class ApiV2UserController extends TaskBaseServlet {
    
    /*----------------------------------------------------------------------------------------------
     * MEMBER VARIABLES
     *--------------------------------------------------------------------------------------------*/
    
    public static final Logger LOGGER;
    
    static {
        LOGGER = LogManager.getLogger(ApiV2UserController.class);
    }
    
    public static final String RESOURCE_ROUTE = "/users";
    
    private GroupService groupService;
    private UserService userService;
    private ApiV2SerializationService serializationService;
    /**
     * LinkedHashMap keeps insertion order, so rendered JSON lists keys as they are put, e.g.
     * "messageType" before "message".
     */
    private final Map<String, Object> response = new LinkedHashMap<>();
    
    
    /*----------------------------------------------------------------------------------------------
     * REQUEST PROCESSING METHODS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * The `process()` method will process authorization concerns, setup commonly needed data, and
     * route the request to the correct locations in the resource controller.
     * 
     * @param request the current request
     * @throws Exception if the request is denied, unknown, or fails to process
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // The services are copied into fields on each request because the action methods read them
        // from the fields, not from the request.
        this.groupService = request.getGroupService();
        this.userService = request.getUserService();
        this.serializationService = request.getApiV2SerializationService();
        
        // Evaluate KS/L groups and return any reasons for denial.
        List<String> reasonsForDenial = evaluateKsl(Consoles.USERS, request);
        // Any non-empty list of reasons denies the whole request with a ForbiddenException before
        // routing, one reason per line in the message.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Route the request based on the path parameters and request method.
        
             if ( request.routeMatches("GET /users"))                      { list(request); }
        else if ( request.routeMatches("POST /users"))                     { create(request); }
        else if ( request.routeMatches("DELETE /users/{LOGIN_ID}"))        { delete(request); }
        else if ( request.routeMatches("GET /users/{LOGIN_ID}"))           { show(request); }
        else if ( request.routeMatches("PUT /users/{ORIGINAL_LOGIN_ID}"))  { update(request); }
        else throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * ACTION METHODS
     *-------------------------------------------------------------------------------------------*/
    
    private void create(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ParseException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Creating user{}", getOriginatorInfo(request));
        
        User user = new User();
        
        // Retrieve any of our special namespaced attributes and remove them so they're not
        // processed as regular core properties.
        Map<String, Object> content = request.getBodyJsonContent();
        // Removing "groups" and "password" here keeps jsonHydrate from seeing them as user
        // properties; a body with no "groups" key yields null.
        List<Map<String, Object>> groupContent = (List)content.remove("groups");
        // A missing or empty password becomes "", so a created user always has a non-null password
        // set.
        String password = StringUtils.defaultIfEmpty((String)content.remove("password"), "");
        
        // Hydrate the object with the remaining content
        userService.jsonHydrate(user, content);
        
        // Refresh the groups the user is in (this actually will just add the existing
        // groups into this object. Groups are not created or updated in this API call)
        List<Group> groups = new ArrayList<>();
        if (groupContent != null) {
            for (Map<String, Object> groupEntry : groupContent) {
                // Groups are looked up by "name" only; names with no matching group are skipped
                // silently and never created.
                Group group = groupService.retrieve((String)groupEntry.get("name"));
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        // Without "groups" in the body the user gets an empty list, not null.
        user.setGroups(groups);
        
        // Set the password on the user object.
        user.setPassword(password);

        // Create the user in the database.
        userService.create(user);
        
        // Construct the response.
        response.put("messageType", "success");
        response.put("message", "Created user \"" + user.getLoginId() + "\".");
        
        // OK, we're done. Log and render success to the user.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Created user \"{}\" ({}ms)", user.getLoginId(), elapsed);
        request.renderJson(200, response);
    }

    private void delete(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        // The parameter name must match the {LOGIN_ID} placeholder in the routes in process().
        String loginId = request.getRouteParameter("LOGIN_ID");
        LOGGER.info("{API v2} Deleting user \"{}\"{}", loginId, getOriginatorInfo(request));
        
        // Retrieve the user.
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("Unable to retrieve the user with loginId "
                + "\"" + loginId + "\"");
        }
        
        // Delete the user we found above.
        userService.delete(user);
        
        // Construct the response.
        response.put("messageType", "success");
        response.put("message", "Deleted user \"" + user.getLoginId() + "\".");
        
        // OK, we're done. Log and render success to the user.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deleted user ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    private void list(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving users{}", getOriginatorInfo(request));
        
        // Set defaults for query parameters
        Integer limit = 100;
        Integer offset = 0;
        
        // Declare our kql query clause list.
        List<Clause> kqlClauses = new ArrayList<>();
        
        // Parse the limit query parameter if present and append a limit clause to our KQL.
        if (request.getParameter("limit") != null) {
            try {
                // Only text Integer.parseInt rejects, such as "abc" or "1.5", turns into a
                // BadRequestException.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
        }
        // The limit clause is always sent, defaulting to 100, while the offset clause is sent only
        // when the parameter is present; the response still reports offset 0 in that case.
        kqlClauses.add(Clause.limit(limit));
        
        // Parse the offset query parameter if present and append an offset clause to our KQL.
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.offset(offset));
        }
        
        // Execute the search based on all the kql clauses.
        RecordList<User> users = userService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        
        // Construct the response.
        response.put("count", users.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The "include" parameter is passed through unchanged and may be null when absent.
        response.put("users", serializationService.toJsonObject(users, request.getParameter("include")));
        
        // OK, we're done. Log and render success to the user.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved users ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    private void show(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieve user{}", getOriginatorInfo(request));
        String loginId = request.getRouteParameter("LOGIN_ID");
        
        // Retrieve the user.
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("Unable to retrieve the user with login ID "
                + "\"" + loginId + "\"");
        }
        
        // Construct the response.
        response.putAll(serializationService.toJsonObject(user, request.getParameter("include")));
        
        // OK, we're done. Log and render success to the user.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved user ({}ms)", elapsed);
        // The user's serialized fields sit at the top level of the response rather than under a
        // key.
        request.renderJson(200, response);
    }

    private void update(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException,
            ParseException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Update user{}", getOriginatorInfo(request));
        // The path carries the original login ID because the body may change loginId; the original
        // is passed to update() so the stored record can still be found.
        String originalLoginId = request.getRouteParameter("ORIGINAL_LOGIN_ID");
        
        // Retrieve the user object with the loginId from the URL so we have data to compare
        // to what we are updating.
        User user = userService.retrieve(originalLoginId);
        if (user == null) {
            throw new ResourceNotFoundException("User \"" + originalLoginId + "\" was not found");
        }
        
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Retrieve any of our special namespaced attributes and remove them so they're not
        // processed as regular core properties.
        Map<String, Object> userObject = content;
        List<Map<String, Object>> groupContent = (List)userObject.remove("groups");
        // Unlike create(), a missing password stays null, which leaves the stored password
        // unchanged below.
        String password = (String)userObject.remove("password");
        
        // We need to keep track of the user's current groups.
        List<Group> existingGroups = user.getGroups();
        
        // Keep track of the groups passed in the content minus the groups that are already applied
        // to the user. This way we know what groups are new.
        List<Group> addedGroups = new ArrayList<>();
        
        // Keep track of the groups the user has applied minus the groups passed in the content. This
        // way we know what groups were removed for the given user.
        List<Group> removedGroups = new ArrayList<>();
        
        // Hydrate the user with the remaining content.
        userService.jsonHydrate(user, userObject);
        
        // Refresh the groups the user is in.
        List<Group> appliedGroups = (groupContent != null)
            ? new ArrayList<>() : new ArrayList<>(existingGroups);
        // Without "groups", appliedGroups starts as a copy of existingGroups, so both diffs below
        // come out empty and memberships stay as they are; an explicit empty list removes every
        // group.
        if (groupContent != null) {
            // Loop through the groups and add them to the appliedGroups list.
            for (Map<String, Object> groupEntry : groupContent) {
                Group group = groupService.retrieve((String)groupEntry.get("name"));
                if (group != null) {
                    appliedGroups.add(group);
                }
            }        
            
            // Groups on the user object are replaced only when "groups" was sent.
            user.setGroups(appliedGroups);
        }
        // Loop through the list of appliedGroups and compare them with the existingGroups. Any of
        // the applied groups not found in the existingGroups should be added to the addedGroups
        // list. This data will be passed to the adapter to add the new user group associations.
        for (Group appliedGroup : appliedGroups) {
            // Groups are compared by name, not by equals(). Example: existing [a, b] and sent [b,
            // c] give addedGroups [c] and removedGroups [a].
            boolean hasGroup = false;
            for (Group existingGroup : existingGroups) {                    
                if (existingGroup.getName().equals(appliedGroup.getName())) {
                    hasGroup = true;
                    break;
                }
            }
            if (!hasGroup) {
                addedGroups.add(appliedGroup);
            }
        }
        
        // Loop through the list of existingGroups and compare them with the appliedGroups. Any of
        // the existing groups not found in the appliedGroups should be added to the removedGroups
        // list. This data will be passed to the adapter to remove old user group associations.
        for (Group existingGroup : existingGroups) {
            boolean hasGroup = false;
            for (Group appliedGroup : appliedGroups) {                   
                if (existingGroup.getName().equals(appliedGroup.getName())) {
                    hasGroup = true;
                    break;
                }
            }
            if (!hasGroup) {
                removedGroups.add(existingGroup);
            }
        }
        
        // If a password was provided then set it on the user object.
        if (password != null) user.setPassword(password);
        
        // Update the user using the new user object and the originalLoginId
        userService.update(user, originalLoginId, addedGroups, removedGroups);
        
        // Construct the response.
        response.put("messageType", "success");
        response.put("message", "Updated user \"" + user.getLoginId() + "\".");
        
        // OK, we're done. Log and render success to the user.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Updated user \"{}\" ({}ms)", user.getLoginId(), elapsed);
        request.renderJson(200, response);
    }
    
}
