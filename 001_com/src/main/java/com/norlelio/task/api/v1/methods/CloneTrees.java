/*
 * Clones the records of one source root and source group into another source root and group. The
 * constructor parses the JSON body and requires source.from, source.to, sourceGroup.from and
 * sourceGroup.to. It resolves both source roots by name and stores an optional names filter and
 * the localRoutines definition id mapping. getPolicyRules merges the rules of both roots. execute
 * reads that stored state: it checks that every matching record whose isTree() is false has a
 * mapping, clones each record into the target, saves the clones in one call and returns them as
 * JSON.
 */
package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;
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
import org.w3c.dom.Document;

public class CloneTrees extends RestApiV1WebMethod {
    private static final Logger logger = LogManager.getLogger(CloneTrees.class);
    
    private LinkedHashMap<String,Object> content;
    private SourceRoot fromSourceRoot;
    private SourceRoot toSourceRoot;
    private String fromSourceGroup;
    private String toSourceGroup;
    private List<String> names;
    /**
     * Keys are definition ids in the source group and values are their replacement ids. Insertion
     * order follows the localRoutines array and is the order in which replacements are applied to
     * each clone's XML. A repeated "from" id keeps its first position but takes the last "to"
     * value.
     */
    private LinkedHashMap<String,String> routineDefinitionIdMap = new LinkedHashMap<String,String>();
    
    /**
     * Set in the constructor so the trace log in execute can report time spent since construction,
     * not just since execute began.
     */
    private Long webMethodStart;

    /**
     * Constructor - validates the content of the request.
     * @param adapter the adapter this web method should work with.
     * @param request the request this web method should respond to.
     * @throws AdapterException if there is a problem with the task adapter.
     * @throws BadRequestException if there is a problem with the request.
     */
    @SuppressWarnings("unchecked")
    public CloneTrees(TaskAdapter adapter, TaskActionRequest request)
    throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to clone trees" + getOriginatorInfo(adapter, request));
        webMethodStart = System.currentTimeMillis();
        
        try {
            this.content = request.getBodyJsonContent();
        } catch (ParseException pe) {
            throw new BadRequestException("Malformed application/json content.",pe);
        }
        //--------------------------------------------------------------------------------------
        // Check for required parameters
        //--------------------------------------------------------------------------------------
        List<String> missingParameters = new ArrayList<String>();
        
        // When the whole object is absent, both sub-keys are reported so one error lists
        // everything missing. For example, a body with only sourceGroup {"from":"A"} fails with
        // "Missing parameters: source.from, source.to, sourceGroup.to".
        Map<String,String> source = (Map<String,String>)this.content.get("source");
        if (source == null) { 
            missingParameters.add("source.from");
            missingParameters.add("source.to");
        }
        else {
            // containsKey tests presence only, so a key sent with an explicit null value passes
            // this check.
            if (!((Map)this.content.get("source")).containsKey("from")) { 
                missingParameters.add("source.from"); 
            }
            if (!((Map)this.content.get("source")).containsKey("to")) { 
                missingParameters.add("source.to");
            }
        }
        
        Map<String,String> sourceGroup = (Map<String,String>)this.content.get("sourceGroup");
        if (sourceGroup == null) { 
            missingParameters.add("sourceGroup.from");
            missingParameters.add("sourceGroup.to");
        }
        else {
            if (!((Map)this.content.get("sourceGroup")).containsKey("from")) { 
                missingParameters.add("sourceGroup.from"); 
            }
            if (!((Map)this.content.get("sourceGroup")).containsKey("to")) { 
                missingParameters.add("sourceGroup.to");
            }
        }
        
