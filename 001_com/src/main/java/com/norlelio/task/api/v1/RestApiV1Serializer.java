/*
 * Converts Execution, Task, TaskMessage and Tree models into string-keyed maps for the v1 REST
 * API's JSON output, and renders every timestamp through one UTC formatting method. Each
 * toJsonObject overload builds a fresh TreeMap, so keys come out in alphabetical order. Fields
 * that don't apply to a given record, by type or by value, are left out of the map.
 */
package com.norlelio.task.api.v1;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Tree;

import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class RestApiV1Serializer {
    
    /**
     * The 'Z' is a quoted literal, not a zone pattern; it is accurate only because formatDate sets
     * the formatter's time zone to UTC before formatting.
     */
    public static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    
    /**
     * Nests a summary of the run's tree rather than the full tree: its name, its sourceGroup and a
     * source map that holds only the source root's name.
     */
    public static TreeMap<String,Object> toJsonObject(final Execution run) {
        TreeMap<String,Object> result = new TreeMap<>();
        
        final Tree tree = run.getTree();
        
        result.put("createdAt", formatDate(run.getCreatedAt()));
        result.put("createdBy", run.getCreatedBy());
        result.put("id", run.getId());
        result.put("sourceData", run.getSourceDataContent());
        result.put("sourceId", run.getSourceId());
        result.put("status", run.getStatus());
        // Anonymous TreeMap subclasses with instance initializer blocks fill the nested maps
        // inline, which is why the tree local is declared final so the inner blocks can read it.
        result.put("tree",new TreeMap<String,Object>() {{
            put("name", tree.getName());
            put("sourceGroup", tree.getSourceGroup());
            put("source", new TreeMap<String,Object>() {{
                put("name", tree.getSourceRoot().getName());
            }});
        }});
        result.put("updatedAt", formatDate(run.getUpdatedAt()));
        result.put("updatedBy", run.getUpdatedBy());
            
        return result;
    }
    
    public static TreeMap<String,Object> toJsonObject(final Task task) {
        TreeMap<String,Object> result = new TreeMap<>();
        
        result.put("branchId", task.getBranchId());
        result.put("createdAt", formatDate(task.getCreatedAt()));
        result.put("createdBy", task.getCreatedBy());
        result.put("deferredResults", task.getDeferredResults());
        result.put("definitionId", task.getDefinitionId());
        result.put("duration", task.getDuration());
        result.put("id", task.getId());
        // A loop index of exactly "/" is left out of the output; any other value is emitted as is.
        if (!task.getLoopIndex().equals("/")) {
            result.put("loopIndex", task.getLoopIndex());
        }
        result.put("nodeId", task.getNodeId());
        result.put("nodeName", task.getNodeName());
        result.put("results", task.getResults());
        result.put("status", task.getStatus());
        // The token key appears only when the token holds non-whitespace text, so null, empty and
        // blank tokens are all omitted.
        if (StringUtils.isNotBlank(task.getToken())) {
            result.put("token", task.getToken());
        }
        result.put("updatedAt", formatDate(task.getUpdatedAt()));
        result.put("updatedBy", task.getUpdatedBy());
            
        return result;
    }
    
    public static TreeMap<String,Object> toJsonObject(final TaskMessage taskMessage) {
        TreeMap<String,Object> result = new TreeMap<>();
        
        result.put("action", taskMessage.getAction());
        result.put("createdAt", formatDate(taskMessage.getCreatedAt()));
        result.put("createdBy", taskMessage.getCreatedBy());
        result.put("id", taskMessage.getId());
        result.put("text", taskMessage.getText());
        result.put("updatedAt", formatDate(taskMessage.getUpdatedAt()));
        result.put("updatedBy", taskMessage.getUpdatedBy());
            
        return result;
    }
    
    public static TreeMap<String,Object> toJsonObject(final Tree tree) {
        TreeMap<String,Object> result = new TreeMap<>();
        
        result.put("createdAt", formatDate(tree.getCreatedAt()));
        result.put("createdBy", tree.getCreatedBy());
        // definitionId is emitted only for the two routine types and never for a plain "Tree".
        if ("Local Routine".equals(tree.getType()) || "Global Routine".equals(tree.getType())) {
            result.put("definitionId", tree.getDefinitionId());
        }
        result.put("id", tree.getId());
        result.put("name", tree.getName());
        result.put("notes", tree.getNotes());
        result.put("ownerEmail", tree.getOwnerEmail());
        // With the check above, a "Local Routine" gets definitionId, source and sourceGroup, a
        // "Global Routine" gets only definitionId, and a "Tree" gets only source and sourceGroup;
        // any other type gets none of the three.
        if ("Tree".equals(tree.getType()) || "Local Routine".equals(tree.getType())) {
            final SourceRoot source = tree.getSourceRoot();
            result.put("source", new TreeMap<String,Object>() {{
                put("name", source.getName());
            }});
            result.put("sourceGroup", tree.getSourceGroup());
        }
        result.put("status", tree.getStatus());
        result.put("type", tree.getType());
        result.put("updatedAt", formatDate(tree.getUpdatedAt()));
        result.put("updatedBy", tree.getUpdatedBy());
        
        return result;
    }
    
    /**
     * Builds a new formatter on every call and pins it to UTC, so the output does not depend on
     * the server's default zone; the result has millisecond precision and ends in a literal Z.
     */
    public static String formatDate(Date dateObject) {
      DateFormat dateFormatter = new SimpleDateFormat(ISO8601_DATE_FORMAT);
      dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      return dateFormatter.format(dateObject);
    }
}
