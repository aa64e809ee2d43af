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
 * Complete a deferred task.
 *
 */
public class CompleteDeferredTask extends RestApiV1WebMethod {
    private static final Logger logger = LogManager.getLogger(CompleteDeferredTask.class);
    
    private final SourceRoot source;
    private final String bodyContent;
    
    /**
     * Constructor - validates the content of the request.
     * @param adapter the adapter this web method should work with.
     * @param request the request this web method should respond to.
     * @throws AdapterException if there is a problem with the task adapter.
     * @throws BadRequestException if there is a problem with the request.
     */
    public CompleteDeferredTask(TaskAdapter adapter, TaskActionRequest request)
    throws AdapterException, BadRequestException, ResourceNotFoundException {
        logger.debug("{API v1} Request to complete deferred task" + getOriginatorInfo(adapter, request));
        
        // The SOURCE route parameter names the source. Unlike the body-based methods, an unknown
        // name raises ResourceNotFoundException, not BadRequestException.
        String sourceName = request.getRouteParameter("SOURCE");
        this.source = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        if (this.source == null) {
            throw new ResourceNotFoundException("Unknown source: " + sourceName);
        }
        
        String contentType = request.getHeader("Content-Type");
        // Only the media type before any ";" is compared, case-insensitively, so
        // "application/x-www-form-urlencoded; charset=UTF-8" matches. Form fields become a JSON
        // object whose values are always lists: a=1&a=2&b=3 gives {"a":["1","2"],"b":["3"]}. Key
        // order is not kept.
        if (contentType != null && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType.split(";")[0].trim())) {
            Map<String,Object> data = new HashMap<String,Object>();
            for (Map.Entry<String,String[]> entry : request.getParameters().entrySet()) {
                String key = entry.getKey();
                List<String> value = Arrays.asList(entry.getValue());
                data.put(key,value);
            }
            // No form parameters gives a null body, not "{}".
            this.bodyContent = data.size() > 0 ? JSONValue.toJSONString(data) : null;
        } else {
            // Any other content type passes the raw body through to the consumer.
            this.bodyContent = request.getBodyStringContent();
        }
    }

    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request) 
    throws AdapterException, BadRequestException {
        return this.source.getPolicyRules();
    }

    /**
     * Executes this web method. This is the heart of every web method.
     * @param adapter the adapter this web method should work with.
     * @param request the request this web method should respond to.
     * @return a response object.
     * @throws AdapterException if there is a problem with the task adapter.
     * @throws BadRequestException if there is a problem with the request.
     */
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request)
    throws AdapterException, BadRequestException {
        Long start = System.currentTimeMillis();
        
        // The source's consumer decides how the posted body is read and returns token, message and
        // results.
        SourceConsumer consumer = request.getEngine().getSourceConsumer(this.source);
        
        //Let the consumer extract the token, message and results from the posted data
        Map<String, String> consumerInfo = consumer.completeDeferredTaskHandler(this.bodyContent,request.getServletRequest());
        // Without a token no task can be matched, so the request is rejected here.
        if (consumerInfo.get("token") == null) {
            throw new BadRequestException("The \"" + this.source.getName() + "\" source did not retrieve a token from the post data.");
        }
        
        // The task is matched by source name and token together, so the same token under another
        // source does not match.
        Task task = adapter.retrieveTask(Clause.and(
            Task.SOURCE_NAME.equalTo(this.source.getName()),
            Task.TOKEN.equalTo(consumerInfo.get("token"))
        ));
        if (task == null) {
            throw new BadRequestException("The token \"" + consumerInfo.get("token") + "\" does not match a corresponding task record."); 
        }
        
        //Create the new complete trigger
        Trigger trigger = new Trigger();
        trigger.setAction("Complete");
        trigger.setExecution(task.getExecution());
        trigger.setLoopIndex(task.getLoopIndex());
        trigger.setMessage(consumerInfo.get("message"));
        trigger.setNodeId(task.getNodeId());
        trigger.setNodeName(task.getNodeName());
        trigger.setOriginator("API v1 Complete Deferred Task" + getOriginatorInfo(adapter, request));
        trigger.setResults(consumerInfo.get("results"));
        trigger.setStatus("New");
        trigger.setToken(consumerInfo.get("token"));
        
        //Save and offer the trigger.
        adapter.saveTrigger(trigger);
        request.getEngine().offer(trigger);
        
        logger.debug("{API v1} A Trigger to complete the \"" +
            task.getNodeName() + "\" deferred task on run #" +
            task.getExecution().getId() + " of \"" +
            task.getTree().getTitle() + "\" was created" +
            getOriginatorInfo(adapter, request) + " (" + 
            (System.currentTimeMillis() - start) + "ms).");
        
        //Use the consumer's response if it provides one, otherwise build a generic response.
        RestApiResponse apiResponse;
        // A consumer may supply its own response. Otherwise a generic JSON body is built.
        if (consumer.hasCompleteDeferredTaskResponse()) {
            apiResponse = consumer.getCompleteDeferredTaskResponse(task,trigger);
        } else {
            //Generate the response
            LinkedHashMap<String,Object> response = new LinkedHashMap<String,Object>();
            response.put("message", "Completed the \"" + task.getNodeName() + "\" deferred task.");
            
            //Serialize the trigger
            Map<String,Object> triggerObject = new LinkedHashMap<String,Object>();
            // The response nests trigger, run, tree and source. Each level is a LinkedHashMap, so
            // keys serialize in insertion order.
            triggerObject.put("createdAt",  RestApiV1Serializer.formatDate(trigger.getCreatedAt()));
            triggerObject.put("createdBy", trigger.getCreatedBy());
            triggerObject.put("id", trigger.getId());
            triggerObject.put("nodeId", trigger.getNodeId());
            triggerObject.put("nodeName", trigger.getNodeName());
            
            //Serialize the trigger's execution
            Map<String,Object> runObject = new LinkedHashMap<String,Object>();
            runObject.put("id", trigger.getExecution().getId());
            runObject.put("sourceId", trigger.getExecution().getSourceId());
            
            //Serialize the run's tree
            Map<String,Object> treeObject = new LinkedHashMap<String,Object>();
            treeObject.put("name", trigger.getExecution().getTree().getName());
            treeObject.put("sourceGroup", trigger.getExecution().getTree().getSourceGroup());
            
            //Serialize the run's tree's source
            Map<String,Object> sourceObject = new LinkedHashMap<String,Object>();
            sourceObject.put("name", trigger.getExecution().getTree().getSourceRoot().getName());
            treeObject.put("source", sourceObject);
        
            //Put the the parts of the response together
            runObject.put("tree", treeObject);
            triggerObject.put("run", runObject);
            response.put("trigger",triggerObject);
            
            apiResponse = new RestApiResponse(JsonUtils.toJsonString(response),"application/json");
        }
        return apiResponse;
    }

}
