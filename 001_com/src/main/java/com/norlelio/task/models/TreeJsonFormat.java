/*
 * Converts a task tree XML document into nested maps and lists shaped as tree JSON. toJsonObject
 * parses the XML with a shared parser configuration and copies tree-level attributes through
 * treeVersions and treeMetadata. It then turns each task element into a node map and each of its
 * dependents into a connector map, and adds a task definition when the tree has one. The static
 * helpers each map one element's attributes to renamed keys: absent optional attributes become
 * empty strings, 0 or false, while required ones such as ids throw JSONException. The only state
 * the methods share is the parser configuration, which nothing here changes.
 */
package com.norlelio.task.models;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

/**
 * Provides methods for converting task tree XML into the tree JSON format
 */
public class TreeJsonFormat {
    /**
     * keepStrings leaves attribute values such as x, version or required as strings, so the code
     * below re-types them. forceList makes every message, parameter, result and task element an
     * array even when it occurs once, which is what lets getJSONArray("task") and the optJSONArray
     * calls succeed for a single child.
     */
    private static final XMLParserConfiguration xmlParserConfiguration =
        new XMLParserConfiguration()
            .withKeepStrings(true)
            .withForceList(new HashSet<>(Arrays.asList("message", "parameter", "result", "task")));

    /**
     * Converts a tree XML string into the tree JSON format
     *
     * @param treeXml The tree XML string
     * @return The tree JSON format object
     */
    public static Map<String, Object> toJsonObject(String treeXml) {
        // LinkedHashMap keeps keys in insertion order: builderVersion, schemaVersion and version
        // first, then the metadata keys, connectors, nodes, and taskDefinition last.
        Map<String, Object>formattedTree = new LinkedHashMap<>();

        JSONObject tree = XML.toJSONObject(treeXml, xmlParserConfiguration);

        // Missing taskTree or request elements become empty objects. A document without them
        // yields default metadata and empty connectors and nodes rather than an error.
        JSONObject taskTree = tree.optJSONObject("taskTree", new JSONObject());
        JSONObject request = taskTree.optJSONObject("request", new JSONObject());
        JSONArray task = request.has("task") ? request.getJSONArray("task") : new JSONArray();

        formattedTree.putAll(treeVersions(taskTree));
        formattedTree.putAll(treeMetadata(taskTree));

        // Iterate through each task to build the connectors and nodes lists
        List<Map<String, Object>> connectors = new ArrayList<>();
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (Object value : task) {
            JSONObject taskNode = (JSONObject) value;

            // Build the dependents for each node
            JSONObject nodeDependents = taskNode.optJSONObject("dependents", new JSONObject());
            // dependents holds task children naming follow-on nodes; a node with none contributes
            // no connectors.
            JSONArray dependentTasks = nodeDependents.optJSONArray("task");
            if (dependentTasks == null) dependentTasks = new JSONArray();

            // For example, <task id="3"> with dependent <task type="t" label="L">5</task> adds
            // {from: 3, to: 5, label: L, value: "", type: t}. The element text is read under the
            // parser's content key.
            connectors.addAll(
                StreamSupport.stream(dependentTasks.spliterator(), true)
                    .map(dependentFunctor(taskNode))
                    .collect(Collectors.toList())
            );

            // Convert the parameter tags into the parameters list
            JSONObject nodeParameters = taskNode.optJSONObject("parameters", new JSONObject());
            JSONArray parameters = nodeParameters.optJSONArray("parameter");
            if(parameters == null) parameters = new JSONArray();

            // The raw parameters object is replaced by a list of maps built by nodeParameter, so
            // the node carries a list rather than the XML wrapper.
            taskNode.put("parameters", StreamSupport.stream(parameters.spliterator(), true)
                .map((Object o) -> (JSONObject) o)
                .map(TreeJsonFormat::nodeParameter)
                .collect(Collectors.toList()));

            // Convert the message tags into the messages list, skipping empty ones
            JSONObject nodeMessages = taskNode.optJSONObject("messages", new JSONObject());
            JSONArray messages = nodeMessages.optJSONArray("message");
            if(messages == null) messages = new JSONArray();

            // Messages whose text content is missing or empty are dropped before mapping.
            taskNode.put("messages", StreamSupport.stream(messages.spliterator(), true)
                .map((Object o) -> (JSONObject) o)
                .filter((JSONObject messageObject) -> !Strings.isNullOrEmpty(messageObject.optString("content")))
                .map(TreeJsonFormat::nodeMessage)
                .collect(Collectors.toList()));

            // x and y are required: getBigDecimal parses the kept string and throws JSONException
            // if either is absent or not numeric. They move under position, so x="120" y="40"
            // becomes position {x: 120, y: 40}.
            Map<String,Object> position = new LinkedHashMap<>();
            position.put("x", taskNode.getBigDecimal("x"));
            position.put("y", taskNode.getBigDecimal("y"));
            taskNode.put("position", position);
            taskNode.remove("x");
            taskNode.remove("y");
            // definition_id is renamed to definitionId and is required; a node without it throws.
            taskNode.put("definitionId", taskNode.getString("definition_id"));
            taskNode.remove("definition_id");
            // These attributes arrive as strings. optInt and optBoolean re-type them and give 0 or
            // false when they are absent.
            taskNode.put("version", taskNode.optInt("version"));
            taskNode.put("configured", taskNode.optBoolean("configured"));
            taskNode.put("defers", taskNode.optBoolean("defers"));
            taskNode.put("deferrable", taskNode.optBoolean("deferrable"));
            taskNode.put("visible", taskNode.optBoolean("visible"));

            // toMap turns the remaining JSONObject, including attributes not renamed here, into
            // plain maps and lists.
            nodes.add(taskNode.toMap());
        }

        formattedTree.put("connectors", connectors);
        formattedTree.put("nodes", nodes);

        // taskDefinition appears in the output only when the XML has one. It reuses the tree-level
        // schemaVersion, which is "" when the tree lacks schema_version.
        if(taskTree.has("taskDefinition")){
            Object schemaVersion = formattedTree.get("schemaVersion");
            JSONObject taskDefinitionObject = taskTree.getJSONObject("taskDefinition");

            Map<String, Object> taskDefinition = taskDefinition(taskDefinitionObject, schemaVersion);
            formattedTree.put("taskDefinition", taskDefinition);
        }

        return formattedTree;
    }

