/*
 * Exports the trees of one source root and source group as JSON, each tree carrying its
 * export-format structure alongside its serialized fields. The constructor validates the query
 * parameters and resolves the source root. getPolicyRules returns that root's rules, and execute
 * runs the query and builds the response, so both rely on the sourceRoot the constructor set. An
 * optional comma-separated names parameter narrows the export to specific trees.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportTrees extends RestApiV1WebMethod {
    private final static Logger logger = LogManager.getLogger(ExportTrees.class);
    
    private SourceRoot sourceRoot;
    private String sourceGroup;
    /**
     * Defaults to an empty array, so execute adds no name filter when the names parameter is
     * absent.
     */
    private String[] names = {};
    
    // Provisioned variables
    private Long webMethodStart;
     
    public ExportTrees(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to export trees"+getOriginatorInfo(adapter, request));
        // Taken before any validation so the trace log in execute reports the time spent across
        // both construction and execution.
        webMethodStart = System.currentTimeMillis();
        
        List<String> missingParameters = new ArrayList<String>();
        if (request.getParameter("source") == null) missingParameters.add("source");
        if (request.getParameter("sourceGroup") == null) missingParameters.add("sourceGroup");
        // Both parameters are checked before either is used, so a request lacking both reports
        // them together, e.g. "Missing parameters: source, sourceGroup".
        if (missingParameters.size() > 0) throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters, ", "));
        
        String sourceRootName = request.getParameter("source");
        this.sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceRootName));
        // An unknown name fails here, so sourceRoot is non-null whenever the object exists.
        if (this.sourceRoot == null) throw new BadRequestException("Unknown source: " + sourceRootName);
        
        this.sourceGroup = request.getParameter("sourceGroup");
        
        if (request.getParameter("names") != null) {
            // StringUtils.split drops empty tokens and does not trim, so "a,,b" yields [a, b]
            // while "a, b" yields [a, " b"]. An empty names value gives an empty array and
            // therefore no filter.
            this.names = StringUtils.split(request.getParameter("names"), ",");
        }
    }

    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request)
            throws AdapterException, BadRequestException {
        return sourceRoot.getPolicyRules();
    }
    
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        Long start = System.currentTimeMillis();
        
        // Build list of search expressions
        Expression expression = Clause.and(
            Tree.SOURCE_ROOT_ID.equalTo(sourceRoot.getId()),
            Tree.SOURCE_GROUP.equalTo(sourceGroup));
        
        if (names != null && names.length > 0) {
            // Names are matched exactly with IN, and a name with no matching tree is simply absent
            // from the output.
            expression.addOperand(Tree.NAME.in(Arrays.asList(names)));
        }
        
        // Query for trees
        List<Tree> trees = adapter.retrieveTrees(expression,
            Clause.orderBy(Tree.TYPE.descending, Tree.NAME.ascending));
        
        // Collect trees and their export format into a list
        List<TreeMap<String,Object>> treeObjects = new ArrayList<TreeMap<String,Object>>();
        for (Tree tree : trees) {
            TreeMap<String,Object> treeObject = RestApiV1Serializer.toJsonObject(tree);
            // Each tree object gets an extra structure key holding tree.toExportFormat(), which
            // the plain serialization used for listing lacks.
            treeObject.put("structure", tree.toExportFormat());
            treeObjects.add(treeObject);
        }
        
        // Singular only for exactly one tree: 0 gives "Exported 0 trees." and 1 gives "Exported 1
        // tree.".
        results.put("message", "Exported " + trees.size() + " " + 
            (trees.size() == 1 ? "tree." : "trees."));
        results.put("trees", treeObjects);
        
        logger.debug("{API v1} "+trees.size()+(trees.size() == 1 ? " tree was " : " trees were ")+"exported"+getOriginatorInfo(adapter, request)+" ("+(System.currentTimeMillis()-start)+"ms).");
        logger.trace("{API v1} "+this.getClass().getSimpleName()+" total execution time ("+(System.currentTimeMillis()-webMethodStart)+"ms).");
        
        return new RestApiResponse(JsonUtils.toJsonString(results),"application/json");
    }
}
