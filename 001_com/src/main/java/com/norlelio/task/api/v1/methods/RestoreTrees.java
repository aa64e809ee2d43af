/*
 * Handles a v1 API request that reactivates deactivated trees in one source and source group. The
 * constructor validates the JSON body, resolves the source root and accepts names as a JSON list
 * or as one comma-separated string. execute turns off the session filter that hides deactivated
 * trees and fetches the matching trees. It keeps the first record for each name, sets inactive
 * ones active, saves them and turns the filter back on. Only the trees actually reactivated are
 * returned.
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class RestoreTrees extends RestApiV1WebMethod {
    public static final Logger logger = LogManager.getLogger(RestoreTrees.class);

    private LinkedHashMap<String,Object> content;
    private SourceRoot sourceRoot;
    private String sourceGroup;
    private List<String> names;

    private Long webMethodStart;
    
    public RestoreTrees(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to restore trees" + getOriginatorInfo(adapter,request));
        
        webMethodStart = System.currentTimeMillis();
        
        // Retrieve the content of the request.
        try {
            content = request.getBodyJsonContent();
        } catch (ParseException e) {
            throw new BadRequestException("Malformed application/json content.",e);
        }
        
        List<String> missingParameters = new ArrayList<String>();
        // source and sourceGroup are required; names is optional.
        if (null == content.get("source")) { missingParameters.add("source"); }
        if (null == content.get("sourceGroup")) { missingParameters.add("sourceGroup"); }
        
        if (missingParameters.size() > 0) {
            throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters, ", "));
        }
        
        String sourceRootName = (String)content.get("source");
        sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceRootName));
        if (null == sourceRoot) {
            throw new BadRequestException("Unknown source: " + sourceRootName);
        }
        
        sourceGroup = (String)content.get("sourceGroup");

        // An absent names gives an empty list, meaning every tree in the group; a string such as
        // "a,,b" splits to [a, b] because StringUtils.split drops empty tokens. Any other type
        // leaves names null, which execute also treats as no filter.
        if (null == content.get("names")) {
            names = Collections.<String>emptyList();
        } else if (content.get("names") instanceof List) {
            names = (List<String>)content.get("names");
        } else if (content.get("names") instanceof String) {
            names = Arrays.asList(StringUtils.split((String)content.get("names"),","));
        }
    }

    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException
    {
        // Only this one source's rules apply, since the trees stay where they are.
        return sourceRoot.getPolicyRules();
    }
    
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException
    {     
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        Long start = System.currentTimeMillis();
        
        // This will allow inactive trees to appear in the result set.
        adapter.getSession().disableFilter("DeactivatedExclude");
        
        // Same source-id and group filter as a move, with an optional NAME IN operand.
        Expression expression = Clause.and(
            Tree.SOURCE_ROOT_ID.equalTo(sourceRoot.getId()),
            Tree.SOURCE_GROUP.equalTo(sourceGroup)
        );
        
        if (names != null && !names.isEmpty()) {
            expression.addOperand(Tree.NAME.in(names));
        }

        // Retrieve active and inactive trees, ordered by type descending, then
        // by name ascending and finally by last update descending.
        List<Tree> matchingTrees = adapter.retrieveTrees(
            expression,
            Clause
                .orderBy(Tree.TYPE.descending, Tree.NAME.ascending, Tree.UPDATED_AT.descending)
        );
        
        // Build a Map from Tree Name to Tree for only the most recently 
        // modified tree (and only the first Tree that has any given Name).
        Map<String,Tree> treesMap = new LinkedHashMap<String,Tree>();
        // Type sorts before name and update time, so a name present under two types keeps the
        // record from the type that sorts first, not necessarily the newest one.
        for (Tree tree : matchingTrees) {
            if (!treesMap.containsKey(tree.getName())) {
                treesMap.put(tree.getName(), tree);
            }
        }

        // Trees that are already active are neither saved nor reported; the debug log counts
        // treesMap, which includes them, so its number can exceed the one in the response.
        List<Tree> trees = new ArrayList<Tree>();
        for (Tree tree : treesMap.values()) {
            if (!tree.getActive()) {
                tree.setActive(Boolean.TRUE);
                trees.add(tree);
            }
        }
        
        // This call may receive an empty list when no selected tree was inactive.
        adapter.saveTrees(trees);
        
        List<TreeMap<String,Object>> treesToSerialize = new ArrayList<>();
        for (Tree tree : trees) {
            treesToSerialize.add(RestApiV1Serializer.toJsonObject(tree));
        }        
        results.put("message", "Restored " + trees.size() + (trees.size() == 1 ? " tree." : " trees."));
        results.put("trees", treesToSerialize);
        
        // Re-enables the filter disabled before the query, with its value parameter set to true,
        // so later queries on this session hide deactivated trees again.
        adapter.getSession().enableFilter("DeactivatedExclude").setParameter("value",true);

        logger.debug("{API v1} " + treesMap.size() + (treesMap.size() == 1 ? " tree was " : " trees were ") + "restored" + getOriginatorInfo(adapter,request) + " ("+(System.currentTimeMillis()-start)+"ms).");

        logger.trace("{API v1} " + this.getClass().getSimpleName() + " total execution time ("+(System.currentTimeMillis()-webMethodStart)+"ms).");
        return new RestApiResponse(JsonUtils.toJsonString(results),"application/json");
    }
}