    /**
     * Returns a mapper bound to one parent node, so every connector built from that node's
     * dependents gets the node's id as from. id, content and type are required and throw when
     * absent.
     */
    static Function<Object,Map<String,Object>> dependentFunctor(JSONObject taskNode) {
        return (Object o) -> {
            JSONObject dependent = (JSONObject) o;
            Map<String,Object> connector = new LinkedHashMap<>();

            connector.put("from", taskNode.getString("id"));
            connector.put("to", dependent.getString("content"));
            connector.put("label", dependent.optString("label", ""));
            connector.put("value", dependent.optString("value", ""));
            connector.put("type", dependent.getString("type"));

            return connector;
        };
    }

    /**
     * Absent attributes become empty strings, so all three keys are always present.
     */
    static Map<String, Object> treeVersions(JSONObject taskTree) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        map.put("builderVersion", taskTree.optString("builder_version", ""));
        map.put("schemaVersion", taskTree.optString("schema_version", ""));
        map.put("version", taskTree.optString("version", ""));

        return map;
    }

    static Map<String, Object> treeMetadata(JSONObject taskTree) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        map.put("processOwnerEmail", taskTree.optString("author", ""));
        // lastID defaults to 1 when absent, and author is exposed as processOwnerEmail.
        map.put("lastId", taskTree.optInt("lastID", 1));
        map.put("name", taskTree.optString("name", ""));
        map.put("notes", taskTree.optString("notes", ""));

        return map;
    }

    /**
     * The parameter's tooltip becomes description and its text content becomes value; only id is
     * required.
     */
    static Map<String, Object> nodeParameter(JSONObject parameterObject) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        map.put("dependsOnId", parameterObject.optString("dependsOnId", ""));
        map.put("dependsOnValue", parameterObject.optString("dependsOnValue", ""));
        map.put("description", parameterObject.optString("tooltip", ""));
        map.put("id", parameterObject.getString("id"));
        map.put("label", parameterObject.optString("label", ""));
        map.put("menu", parameterObject.optString("menu", ""));
        map.put("required", parameterObject.optBoolean("required"));
        map.put("value", parameterObject.optString("content", ""));

        return map;
    }

    /**
     * type is required. value is the message text; toJsonObject has already filtered out empty
     * messages.
     */
    static Map<String, Object> nodeMessage(JSONObject messageObject) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        map.put("type", messageObject.getString("type"));
        map.put("value", messageObject.optString("content", ""));

        return map;
    }

    /**
     * Requires id and name. The handler lookup is repeated for each key, each defaulting to an
     * empty object, so a missing handler gives name "" and version 0.
     */
    static Map<String, Object> taskDefinition(JSONObject taskDefinitionObject, Object schemaVersion) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        map.put("id", taskDefinitionObject.getString("id"));
        map.put("name", taskDefinitionObject.getString("name"));
        map.put("version", taskDefinitionObject.optInt("version"));
        map.put("schemaVersion", schemaVersion);
        map.put("visible", taskDefinitionObject.optBoolean("visible"));
        map.put("deferrable", taskDefinitionObject.optBoolean("deferrable"));
        map.put("handler", new LinkedHashMap<String,Object>() {{
            put("name", taskDefinitionObject.optJSONObject("handler", new JSONObject()).optString("name", ""));
            put("version", taskDefinitionObject.optJSONObject("handler", new JSONObject()).optInt("version"));
        }});

        // Definition parameters become inputs through routineInput and results become outputs
        // through routineOutput; absent lists give empty ones.
        JSONObject taskParameters = taskDefinitionObject.optJSONObject("parameters", new JSONObject());
        JSONArray inputs = taskParameters.optJSONArray("parameter");
        if(inputs == null) inputs = new JSONArray();
        map.put("inputs", StreamSupport.stream(inputs.spliterator(), true)
            .map((Object o) -> (JSONObject) o)
            .map(TreeJsonFormat::routineInput)
            .collect(Collectors.toList())
        );

        JSONObject taskResults = taskDefinitionObject.optJSONObject("results", new JSONObject());
        JSONArray outputs = taskResults.optJSONArray("result");
        if(outputs == null) outputs = new JSONArray();
        map.put("outputs", StreamSupport.stream(outputs.spliterator(), true)
            .map((Object o) -> (JSONObject) o)
            .map(TreeJsonFormat::routineOutput)
            .collect(Collectors.toList())
        );

        return map;
    }

    /**
     * Like nodeParameter but keyed for a routine: the parameter id is exposed as name.
     */
    static Map<String, Object> routineInput(JSONObject parameterObject) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        map.put("name", parameterObject.getString("id"));
        map.put("required", parameterObject.optBoolean("required"));
        map.put("description", parameterObject.optString("tooltip", ""));
        map.put("value", parameterObject.optString("content", ""));

        return map;
    }

    static Map<String, Object> routineOutput(JSONObject resultObject) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        // A result's name is required and throws when absent.
        map.put("name", resultObject.getString("name"));
        map.put("description", resultObject.optString("tooltip", ""));

        return map;
    }
}
