package com.norlelio.task.services;

import com.google.common.base.Strings;
import com.ibm.icu.text.SimpleDateFormat;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.TreeXmlFormat;
import com.norlelio.task.web.TaskActionRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that provides TaskAdapter translation for trees.
 */
public class TreeService extends AbstractMultipartFormService {           
    private static final Logger LOGGER = LogManager.getLogger(TreeService.class);
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    /**
     * Creates a TreeService using the task adapter of the given request.
     * 
     * @param request the TaskActionRequest for this web request
     */
    public TreeService(TaskActionRequest request) throws AdapterException, AuthenticatorException { 
        super(request);
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Hydrates a Tree based on the the property map provided.
     * 
     * @param tree the Tree to be hydrated
     * @param properties the property map
     * @throws AdapterException
     */
    public void jsonHydrate(Tree tree, Map<String, Object> properties) throws AdapterException {
        adapter.jsonHydrate(tree, properties);
    }
    
    /**
     * Creates a Tree using the provided Tree object.
     *
     * @param tree the Tree record to be created
     * @throws AdapterException
     */
    public void create(Tree tree) throws AdapterException { 
        adapter.saveTree(tree);
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was created by " + adapter.getIdentityId() + '.');
    }
    
    /**
     * Deactivates a Tree using the provided Tree object.
     *
     * @param tree the Tree record to be deactivated
     * @throws AdapterException
     */
    public void deactivate(Tree tree) throws AdapterException { 
        adapter.deactivateTree(tree);
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was deactivated by " + adapter.getIdentityId() + '.');
    }

     /**
     * Deletes a Tree using the provided Tree object.
     *
     * @param tree the Tree record to be deleted
     * @throws AdapterException
     */
    public void delete(Tree tree) throws AdapterException { 
        adapter.deleteTree(tree.getId());
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was deleted by " + adapter.getIdentityId() + '.');
    }
    
    /**
     * Returns the tree with the associated definition ID.
     * 
     * @param definitionId the ID of the definition to retrieve
     * @return a Tree object
     * @throws AdapterException
     */
    public Tree retrieveRoutine(String definitionId) throws AdapterException {
        return adapter.retrieveTree(Tree.DEFINITION_ID.equalTo(definitionId));
    }
    
    /**
     * Retrieves a tree with the associated guid.
     * 
     * @param guid the guid value to search for
     * @return a Tree object 
     * @throws AdapterException
     */
    public Tree retrieveByGuid(String guid) throws AdapterException {
        if (guid == null) {
            throw new IllegalArgumentException("The tree GUID cannot be null.");
        }
        return adapter.retrieveTree(Tree.GUID.equalTo(guid));
    }

    /**
     * Returns the tree with the associated title.
     * 
     * @param title the name of the tree
     * @return a Tree object
     * @throws AdapterException
     */
    public Tree retrieve(String title) throws AdapterException {
        if (title == null) {
            throw new IllegalArgumentException("The tree title cannot be null.");
        }
        // A title has either three parts separated by " :: " (source root, group, name) or one
        // part. One part is read as a name under source root "-" and group "-": "Close Account"
        // becomes ["-", "-", "Close Account"]. Two or four parts are rejected.
        String[] titleParts = title.split(" :: ");
        if (titleParts.length == 1) {
            // The "-" defaults match the source name and group that buildTree gives a global
            // routine, so a bare routine name resolves here.
            titleParts = ("- :: - :: " + title).split(" :: ");
        }
        if (titleParts.length == 3) {
            String sourceName = titleParts[0];
            String groupName = titleParts[1];
            String treeName = titleParts[2];
            
            return adapter.retrieveTree(Clause.and(
                Tree.SOURCE_ROOT_NAME.equalTo(sourceName), Tree.SOURCE_GROUP.equalTo(groupName), Tree.NAME.equalTo(treeName))
            );
        } else {
             throw new IllegalArgumentException("The tree title \"" + title + "\" is invalid.");
        }
    }
    
    /**
     * Returns a RecordList of Tree objects matching the search criteria.
     * 
     * @param clauses Criteria to append to the search
     */
     public RecordList<Tree> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveTrees(clauses);
    }
    
