package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.api.v1.RestApiV1Serializer;
import com.norlelio.task.api.v1.RestApiV1WebMethod;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Handler for the archive trees API call.
 *
 */
public class ArchiveTrees extends RestApiV1WebMethod {
    private static final Logger logger = LogManager.getLogger(ArchiveTrees.class);
    
    private LinkedHashMap<String,Object> content;
    private SourceRoot sourceRoot;
    private String sourceGroup;
    private List<String> names;
    
    private Long webMethodStart;

    /**
     * Constructor - validates the content of the request.
     * @param adapter the adapter this web method should work with.
     * @param request the request this web method should respond to.
     * @throws AdapterException if there is a problem with the task adapter.
     * @throws BadRequestException if there is a problem with the request.
     */
    public ArchiveTrees(TaskAdapter adapter, TaskActionRequest request)
    throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to archive trees" + getOriginatorInfo(adapter, request));
        // Timing starts before the body is parsed and the source is looked up, so the trace in
        // execute covers construction and execution together.
        webMethodStart = System.currentTimeMillis();
        
        try {
            this.content = request.getBodyJsonContent();
        } catch (ParseException pe) {
            throw new BadRequestException("Malformed application/json content.",pe);
        }
        //--------------------------------------------------------------------------------------
        // Check for required parameters
        //--------------------------------------------------------------------------------------
        List<String> missingParameters = new ArrayList<>();
        
        if (content.get("source") == null) { missingParameters.add("source"); }
        if (content.get("sourceGroup") == null) { missingParameters.add("sourceGroup"); }
        
        // All missing parameters are reported in one error, e.g. "Missing parameters: source,
        // sourceGroup".
        if (missingParameters.size() > 0) {
            throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters,", "));
        }
        //--------------------------------------------------------------------------------------
        // Validate that the given source is correct
        //--------------------------------------------------------------------------------------
        String sourceName = (String) content.get("source");
        // The source is resolved here so that getPolicyRules can use it. An unknown name is
        // rejected before any tree is touched.
        this.sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        if (this.sourceRoot == null) {
            throw new BadRequestException("Unknown source: " + sourceName);
        }
        //--------------------------------------------------------------------------------------
        // Set the source group
        //--------------------------------------------------------------------------------------
        this.sourceGroup = (String) content.get("sourceGroup");
        //--------------------------------------------------------------------------------------
        // Set names if they are provided
        //--------------------------------------------------------------------------------------
        if (content.get("names") == null) {
            // Three forms of names are accepted. If it is absent, the list is empty and every tree
            // in the group is archived. A JSON array is used as given. A string is split on
            // commas, and StringUtils.split drops empty tokens, so "a,,b" becomes [a, b]. Any
            // other type leaves names null, which execute treats the same as empty.
            this.names = Collections.EMPTY_LIST;
        } else if (content.get("names") instanceof List) {
            this.names = (List)content.get("names");
        } else if (content.get("names") instanceof String) {
            this.names = Arrays.asList(StringUtils.split((String)content.get("names"),","));
        }
    }

    /**
     * Rules come from the one source whose trees are archived.
     */
    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request) 
    throws AdapterException, BadRequestException {
        return this.sourceRoot.getPolicyRules();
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
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        Long start = System.currentTimeMillis();
        
        // The scope is one source and one group. Names only narrow it when the list is non-empty.
        Expression expression = Clause.and(
            Tree.SOURCE_ROOT_ID.equalTo(this.sourceRoot.getId()),
            Tree.SOURCE_GROUP.equalTo(this.sourceGroup));
        if (this.names != null && !this.names.isEmpty()) {
            expression.addOperand(Tree.NAME.in(this.names));
        }
        // Results are sorted by type descending, then name. This order carries through to the
        // response.
        List<Tree> matchingTrees = adapter.retrieveTrees(
            expression,
            Clause.orderBy(Tree.TYPE.descending,Tree.NAME.ascending)
        );
        
        //Update the trees and save them.
        for (Tree tree : matchingTrees) {
            // Archiving only marks trees inactive and saves them. Nothing is deleted.
            tree.setActive(false);
        }
        // All flagged trees are saved in a single call. When nothing matches, an empty list is
        // saved and the response reads "Archived 0 trees."
        adapter.saveTrees(matchingTrees);

        //Build up the trees array to be serialized with the response
        List<TreeMap<String,Object>> treesToSerialize = new ArrayList<TreeMap<String,Object>>();
        for (Tree tree : matchingTrees) {
            treesToSerialize.add(RestApiV1Serializer.toJsonObject(tree));
        }
        //Construct the response
        results.put("message", "Archived " + matchingTrees.size() + " " +
            (matchingTrees.size() == 1 ? "tree." : "trees."));
        results.put("trees", treesToSerialize);
        
        logger.debug("{API v1} " + matchingTrees.size() +
            (matchingTrees.size() == 1 ? " tree was " : " trees were ") +
            "archived" + getOriginatorInfo(adapter, request) +
            " (" + (System.currentTimeMillis() - start) + "ms).");
        // This is measured from webMethodStart, so it includes constructor work. The debug line
        // above covers execute only.
        logger.trace("{API v1} " + this.getClass().getSimpleName() + 
            " total execution time (" + (System.currentTimeMillis() - webMethodStart) + "ms).");
        
        // Return the success response
	    return new RestApiResponse(
            JsonUtils.toJsonString(results),
            "application/json");
	}
}
