/*
 * Converts task-engine model objects, the engine itself and its environment into nested maps and
 * lists of plain values, which the toJson methods then render as JSON text through JsonUtils. Each
 * public entry point parses its include strings into an IncludeTree and hands off to a private
 * dispatcher, which picks a per-type serializer by instanceof. Each serializer writes its fixed
 * fields, adds a nested object or list only when the include tree contains that key, and recurses
 * with the matching subtree. Nested calls only see the subtree for their key, so nesting depth
 * follows the include paths, and linked models such as users and groups stop where the paths stop.
 * An Engine, when supplied, resolves tree bindings and computed source groups and tree names;
 * without one those keys fall back to null, empty lists or stored values.
 */
package com.norlelio.task.api.v2;

import com.google.common.base.Strings;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.config.Environment;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerAudit;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.TreeJsonFormat;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jruby.RubyClass;

/**
 * This class handles serialization of Kinetic Task model objects.
 * <p>
 * The methods available to callers to serialize object include: toJson() and
 * toJsonObject().
 * </p>
 * <p>
 * The include parameter of the serialization methods selects the serialized
 * content.  It is up to the caller to sanitize this as need be.
 * </p>
 * <p>
 * Note: The methods that do not include the engine parameter are not reliable
 * when serializing Tree and SourceRoot objects as they are unable to give
 * values for the bindings or the predefined source groups and tree names.
 * </p>
 */
public class ApiV2SerializationService {
    
    /**
     * Standard logger for the class.
     */
    public static final Logger LOGGER = LogManager.getLogger(ApiV2SerializationService.class);

    /**
     * Serializes a BaseModel java object to Json using a string formatted by
     * comma delimited, dot aware property paths.  A star (*) may be used to 
     * indicate all properties along the path.
     * 
     * @param modelObject caller java model object
     * @param include include string
     * @return String json representation of java object
     */
    public String toJson(BaseModel modelObject, String ... include) {
        // The include strings are parsed once here and the map is built by the non-engine
        // dispatcher, so a Tree comes out with null bindings and a SourceRoot with stored or empty
        // source groups and tree names.
        return JsonUtils.toJsonString(toJsonObject(modelObject, new IncludeTree(include)));
    }

    /**
     * Returns the nested map before rendering, for callers that embed it in a larger structure;
     * dispatch is the same as in toJson above.
     */
    public Map<String, Object> toJsonObject(BaseModel modelObject, String ... include) {
        return toJsonObject(modelObject, new IncludeTree(include));
    }

    /**
     * The engine dispatcher reached from here accepts only SourceRoot; any other model, including
     * a single Tree, raises IllegalArgumentException, so a single tree with an engine goes through
     * toJson(Tree, Engine, ...) or toJsonObject(Tree, Engine, ...) instead.
     */
    public Map<String, Object> toJsonObject(BaseModel modelObject, Engine engine, String ... include) {
        return toJsonObject(modelObject, engine, new IncludeTree(include));
    }

    /**
     * Goes through the public list overload, so a list of task exceptions gets the shared run
     * cache described in the private list method.
     */
    public String toJson(List<? extends BaseModel> modelObjectList, String ... include) {
        return JsonUtils.toJsonString(toJsonObject(modelObjectList, include));
    }

    /**
     * Every element is serialized with the same include tree; the only cross-element sharing is
     * the per-call cache of serialized runs for task exceptions.
     */
    public List<Map<String, Object>> toJsonObject(List<? extends BaseModel> modelObjectList, String ... include) {
        return toJsonObject(modelObjectList, new IncludeTree(include));
    }
    
    /**
     * Accepts lists made only of Tree and SourceRoot objects; the first element of any other type
     * stops the whole call with IllegalArgumentException, and no partial list is returned.
     */
    public List<Map<String, Object>> toJsonObject(List<? extends BaseModel> modelObjectList, Engine engine, String ... include) {
        return toJsonObject(modelObjectList, engine, new IncludeTree(include));
    }

