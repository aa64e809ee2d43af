/*
 * Imports a tree from a JSON body whose structure field holds tree XML, creating the tree or
 * overwriting an existing one with the same source root, source group and name. The constructor
 * parses the body and the XML and settles every field, taking each from the JSON when its key is
 * present and otherwise from a fixed XPath in the XML. It then checks the required fields and
 * resolves the source root. getPolicyRules uses that root, and execute copies the taskTree element
 * into the tree, applies the fields and saves it.
 */
package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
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
import java.util.Scanner;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ImportTree extends RestApiV1WebMethod {
    private final static Logger logger = LogManager.getLogger(ImportTree.class);
    
    private LinkedHashMap<String,Object> content;
    
    private SourceRoot sourceRoot;
    private String sourceGroup;
    private String name;
    private String notes;
    private String ownerEmail;
    private String type;
    private String status;
    private String definitionId;
    /**
     * Parsed once in the constructor and reused by execute to extract the taskTree element.
     */
    private Document document;
    
    // Provisioned variables
    private Long webMethodStart;
     
    public ImportTree(TaskAdapter adapter, TaskActionRequest request) throws AdapterException, BadRequestException {
        logger.debug("{API v1} Request to import a tree"+getOriginatorInfo(adapter, request));
        webMethodStart = System.currentTimeMillis();
        
        // Convert request body to a JSON object
        try {
            content = request.getBodyJsonContent();
        } catch (ParseException e) { throw new BadRequestException("Malformed application/json content.", e); }

        // Load xml structure
        try {
            // Any exception while building the document, whatever its cause, is reported as a
            // malformed structure rather than propagating.
            document = XmlUtils.buildDocument((String)content.get("structure"));
        } catch (Exception e) {
            throw new BadRequestException("Malformed tree structure.", e);
        }
        
        // If a parameter wasn't defined grab it from the xml instead
        String sourceName = (String)content.get("source");
        // The test is containsKey, not a null check: a key sent with a null JSON value yields null
        // and skips the XML fallback, so for source, sourceGroup or name that leads to a
        // missing-parameter error below.
        if (!content.containsKey("source")) {
            // The source name is read from /tree/sourceName, while name, notes and author are read
            // from under /tree/taskTree.
            sourceName = XmlUtils.query(document, "/tree/sourceName");
        }
        
        sourceGroup = (String)content.get("sourceGroup");
        if (!content.containsKey("sourceGroup")) {
            sourceGroup = XmlUtils.query(document, "/tree/sourceGroup");
        }
        
        name = (String)content.get("name");
        if (!content.containsKey("name")) {
            name = XmlUtils.query(document, "/tree/taskTree/name");
        }
        
        type = (String)content.get("type");
        if (!content.containsKey("type")) {
            type = XmlUtils.query(document, "/tree/type");
        }
        
        status = (String)content.get("status");
        if (!content.containsKey("status")) {
            status = XmlUtils.query(document, "/tree/status");
        }
        
        definitionId = (String)content.get("definitionId");
        if (!content.containsKey("definitionId")) {
            definitionId = XmlUtils.query(document, "/tree/definitionId");
        }
        
        notes = (String)content.get("notes");
        if (!content.containsKey("notes")) {
            notes = XmlUtils.query(document, "/tree/taskTree/notes");
        }
        
        ownerEmail = (String)content.get("ownerEmail");
        if (!content.containsKey("ownerEmail")) {
            // The owner email falls back to the author element of the task tree.
            ownerEmail = XmlUtils.query(document, "/tree/taskTree/author");
        }
        
        // Check required parameters were defined
        List<String> missingParameters = new ArrayList<String>();
        if (sourceName == null) missingParameters.add("source");
        if (sourceGroup == null) missingParameters.add("sourceGroup");
        if (name == null) missingParameters.add("name");
        // Only source, sourceGroup and name are required; type, status, definitionId, notes and
        // ownerEmail may remain null and are passed to the tree's setters as null.
        if (missingParameters.size() > 0) throw new BadRequestException("Missing parameters: " + StringUtils.join(missingParameters, ", "));
        
        // Get source root
        sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        // Fails during construction, so getPolicyRules and execute can rely on a non-null
        // sourceRoot.
        if (sourceRoot == null) throw new BadRequestException("Unknown source: " + sourceName);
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

        // Get the structure from the uploaded file
        String structure = XmlUtils.toString((Node)XmlUtils.query(document, "/tree/taskTree", XPathConstants.NODE));      
        StringBuilder structureBuffer = new StringBuilder();
        Scanner scanner = new Scanner(structure);
        while (scanner.hasNextLine()) {
            // Scanner.nextLine strips each line terminator, so re-appending a newline normalizes
            // line endings and ends the text with a newline, e.g. "a\r\nb" becomes "a\nb\n".
            structureBuffer.append(scanner.nextLine()).append("\n");
        }
        
        // Load or create the new tree
        Tree tree = adapter.retrieveTree(Clause.and(
            Tree.SOURCE_ROOT_NAME.equalTo(sourceRoot.getName()),
            Tree.SOURCE_GROUP.equalTo(sourceGroup),
            Tree.NAME.equalTo(name)));
        // No match means a fresh Tree, so the same call both creates and replaces a tree keyed by
        // source root name, source group and name.
        if (tree == null) tree = new Tree();
        
        // Update tree
        tree.setDefinitionId(definitionId);
        tree.setName(name);
        tree.setNotes(notes);
        tree.setOwnerEmail(ownerEmail);
        tree.setSourceGroup(sourceGroup);
        tree.setSourceRoot(sourceRoot);
        tree.setStatus(status);
        tree.setType(type);
        // Every setter is called with whatever the constructor settled, so fields left unset in
        // both JSON and XML are applied as null to an existing tree too.
        tree.setXml(structureBuffer.toString());
        
        // Update the tree with the new name
        tree.updateNameInDefinition(name);
        
        // Save tree
        adapter.saveTree(tree);
        
        // Return response
        results.put("message", "Imported the \""+tree.getTitle()+"\" tree.");
        results.put("tree", RestApiV1Serializer.toJsonObject(tree));
        
        logger.debug("{API v1} The \""+tree.getTitle()+"\" tree was imported"+getOriginatorInfo(adapter, request)+" ("+(System.currentTimeMillis()-start)+"ms).");
        logger.trace("{API v1} "+this.getClass().getSimpleName()+" total execution time ("+(System.currentTimeMillis()-webMethodStart)+"ms).");
        
        return new RestApiResponse(JsonUtils.toJsonString(results),"application/json");
    }
}
