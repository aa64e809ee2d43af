/*
 * Lists the trees of one source root and source group as a paged JSON result, without their
 * structures. The constructor validates the source and sourceGroup parameters, resolves the source
 * root and splits an optional comma-separated names filter. getPolicyRules returns that root's
 * rules, and execute applies limit and offset to an ordered query and reports the total count
 * along with the page.
 */
package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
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

public class ListTrees extends RestApiV1WebMethod {
    private final static Logger logger = LogManager.getLogger(ListTrees.class);
    
    private LinkedHashMap<String,Object> content;
    
    private SourceRoot sourceRoot;
    private String sourceGroup;
    /**
     * Empty by default, so no name filter is added unless names is supplied.
     */
    private String[] names = {};
    
    // Provisioned variables
    private Long webMethodStart;

    public ListTrees(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to list trees"+getOriginatorInfo(adapter, request));
        // Recorded here so the trace log at the end of execute covers construction as well.
        webMethodStart = System.currentTimeMillis();
        
        List<String> missingParameters = new ArrayList<String>();
        if (request.getParameter("source") == null) missingParameters.add("source");
        if (request.getParameter("sourceGroup") == null) missingParameters.add("sourceGroup");
        if (missingParameters.size() > 0) throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters, ", "));
        
        String sourceRootName = request.getParameter("source");
        this.sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceRootName));
        // Unknown sources fail at construction, leaving sourceRoot non-null for getPolicyRules and
        // execute.
        if (this.sourceRoot == null) throw new BadRequestException("Unknown source: " + sourceRootName);
        
        this.sourceGroup = request.getParameter("sourceGroup");
        
        if (request.getParameter("names") != null) {
            // StringUtils.split skips empty tokens and keeps spaces, so "a,,b" gives [a, b] and
            // "a, b" gives [a, " b"].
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
        Long start = System.currentTimeMillis();
        ParameterMap parameters = ParameterObjectBuilder.build(request.getParameters());
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Build Expression
        Expression expression = Clause.and(
            Tree.SOURCE_ROOT_ID.equalTo(sourceRoot.getId()),
            Tree.SOURCE_GROUP.equalTo(sourceGroup));
        
        if (names != null && names.length > 0) {
            expression.addOperand(Tree.NAME.in(Arrays.asList(names)));
        }
        
        // Set up limit and offset parameters
        int limit = parameters.get("limit") == null ? 1000 : 
            Integer.valueOf(parameters.getString("limit"));
        // Defaults are a limit of 1000 and an offset of 0, and a non-numeric value makes
        // Integer.valueOf throw NumberFormatException. With limit 10 and offset 20, the page holds
        // the 21st to 30th trees in the query's order.
        int offset = parameters.get("offset") == null ? 0 : 
            Integer.valueOf(parameters.getString("offset"));
        
        // Query for trees
        RecordList<Tree> trees = adapter.retrieveTrees(expression,
            Clause.limit(limit),
            Clause.offset(offset),
            Clause.orderBy(Tree.TYPE.descending, Tree.NAME.ascending));
        
        // Collect trees into a list
        List<TreeMap<String,Object>> treeObjectsList = new ArrayList<TreeMap<String,Object>>();
        // Trees arrive sorted by type descending, then name ascending, and this fixed order is
        // what keeps successive offset pages consistent.
        for (Tree tree : trees) {
            treeObjectsList.add(RestApiV1Serializer.toJsonObject(tree));
        }
        
        // Pack results
        results.put("count", trees.count());
        // The count put just before is trees.count(), not the page size. The run listing in this
        // document treats count() exceeding size() as records left out by the limit, so clients
        // can page with count, limit and offset.
        results.put("limit", limit);
        results.put("offset", offset);
        results.put("trees", treeObjectsList);
        
        // The debug log reports trees.size(), the number of trees on this page, not the total
        // count.
        logger.debug("{API v1} "+trees.size()+(trees.size() == 1 ? " tree was " : " trees were ")+"retrieved"+getOriginatorInfo(adapter, request)+" ("+(System.currentTimeMillis()-start)+"ms).");
        logger.trace("{API v1} "+this.getClass().getSimpleName()+" total execution time ("+(System.currentTimeMillis()-webMethodStart)+"ms).");
        
        return new RestApiResponse(JsonUtils.toJsonString(results),"application/json");
    }
}