    /*--------------------------------------------------------------------------
     * Private BaseModel object JSON Serialization Methods
     *-------------------------------------------------------------------------*/
    private Map<String, Object> toJsonObject(BaseModel modelObject, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = null;

        // Serialize the object based on type
        if (modelObject instanceof com.norlelio.task.models.AccessKey) {
            // Each branch casts to the matched type and delegates to its serializer; the first
            // instanceof test that matches wins, so the order of these checks decides the
            // serializer if one model type ever extends another. Executions take their
            // includeParent flag from whether this include tree contains "parent".
            results = accessKey((AccessKey)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.Category) {
            results = category((Category)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.ConsolePolicyRule) {
            results = consolePolicyRule((ConsolePolicyRule)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.Execution) {
            // Default option, subtrees requested in include will provide
            // parent run details
            results = execution((Execution)modelObject, include, include.contains("parent"));
        } else if (modelObject instanceof com.norlelio.task.models.ExecutionAudit) {
            results = executionAudit((ExecutionAudit)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.Group) {
            results = group((Group)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.PolicyRule) {
            results = policyRule((PolicyRule)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.SourceData) {
            results = sourceData((SourceData)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.SourceRoot) {
            // Options to pass using this Method: no engine
            results = sourceRoot((SourceRoot)modelObject, null, include);
        } else if (modelObject instanceof com.norlelio.task.models.SourceRootProperty) {
            results = sourceRootProperty((SourceRootProperty)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.Task) {
            results = task((Task)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.TaskException) {
            results = taskException((TaskException)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.TaskExceptionMessage) {
            results = taskExceptionMessage((TaskExceptionMessage)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.TaskHandler) {
            results = taskHandler((TaskHandler)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.TaskHandlerAudit) {
            results = taskHandlerAudit((TaskHandlerAudit)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.TaskHandlerProperty) {
            results = taskHandlerProperty((TaskHandlerProperty)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.TaskMessage) {
            results = taskMessage((TaskMessage)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.Trigger) {
            results = trigger((Trigger)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.Tree) {
            // Options to pass using this Method: no engine
            results = tree((Tree)modelObject, include);
        } else if (modelObject instanceof com.norlelio.task.models.User) {
            results = user((User)modelObject, include);
        } else {
            // Any BaseModel type not listed above is rejected with its class name in the message
            // rather than being serialized as an empty object.
            throw new IllegalArgumentException("Unsupported object " + modelObject.getClass().getName());
        }
        // Every branch that does not throw assigns a freshly built map, so a non-null map is
        // returned.
        return results;
    }
     
    // Overloaded Engine Methods
    private Map<String, Object> toJsonObject(BaseModel modelObject, Engine engine, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = null;

        // Serialize the object based on type
        if (modelObject instanceof com.norlelio.task.models.SourceRoot) {
            // Options to pass using this Method: with engine
            results = sourceRoot((SourceRoot)modelObject, engine, include);
        }
        else {
            // Only SourceRoot uses the engine on this path; a Tree passed singly with an engine
            // lands here and throws, while the list overload below does accept trees.
            throw new IllegalArgumentException("Unsupported object " + modelObject.getClass().getName());
        }
        return results;
    }
    
    // Handles processing lists of objects
    private List<Map<String, Object>> toJsonObject(List<? extends BaseModel> modelObjectList, IncludeTree include) {
        // Holding Variable
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        
        // Getting a global cache to store the TaskExceptionRuns
        Map<Long, Object> memoizedRuns = new HashMap<Long, Object>();
        
        // Iterate the list of model object
        for (BaseModel modelObject: modelObjectList) {            
            // If this is a task exception and we are displaying the run, then do some caching
            if (modelObject instanceof TaskException) {
                // Task exceptions get special handling only when "run" is requested and the
                // exception has an execution; every other element, including exceptions without a
                // run, goes through the ordinary dispatcher.
                TaskException taskException = (TaskException)modelObject;
                
                // If there is an execution object
                if (include.contains("run") && taskException.getExecution() != null) {
                    
                    // Getting the include meta-data minus run related items
                    IncludeTree includeWithoutRun = include.without("run");
                    
                    // Serialize the Task Exception
                    Map<String, Object> serializedTaskException = toJsonObject(modelObject, includeWithoutRun);
                    
                    // Getting the associated run
                    Object serializedRun = memoizedRuns.get(taskException.getExecution().getId());
                    // memoizedRuns lives only for this call and is keyed by execution id, so
                    // exceptions that share a run serialize it once and all hold the same map; for
                    // example, three exceptions on run 42 cause one execution() call. The
                    // exception itself was serialized with "run" removed from its include tree, so
                    // taskException() does not also build the run.
                    if (serializedRun == null) {
                        // The run is built with the run subtree and includeParent false, exactly
                        // as taskException() builds it on its own, so the cache changes how often
                        // a run is serialized but not the output.
                        serializedRun = execution(taskException.getExecution(), include.subtree("run"), false);
                        memoizedRuns.put(taskException.getExecution().getId(), serializedRun);
                    }
                    
                    // Set the run subtree
                    serializedTaskException.put("run", serializedRun);
                    // The run key is added after the exception was serialized; because
                    // taskException() returns a TreeMap, "run" still sits in alphabetical position
                    // among the other keys.
                    results.add(serializedTaskException);
                } else {
                    results.add(toJsonObject(modelObject, include));
                }
            } else {
                results.add(toJsonObject(modelObject, include));
            }
        }
        
        // Output order matches input order, and an empty input list yields an empty list.
        return results;
    }
    
    // Overload for the optional engine model serialization
    private List<Map<String, Object>> toJsonObject(List<? extends BaseModel> modelObjectList, Engine engine, IncludeTree include) {
        // Holding Variable
        List<Map<String, Object>> results = new ArrayList<>();
        
        // Iterate the list of model object
        for (BaseModel modelObject: modelObjectList) {
            // Trees receive the engine so their bindings can be resolved; objects nested inside
            // them, such as categories, are still serialized on the non-engine path.
            if (modelObject instanceof com.norlelio.task.models.Tree) {
                results.add(tree((Tree)modelObject, engine, include));
            }
            else if (modelObject instanceof com.norlelio.task.models.SourceRoot) {
                // Source roots receive the engine for computed groups and tree names, but the
                // trees nested under them are serialized without it, so those trees carry null
                // bindings.
                results.add(sourceRoot((SourceRoot)modelObject, engine, include));
            }
            else {
                throw new IllegalArgumentException("Unsupported object " + modelObject.getClass().getName());
            }
        }
        
        return results;
    }
    
    /*--------------------------------------------------------------------------
     * Public Non-BaseModel object JSON Serialization Methods
     *-------------------------------------------------------------------------*/

    public String toJson(Engine engine, String ... include) {
        // The engine is not a BaseModel, so it bypasses both dispatchers and goes straight to
        // engine().
        return JsonUtils.toJsonString(engine(engine, new IncludeTree(include)));
    }

    public Map<String, Object> toJsonObject(Engine engine, String ... include) {
        return engine(engine, new IncludeTree(include));
    }
    
    public String toJson(Environment environment, String ... include) throws Exception {
        // Any exception raised by environment() propagates unchanged; nothing on this path catches
        // it.
        return JsonUtils.toJsonString(environment(environment, new IncludeTree(include)));
    }

    public Map<String, Object> toJsonObject(Environment environment, String ... include) throws Exception {
        return environment(environment, new IncludeTree(include));
    }

    public String toJson(Tree tree, Engine engine, String ... include) {
        // Passes the engine through to the tree serializer so the bindings key can be filled; the
        // other tree entry points leave bindings null.
        return JsonUtils.toJsonString(tree(tree, engine, new IncludeTree(include)));
    }

    public Map<String, Object> toJsonObject(Tree tree, Engine engine, String ... include) {
        return tree(tree, engine, new IncludeTree(include));
    }

    /*--------------------------------------------------------------------------
     * Private Non-BaseModel object JSON Serialization Methods
     *-------------------------------------------------------------------------*/
    private Map<String, Object> engine(Engine engine, IncludeTree include) {
        // LinkedHashMap keeps keys in insertion order, so the rendered JSON lists fields in the
        // order they are put below; most serializers in this class use it for the same reason.
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Serialize the object based on type
        results.put("buildDate", engine.getBuildDate());
        results.put("status", engine.getStatus());
        // statusMessage is left out entirely, not written as null or empty, when it is blank;
        // StringUtils.isNotBlank treats null, "" and whitespace-only text alike.
        if (StringUtils.isNotBlank(engine.getStatusMessage())) {
            results.put("statusMessage", engine.getStatusMessage());
        }
        results.put("version", engine.getVersion());

        // Include Details
        if (include.includeDetails()) {
            // Paths, host information and registered consumers are exposed only when details were
            // requested, either with a "details" path or with "*".
            results.put("applicationDirectory", engine.getApplicationDirectory());
            List<Map<String, String>> consumers = new ArrayList<Map<String, String>>();
            // Each registered source consumer becomes a small map of its registered name and the
            // name of its Ruby class, listed in the iteration order of the engine's map.
            for (Map.Entry<String, RubyClass> consumerEntry : engine.getRegisteredSourceConsumers().entrySet()) {
                Map<String, String> consumer = new LinkedHashMap<String, String>();
                consumer.put("name", consumerEntry.getKey());
                consumer.put("rubyClass", consumerEntry.getValue().getName());
                consumers.add(consumer);
            }
            results.put("consumers", consumers);
            results.put("host", engine.getHostInfo());
            results.put("loadPath", engine.getLoadPath());
            results.put("workingDirectory", engine.getWorkingDirectory());
        }

        return results;
    }

    private Map<String, Object> environment(Environment environment, IncludeTree include) throws Exception {
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Serialize the object based on type
        results.putAll(environment.getEnvironment());
        // The fixed keys are put after putAll, so they replace any environment entry of the same
        // name.
        results.put("Database Connection Pool", environment.getConnectionPool());

        // Include Details
        if (include.includeDetails()) {
            // Database statistics are read only when details are requested.
            results.put("Database Statistics", environment.getDbStatistics());
        }
        
        return results;
    }
    
    /**
     * Both tree entry points end here; engine may be null, in which case bindings, when requested,
     * is written as null. Fixed fields always appear, routine-only fields depend on the tree type,
     * and each optional block is timed for debug logging.
     */
    private Map<String, Object> tree(Tree tree, Engine engine, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Serialize the object based on type
        results.put("name", tree.getName());
        results.put("notes", tree.getNotes());
        results.put("ownerEmail", tree.getOwnerEmail());
        // The source is reduced to its name; the tree's source root is dereferenced, so it must be
        // set, and no nested source object is written.
        results.put("sourceName", tree.getSourceRoot().getName());
        results.put("sourceGroup", tree.getSourceGroup());
        results.put("status", tree.getStatus());
        results.put("title", tree.getTitle());
        results.put("type", tree.getType());
        // The commit index is published as a string, so a commit index of 7 appears as "7".
        results.put("versionId", String.valueOf(tree.getCommitIndex()));

        // Local and global routines get fixed routine markers and may expose their declared inputs
        // and outputs; ordinary trees never carry these keys, even when inputs or outputs are
        // requested.
        if ("Local Routine".equals(tree.getType()) ||
            "Global Routine".equals(tree.getType())) {
            results.put("deferrable", true);
            results.put("definitionId", tree.getDefinitionId());
            results.put("visible", false);
        
            // Inputs
            if (include.contains("inputs")) {
                List<Map<String, Object>> inputs = new ArrayList<>();
                for (Tree.SubtreeParameter input: tree.getSubtreeParameters()) {
                    // Each declared parameter serializes itself through its own toJsonObject; no
                    // include subtree is passed down to it.
                    inputs.add(input.toJsonObject());
                }
                results.put("inputs", inputs);
            }
            // Outputs
            if (include.contains("outputs")) {
                List<Map<String, Object>> outputs = new ArrayList<>();
                for (Tree.SubtreeResult output: tree.getSubtreeResults()) {
                    // Results are serialized by the result objects themselves, mirroring the
                    // inputs above.
                    outputs.add(output.toJsonObject());
                }
                results.put("outputs", outputs);
            }
        }

        // Bindings
        if (include.contains("bindings")) {
            // The start time is always taken, but the elapsed time is only computed and logged
            // when debug logging is enabled; the other optional blocks below follow the same
            // pattern.
            long bindingsStart = System.currentTimeMillis();
            // Without an engine the key is still written, with a null value, rather than being
            // omitted.
            if (engine == null) {
                results.put("bindings", null);
            } else {
                // Binding definitions for this specific tree are resolved by the engine.
                results.put("bindings", engine.retrieveBindingDefinitionsMap(tree));
            }
            if (LOGGER.isDebugEnabled()) {
                long bindingsElapsed = System.currentTimeMillis() - bindingsStart;
                LOGGER.debug("{API v2} Serialized bindings for the \"{}\" {} ({}ms)", 
                        tree.getTitle(),
                        tree.getType(),
                        bindingsElapsed);
            }
        }

        // Categories
        if (include.contains("categories")) {
            long categoriesStart = System.currentTimeMillis();
            // Categories go through the non-engine list path with the categories subtree, so for
            // example "categories.trees" nests each category's trees, and those trees have null
            // bindings.
            results.put("categories", toJsonObject(tree.getCategories(), include.subtree("categories")));
            if (LOGGER.isDebugEnabled()) {
                long categoriesElapsed = System.currentTimeMillis() - categoriesStart;
                LOGGER.debug("{API v2} Serialized categories for the \"{}\" {} ({}ms)", 
                        tree.getTitle(),
                        tree.getType(),
                        categoriesElapsed);
            }
        }

        // Tree Content as JSON
        if (include.contains("treeJson")) {
            long treeXmlStart = System.currentTimeMillis();
            // The XML is read and timed on its own first, so the debug log separates retrieval
            // time from conversion time.
            String treeXml = tree.getXml();
            if (LOGGER.isDebugEnabled()) {
                long treeXmlElapsed = System.currentTimeMillis() - treeXmlStart;
                LOGGER.debug("{API v2} Retrieved treeXml for JSON Formatting for the \"{}\" {} ({}ms)", 
                        tree.getTitle(),
                        tree.getType(),
                        treeXmlElapsed);
            }
            long treeJsonStart = System.currentTimeMillis();
            // TreeJsonFormat converts the XML read above into the structure stored under treeJson;
            // this block is independent of the treeXml block below.
            results.put("treeJson", TreeJsonFormat.toJsonObject(treeXml));
            if (LOGGER.isDebugEnabled()) {
                long treeJsonElapsed = System.currentTimeMillis() - treeJsonStart;
                LOGGER.debug("{API v2} Serialized treeJson for the \"{}\" {} ({}ms)", 
                        tree.getTitle(),
                        tree.getType(),
                        treeJsonElapsed);
            }
        }

        // Tree Content as XML
        if (include.contains("treeXml")) {
            long treeXmlStart = System.currentTimeMillis();
            results.put("treeXml", tree.getXml());
            if (LOGGER.isDebugEnabled()) {
                long treeXmlElapsed = System.currentTimeMillis() - treeXmlStart;
                LOGGER.debug("{API v2} Serialized treeXml for the \"{}\" {} ({}ms)", 
                        tree.getTitle(),
                        tree.getType(),
                        treeXmlElapsed);
            }
        }

        // Export Tree Content
        if (include.contains("export")) {
            long treeExportStart = System.currentTimeMillis();
            // The export form comes from the tree model and is independent of treeXml and
            // treeJson; any combination of the three may be requested.
            results.put("export", tree.toExportFormat());
            if (LOGGER.isDebugEnabled()) {
                long treeExportElapsed = System.currentTimeMillis() - treeExportStart;
                LOGGER.debug("{API v2} Serialized export for the \"{}\" {} ({}ms)", 
                        tree.getTitle(),
                        tree.getType(),
                        treeExportElapsed);
            }
        }

        // Include Details
        if (include.includeDetails()) {
            // Tree-specific detail fields come first, and the shared base fields are merged last,
            // so createdAt, id and the rest appear at the end of the map.
            results.put("guid", tree.getGuid());
            results.put("event", tree.getEvent());
            results.put("platformItemId", tree.getPlatformItemId());
            results.put("platformItemType", tree.getPlatformItemType());
            results.putAll(baseModelDetails(tree));
        }

        return results;
    }
    
    /**
     * Private helper method to add the base model fields to a serialized object
     * @param modelObject object to add values from
     * @return results map with the base model fields
     */
    private Map<String, Object> baseModelDetails(BaseModel modelObject) {
        // A fresh map is built on each call; callers merge it with putAll, which overwrites any
        // key of the same name that was put earlier.
        Map<String, Object> results = new LinkedHashMap<String, Object>();        
        // A null timestamp stays null, because toIso8601UtcString returns null for a null date
        // instead of formatting it.
        results.put("createdAt", DateUtils.toIso8601UtcString(modelObject.getCreatedAt()));
        results.put("createdBy", modelObject.getCreatedBy());
        results.put("id", modelObject.getId());
        results.put("updatedAt", DateUtils.toIso8601UtcString(modelObject.getUpdatedAt()));
        results.put("updatedBy", modelObject.getUpdatedBy());        
        return results;
    }
    
    /*--------------------------------------------------------------------------
     * Private DataModel object JSON Serialization Methods
     *-------------------------------------------------------------------------*/
    
    private Map<String, Object> accessKey(AccessKey accessKey, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("description", accessKey.getDescription());
        // Only the description and identifier appear by default; the base fields need "details".
        results.put("identifier", accessKey.getIdentifier());
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(accessKey));
        }
        
        return results;
    }
    
    private Map<String, Object> category(Category category, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("name", category.getName());
        results.put("description", category.getDescription());
        results.put("type", category.getType());
        
        // Handlers
        if (include.contains("handlers")) {
            // Nested collections recurse through the list dispatcher with the matching subtree, so
            // "handlers.categories" serializes each handler's categories but nothing below them.
            results.put("handlers", toJsonObject(category.getTaskHandlers(), include.subtree("handlers")));
        }

        // Policy Rules
        if (include.contains("policyRules")) {
            results.put("policyRules", toJsonObject(category.getPolicyRules(), include.subtree("policyRules")));
        }

        // Trees
        if (include.contains("trees")) {
            // The trees are copied into a new ArrayList so the List-typed overload can take them;
            // the elements still go through the non-engine path, so their bindings are null.
            results.put("trees", toJsonObject(new ArrayList(category.getTrees()), include.subtree("trees")));
        }
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(category));
        }
        
        return results;
    }

    private Map<String, Object> consolePolicyRule(ConsolePolicyRule consolePolicyRule, IncludeTree include) {        
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        
        // Console Name
        results.put("name", consolePolicyRule.getConsoleName());
        
        // Policy Rule Name
        results.put("policyRule", consolePolicyRule.getPolicyRule().getName());

        // Include Details
        if (include.includeDetails()) {            
            // A console rule appears under its console name, with the linked policy rule reduced
            // to its name; the linked rule is dereferenced, so it must be set.
            results.putAll(baseModelDetails(consolePolicyRule));

        }
        
        return results;
    }

    /**
     * includeParent decides whether one parent run is attached; the nested call for the parent
     * always passes false, so at most one ancestor level is serialized per run.
     */
    private Map<String, Object> execution(Execution run, IncludeTree include, boolean includeParent) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        
        // Originating ID
        if (run.getOriginatingExecutionId() != null) {
            // originatingId here, and token below, are left out rather than written as null when
            // absent.
            results.put("originatingId", run.getOriginatingExecutionId());
        }
        
        // Inputs and Outputs if not a tree
        if (!run.getTree().getType().equals("Tree")) {
            // Inputs
            if (include.contains("inputs")) {
                // Inputs and outputs are offered only for runs whose tree type is not "Tree", such
                // as routine runs; for a plain tree run these keys are skipped even when
                // requested.
                results.put("inputs", run.getInputsMap());
            }
            
            // Outputs
            if (include.contains("outputs")) {
                results.put("outputs", run.getOutputsMap());
            }
        }
        
        // Parent
        if (includeParent && run.getParentExecution() != null) {
            // The parent uses the parent subtree, so "parent.tasks" lists the parent's tasks, but
            // "parent.parent" does not reach a grandparent, because includeParent is false here.
            results.put(
                "parent", 
                execution(
                    run.getParentExecution(), 
                    include.subtree("parent"), 
                    false
                )
            );
        }
        
        // Source
        results.put("source", toJsonObject(run.getSourceRoot(), include.subtree("source")));

        // Source Id
        results.put("sourceId", run.getSourceId());

        // Status
        results.put("status", run.getStatus());
        
        // Token
        if (run.getToken() != null) {
            results.put("token", run.getToken());
        }
        
        // Tree
        results.put("tree", toJsonObject(run.getTree(), include.subtree("tree")));
        
        // Audits - Audits are not included by default
        if (include.contains("audits")) {
            // Source and tree above are always written, using their subtrees; when nothing was
            // requested under them that subtree is empty, so they show only their fixed fields.
            // The collections from here on appear only when requested.
            results.put("audits", toJsonObject(run.getAudits(), include.subtree("audits")));
        }
        
        // Children
        if (include.contains("children")) {
            // Children go through the list dispatcher, which decides includeParent from the
            // children subtree, so "children.parent" gives each child its parent.
            results.put("children", toJsonObject(run.getChildExecutions(), include.subtree("children")));
        }
        
        // Exceptions
        if (include.contains("exceptions")) {
            // Exceptions go through the list path, so exceptions on this run that request "run"
            // share one cached serialization of it.
            results.put("exceptions", toJsonObject(run.getTaskExceptions(), include.subtree("exceptions")));
        }
        
        // Source Data
        if (include.contains("sourceData")) {
            // sourceData holds the run's raw source content, not a serialized SourceData model.
            results.put("sourceData", run.getSourceDataContent());
        }
        
        // Tasks
        if (include.contains("tasks")) {
            // Tasks and triggers recurse with their own subtrees, e.g. "tasks.messages" or
            // "triggers.tree".
            results.put("tasks", toJsonObject(run.getTasks(), include.subtree("tasks")));
        }
        
        // Triggers
        if (include.contains("triggers")) {
            results.put("triggers", toJsonObject(run.getTriggers(), include.subtree("triggers")));
        }

        // Include Details
        if (include.includeDetails()) {            
            results.putAll(baseModelDetails(run));
        }
        
        return results;
    }
    
    private Map<String, Object> executionAudit(ExecutionAudit audit, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        
        // Created At - added as an ISO date string
        results.put("createdAt", DateUtils.toIso8601UtcString(audit.getCreatedAt()));
        
        // Created By
        results.put("createdBy", audit.getCreatedBy());
        
        // Identifer
        results.put("identifier", audit.getIdentifier());
        
        // Message
        results.put("message", audit.getMessage());
        
        // Previous Updated At - added as an ISO date string
        results.put("previousUpdatedAt", DateUtils.toIso8601UtcString(audit.getPreviousUpdatedAt()));
        
        // Previous Updated By
        results.put("previousUpdatedBy", audit.getPreviousUpdatedBy());
        // previousValue is decoded by audit type: run inputs and both kinds of task results are
        // parsed into maps, run source data stays a string, and any other type leaves the key out
        // altogether.
        if ("Run Inputs".equals(audit.getType())) {
            // For Run Inputs, will be converted to a map
            results.put("previousValue", Execution.getInputsMap(audit.getPreviousValue()));
        } else if ("Run Source Data".equals(audit.getType())) {
            // For Run Source Data, will be a string
            results.put("previousValue", audit.getPreviousValue());
        } else if ("Task Deferred Results".equals(audit.getType())) {
            // For Task Deferred Results, will be converted to a map
            results.put("previousValue", Task.getResultsMap(audit.getPreviousValue()));
        } else if ("Task Results".equals(audit.getType())) {
            // For Task Results, will be converted to a map
            results.put("previousValue", Task.getResultsMap(audit.getPreviousValue()));
        }

        // Type
        results.put("type", audit.getType());
        
        // Include Details
        if (include.includeDetails()) {            
            // Details add only the id; creation fields are always written and no updated fields
            // appear, since the audit is never passed to baseModelDetails.
            results.put("id", audit.getId());
        }
        
        return results;
    }
    
    private Map<String, Object> group(Group group, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("name", group.getName());
        
        // Users
        if (include.contains("users")) {
            // "users" nests each member's fixed fields; "users.groups" goes one level further, and
            // the back-and-forth between users and groups ends where the include path ends.
            results.put("users", toJsonObject(group.getUsers(), include.subtree("users")));
        }

        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(group));
        }
        
        return results;
    }
    
    private Map<String, Object> policyRule(PolicyRule policyRule, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get the core properties and add them to the results
        
        // Name
        results.put("name", policyRule.getName());
        
        // Rule
        results.put("rule", policyRule.getRule());
        
        // Message
        results.put("message", policyRule.getMessage());
        
        // Type
        results.put("type", policyRule.getType());
        
        // Categories
        if (include.contains("categories")) {
            results.put("categories", toJsonObject(policyRule.getCategories(), include.subtree("categories")));
        }
        
        // Console Policy Rule
        if (include.contains("consolePolicyRules") && "Console Access".equals(policyRule.getType())) {
            // Console policy rules are attached only to rules of type "Console Access"; for other
            // types the key is absent even when requested.
            results.put("consolePolicyRules", toJsonObject(policyRule.getConsolePolicyRules(), include.subtree("consolePolicyRules")));
        }
        
        // Sources
        if (include.contains("sources")) {
            // Sources go through the non-engine path, so their engine-dependent group and
            // tree-name keys hold empty lists or stored values.
            results.put("sources", toJsonObject(policyRule.getSourceRoots(), include.subtree("sources")));
        }
        
        // Include Details
        if (include.includeDetails()) {            
            results.putAll(baseModelDetails(policyRule));
        }
        
        return results;
    }

    private Map<String, Object> sourceData(SourceData sourceData, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Content
        results.put("content", sourceData.getContent());
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(sourceData));
        }
        
        return results;
    }
    
    /**
     * engine may be null; each engine-dependent key below then falls back as noted at that key,
     * while the remaining keys do not use the engine.
     */
    private Map<String, Object> sourceRoot(SourceRoot sourceRoot, Engine engine, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Name
        results.put("name", sourceRoot.getName());

        // Status
        results.put("status", sourceRoot.getStatus());

        // Type
        results.put("type", sourceRoot.getType());

        // Policy Rules
        if (include.contains("policyRules")) {
            results.put("policyRules", toJsonObject(sourceRoot.getPolicyRules(), include.subtree("policyRules")));
        }

        // Properties
        if (include.contains("properties")) {
            // Encrypted properties are dropped entirely. Null values become empty strings because
            // Collectors.toMap rejects null values; it also throws IllegalStateException if two
            // unencrypted properties share a name, and the order of the resulting map is not
            // defined.
            results.put(
                "properties", 
                sourceRoot.getProperties().stream()
                    .filter(p -> !p.isEncrypted())
                    .collect(Collectors.toMap(p -> p.getName(), p -> (p.getValue() == null) ? "" : p.getValue()))
            );
        }
        
        // Predefined Source Groups
        if (include.contains("predefinedSourceGroups")) {
            // With an engine, the predefined groups are computed from the source consumer the
            // engine holds for this root; without one the key is an empty list.
            if (engine != null) {
                results.put(
                    "predefinedSourceGroups",
                    sourceRoot.getComputedSourceGroups(engine.getSourceConsumer(sourceRoot))
                );
            } else {
                results.put("predefinedSourceGroups", Collections.EMPTY_LIST);
            }
        }
        
        // All Source Groups
        if (include.contains("sourceGroups")) {
            // With an engine the root is asked for all source groups given its consumer; without
            // one, only the groups stored on the root are listed.
            if (engine != null) {
                results.put(
                    "sourceGroups", 
                    sourceRoot.getAllSourceGroups(engine.getSourceConsumer(sourceRoot))
                );
            } else {
                results.put("sourceGroups", sourceRoot.getSourceGroups());
            }
        }
        
        // Predefined Tree Names
        if (include.contains("predefinedTreeNames")) {
            // Follows the same engine rule as the predefined groups: the consumer is needed,
            // otherwise the list is empty.
            if (engine != null) {
                results.put(
                    "predefinedTreeNames", 
                    sourceRoot.getComputedTreeNames(engine.getSourceConsumer(sourceRoot))
                );
            } else {
                results.put("predefinedTreeNames", Collections.EMPTY_LIST);
            }
        }

        // All Tree names
        if (include.contains("treeNames")) {
            // Falls back to the tree names stored on the root when there is no engine.
            if (engine != null) {
                results.put(
                    "treeNames", 
                    sourceRoot.getAllTreeNames(engine.getSourceConsumer(sourceRoot))
                );
            } else {
                results.put("treeNames", sourceRoot.getTreeNames());
            }
        }
        
        // Trees
        if (include.contains("trees")) {
            // Trees nested in a source root are serialized without the engine, even when this root
            // was given one, so their bindings are null.
            results.put("trees", toJsonObject(sourceRoot.getTrees(), include.subtree("trees")));
        }

        // Include Details
        if (include.includeDetails()) {            
            results.putAll(baseModelDetails(sourceRoot));
        }
        
        return results;
    }
    
    private Map<String, Object> sourceRootProperty(SourceRootProperty sourceRootProperty, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("name", sourceRootProperty.getName());
        results.put("description", sourceRootProperty.getDescription());
        // required is taken from getIsRequired; this map has the same five keys as a task handler
        // property's map.
        results.put("required", sourceRootProperty.getIsRequired());
        results.put("type", sourceRootProperty.getType());
        results.put("value", sourceRootProperty.getValue());

        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(sourceRootProperty));
        }
        
        return results;
    }
    
    private Map<String, Object> task(Task task, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("branchId", task.getBranchId());
        // deferredResults and results are the task's stored results in map form, as the model's
        // getters convert them.
        results.put("deferredResults", task.getDeferredResultsMap());
        results.put("definitionId", task.getDefinitionId());
        results.put("duration", task.getDuration());
        results.put("loopIndex", task.getLoopIndex());
        results.put("nodeId", task.getNodeId());
        results.put("nodeName", task.getNodeName());
        results.put("results", task.getResultsMap());
        results.put("status", task.getStatus());
        results.put("token", task.getToken());
        results.put("visible", task.getVisible());
        
        // Messages - Messages are not included by default
        if (include.contains("messages")) {
            // Messages need an explicit "messages" path, or "*" at this level, since contains also
            // answers true under includeAll.
            results.put("messages", toJsonObject(task.getMessages(), include.subtree("messages")));
        }

        // Trigger
        if (include.contains("trigger")) {
            // trigger holds the head trigger of the task's branch, serialized with the trigger
            // subtree.
            results.put("trigger", toJsonObject(task.getBranchHeadTrigger(), include.subtree("trigger")));
        }
        
        // Include Details
        if (include.includeDetails()) {            
            results.putAll(baseModelDetails(task));
        }
        
        return results;
    }
        
    /**
     * Uses a TreeMap, so unlike most serializers here its keys, including those merged from
     * baseModelDetails and a run added later by the list path, come out in alphabetical order.
     */
    private Map<String, Object> taskException(TaskException taskException, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new TreeMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("relatedItem1Id", taskException.getRelatedItem1Id());
        results.put("relatedItem1Type", taskException.getRelatedItem1Type());
        results.put("relatedItem2Id", taskException.getRelatedItem2Id());
        results.put("relatedItem2Type", taskException.getRelatedItem2Type());
        results.put("status", taskException.getStatus());
        results.put("summary", taskException.getSummary());
        results.put("type", taskException.getType());
        
        // engineIdentification and text are opt-in; neither appears unless named or covered by
        // "*".
        if (include.contains("engineIdentification")) {
            results.put("engineIdentification", taskException.getEngineIdentification());
        }
        if (include.contains("text")) {
            results.put("text", taskException.getText());
        }
        // Execution
        if (include.contains("run") && taskException.getExecution() != null) {
            // The run is serialized without its parent; when the exception is part of a list, the
            // list path removes "run" first and attaches a cached run instead.
            Execution execution = taskException.getExecution();
            results.put("run", execution(execution, include.subtree("run"), false));
        }
        // Messages - Messages are not included by default
        if (include.contains("messages")) {
            results.put("messages", toJsonObject(taskException.getMessages(), include.subtree("messages")));
        }
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(taskException));
        }
        
        return results;
    }

    private Map<String, Object> taskExceptionMessage(TaskExceptionMessage taskExceptionMessage, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Get all of the base properties and add them to the results
        results.put("text", taskExceptionMessage.getText());
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(taskExceptionMessage));
        }
        
        return results;
    }

    private Map<String, Object> taskMessage(TaskMessage taskMessage, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Get all of the base properties and add them to the results
        results.put("action", taskMessage.getAction());
        results.put("text", taskMessage.getText());
        results.put("type", taskMessage.getType());

        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(taskMessage));
        }
        
