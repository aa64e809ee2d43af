/*
 * Handles an API v1 request that reports progress on a deferred task by turning the posted data
 * into a queued "Update" trigger. The constructor resolves the source named in the route and
 * captures the body, converting form posts to JSON. getPolicyRules and execute both rely on that
 * stored source. execute lets the source's consumer pull a token and message from the body, finds
 * the matching task, then saves and offers a new trigger to the engine. It returns either the
 * consumer's own response or a default JSON description of the trigger.
 */
package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.api.v1.RestApiV1Serializer;
import com.norlelio.task.api.v1.RestApiV1WebMethod;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * Constructed per request; the constructor must finish before getPolicyRules or execute, since
 * both read the fields it sets.
 */
public class UpdateDeferredTask extends RestApiV1WebMethod {
    private static final Logger logger = LogManager.getLogger(UpdateDeferredTask.class);
    /**
     * Resolved once in the constructor from the SOURCE route parameter; it is never null after
     * construction because a missing source aborts with ResourceNotFoundException.
     */
    private final SourceRoot source;
    /**
     * Holds JSON built from form parameters for form posts, the raw body otherwise, or null when a
     * form post carries no parameters.
     */
    private final String bodyContent;
    public UpdateDeferredTask(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException, ResourceNotFoundException {
        logger.debug("{API v1} Request to update a deferred task" + getOriginatorInfo(adapter,request));
        
        // Get the name of the source from the request.
        String sourceName = request.getRouteParameter("SOURCE");
        
        // Get the specified source from the adapter.
        source = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        
        // Throw an exception if the source could not be found.
        if (source == null) {
            throw new ResourceNotFoundException("Unknown source: "+sourceName);
        }
        
        // If the request's content type is "x-www-form-urlencoded" then convert
        // the parameters into JSON content.
        String contentType = request.getHeader("Content-Type");
        // Only the media type before any ";" is compared, ignoring case, so
        // "application/x-www-form-urlencoded; charset=UTF-8" still takes the form branch.
        if (contentType != null && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType.split(";")[0].trim())) {
            Map<String,Object> data = new HashMap<>();
            for (Map.Entry<String, String[]> entry : request.getParameters().entrySet()) {
                String key = entry.getKey();
                // Every parameter becomes a list even when it has one value, so status=done yields
                // {"status":["done"]} in the JSON.
                List<String> value = Arrays.asList(entry.getValue());
                data.put(key, value);
            }
            // An empty parameter map gives null rather than "{}", leaving the consumer to handle a
            // missing body.
            bodyContent = data.size() > 0 ? 
                JSONValue.toJSONString(data) : null;
        } else {
            bodyContent = request.getBodyStringContent();
        }
    }

    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request) 
        throws AdapterException, BadRequestException {
        // Authorization follows the rules of the source resolved in the constructor, so each
        // source can govern its own update endpoint.
        return source.getPolicyRules();
    }

    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request) 
        throws AdapterException, BadRequestException {
        Long start = System.currentTimeMillis();
        // The source's consumer decides how the body is read, so each source can accept its own
        // post format.
        SourceConsumer consumer = request.getEngine().getSourceConsumer(source);
        
        // The returned map is read for the keys "token" and "message"; a null token is rejected
        // below.
        Map<String,String> consumerInfo = consumer.updateDeferredTaskHandler(bodyContent, request.getServletRequest());
        
        if (consumerInfo.get("token") == null) {
            // Throw an exception if a token wasn't found.
            throw new BadRequestException("The \""+source.getName()+"\" source did not "
                + "retrieve a token from the post data."); 
        } else { 
            // Find the task belonging to this source with the given token.
            Task task = adapter.retrieveTask(Clause.and(
                Task.SOURCE_NAME.equalTo(source.getName()),
                Task.TOKEN.equalTo(consumerInfo.get("token"))
            ));
            
            // The lookup matches on both source name and token, so a token belonging to another
            // source's task is not found.
            if (task == null) {
                throw new BadRequestException("The token \""+consumerInfo.get("token")+"\" does "
                    + "not match a corresponding task record.");
            }
            
            // Execution, loop index and node are copied from the task so the engine can tie the
            // trigger to that node's run.
            Trigger trigger = new Trigger();
            trigger.setAction("Update");
            trigger.setExecution(task.getExecution());
            trigger.setLoopIndex(task.getLoopIndex());
            trigger.setMessage(consumerInfo.get("message"));
            trigger.setNodeId(task.getNodeId());
            trigger.setNodeName(task.getNodeName());
            trigger.setOriginator("API v1 Update Deferred Task"+getOriginatorInfo(adapter,request));
            trigger.setStatus("New");
            trigger.setToken(consumerInfo.get("token"));
            
            // Save the trigger before offering it on the queue
            adapter.saveTrigger(trigger);
            
            // Offer the trigger on the queue
            request.getEngine().offer(trigger);
            
            logger.debug("{API v1} A Trigger to update the \""+task.getNodeName()+"\" "
                + "deferred task on run #"+task.getExecution().getId()+" of "
                + "\""+task.getTree().getTitle()+"\" was created"
                +getOriginatorInfo(adapter,request)+" ("+(System.currentTimeMillis()-start)+"ms).");
            
            // Serialize the trigger and return the response.
            RestApiResponse apiResponse;
            // A consumer can supply its own response body; otherwise a default JSON nests trigger,
            // run, tree and source objects.
            if (consumer.hasUpdateDeferredTaskResponse()) {
                apiResponse = consumer.getUpdateDeferredTaskResponse(task, trigger);
            } else {
                LinkedHashMap<String, Object> response = new LinkedHashMap<>();
                response.put("message", "Updated the \""+task.getNodeName()+"\" deferred task.");
                Map<String, Object> triggerObject = new LinkedHashMap<>();
                // These fields are read after saveTrigger has run on the same trigger object.
                triggerObject.put("createdAt", RestApiV1Serializer.formatDate(trigger.getCreatedAt()));
                triggerObject.put("createdBy", trigger.getCreatedBy());
                triggerObject.put("id", trigger.getId());
                triggerObject.put("nodeId", trigger.getNodeId());
                triggerObject.put("nodeName", trigger.getNodeName());
                Map<String, Object> runObject = new LinkedHashMap<>();
                runObject.put("id", trigger.getExecution().getId());
                runObject.put("sourceId", trigger.getExecution().getSourceId());
                Map<String, Object> treeObject = new LinkedHashMap<>();
                treeObject.put("name", trigger.getExecution().getTree().getName());
                treeObject.put("sourceGroup", trigger.getExecution().getTree().getSourceGroup());
                Map<String, Object> sourceObject = new LinkedHashMap<>();
                sourceObject.put("name", trigger.getExecution().getTree().getSourceRoot().getName());
                treeObject.put("source", sourceObject);
                runObject.put("tree", treeObject);
                triggerObject.put("run", runObject);
                response.put("trigger", triggerObject);
                // The LinkedHashMaps keep keys in insertion order, so "message" precedes "trigger"
                // in the output.
                apiResponse = new RestApiResponse(JsonUtils.toJsonString(response), "application/json");
            }
            return apiResponse;
        }
    }
}
