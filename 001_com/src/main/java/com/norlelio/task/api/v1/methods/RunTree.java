/*
 * Starts a run of one tree identified by source, group and tree name route parameters. The
 * constructor resolves the source root and captures the body. Form-encoded parameters are rebuilt
 * into a JSON object mapping each name to a list of its values; otherwise the raw body string is
 * kept. execute loads the tree, rejects global routines and inactive trees, and hands the body to
 * the source's consumer. It then saves an Execution and a root Trigger and offers the trigger to
 * the engine, returning the consumer's own response if it has one, else a JSON summary of the run.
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
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;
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

public class RunTree extends RestApiV1WebMethod {
    private static final Logger logger = LogManager.getLogger(RunTree.class);

    
    private final SourceRoot source;
    private final String sourceGroup;
    private final String treeName;
    private final String bodyContent;
    
    public RunTree(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, ResourceNotFoundException
    {
        logger.debug("{API v1} Request to run tree from " + request.getRemoteAddress());

        // An unknown source is reported as not found here, not as a bad request.
        String sourceName = request.getRouteParameter("SOURCE");
        this.source = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        if (null == source) {
            throw new ResourceNotFoundException("Unknown source: " + sourceName);
        }
        this.sourceGroup = request.getRouteParameter("GROUP");
        this.treeName = request.getRouteParameter("TREE");
		String contentType = request.getHeader("Content-Type");
		// Only the media type before any ';' is compared, case-insensitively, so
		// "application/x-www-form-urlencoded; charset=UTF-8" also takes the form branch.
		if (contentType != null && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType.split(";")[0].trim())) {
        	Map<String,Object> data = new HashMap<>();
        	// Each parameter maps to a list of all its values, so a=1&a=2&b=3 becomes
        	// {"a":["1","2"],"b":["3"]}.
        	for (Map.Entry<String,String[]> entry : request.getParameters().entrySet()) {
        		String key = entry.getKey();
        		List<String> value = Arrays.asList(entry.getValue());
        		data.put(key,value);
        	}
        	// No parameters gives a null body rather than "{}".
        	bodyContent = data.size() > 0 ? JSONValue.toJSONString(data): null;
        } else {
        	bodyContent = request.getBodyStringContent();
        }
    }
    
    // Access is governed by the policy rules of the source.
    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException
    {
        return source.getPolicyRules();
    }
    
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        Long start = System.currentTimeMillis();

        // The tree is matched by source name rather than id, together with group and tree name.
        Tree tree = adapter.retrieveTree(Clause.and(
            Tree.SOURCE_ROOT_NAME.equalTo(source.getName()),
            Tree.SOURCE_GROUP.equalTo(sourceGroup),
            Tree.NAME.equalTo(treeName)
        ));
        
        if (null == tree) {
            throw new ResourceNotFoundException("The \"" + source.getName() + " :: " + sourceGroup + " :: " + treeName + "\" tree does not exist.");
        }
        
        if (tree.isGlobalRoutine()) {
            throw new BadRequestException("Running a global routine from the API v1 is not supported.  You should create a tree that calls the global routine, and then use the API to run the tree.");                
        }
        
        // The status is compared against the exact string "Inactive".
        if (tree.getStatus().equals("Inactive")) {
            throw new BadRequestException("The tree \"" + tree.getTitle() + "\" is inactive.");
        }
        
        // The consumer is chosen by the tree's own source root; its runTreeHandler turns the body
        // and servlet request into a map whose source_id and source_data entries seed the
        // execution.
        SourceConsumer consumer = request.getEngine().getSourceConsumer(tree.getSourceRoot());
        Map<String,String> consumerInfo = consumer.runTreeHandler(bodyContent, request.getServletRequest());
        
        Execution execution = new Execution();
        execution.setSourceId(consumerInfo.get("source_id"));
        execution.setTree(tree);
        execution.setSourceData(new SourceData(consumerInfo.get("source_data")));
        // The execution is saved before the trigger that references it, and its id is read
        // afterwards for the log and the response.
        adapter.saveExecution(execution);
        // The new trigger starts the run at the node with id start, with action Root and status
        // New; it is saved before being offered to the engine.
        Trigger trigger = new Trigger();
        trigger.setAction("Root");
        trigger.setExecution(execution);
        trigger.setNodeId("start");
        trigger.setNodeName("Start");
        trigger.setOriginator("API v1 Run Tree" + getOriginatorInfo(adapter,request));
        trigger.setStatus("New");
        adapter.saveTrigger(trigger);
        request.getEngine().offer(trigger);

        logger.debug("{API v1} Run #" + execution.getId() + " was created for \"" + tree.getTitle() + "\"" + getOriginatorInfo(adapter, request) + " ("+(System.currentTimeMillis()-start)+"ms).");
        
        RestApiResponse apiResponse;
        // A consumer may supply its own response; otherwise the default JSON reports the run id,
        // creation time and creator.
        if (consumer.hasRunTreeResponse()) {
            apiResponse = consumer.getRunTreeResponse(execution);
        } else {
            LinkedHashMap<String,Object> results = new LinkedHashMap<String,Object>();
            results.put("message", "Initiated run #" + execution.getId() + " for the \"" + tree.getTitle() + "\" " + tree.getType() + ".");
            Map<String,Object> run = new LinkedHashMap<String,Object>();
            run.put("createdAt", RestApiV1Serializer.formatDate(execution.getCreatedAt()));
            run.put("createdBy", execution.getCreatedBy());
            run.put("id", execution.getId());
            results.put("run", run);

			apiResponse =  new RestApiResponse(JsonUtils.toJsonString(results),"application/json");
        }
        
        return apiResponse;
    }
}
