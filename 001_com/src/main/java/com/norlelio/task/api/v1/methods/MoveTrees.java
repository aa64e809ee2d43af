/*
 * Handles a v1 API request that reassigns trees from one source and source group to another. The
 * constructor parses the JSON body and checks for all four of source.from, source.to,
 * sourceGroup.from and sourceGroup.to, so one error names every missing key. It then looks up both
 * source roots by name and stores them in fields. getPolicyRules and execute read those fields, so
 * they depend on the constructor having succeeded. execute selects the origin trees, optionally
 * narrowed by names, rewrites their source root and group, saves them together and returns a
 * message with the serialized trees.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class MoveTrees extends RestApiV1WebMethod {
    public static final Logger logger = LogManager.getLogger(MoveTrees.class);

    /**
     * Parsed request body; only the constructor reads it.
     */
    private LinkedHashMap<String,Object> content;
    private SourceRoot fromSourceRoot;
    private SourceRoot toSourceRoot;
    private String fromSourceGroup;
    private String toSourceGroup;
    private List<String> names;

    /**
     * Set at the very start of the constructor, so the trace log in execute covers both
     * construction and execution.
     */
    private Long webMethodStart;

    
    public MoveTrees(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to move trees" + getOriginatorInfo(adapter,request));
        
        webMethodStart = System.currentTimeMillis();
        
        // Retrieve the content of the request.
        try {
            content = request.getBodyJsonContent();
        } catch (ParseException e) {
            throw new BadRequestException("Malformed application/json content.",e);
        }
        
        // Every absent key is gathered before failing, so a body with neither source nor
        // sourceGroup gives one error listing all four names.
        List<String> missingParameters = new ArrayList<String>();
        
        // A missing source object counts as missing both from and to; otherwise each key is
        // checked on its own.
        if (null == (Map<String,String>)content.get("source")) {
            missingParameters.add("source.from");
            missingParameters.add("source.to");
        } else {
            if (!((Map<String,String>)content.get("source")).containsKey("from")) {
                missingParameters.add("source.from");
            }
            if (!((Map<String,String>)content.get("source")).containsKey("to")) {
                missingParameters.add("source.to");
            }
        }
        
        if (null == (Map<String,String>)content.get("sourceGroup")) {
            missingParameters.add("sourceGroup.from");
            missingParameters.add("sourceGroup.to");
        } else {
            if (!((Map<String,String>)content.get("sourceGroup")).containsKey("from")) {
                missingParameters.add("sourceGroup.from");
            }
            if (!((Map<String,String>)content.get("sourceGroup")).containsKey("to")) {
                missingParameters.add("sourceGroup.to");
            }
        }
        if (missingParameters.size() > 0) {
            throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters, ", "));
        }
        // All four keys exist here, but a key present with a JSON null value still yields null.
        String fromSourceName = ((Map<String,String>)content.get("source")).get("from");
        fromSourceGroup = ((Map<String,String>)content.get("sourceGroup")).get("from");
        String toSourceName = ((Map<String,String>)content.get("source")).get("to");
        toSourceGroup = ((Map<String,String>)content.get("sourceGroup")).get("to");
        
        fromSourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(fromSourceName));
        if (null == fromSourceRoot) {
            throw new BadRequestException("Unknown source: " + fromSourceName);
        }
        
        // When both names are equal, the loaded root is reused and both fields hold the same
        // object; getPolicyRules uses that identity to skip merging a root's rules with
        // themselves.
        toSourceRoot = StringUtils.equals(fromSourceName, toSourceName) ?
            fromSourceRoot : adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(toSourceName));
        if (null == toSourceRoot) {
            throw new BadRequestException("Unknown source: " + toSourceName);
        }

        // names is optional; when absent it stays null and execute moves every tree in the origin
        // group.
        names = (List<String>)content.get("names");
    }

    // Combines the policy rules of the original and the new source root.
    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException
    {        
        // The origin rules are copied into a new list, so appending does not alter the list
        // returned by the source root; destination rules follow, skipping any already present by
        // equals.
        List<PolicyRule> policyRules = new ArrayList<>(fromSourceRoot.getPolicyRules());
        if (fromSourceRoot != toSourceRoot) {
            for (PolicyRule policyRule : toSourceRoot.getPolicyRules()) {
                if (!policyRules.contains(policyRule)) {
                    policyRules.add(policyRule);
                }
            }
        }
        return policyRules;
    }
    
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request)
        throws AdapterException, BadRequestException
    {        
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        Long start = System.currentTimeMillis();
        
        // Trees match on origin source id and group; a non-empty names list adds a NAME IN operand
        // to the same AND, while null or empty names leaves the group unrestricted.
        Expression expression = Clause.and(
            Tree.SOURCE_ROOT_ID.equalTo(fromSourceRoot.getId()),
            Tree.SOURCE_GROUP.equalTo(fromSourceGroup)
        );
        
        if (names != null && !names.isEmpty()) {
            expression.addOperand(Tree.NAME.in(names));
        }
        
        // Retrieve the trees, so that they can be updated by reference, ordered
        // by type (descending) and then by name.
        List<Tree> matchingTrees = adapter.retrieveTrees(
            expression,
            Clause.orderBy(Tree.TYPE.descending,Tree.NAME.ascending)
        );
        
        // Update all matching trees to the new source root and source group.
        for (Tree tree : matchingTrees) {
            // The retrieved objects are changed in place, and saveTrees below persists these same
            // instances.
            tree.setSourceRoot(toSourceRoot);
            tree.setSourceGroup(toSourceGroup);
        }
        
        adapter.saveTrees(matchingTrees);
        
        List<TreeMap<String,Object>> treesToSerialize = new ArrayList<>();
        for (Tree tree : matchingTrees) {
            treesToSerialize.add(RestApiV1Serializer.toJsonObject(tree));
        }        
        // The singular is used only for exactly one, so 0 gives "Moved 0 trees." and 1 gives
        // "Moved 1 tree."
        results.put("message", "Moved " + matchingTrees.size() + (matchingTrees.size() == 1 ? " tree." : " trees."));
        results.put("trees", treesToSerialize);

        logger.debug("{API v1} " + matchingTrees.size() + (matchingTrees.size() == 1 ? " tree was " : " trees were ") + "moved" + getOriginatorInfo(adapter,request) + " ("+(System.currentTimeMillis()-start)+"ms).");

        logger.trace("{API v1} " + this.getClass().getSimpleName() + " total execution time ("+(System.currentTimeMillis()-webMethodStart)+"ms).");
        return new RestApiResponse(JsonUtils.toJsonString(results),"application/json");
    }
}
