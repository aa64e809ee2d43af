/*
 * Turns a task tree, given as a JSON object, into an XML DOM Document. toXml builds a taskTree
 * root carrying the builder, schema and tree versions, then name, author, notes, lastID, an
 * optional taskDefinition and a request element with one task element for each entry in nodes. The
 * private static helpers build each task's parameters, messages and dependents, and the dependents
 * come from the connectors whose from value matches the task id. toExportXml wraps a freshly built
 * taskTree in a tree envelope, and both string methods build a new document on each call.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TreeXmlFormat {
    
    private final static Logger  logger = LogManager.getLogger(TreeXmlFormat.class);
  
    /**
     * Read on every toXml call. The map constructor stores the caller's map itself, so later
     * changes to that map appear in the next output.
     */
    private final Map<String, Object> treeJson;

    /**
     * A JSON syntax error surfaces as an IllegalArgumentException that wraps the ParseException.
     * The parsed result is cast to a map without any check.
     */
    public TreeXmlFormat(String treeJsonString) {
        try {
            treeJson = (Map<String, Object>) JsonUtils.parse(treeJsonString);
        } catch (ParseException exception) {
            throw new IllegalArgumentException("The data provided was not a "
                + "valid JSON formatted string", exception);
        }
    }
    
    public TreeXmlFormat(Map<String, Object> treeJson) {
        this.treeJson = treeJson;
    }
    
    /**
     * Export form: a tree root whose schema_version comes from the same schemaVersion key,
     * followed by four fixed children (empty sourceName and sourceGroup, type Tree, status
     * Active), and then the taskTree element.
     */
    public Document toExportXml() {
        Document document = XmlUtils.newDocument();
        document.setXmlVersion("1.0");
        Element treeNode = document.createElement("tree");
        treeNode.setAttribute("schema_version", (String) treeJson.get("schemaVersion"));
        document.appendChild(treeNode);
        
        Element sourceName = document.createElement("sourceName");
        sourceName.setTextContent("");
        treeNode.appendChild(sourceName);
        
        Element sourceGroup = document.createElement("sourceGroup");
        sourceGroup.setTextContent("");
        treeNode.appendChild(sourceGroup);
        
        Element type = document.createElement("type");
        type.setTextContent("Tree");
        treeNode.appendChild(type);
        
        Element status = document.createElement("status");
        status.setTextContent("Active");
        treeNode.appendChild(status);
        
        Document treeDocument = this.toXml();
        // toXml builds its own Document, and DOM nodes cannot be appended across documents, so
        // importNode first deep-copies the root into this one.
        Node taskTreeNode = document.importNode(treeDocument.getDocumentElement(), true);
        treeNode.appendChild(taskTreeNode);
        
        document.normalizeDocument();
        return document;
    }

    /**
     * Each key read here is a precondition. A missing nodes list throws NullPointerException, and
     * so does a missing connectors list once any node exists. A value of the wrong JSON type
     * throws ClassCastException, and a missing text value leaves its element empty.
     */
    public Document toXml() {
        Map<String, Object> content = this.treeJson;
        // Create a new XML document object.
        Document document = XmlUtils.newDocument();
        document.setXmlVersion("1.0");

        // Create the base taskTree element and add as the root node to the
        // document.
        Element taskTree = document.createElement("taskTree");;
        // The tree-level version is read as a string, whereas lastId and the taskDefinition
        // version are read as numbers, so the JSON must use those types.
        taskTree.setAttribute("builder_version", (String) content.get("builderVersion"));
        taskTree.setAttribute("schema_version", (String) content.get("schemaVersion"));
        taskTree.setAttribute("version", (String) content.get("version"));
        document.appendChild(taskTree);

        // Add the name element.
        Element name = document.createElement("name");
        name.setTextContent((String) content.get("name"));
        taskTree.appendChild(name);

        // Add the author element.
        Element author = document.createElement("author");
        author.setTextContent((String) content.get("processOwnerEmail"));
        taskTree.appendChild(author);

        // Add the notes element.
        Element notes = document.createElement("notes");
        notes.setTextContent((String) content.get("notes"));
        taskTree.appendChild(notes);

        // Add the lastID element.
        Element lastId = document.createElement("lastID");
        // String.valueOf gives "42" for the number 42; an absent lastId becomes the text "null"
        // instead of failing.
        lastId.setTextContent(String.valueOf((Number) content.get("lastId")));
        taskTree.appendChild(lastId);
        
        // If the tree has a routine task definition, add it to the XML as well.
        if (content.containsKey("taskDefinition")) {
            Map<String, Object> taskDefinitionMap = (Map<String, Object>) content.get("taskDefinition");
            taskTree.appendChild(buildRoutineTaskDefinitionElement(document, taskDefinitionMap));
        }

        // Add the request element.
        Element body = document.createElement("request");
        taskTree.appendChild(body);

        // Loop through the nodes provided within the JSON source document and create
        // a task element for each of them.
        List<Map<String, Object>> connectors = (List<Map<String, Object>>) content.get("connectors");
        for (Map<String,Object> nodeMap : (List<Map<String, Object>>) content.get("nodes")) {
            // Add the newly created task element to the body element.
            body.appendChild(buildTaskElement(document, nodeMap, connectors));
        }

        // Normalize the document and return the completed XML document.
        document.normalizeDocument();
        return document;
    }
    
    @Override
    public String toString() {
        // Each call rebuilds the XML from treeJson, so the text follows the map's current
        // contents.
        return XmlUtils.toString(this.toXml(), 4);
    }
    
    public String toExportString() {
        return XmlUtils.toString(this.toExportXml(), 4);
    }
    
    /**
     * The inputs, outputs and handler entries are all required. Each input's name serves as both
     * the parameter id and its label, description becomes the tooltip and value becomes the text.
     * Each output becomes a result element under results, whose format is fixed to xml.
     */
    private static Element buildRoutineTaskDefinitionElement(Document document, Map<String, Object> taskDefinitionMap) {
        // Create the taskDefinition element and set its attributes.
        Element taskDefinition = document.createElement("taskDefinition");;
        taskDefinition.setAttribute("id", (String) taskDefinitionMap.get("id"));
        taskDefinition.setAttribute("name", (String) taskDefinitionMap.get("name"));
        taskDefinition.setAttribute("schema_version", (String) taskDefinitionMap.get("schemaVersion"));
        taskDefinition.setAttribute("version", String.valueOf((Number) taskDefinitionMap.get("version")));
        
        // Add the visible element.
        Element visible = document.createElement("visible");
        taskDefinition.appendChild(visible);
        visible.setTextContent(String.valueOf((Boolean) taskDefinitionMap.get("visible")));
        
        // Add the deferrable element.
        Element deferrable = document.createElement("deferrable");
        taskDefinition.appendChild(deferrable);
        deferrable.setTextContent(String.valueOf((Boolean) taskDefinitionMap.get("deferrable")));

        // Add the parameters and parameter elements.
        // NOTE: routine tasks store their arguments in taskDefinition.inputs
        Element parameters = document.createElement("parameters");
        taskDefinition.appendChild(parameters);
        for (Map<String, Object> input : (List<Map<String, Object>>) taskDefinitionMap.get("inputs")) {
            Element parameter = document.createElement("parameter");
            parameters.appendChild(parameter);
            parameter.setAttribute("id", (String) input.get("name"));
            parameter.setAttribute("label", (String) input.get("name"));
            parameter.setAttribute("required", String.valueOf((Boolean) input.get("required")));
            parameter.setAttribute("tooltip", (String) input.get("description"));
            parameter.setTextContent((String) input.get("value"));
        }

        // Build the handler Element and populate the name and version.
        Element handler = document.createElement("handler");
        taskDefinition.appendChild(handler);
        Map<String, Object> handlerMap = (Map<String, Object>) taskDefinitionMap.get("handler");
        handler.setAttribute("name", (String) handlerMap.get("name"));
        // The handler version is read as a number, unlike the name.
        handler.setAttribute("version", String.valueOf((Number) handlerMap.get("version")));

        // Build the results Element and populate the name and tooltip.
        // NOTE: routine tasks store their outputs in taskDefinition.outputs
        Element results = document.createElement("results");
        taskDefinition.appendChild(results);
        results.setAttribute("format", "xml");
        for (Map<String, Object> output : (List<Map<String, Object>>) taskDefinitionMap.get("outputs")) {
            Element result = document.createElement("result");
            results.appendChild(result);
            result.setAttribute("name", (String) output.get("name"));
            result.setAttribute("tooltip", (String) output.get("description"));
        }
        
        return taskDefinition;
    }
    
    /**
     * The child order inside task is fixed: version, configured, defers, deferrable, visible,
     * parameters, messages, then dependents. position must be a map with numeric x and y; an
     * integer 12 prints as "12", while 12.0 held as a Double prints as "12.0".
     */
    private static Element buildTaskElement(Document document, Map<String, Object> node, List<Map<String, Object>> connectors) { 
        // Create a new task element and set its attributes.
        Element task = document.createElement("task");;
        task.setAttribute("definition_id", (String) node.get("definitionId"));
        task.setAttribute("id", (String) node.get("id"));
        task.setAttribute("name", (String) node.get("name"));
        Map<String, Object> position = (Map<String, Object>) node.get("position");
        task.setAttribute("x", String.valueOf((Number) position.get("x")));
        task.setAttribute("y", String.valueOf((Number) position.get("y")));
        
        // Add the version element.
        Element version = document.createElement("version");
        task.appendChild(version);
        version.setTextContent(String.valueOf((Number) node.get("version")));
        
        // Add the configured element.
        Element configured = document.createElement("configured");
        task.appendChild(configured);
        // A Boolean gives "true" or "false", and a missing key gives "null".
        configured.setTextContent(String.valueOf((Boolean) node.get("configured")));
        
        // Add the defers element.
        Element defers = document.createElement("defers");
        task.appendChild(defers);
        defers.setTextContent(String.valueOf((Boolean) node.get("defers")));
        
        // Add the deferrable element.
        Element deferrable = document.createElement("deferrable");
        task.appendChild(deferrable);
        deferrable.setTextContent(String.valueOf((Boolean) node.get("deferrable")));
        
        // Add the visible element.
        Element visible = document.createElement("visible");
        task.appendChild(visible);
        visible.setTextContent(String.valueOf((Boolean) node.get("visible")));

        // Add the parameters and parameter elements.
        Element parameters = document.createElement("parameters");
        task.appendChild(parameters);
        for (Map<String, Object> parameterMap : (List<Map<String, Object>>) node.get("parameters")) {
            parameters.appendChild(buildParameterElement(document, parameterMap));
        }
        
        // Add the messages and message elements.
        Element messages = document.createElement("messages");
        task.appendChild(messages);
        for (Map<String, Object> messageMap : (List<Map<String, Object>>) node.get("messages")) {
            messages.appendChild(buildMessageElement(document, messageMap));
        }
            
        // Dependents are found through the id attribute set above, so the id must be assigned
        // before this call.
        task.appendChild(buildDependentElements(document, task, connectors));
        
        return task;
    }
    
    /**
     * Example: with connectors {from t1, to t2, type x} and {from t2, to t3}, task t1 gets one
     * task element whose text is t2 and whose type is x. A task that starts no connector still
     * gets an empty dependents element.
     */
    private static Element buildDependentElements(Document document, Element task, List<Map<String, Object>> connectors) { 
        String taskId = task.getAttribute("id");
        Element dependents = document.createElement("dependents");;

        // Loop through each of the connectors leading from this task.
        for(Map<String, Object> connectorMap : connectors) {
            // The task id is the receiver of equals, so a connector without from simply fails to
            // match. An id that was never set reads as an empty string.
            if (taskId.equals((String) connectorMap.get("from"))) {
                Element element = document.createElement("task");
                element.setAttribute("label", (String) connectorMap.get("label"));
                element.setAttribute("type", (String) connectorMap.get("type"));
                element.setAttribute("value", (String) connectorMap.get("value"));
                element.setTextContent((String) connectorMap.get("to"));
                dependents.appendChild(element);
            }
        }
        return dependents;
    }
    
    private static Element buildMessageElement(Document document, Map<String, Object> propertyMap) {
        // Create a new message element and set its attributes.
        Element element = document.createElement("message");
        // The message type goes on an attribute and the message value becomes the element text.
        element.setAttribute("type", (String) propertyMap.get("type"));

        // Set the messages value.
        element.setTextContent((String) propertyMap.get("value"));

        return element;
    }
    
    /**
     * Copies a node parameter onto attributes one to one, except that the JSON description key
     * becomes the tooltip attribute; value becomes the element text.
     */
    private static Element buildParameterElement(Document document, Map<String, Object> propertyMap) {
        // Create a new parameter element and set its attributes.
        Element element = document.createElement("parameter");
        element.setAttribute("id", (String) propertyMap.get("id"));
        element.setAttribute("label", (String) propertyMap.get("label"));
        element.setAttribute("menu", (String) propertyMap.get("menu"));
        element.setAttribute("dependsOnId", (String) propertyMap.get("dependsOnId"));
        element.setAttribute("dependsOnValue", (String) propertyMap.get("dependsOnValue"));
        element.setAttribute("required", String.valueOf((Boolean) propertyMap.get("required")));
        element.setAttribute("tooltip", (String) propertyMap.get("description"));

        // Set the parameters value.
        element.setTextContent((String) propertyMap.get("value"));

        return element;
    }
    
}