        return results;
    }
    
    private Map<String, Object> trigger(Trigger trigger, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Get all of the base properties and add them to the results
        results.put("action", trigger.getAction());
        results.put("branchId", trigger.getBranchId());
        results.put("engineIdentification", trigger.getEngineIdentification());
        results.put("flags", trigger.getFlags());
        results.put("loopIndex", trigger.getLoopIndex());
        results.put("managementAction", trigger.getManagementAction());
        results.put("message", trigger.getMessage());
        results.put("mode", trigger.getMode());
        results.put("nodeId", trigger.getNodeId());
        results.put("nodeName", trigger.getNodeName());
        results.put("originator", trigger.getOriginator());
        results.put("results", trigger.getResultsMap());
        // scheduledAt is written as a UTC ISO 8601 string, or null when unset.
        results.put("scheduledAt", DateUtils.toIso8601UtcString(trigger.getScheduledAt()));
        results.put("selectionCriterion", trigger.getSelectionCriterion());
        results.put("status", trigger.getStatus());
        results.put("token", trigger.getToken());
        // The type key is filled from the trigger's displayed type.
        results.put("type", trigger.getDisplayedType());
   
        if (include.contains("branchHeadTrigger")) {
            // Once requested, branchHeadTrigger is written as null when the trigger has none,
            // rather than being omitted.
            if (trigger.getBranchHeadTrigger() != null) {
                results.put("branchHeadTrigger", toJsonObject(trigger.getBranchHeadTrigger(), include.subtree("branchHeadTrigger")));
            } else {
                results.put("branchHeadTrigger", null);
            }
        }
        if (include.contains("run")) {
            // Run and tree go through the dispatcher, so the run gets its parent when the run
            // subtree contains "parent".
            results.put("run", toJsonObject(trigger.getExecution(), include.subtree("run")));
        }
        if (include.contains("tree")) {
            results.put("tree", toJsonObject(trigger.getTree(), include.subtree("tree")));
        }
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(trigger));
        }
        
        return results;
    }

    private Map<String, Object> taskHandler(TaskHandler taskHandler, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Get all of the base properties and add them to the results
        results.put("deferrable", taskHandler.getDeferrable());
        results.put("definitionId", taskHandler.getDefinitionId());
        results.put("definitionName", taskHandler.getDefinitionName());
        results.put("definitionVersion", taskHandler.getDefinitionVersion());
        results.put("description", taskHandler.getDescription());
        results.put("name", taskHandler.getName());
        results.put("selectionCriterion", taskHandler.getSelectionCriterion());
        results.put("status", taskHandler.getStatus());
        results.put("visible", taskHandler.getVisible());

        // Audits - StoredTaskHandlers Only - Audits are not included by default
        if (include.contains("audits") && "Stored".equals(taskHandler.getType())) {
            // Audits are offered only for handlers of type "Stored"; for other types the key is
            // absent even when requested.
            results.put("audits", toJsonObject(taskHandler.getAudits(), include.subtree("audits")));
        }
        
        // Categories
        if (include.contains("categories")) {
            results.put("categories", toJsonObject(taskHandler.getCategories(), include.subtree("categories")));
        }
        
        // Parameters
        if (include.contains("parameters")) {
            // Parameters and results are produced by the handler itself each time they are
            // requested; nothing is cached in this class.
            results.put("parameters", taskHandler.getParametersFromXml());
        }
        
        // Handler Properties
        if (include.contains("properties")) {
            // Handler properties go through the list dispatcher and are serialized as name,
            // description, required, type and value.
            results.put("properties", toJsonObject(taskHandler.getProperties(), include.subtree("properties")));
        }
        
        // Results
        if (include.contains("results")) {
            results.put("results", taskHandler.getResultsFromXml());
        }

        // Include Details - StoredTaskHandlers Only
        if (include.includeDetails() && "Stored".equals(taskHandler.getType())) {
            // Only stored handlers expose the base fields; for other types "details" adds nothing
            // to the map.
            results.putAll(baseModelDetails(taskHandler));
        }
        
        return results;
    }
    
    private Map<String, Object> taskHandlerAudit(TaskHandlerAudit taskHandlerAudit, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();

        // Get all of the base properties and add them to the results
        results.put("field", taskHandlerAudit.getField());
        results.put("displayMessage", taskHandlerAudit.getDisplayMessage());
        results.put("internalMessage", taskHandlerAudit.getInternalMessage());
        results.put("currentValue", taskHandlerAudit.getCurrentValue());
        // Current and previous values are passed through as stored, unlike execution audits, whose
        // previous value is decoded by type.
        results.put("previousValue", taskHandlerAudit.getPreviousValue());

        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(taskHandlerAudit));
        }
        
        return results;
    }
    
    private Map<String, Object> taskHandlerProperty(TaskHandlerProperty taskHandlerProperty, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("name", taskHandlerProperty.getName());
        results.put("description", taskHandlerProperty.getDescription());
        results.put("required", taskHandlerProperty.getIsRequired());
        results.put("type", taskHandlerProperty.getType());
        results.put("value", taskHandlerProperty.getValue());

        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(taskHandlerProperty));
        }
        
        return results;
    }
    
    /**
     * Non-engine path for trees: from here the bindings key, when requested, is always null.
     */
    private Map<String, Object> tree(Tree tree, IncludeTree include) {
        // There is no engine to utilize to retrieve the bindings.
        return tree(tree, null, include);
    }

    private Map<String, Object> user(User user, IncludeTree include) {
        // Holding Variable
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Get all of the base properties and add them to the results
        results.put("loginId", user.getLoginId());        
        results.put("email", user.getEmail());
        
        // Groups
        if (include.contains("groups")) {
            // Groups nest with the groups subtree, so "groups.users" lists each group's members,
            // which in turn stop at their fixed fields.
            results.put("groups", toJsonObject(user.getGroups(), include.subtree("groups")));
        }
        
        // Include Details
        if (include.includeDetails()) {
            results.putAll(baseModelDetails(user));
        }
        
        return results;
    }
    
    /**
     * Date formatting shared by every serializer in this class.
     */
    private static class DateUtils {
        
        public static class Formats {
            public static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
            /**
             * The literal Z is correct only because the formatter's zone is forced to UTC below;
             * epoch zero, for example, formats as 1970-01-01T00:00:00.000Z.
             */
            public static final String ISO8601_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        }
        
        /**
         * Returns null for a null date, so absent timestamps serialize as JSON null.
         */
        public static String toIso8601UtcString(Date date) {
            String result = null;
            if (date != null) {
                // A new ICU formatter is built on each call, so no formatter instance is shared
                // between calls or threads.
                DateFormat dateFormat = new SimpleDateFormat(Formats.ISO8601_UTC);
                // Without this line the fields would be computed in the JVM default zone while the
                // text still ended in Z.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = dateFormat.format(date);
            }
            return result;
        }
    }
    
    /**
     * Parsed form of the include strings: each node records whether everything or details were
     * asked for, plus named child nodes for deeper paths. For example, "run.tree, details" gives a
     * root with details set and a run child that holds a tree child.
     */
    private static class IncludeTree {
        /**
         * Sorted by path segment; a child exists only if some path named that segment at this
         * level.
         */
        private final Map<String, IncludeTree> subtrees = new TreeMap<>();
        /**
         * Set only by a bare "*" path in the varargs constructor, and copied by without(); child
         * nodes never get it, so "*" expands a single level.
         */
        private boolean includeAll = false;
        /**
         * Set when a "details" segment is reached at this node; for example, "tasks.details" sets
         * it on the tasks child.
         */
        private boolean includeDetails = false;
        private boolean includeProperties = false;
        
        /**
         * Empty node, used for children created during parsing and for keys that were never
         * requested.
         */
        public IncludeTree() {}
        
        public IncludeTree(String ... includeStrings) {
            for (String includeString: includeStrings) {
                // Null or empty strings add nothing, and several strings behave as if joined with
                // commas.
                if (!Strings.isNullOrEmpty(includeString)) {
                    // Commas with any surrounding whitespace separate paths, so "tasks , triggers"
                    // yields the two paths tasks and triggers.
                    for (String path: includeString.split("\\s*,\\s*")) {
                        if ("*".equals(path)) {
                            includeAll = true;
                        } else {
                            // Each dot-separated path is added segment by segment, starting at the
                            // root.
                            addAll(path.split("\\."), 0);
                        }
                    }
                }
            }
            // The root always marks its own properties as included, whatever the strings held,
            // including none at all.
            includeProperties = true;
        }
        
        private void addAll(String[] segments, int index) {
            // "details" is a flag on the current node, not a child, and any segments after it are
            // ignored; for example, "details.x" only sets details on this node.
            if ("details".equals(segments[index])) {
                includeDetails = true;
                includeProperties = true;
            } else {
                // Existing children are reused, so "run.tree" and "run.source" share one run node
                // with two children.
                IncludeTree childMap = subtrees.get(segments[index]);
                if (childMap == null) {
                    childMap = new IncludeTree();
                    subtrees.put(segments[index], childMap);
                }
                
                // Recursion continues to the last segment, whose node is marked as having its
                // properties included.
                if (segments.length > (index + 1)) {
                    childMap.addAll(segments, index + 1);
                } else {
                    childMap.includeProperties = true;
                }
            }
        }
        
        public boolean contains(String key) {
            // True for any key when the node was built from "*"; otherwise true only for keys some
            // path named at this level.
            return includeAll || subtrees.get(key) != null;
        }
        
        public boolean includeDetails() {
            // At a "*" root, details are implied even without a "details" path.
            return includeAll || includeDetails;
        }
        
        public boolean includeProperties() {
            return includeProperties;
        }
        
        public boolean isEmpty() {
            return subtrees.isEmpty();
        }
        
        public IncludeTree subtree(String key) {
            IncludeTree subtree = subtrees.get(key);
            if (subtree == null) {
                // An unrequested key yields a fresh empty node, never null, so serializers can
                // recurse without checks. Under "*" that node gets details and properties but not
                // includeAll, so nested objects show their detail fields yet none of their own
                // optional keys.
                subtree = new IncludeTree();
                if (includeAll) {
                    subtree.includeProperties = true;
                    subtree.includeDetails = true;
                }
            }
            return subtree;
        }
        
        private IncludeTree without(String key) {
            // The copy holds the same child nodes, not copies of them, minus the removed key, and
            // carries over all three flags; the list path uses it to serialize a task exception
            // without its run.
            IncludeTree copy = new IncludeTree();
            copy.subtrees.putAll(subtrees);
            copy.subtrees.remove(key);
            copy.includeAll = includeAll;
            copy.includeDetails = includeDetails;
            copy.includeProperties = includeProperties;
            return copy;
        }
        
        public Map<String, Object> toMap() {
            Map<String, Object> result = new TreeMap<>();
            result.put("_includeAll", includeAll);
            result.put("_includeDetails", includeDetails);
            result.put("_includeProperties", includeProperties);
            for (Map.Entry<String, IncludeTree> subtreeEntry : subtrees.entrySet()) {
                result.put(subtreeEntry.getKey(), subtreeEntry.getValue() == null ? null : subtreeEntry.getValue().toMap());
            }
            return result;
        }
    }
}