        // Reached only after both the source and sourceGroup checks, so the message names every
        // missing parameter at once.
        if (missingParameters.size() > 0) {
            throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters,", "));
        }
        //--------------------------------------------------------------------------------------
        // Validate that the given source and sourceGroups are valid
        //--------------------------------------------------------------------------------------
        String fromSourceName = (String)((Map)this.content.get("source")).get("from");
        this.fromSourceGroup = (String)((Map)this.content.get("sourceGroup")).get("from");
        
        String toSourceName = (String)((Map)this.content.get("source")).get("to");
        this.toSourceGroup = (String)((Map)this.content.get("sourceGroup")).get("to");
        
        // A null result means no source root has that name, which is reported as a bad request
        // rather than a missing resource.
        this.fromSourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(fromSourceName));
        if (this.fromSourceRoot == null) {
            throw new BadRequestException("Unknown source: " + fromSourceName);
        }

        // When the from and to names are equal, the same object is reused and the second lookup is
        // skipped. The identity comparison in getPolicyRules depends on this to treat the two
        // roots as one.
        this.toSourceRoot = StringUtils.equals(fromSourceName,toSourceName) ? 
            this.fromSourceRoot : 
            adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(toSourceName));
        if (this.toSourceRoot == null) {
            throw new BadRequestException("Unknown source: " + toSourceName);
        }
        //--------------------------------------------------------------------------------------
        // Set names if they are provided
        //--------------------------------------------------------------------------------------
        this.names = (List)this.content.get("names");
        //--------------------------------------------------------------------------------------
        // Set routineDefinition mapping if it is provided
        //--------------------------------------------------------------------------------------
        List<Map<String,String>> localRoutinesMappings = (List<Map<String,String>>)content.get("localRoutines");
        // localRoutines is optional. Each element contributes its "from" and "to" strings to
        // routineDefinitionIdMap.
        if(localRoutinesMappings != null) {
            for (Map<String,String> mapping : localRoutinesMappings) {
                String fromDefinitionId = mapping.get("from");
                String toDefinitionId = mapping.get("to");
                this.routineDefinitionIdMap.put(fromDefinitionId,toDefinitionId);
            }
        }
    }

    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request) 
    throws AdapterException, BadRequestException {
        // The from root's rules are copied into a new list so that adding the to root's rules does
        // not change the source root's own list.
        List<PolicyRule> policyRules = new ArrayList<>(this.fromSourceRoot.getPolicyRules());
        // The to root's rules are appended only when they are not already present, judged by
        // equals. For example, from [A,B] and to [B,C] give [A,B,C].
        if (this.fromSourceRoot != this.toSourceRoot) {
            for (PolicyRule policyRule : this.toSourceRoot.getPolicyRules()) {
                if (!policyRules.contains(policyRule)) {
                    policyRules.add(policyRule);
                }
            }
        }
        return policyRules;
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
        
        // Matches records in the from source root and from group. A non-empty names list narrows
        // the match with IN; a null or empty list clones the whole group.
        Expression expression = Clause.and(
            Tree.SOURCE_ROOT_ID.equalTo(this.fromSourceRoot.getId()),
            Tree.SOURCE_GROUP.equalTo(this.fromSourceGroup));
        if (this.names != null && !this.names.isEmpty()) {
            expression.addOperand(Tree.NAME.in(this.names));
        }
        // Ordered by type descending, then by name ascending. This order carries through to the
        // saved list and to the response array.
        List<Tree> fromTrees = adapter.retrieveTrees(
            expression,
            Clause.orderBy(Tree.TYPE.descending,Tree.NAME.ascending));
        
        //Make sure all needed routines are accounted for before saving trees.
        List<String> missingRoutineMappings = new ArrayList<String>();
        // Validation runs before any cloning or saving, so one unmapped record stops the request
        // with nothing saved. A record whose mapping exists but whose "to" value is null also
        // counts as missing.
        for (Tree fromTree : fromTrees) {
            if (!fromTree.isTree()) {
                if (this.routineDefinitionIdMap.get(fromTree.getDefinitionId()) == null) {
                    missingRoutineMappings.add(fromTree.getDefinitionId());
                }
            }
        }
        if (missingRoutineMappings.size() > 0) {
            throw new BadRequestException(
                "Missing localRoutine definition id mappings for: " + 
                StringUtils.join(missingRoutineMappings, ", "));
        }
        
        //Clone fromTrees with the target sourceGroup and sourceRoot and save them
        List<Tree> toTrees = new ArrayList<Tree>();
        for (Tree fromTree : fromTrees) {
            // The clone is modified while fromTree stays unchanged; only the clones are passed to
            // saveTrees.
            Tree toTree = fromTree.clone();
            
            //Update Fields
            toTree.setSourceRoot(this.toSourceRoot);
            toTree.setSourceGroup(this.toSourceGroup);
            
            //Update Definition Ids
            Document toTreeXmlDocument = XmlUtils.buildDocument(toTree.getXml());
            // Every mapping is applied to every clone's XML, including records for which isTree()
            // is true. This means references to mapped definition ids inside tree XML are
            // rewritten as well.
            for (Map.Entry<String,String> entry : this.routineDefinitionIdMap.entrySet()) {
                String originalDefinitionId = entry.getKey();
                String replacementDefinitionId = entry.getValue();
                Tree.replaceDefinitionId(toTreeXmlDocument,originalDefinitionId,replacementDefinitionId);
            }
            // The XML string is written back once, after all replacements have been made on the
            // parsed document.
            toTree.setXml(XmlUtils.toString(toTreeXmlDocument));
            
            //Update Type and Definition Id if this is a local routine.
            if(!toTree.isTree()) {
                // The lookup uses the original definition id, which the validation loop guaranteed
                // has a non-null mapping. The type is then forced to "Local Routine" whatever the
                // original type was.
                toTree.setDefinitionId(this.routineDefinitionIdMap.get(toTree.getDefinitionId()));
                toTree.setType("Local Routine");
            }
            
            //Insure proper status
            toTree.setStatus(fromTree.getStatus());
            
            //add to save list
            toTrees.add(toTree);
        }
        // All clones are saved in a single call after the loop, so an exception thrown during
        // cloning saves none of them.
        adapter.saveTrees(toTrees);
        
        //Build up the trees array to be serialized with the response
        List<TreeMap<String,Object>> treesToSerialize = new ArrayList<TreeMap<String,Object>>();
        // The response serializes the saved clones, not the original records.
        for (Tree tree : toTrees) {
            treesToSerialize.add(RestApiV1Serializer.toJsonObject(tree));
        }
        //Construct the response
        results.put("message", "Cloned " + toTrees.size() + " " +
            (toTrees.size() == 1 ? "tree." : "trees."));
        results.put("trees", treesToSerialize);
        
        // This duration counts from the start of execute only.
        logger.debug("{API v1} " + toTrees.size() +
            (toTrees.size() == 1 ? " tree was " : " trees were ") +
            "cloned" + getOriginatorInfo(adapter, request) +
            " (" + (System.currentTimeMillis() - start) + "ms).");
        // This duration counts from the start of the constructor, so it includes request
        // validation and the source root lookups.
        logger.trace("{API v1} " + this.getClass().getSimpleName() + 
            " total execution time (" + (System.currentTimeMillis() - webMethodStart) + "ms).");
        
        // Return the success response
	    return new RestApiResponse(
            JsonUtils.toJsonString(results),
            "application/json");
	}
}