    /**
     * Uploads a file to create or update a tree.
     * 
     * @param fileInputName the name of the form field holding the tree file
     * @param forceOverwrite a boolean indicating whether an overwrite of an
     * existing tree is allowed
     * @return a Tree object
     * @throws AdapterException
     * @throws BadRequestException
     * @throws IOException
     * @throws RecordValidationException 
     */
    public Tree upload(String fileInputName, boolean forceOverwrite) throws AdapterException, BadRequestException, IOException, RecordValidationException, DuplicateTreeException {
        return upload(getFile(fileInputName), forceOverwrite);
    }
    
    /**
     * Uploads a tree and supports overriding any values with POST parameters.
     * 
     * @param treeFile the tree file to upload
     * @param forceOverwrite a boolean indicating whether an overwrite of an
     * existing tree is allowed
     * @return a Tree object
     * @throws AdapterException
     * @throws BadRequestException
     * @throws IOException
     * @throws RecordValidationException 
     */
    public Tree upload(File treeFile, boolean forceOverwrite) throws AdapterException, BadRequestException, IOException, RecordValidationException, DuplicateTreeException {
        boolean update = false;
        
        try {
            if (treeFile == null) {
                throw new BadRequestException("The tree file must not be null.");
            }
            
            Tree uploadedTree = null;
            try {
                // Parsing comes first, so the request fields below override whatever the file
                // declared, field by field.
                uploadedTree = buildTree(adapter, treeFile);
            } catch (MissingSourceRootException e) {
                // A missing source root is reported as a client error rather than a server
                // failure.
                throw new BadRequestException(e.getMessage(), e);
            }
            
            // Make sure the POST parameters override values defined in the
            // uploaded file.
            String uploadedEvent = getField("event");
            if (uploadedEvent != null) {
                uploadedTree.setEvent(uploadedEvent);
            }
            String uploadedName = getField("name");
            if (uploadedName != null) {
                uploadedTree.setName(uploadedName);
            }
            String uploadedPlatformItemType = getField("platformItemType");
            if (uploadedPlatformItemType != null) {
                uploadedTree.setPlatformItemType(uploadedPlatformItemType);
            }
            String uploadedPlatformItemId = getField("platformItemId");
            if (uploadedPlatformItemId != null) {
                uploadedTree.setPlatformItemId(uploadedPlatformItemId);
            }


            SourceRoot uploadedSourceRoot = null;
            String uploadedSourceName = getField("sourceName");
            // A named source root must already exist. Naming an unknown one fails the upload even
            // if the file itself named a valid root.
            if (uploadedSourceName != null) {
                uploadedSourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(uploadedSourceName));
                if (uploadedSourceRoot == null) {
                    throw new BadRequestException("Unable to import the "
                        + "Tree because the associated source root named \"" + uploadedSourceName + "\" is missing.");
                }

                uploadedTree.setSourceRoot(uploadedSourceRoot);
            }

            String uploadedSourceGroup = getField("sourceGroup");
            if (uploadedSourceGroup != null) {
                uploadedTree.setSourceGroup(uploadedSourceGroup);
            }

            // A JSON upload never gets a source root from buildTreeFromJson, so it reaches this
            // check without one unless the "sourceName" field was sent.
            if (uploadedTree.getSourceRoot() == null) {
                throw new BadRequestException("Unable to import the "
                    + "Tree because no source root was specified.");
            }

            Tree treeToImport = uploadedTree;

            // Check if the uploaded file already exists.
            Tree existingTree = adapter.retrieveTree(Clause.and(
                Tree.SOURCE_ROOT_NAME.equalTo(uploadedTree.getSourceRoot().getName()),
                Tree.SOURCE_GROUP.equalTo(uploadedTree.getSourceGroup()),
                Tree.NAME.equalTo(uploadedTree.getName())
            ));
            
            // The fallback lookup leaves out the source group, so a tree with the same root,
            // platform item id and name is found even if its group differs. It only runs when the
            // platform item id is non-null; buildTree turns an empty value into null so that a
            // blank id never matches.
            if (existingTree == null && uploadedTree.getPlatformItemId() != null) {                
                // If no tree matched by source group, check if a tree
                // already exists with the same platform item ID.
                existingTree = adapter.retrieveTree(Clause.and(
                    Tree.SOURCE_ROOT_NAME.equalTo(uploadedTree.getSourceRoot().getName()), 
                    Tree.PLATFORM_ITEM_ID.equalTo(uploadedTree.getPlatformItemId()),
                    Tree.NAME.equalTo(uploadedTree.getName())
                ));
            }

            // Both lookups run before this check, so a duplicate found either way is refused
            // unless overwriting is forced.
            if (existingTree != null && !forceOverwrite) {
                throw new DuplicateTreeException("The \"" + existingTree.getTitle() + "\" tree already exists.");
            }

            if (existingTree != null) {
                LOGGER.info("Overwriting the \"" + existingTree.getTitle() + "\" " + existingTree.getType() + " by " + adapter.getIdentityId() + ".");
                update = true;

                // Copy the settings of the uploaded tree onto the existing
                // one, so the existing tree keeps its id.
                treeToImport = existingTree;
                treeToImport.setXml(uploadedTree.getXml());
                treeToImport.setDefinitionId(uploadedTree.getDefinitionId());
                treeToImport.setEvent(uploadedTree.getEvent());
                treeToImport.setName(uploadedTree.getName());
                treeToImport.setNotes(uploadedTree.getNotes());
                treeToImport.setOwnerEmail(uploadedTree.getOwnerEmail());
                treeToImport.setStatus(uploadedTree.getStatus());
                treeToImport.setType(uploadedTree.getType());
                treeToImport.setPlatformItemId(uploadedTree.getPlatformItemId());
                treeToImport.setPlatformItemType(uploadedTree.getPlatformItemType());
                treeToImport.setSourceRoot(uploadedTree.getSourceRoot());
            }

            // Save the tree.
            adapter.saveTree(treeToImport);
            LOGGER.info("The \"" + treeToImport.getTitle() + "\" " + treeToImport.getType() + " was " + (update ? "updated" : "created") + " by " + adapter.getIdentityId() + ".");
            return treeToImport;

        // Make sure to delete the uploaded file from the server.
        } finally {
            if (treeFile != null) {
                try {
                    treeFile.delete();
                } catch (Exception e) {
                    // Log that this exception has occurred, but continue with
                    // returning the otherwise successful response.
                    LOGGER.error("Fatal exception trying to delete a tree file.", e);
                }
            }
        }
    }
    
    /**
     * Updates a tree record.
     * 
     * @param tree the tree object to update
     */ 
    public void update(Tree tree) throws AdapterException {
        adapter.saveTree(tree);   
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was updated by " + adapter.getIdentityId() + '.');
    }

    public List<Map<String,Object>> listMissing(TaskAdapter adapter) throws AdapterException {
        return adapter.retrieveMissingTreeXmlReferencesByType("Routine");
    }

    public Map<String,Object> showUsage(TaskAdapter adapter, String routineDefinitionId) throws AdapterException, BadRequestException {
        if (routineDefinitionId == null) throw new BadRequestException("The routine definition Id cannot be null");
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        // Retrieve the trees and nodes using this routine.
        if (!routineDefinitionId.startsWith("routine_")) {
            // Ids are stored with the "routine_" prefix, so "abc" and "routine_abc" give the same
            // usage.
            routineDefinitionId = "routine_" + routineDefinitionId;
        }
        List<Map<String,Object>> routineUsage = adapter.retrieveTreeXmlReferenceUsage(routineDefinitionId);
        // Get a summary of total trees, routines, and nodes using this routine.
        Integer totalTrees = 0;
        Integer totalRoutines = 0;
        Integer totalNodes = 0;
        for (Map<String,Object> usage : routineUsage) {
            // Every usage row must carry an Integer "nodeCount"; a missing count fails the
            // unboxing here.
            totalNodes += (Integer)usage.get("nodeCount");
            // Any type other than "Tree" is counted as a routine.
            if ("Tree".equals((String)usage.get("type"))) {
                totalTrees++;
            } else {
                totalRoutines++;
            }
        }
        // Prepare the result map.
        results.put("routineUsage",routineUsage);
        results.put("totalTrees",totalTrees);
        results.put("totalRoutines",totalRoutines);
        results.put("totalNodes",totalNodes);
        return results;
    }

    public Map<String,Object> generateRunsAndErrorsCounts(TaskAdapter adapter, Long treeId, Date referenceDate) throws AdapterException, BadRequestException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // Find the number of unresolved exceptions for the tree
        Integer activeErrorCount = adapter.countTaskExceptions(
            Clause.and( TaskException.TREE_ID.equalTo(treeId), TaskException.STATUS.equalTo("Active") )
        );

        // set the timeframe to be the last 30 complete days
        Date endDate = DateUtils.ceiling(referenceDate, Calendar.DATE);
        Date startDate = DateUtils.addDays(endDate, -30);

        ArrayList<Object> days = new ArrayList<Object>();
        ArrayList<Object> runs = new ArrayList<Object>();
        ArrayList<Object> errors = new ArrayList<Object>();
        SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");

        // retrieve the dates of the runs for this tree
        Long start = System.currentTimeMillis();
        StringBuilder runsQuery = new StringBuilder()
            .append("SELECT ")
            .append("this.createdAt ")
            .append("FROM com.norlelio.task.models.Execution this ")
            .append("WHERE this.tree.id = :treeId ")
            .append("AND this.createdAt >= :startDate ")
            .append("AND this.createdAt < :endDate ")
            .append("ORDER BY this.createdAt");

        List<Date> runDates = adapter.getSession()
            .createQuery(runsQuery.toString())
            .setParameter("treeId", treeId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
            .list();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Retrieved " + runDates.size() + " runs for tree #" + treeId + " (" + (System.currentTimeMillis()-start) + "ms).");
        }

        // retrieve the dates of the errors for this tree
        start = System.currentTimeMillis();
        StringBuilder errorQuery = new StringBuilder()
            .append("SELECT ")
            .append("this.createdAt ")
            .append("FROM com.norlelio.task.models.TaskException this ")
            .append("WHERE this.execution.tree.id = :treeId ")
            .append("AND this.createdAt >= :startDate ")
            .append("AND this.createdAt < :endDate ")
            .append("ORDER BY this.createdAt");

        List<Date> errorDates = adapter.getSession()
            .createQuery(errorQuery.toString())
            .setParameter("treeId", treeId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
            .list();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Retrieved " + errorDates.size() + " errors for tree #" + treeId + " (" + (System.currentTimeMillis()-start) + "ms).");
        }

        // initialize date iteration variables
        Date ceilDate;
        ceilDate = startDate;
        int runIndex;
        int errorIndex;
        runIndex = 0;
        errorIndex = 0;
        // iterate over each of the 30 days
        while (ceilDate.getTime() < endDate.getTime()) {
            // add the day to the days array (used to provide labels to the chart)
            days.add(dayFormatter.format(ceilDate));

            // count the runs on the date and increment the pointer until the next day
            int runCount = 0;
            // Both pointers only move forward, so each date is counted once and the whole pass is
            // linear. Every fetched date lies inside the window, so no date is left over after the
            // last day.
            while (runIndex < runDates.size() && DateUtils.isSameDay(runDates.get(runIndex), ceilDate)) {
                runCount++;
                runIndex++;
            }
            LinkedHashMap<String,Object> runDataPoint = new LinkedHashMap<String,Object>();
            // The point is keyed by the day's starting midnight in milliseconds.
            runDataPoint.put("startTime",ceilDate.getTime());
            runDataPoint.put("y", runCount);
            // add the current day's run count to the runs array
            runs.add(runDataPoint);

            // count the errors on the date and increment the pointer until the next day
            int errorCount = 0;
            while (errorIndex < errorDates.size() && DateUtils.isSameDay(errorDates.get(errorIndex), ceilDate)) {
                errorCount++;
                errorIndex++;
            }
            LinkedHashMap<String,Object> errorDataPoint = new LinkedHashMap<String,Object>();
            errorDataPoint.put("startTime",ceilDate.getTime());
            errorDataPoint.put("y", errorCount);
            // add the current day's error count to the errors array
            errors.add(errorDataPoint);

            // increment to the next day
            ceilDate = DateUtils.addDays(ceilDate, 1);
        }

        // prepare the run series for the chart
        Map<String,Object> runSeries = new LinkedHashMap<String,Object>();
        runSeries.put("name", "Runs");
        runSeries.put("data", runs);
        ArrayList<Map<String,Object>> runsSeries = new ArrayList<Map<String,Object>>();
        runsSeries.add(runSeries);

        // prepare the error series for the chart
        Map<String,Object> errorSeries = new LinkedHashMap<String,Object>();
        errorSeries.put("name", "Errors");
        errorSeries.put("data", errors);
        ArrayList<Map<String,Object>> errorsSeries = new ArrayList<Map<String,Object>>();
        errorsSeries.add(errorSeries);

        // Setup the date labels.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
        String startDay = formatter.format(startDate);
        // endDate is the exclusive midnight, so the label shows the day before it, which is the
        // last day counted.
        String endDay = formatter.format(DateUtils.addDays(endDate, -1));

        // Prepare the result map.
        results.put("startDay", startDay);
        results.put("endDay", endDay);
        results.put("days", days);
        results.put("activeErrorCount", activeErrorCount);
        results.put("errorsSeries", errorsSeries);
        results.put("runsSeries", runsSeries);

        return results;
    }
    
    /**
     * Parses a tree file to extract its properties.
     * 
     * @param adapter the task adapter
     * @param treeFile the tree file
     * @return a Tree object.
     * @throws AdapterException
     * @throws IOException
     * @throws MissingSourceRootException 
     */
    private static Tree buildTree(TaskAdapter adapter, File treeFile) throws AdapterException, IOException, MissingSourceRootException, UnsupportedEncodingException {
        // JSON files take a separate path that sets no source root, group or platform item fields.
        if (treeFile.getName().endsWith(".json")) {
            return buildTreeFromJson(adapter, treeFile);
        }
        Tree result = new Tree();
        // Every other extension is read as tree XML, except ".rb", which is first rewritten into
        // that XML form.
        String content = com.mchange.io.FileUtils.getContentsAsString(treeFile, "UTF-8");

        if (treeFile.getName().endsWith(".rb")) {
            // Each key must appear at most once, because extract throws on a second match. A
            // missing key gives null, and that null is appended as the text "null" below.
            String sourceName = extract(content, "^\\s*source_name\\s*\"(.*?)\"");
            String sourceGroup = extract(content, "^\\s*source_group\\s*\"(.*?)\"");
            String subtreeId = extract(content, "^\\s*subtree_id\\s*\"(.*?)\"");
            String status = extract(content, "^\\s*status\\s*\"(.*?)\"");
            String name = extract(content, "^\\s*name\\s*\"(.*?)\"");
            // DOTALL lets the heredoc body span lines, and the lazy group stops at the first
            // closing DEFINITION line.
            String definition = extract(content, "^\\s*definition <<-DEFINITION\n(.*?)^\\s*DEFINITION");
            // Quoting makes the braces and "#" in the placeholder literal.
            definition = definition.replaceAll(Pattern.quote("#{self.name}"), name);

            StringBuilder buffer = new StringBuilder();
            buffer.append("<tree>\n");
            buffer.append("    <sourceName>").append(sourceName).append("</sourceName>\n");
            buffer.append("    <sourceGroup>").append(sourceGroup).append("</sourceGroup>\n");
            if (subtreeId == null) {
                // An empty element gives a blank subtreeId, so the routine check below does not
                // mark it as a global routine.
                buffer.append("    <subtreeId/>\n");
            } else {
                buffer.append("    <subtreeId>").append(subtreeId).append("</subtreeId>\n");
            }
            buffer.append("    <status>").append(status).append("</status>\n");
            buffer.append(definition);
            buffer.append("</tree>");
            content = buffer.toString();
        }

        Document document = XmlUtils.buildDocument(content);
        // Convert legacy tree references to routine references
        document = updateLegacyTree(document);
        String definition = XmlUtils.toString((Node)XmlUtils.query(document, "/tree/taskTree",      XPathConstants.NODE));

        StringBuilder definitionBuffer = new StringBuilder();
        Scanner scanner = new Scanner(definition);
        // Re-reading line by line normalizes line endings to "\n" and always adds a final newline:
        // "a\r\nb" becomes "a\nb\n".
        while (scanner.hasNextLine()) {
            definitionBuffer.append(scanner.nextLine()).append("\n");
        }

        String definitionId = XmlUtils.query(document, "/tree/definitionId");
        String type = XmlUtils.query(document, "/tree/type");
        String sourceName = XmlUtils.query(document, "/tree/sourceName");
        String sourceGroup = XmlUtils.query(document, "/tree/sourceGroup");
        String platformItemType = XmlUtils.query(document, "/tree/platformItemType");
        // An empty element becomes null, which keeps the platform item id lookup in upload from
        // matching blanks.
        platformItemType = Strings.emptyToNull(platformItemType);
        String platformItemId = XmlUtils.query(document, "/tree/platformItemId");
        platformItemId = Strings.emptyToNull(platformItemId);

        // Without a definition id, a subtree id marks a global routine.
        if (StringUtils.isBlank(definitionId)) {
            // A subtree id is used only when there is no definition id. It marks a global routine
            // and forces the source name and group to "-", so a source root named "-" must exist.
            definitionId = XmlUtils.query(document, "/tree/subtreeId");
            if (StringUtils.isNotBlank(definitionId)) {
                type = "Global Routine";
                sourceName = "-";
                sourceGroup = "-";
            }
        }
        // If a type isn't specified, then it is a tree.
        if (StringUtils.isBlank(type)) {
            type = "Tree";
        }

        // The root is looked up by name before any field is set, so a missing root fails the parse
        // without a half-filled Tree.
        SourceRoot sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        if (sourceRoot == null) {
            throw new MissingSourceRootException("Unable to import the "
                + type + " because the associated source root named \"" + sourceName + "\" is missing.");
        }

        // Load the object with all of the "extracted" values from the tree
        // definition.
        result.setSourceRoot(sourceRoot);
        result.setSourceGroup(sourceGroup);
        result.setPlatformItemType(platformItemType);
        result.setPlatformItemId(platformItemId);
        result.setName(XmlUtils.query(document, "/tree/taskTree/name/text()"));
        result.setDefinitionId(definitionId);
        result.setType(type);
        result.setStatus(XmlUtils.query(document, "/tree/status"));
        result.setOwnerEmail(XmlUtils.query(document, "/tree/taskTree/author"));
        result.setXml(definitionBuffer.toString());
        return result;
    }
    private static Tree buildTreeFromJson(TaskAdapter adapter, File treeFile) throws IOException, UnsupportedEncodingException {
        String content = com.mchange.io.FileUtils.getContentsAsString(treeFile, "UTF-8");
        TreeXmlFormat treeXmlFormat = new TreeXmlFormat(content);
        content = treeXmlFormat.toExportString();
        Document document = XmlUtils.buildDocument(content);
        // Convert legacy tree references to routine references
        document = updateLegacyTree(document);

        String definition = XmlUtils.toString((Node)XmlUtils.query(document, "/tree/taskTree",      XPathConstants.NODE));
        StringBuilder definitionBuffer = new StringBuilder();
        Scanner scanner = new Scanner(definition);
        while (scanner.hasNextLine()) {
            definitionBuffer.append(scanner.nextLine()).append("\n");
        }

        String definitionId = XmlUtils.query(document, "/tree/definitionId");

        // Unlike the XML path, no subtree id is consulted; the type depends only on whether a
        // definition id is present.
        String type = StringUtils.isBlank(definitionId)?"Tree":"Global Routine";

        Tree result = new Tree();
        result.setName(XmlUtils.query(document, "/tree/taskTree/name/text()"));
        result.setDefinitionId(definitionId);
        result.setType(type);
        result.setStatus(XmlUtils.query(document, "/tree/status"));
        result.setOwnerEmail(XmlUtils.query(document, "/tree/taskTree/author"));
        result.setXml(definitionBuffer.toString());
        return result;
    }

    /**
     * The rewrites run in order: ids and definition ids first, then dependents, then the
     * "Execution Id" references. The later checks accept both prefixes, so they still find calls
     * renamed earlier.
     */
    private static Document updateLegacyTree(Document treeDocument) {
        String taskDefinitionXPath = "/tree/taskTree/taskDefinition";
        String treeIdsXPath = "/tree/taskTree/request/task[starts-with(@definition_id, 'tree_')]";
        String dependentsXPath = "/tree/taskTree/request/task/dependents/task";
        String parametersValuesXPath = "/tree/taskTree/request/task/parameters/parameter";
        String dependentsValuesXpath = "/tree/taskTree/request/task/dependents/task";
        
        // change 'tree_' to 'routine_' in all the taskDefinition id
        NodeList requestValueNodes = (NodeList)XmlUtils.query(treeDocument, taskDefinitionXPath, XPathConstants.NODESET);

        if(requestValueNodes!=null) {
            for(int i=0; i < requestValueNodes.getLength(); i++) {
                Element requestValueNode = (Element)requestValueNodes.item(i);

                if (requestValueNode != null) {
                    String idValue = requestValueNode.getAttribute("id");
                    // replaceFirst after a startsWith check changes only the prefix: "tree_x"
                    // becomes "routine_x".
                    if (idValue != null && idValue.startsWith("tree_")) {
                        requestValueNode.setAttribute("id",requestValueNode.getAttribute("id").replaceFirst("tree_", "routine_"));
                        requestValueNode.getParentNode().replaceChild(requestValueNode, requestValueNode);
                    }
                }
            }
        }
        
        // change 'tree_' to 'routine_' in all the tasks inside the tree
        NodeList requestValueNodes2 = (NodeList)XmlUtils.query(treeDocument, treeIdsXPath, XPathConstants.NODESET);

        if(requestValueNodes2!=null) {
            for(int i=0; i < requestValueNodes2.getLength(); i++) {
                Element requestValueNode2 = (Element)requestValueNodes2.item(i);

                if (requestValueNode2 != null) {
                    String idValue2 = requestValueNode2.getAttribute("id");
                    if (idValue2 != null && idValue2.startsWith("tree_")) {
                        requestValueNode2.setAttribute("id",requestValueNode2.getAttribute("id").replaceFirst("tree_", "routine_"));
                    }
                    // change 'tree_' to 'routine_' in all the definition_id
                    String definitionIdValue = requestValueNode2.getAttribute("definition_id");
                    if (definitionIdValue != null && definitionIdValue.startsWith("tree_")) {
                        requestValueNode2.setAttribute("definition_id",requestValueNode2.getAttribute("definition_id").replaceFirst("tree_", "routine_"));
                    }

                    requestValueNode2.getParentNode().replaceChild(requestValueNode2, requestValueNode2);
                }
            }
        }
        
        // change 'tree_' to 'routine_' in the tasks dependents
        NodeList connectorValuesNodes = (NodeList)XmlUtils.query(treeDocument, dependentsXPath, XPathConstants.NODESET);
        
        if (connectorValuesNodes!=null) {
            for (int j=0; j < connectorValuesNodes.getLength(); j++) {
                Element connectorValuesNode = (Element)connectorValuesNodes.item(j);

                if (connectorValuesNode != null) {
                    String textContent = connectorValuesNode.getTextContent();
                    if (textContent != null && textContent.startsWith("tree_")) {
                        connectorValuesNode.setTextContent(textContent.replaceFirst("tree_", "routine_"));
                    }
                    connectorValuesNode.getParentNode().replaceChild(connectorValuesNode, connectorValuesNode);
                }
            }
        }

        // change 'Execution Id' to 'Run Id' in the tasks parameters 
        String mainRegexExpression  = "@results\\['(.*?)'\\]\\['Execution Id'\\]";
        Pattern pattern = Pattern.compile(mainRegexExpression, Pattern.MULTILINE | Pattern.DOTALL);
             
        NodeList mainParameterNodes = (NodeList)XmlUtils.query(treeDocument, parametersValuesXPath, XPathConstants.NODESET);
        
        if (mainParameterNodes!=null) {
            for (int j=0; j < mainParameterNodes.getLength(); j++) {
                Element mainParameterNode = (Element)mainParameterNodes.item(j);

                if (mainParameterNode != null) {
                    String textContent = mainParameterNode.getTextContent();
                    if (textContent != null && textContent.contains("['Execution Id']")) {
                        Matcher matcher = pattern.matcher(textContent);
                        List<String> matches = new ArrayList<String>();
                        // Every referenced task name is collected before the XPath lookups below.
                        while (matcher.find()) {
                            matches.add(matcher.group(1));
                        }
                        for (String match : matches) {
                            // match contains the name of the task needed for the xpath query; only replace if the task is a tree or routine call.
                            Node node = (Node)XmlUtils.query(treeDocument, "/tree/taskTree/request/task[@name='" + match + "' and (starts-with(@definition_id, 'tree_') or starts-with(@definition_id, 'routine_'))]", XPathConstants.NODE);
                            if (node != null) {
                                // The whole original text is rewritten, so one qualifying
                                // reference converts every "['Execution Id']" in the parameter.
                                // Repeated matches write the same result. In the replacement
                                // string, "\\[" yields a literal bracket.
                                mainParameterNode.setTextContent(textContent.replaceAll("\\['Execution Id'\\]", "\\['Run Id'\\]"));
                                mainParameterNode.getParentNode().replaceChild(mainParameterNode, mainParameterNode);
                            }
                        }
                    }
                }
            }
        }
        
        // change 'Execution Id' to 'Run Id' in the tasks dependents conditions
        NodeList dependentsParameterNodes = (NodeList)XmlUtils.query(treeDocument, dependentsValuesXpath, XPathConstants.NODESET);
        
        if (dependentsParameterNodes!=null) {
            for (int k=0; k < dependentsParameterNodes.getLength(); k++) {
                Element dependentsParameterNode = (Element)dependentsParameterNodes.item(k);
                if (dependentsParameterNode != null) {
                    String valueAttribute = dependentsParameterNode.getAttribute("value");
                    if (valueAttribute != null && valueAttribute.contains("['Execution Id']")) {
                        Matcher matcher = pattern.matcher(valueAttribute);
                        List<String> matches = new ArrayList<String>();
                        while (matcher.find()) {
                            matches.add(matcher.group(1));
                        }
                        for (String match : matches) {
                            // match contains the name of the task needed for the xpath query; only replace if the task is a tree or routine call.
                            Node node = (Node)XmlUtils.query(treeDocument, "/tree/taskTree/request/task[@name='" + match + "' and (starts-with(@definition_id, 'tree_') or starts-with(@definition_id, 'routine_'))]", XPathConstants.NODE);
                            if (node != null) {
                                dependentsParameterNode.setAttribute("value", valueAttribute.replaceAll("\\['Execution Id'\\]", "\\['Run Id'\\]"));
                                dependentsParameterNode.getParentNode().replaceChild(dependentsParameterNode, dependentsParameterNode);
                            }
                        }
                    }
                }
            }
        }
        
         return treeDocument;
    }
    
    /**
     * A method used to extract values from the file.
     * 
     * @param string the string to extract from
     * @param regex the expression to match against the string
     * @return the extracted values
     */
    private static String extract(String string, String regex) {
        // MULTILINE lets "^" match at each line start, so keys indented anywhere in the file are
        // found.
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(string);
        List<String> matches = new ArrayList<String>();
        while (matcher.find()) {
            matches.add(matcher.group(1));
        }
        // A key given twice is treated as ambiguous and aborts the parse instead of one value
        // being picked.
        if (matches.size() > 1) {
            throw new RuntimeException("Multiple matches found.");
        }
        // No match gives null rather than an empty string.
        return matches.isEmpty() ? null : matches.get(0);
    }
    
    /**
     * Exception to be thrown when a source root is missing.
     */
    private static class MissingSourceRootException extends Exception {
        public MissingSourceRootException(String message) {
            super(message);
        }
    }
    
    /**
     * Exception used to indicate a tree or routine already exists.
     */
    public static class DuplicateTreeException extends Exception {
        /**
         * The message is held here instead of being passed to the superclass, so getMessage is
         * overridden to return it.
         */
        private String message;


        public DuplicateTreeException(String message){
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            // This follows the usual Throwable format of "Name: message", using the simple name.
            return DuplicateTreeException.class.getSimpleName() + ": " + getMessage();
        }
    }
}
