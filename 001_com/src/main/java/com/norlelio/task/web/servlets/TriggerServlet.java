/*
 * Lets an authenticated console user act on deferred tasks and paused triggers named in the URL.
 * It can show a deferred task by its token, record an Update or Complete trigger for that task, or
 * move a Paused trigger to Unpaused. process picks the action from the servlet path prefix and the
 * route and checks the RUNS console with evaluateKsl. It then calls one of the public helpers,
 * which take the TaskAdapter and parameter maps directly and return a result map for a JSP or a
 * JSON response. Update and Complete requests only save a new Trigger record with status New,
 * copied from the matching task.
 */
package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class TriggerServlet extends TaskBaseServlet {
    private static final Logger logger = LogManager.getLogger(TriggerServlet.class);

    /**
     * An anonymous caller is passed to request.authenticate, and no action runs. Authorization
     * happens per branch, both against the RUNS console.
     */
    @Override
    public void process(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, BadRequestException, ResourceNotFoundException {

        Identity identity = request.getIdentity();
        if (identity == null) {
            request.authenticate();
        } else {
            // Matching is by prefix on the servlet path, so the route part after these prefixes is
            // matched separately by routeMatches.
            boolean isUpdateTaskRequest = request.getServletPath().startsWith("/app/update-deferred-task");
            boolean isCompleteTaskRequest = request.getServletPath().startsWith("/app/complete-deferred-task");
            boolean isTaskActionRequest = isUpdateTaskRequest || isCompleteTaskRequest;
            boolean isUnpauseRequest = request.getServletPath().startsWith("/app/unpause-trigger");
            if (isTaskActionRequest) {
                List<String> reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
                if (reasonsForDenial.size() > 0) {
                    request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
                } else {
                    // GET requests show a JSP built from the task, and POST requests create a
                    // trigger and answer with JSON. A path that matches no route here renders
                    // nothing from this method.
                    if (isUpdateTaskRequest && request.routeMatches("GET /{TOKEN}")) {
                        Map<String,Object> attributes = showDeferredTask(request.getTaskAdapter(), request.getRouteParametersMap());
                        request.setAttributes(attributes);
                        request.renderJsp("/WEB-INF/app/consoles/triggers/updateTask.jsp");
                    } else if (isUpdateTaskRequest && request.routeMatches("POST /{TOKEN}")) {
                        Map<String, Object> response = updateDeferredTask(request.getTaskAdapter(), request.getRouteParametersMap(), request.getParameters(),request.getRemoteAddress());
                        request.renderJson(response);
                    } else if (isCompleteTaskRequest && request.routeMatches("GET /{TOKEN}")) {
                        Map<String,Object> attributes = showDeferredTask(request.getTaskAdapter(), request.getRouteParametersMap());
                        request.setAttributes(attributes);
                        request.renderJsp("/WEB-INF/app/consoles/triggers/completeTask.jsp");
                    } else if (isCompleteTaskRequest && request.routeMatches("POST /{TOKEN}")) {
                        Map<String, Object> response = completeDeferredTask(request.getTaskAdapter(), request.getRouteParametersMap(), request.getParameters(),request.getRemoteAddress());
                        request.renderJson(response);
                    }
                }
            } else if (isUnpauseRequest) {
                List<String> reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
                if (reasonsForDenial.size() > 0) {
                    request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
                } else {
                    // Only POST is handled for unpausing, and other methods render nothing here.
                    if (request.routeMatches("POST /{ID}")) {
                        Map<String, Object> response = unpauseTrigger(request.getTaskAdapter(), request.getRouteParametersMap());
                        request.renderJson(response);
                    }
                }
            }
        }
    }
    
    /**
     * Looks up the task whose TOKEN equals the route's TOKEN value and returns it under "task",
     * which process copies into request attributes for the JSP. An unknown token throws
     * ResourceNotFoundException.
     */
    public Map<String,Object> showDeferredTask(TaskAdapter adapter,
        Map<String,String> routeParameters) throws AdapterException, ResourceNotFoundException {

        Map<String,Object> results = new LinkedHashMap<String,Object>();
        String token = routeParameters.get("TOKEN");
                
        Task task = adapter.retrieveTask(Task.TOKEN.equalTo(token));
        if (task == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using token \""+token+"\".");
        }
        
        results.put("task", task);
        
        return results;
    }

    /**
     * Records a request to update a waiting deferred task, using the "message" form field. It
     * checks that a task exists for the route token, builds a trigger from that task, saves it,
     * and returns a confirmation message together with the saved trigger as JSON.
     */
    public Map<String,Object> updateDeferredTask(TaskAdapter adapter, Map<String,String> routeParameters,
        Map<String,String[]> requestParameters, String sourceIpAddress) throws AdapterException, ResourceNotFoundException {

        Map<String,Object> results = new LinkedHashMap<String,Object>();
        String token = routeParameters.get("TOKEN");
                
        Task task = adapter.retrieveTask(Task.TOKEN.equalTo(token));
        if (task == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using token: "+token);
        }
        
        // The raw String[] request parameters are turned into a ParameterMap, and the message
        // value is read from it as a String.
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String message = (String)parameters.get("message");
        
        // The trigger copies the execution, loop index and node id and name from the task, so it
        // points at the same step of the same run. Action "Update" and status "New" describe what
        // is requested.
        Trigger trigger = new Trigger();
        trigger.setAction("Update");
        trigger.setExecution(task.getExecution());
        trigger.setLoopIndex(task.getLoopIndex());
        trigger.setMessage(message);
        trigger.setNodeId(task.getNodeId());
        trigger.setNodeName(task.getNodeName());
        trigger.setOriginator("CONSOLE by "+adapter.getIdentityId()+" from "+sourceIpAddress);
        trigger.setStatus("New");
        trigger.setToken(token);
        adapter.saveTrigger(trigger);
        
        logger.info("A trigger to update the \""+task.getNodeName()+
            "\" deferred task on run #"+task.getExecution().getId()+" of \""+
            task.getTree().getTitle()+"\" was created by "+adapter.getIdentityId()+".");
        
        results.put("message", "Updated the \""+task.getNodeName()+"\" deferred task.");
        // The trigger is converted after saving, so the JSON reflects whatever saveTrigger set on
        // it.
        results.put("trigger", adapter.toJsonObject(trigger));
        return results;
    }
    
    /**
     * Works like updateDeferredTask but creates a "Complete" trigger. It also carries the
     * "results" form field in addition to the message.
     */
    public Map<String,Object> completeDeferredTask(TaskAdapter adapter,
        Map<String,String> routeParameters, Map<String,String[]> requestParameters, String sourceIpAddress) 
                throws AdapterException, ResourceNotFoundException, BadRequestException {

        Map<String,Object> results = new LinkedHashMap<String,Object>();
        String token = routeParameters.get("TOKEN");
                
        Task task = adapter.retrieveTask(Task.TOKEN.equalTo(token));
        if (task == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree using token \""+token+"\".");
        }
        
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String triggerMessage = (String)parameters.get("message");
        String triggerResults = (String)parameters.get("results");
        
        Trigger trigger = new Trigger();
        trigger.setAction("Complete");
        trigger.setExecution(task.getExecution());
        trigger.setLoopIndex(task.getLoopIndex());
        trigger.setMessage(triggerMessage);
        trigger.setNodeId(task.getNodeId());
        trigger.setNodeName(task.getNodeName());
        trigger.setOriginator("CONSOLE by "+adapter.getIdentityId()+" from "+sourceIpAddress);
        trigger.setResults(triggerResults);
        trigger.setStatus("New");
        trigger.setToken(token);

        // A RecordValidationException from saving is rethrown as BadRequestException with the same
        // message and cause. The other AdapterException failures propagate unchanged.
        try {
            adapter.saveTrigger(trigger);
        } catch (RecordValidationException e) {
            throw new BadRequestException(e.getMessage(),e);
        }
        
        logger.info("A trigger to complete the \""+task.getNodeName()+
            "\" deferred task on run #"+task.getExecution().getId()+" of \""+
            task.getTree().getTitle()+"\" was created by "+adapter.getIdentityId()+".");
        
        results.put("message", "Completed the \""+task.getNodeName()+"\" deferred task.");
        results.put("trigger", adapter.toJsonObject(trigger));
        return results;
    }

    /**
     * Moves one trigger, chosen by its numeric route ID, from "Paused" to "Unpaused" and saves it.
     * It returns only a confirmation message.
     */
    public Map<String, Object> unpauseTrigger(TaskAdapter adapter,
        Map<String, String> routeParameters) throws AdapterException, ResourceNotFoundException, BadRequestException {

        Map<String,Object> results = new LinkedHashMap<String,Object>();
        // Long.valueOf throws NumberFormatException when ID is missing or not numeric. For
        // example, "12" becomes 12, while "abc" fails before any lookup.
        Long triggerId = Long.valueOf(routeParameters.get("ID"));

        Trigger trigger = adapter.retrieveTrigger(Trigger.ID.equalTo(triggerId));

        if (trigger == null) {
            throw new ResourceNotFoundException("Unable to retrieve the trigger using id #" + triggerId);
        }

        // Only a trigger whose status is exactly "Paused" can be unpaused. A trigger in "New" or
        // "Unpaused" status, for example, leads to BadRequestException and nothing is saved.
        if (!trigger.getStatus().equals("Paused")) {
            throw new BadRequestException("Attempted to unpause a trigger that was not in a paused status #" + triggerId);
        } else {
            trigger.setStatus("Unpaused");
            adapter.saveTrigger(trigger);
        }

        logger.info("A trigger was created to resume the \""+trigger.getNodeName()+
                    "\" deferred task on run #"+trigger.getExecution().getId()+" of \""+
                    trigger.getTree().getTitle()+"\" was created by "+adapter.getIdentityId()+".");

        results.put("message", "Unpaused trigger #" + triggerId);
        return results;
    }
}
