/*
 * Keeps a task tree or routine of one source as a JPA entity, whose graph lives in an XML string
 * held by a separate TreeXml entity. The entity side holds name, group, status, type, owner and
 * categories. It is unique per source, group and name, and per definition id, both scoped by
 * deactivated_at. Each XML operation reparses the string from getXml into a DOM document, edits it
 * and writes it back through setXml. Nodes and connectors are parsed together into caches that are
 * rebuilt whenever the XML string changes, and the loop, update-branch and junction queries walk
 * those connectors. Routines also carry a taskDefinition element describing their inputs and
 * outputs, which the subtree helpers read and write.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.DeactivatableModel;
import com.norlelio.task.models.constraints.AllowedValues;
import com.norlelio.task.models.constraints.ValidTree;
import com.norlelio.task.models.support.TreeExportFormatter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;
import org.hibernate.validator.constraints.NotBlank;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A task tree (or routine) of a source, with its tree XML.
 */
@ValidTree
@Entity(name = "trees")
@Filters(
    {
        // Declares the DeactivatedExclude and DeactivatedOnly Hibernate filters for this entity;
        // each takes effect only in a session that enables it.
        @Filter(name="DeactivatedExclude"),
        @Filter(name="DeactivatedOnly")
    }
)
@Table(
    name = "trees",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"source_root_id","source_group","name","deactivated_at"}, name="uk_tr_srgroupname_deactive"),
        @UniqueConstraint(columnNames={"definition_id","deactivated_at"}, name="uk_tr_defid_deactive")
    }
)
public class Tree extends BaseModel implements DeactivatableModel {
    public static final Field CREATED_AT = new Field(Tree.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(Tree.class, "Created By");
    public static final Field ID = new Field(Tree.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(Tree.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(Tree.class, "Updated By");

    public static final Field ACTIVE = new Field(Tree.class, "Active", Boolean.class);
    public static final Field DEACTIVATED_AT = new Field(Tree.class, "Deactivated At", Date.class);
    public static final Field DEFINITION_ID = new Field(Tree.class, "Definition Id");
    public static final Field EVENT = new Field(Tree.class, "Event");
    public static final Field GUID = new Field(Tree.class, "Guid");
    public static final Field NAME = new Field(Tree.class, "Name");
    public static final Field OWNER_EMAIL = new Field(Tree.class, "Owner Email");
    public static final Field PLATFORM_ITEM_ID = new Field(Tree.class, "Platform Item Id");
    public static final Field PLATFORM_ITEM_TYPE = new Field(Tree.class, "Platform Item Type");
    public static final Field SOURCE_GROUP = new Field(Tree.class, "Source Group");
    public static final Field STATUS = new Field(Tree.class, "Status");
    public static final Field TYPE = new Field(Tree.class, "Type");

    public static final Field SOURCE_ROOT_ID = new Field(Tree.class, "Source Root Id", "sourceRoot.id", Long.class);
    public static final Field SOURCE_ROOT_NAME = new Field(Tree.class, "Source Root Name", "sourceRoot.name");

    // The default listing order: source name, then group, then name, each ascending.
    public static final Field.SortItem[] DEFAULT_SORT_ORDER = new Field.SortItem[]{
        SOURCE_ROOT_NAME.ascending, SOURCE_GROUP.ascending, NAME.ascending
    };

    /** The definition id prefix of the start node's handler. */
    static final String START_DEFINITION_ID = "system_start_v1";
    /** The definition id prefixes of the loop head, loop tail and junction nodes. */
    static final String LOOP_HEAD_PREFIX = "system_loop_head_";
    static final String LOOP_TAIL_PREFIX = "system_loop_tail_";
    static final String JUNCTION_PREFIX = "system_junction_";
    // Matches one task start tag's value attribute in raw text. Group 1 runs up to value=", group
    // 2 is the value, and group 3 is the closing quote plus the rest of the tag. The value is
    // matched reluctantly, up to the first quote followed by tag text without < or > before the
    // closing >, so a value holding ">" still ends at its own quote. DOTALL lets a value span
    // lines.
    private static final Pattern CONNECTOR_VALUE_PATTERN = Pattern.compile("(<task\\b[^<>]*?\\bvalue=\")(.*?)(\"[^<>]*?>)", Pattern.DOTALL);

    /**
     * The tree statuses.
     */
    public static class Status {
        /**
         * The strings stored in the status column; the AllowedValues list on the status field
         * repeats these three.
         */
        public static final String ACTIVE = "Active";
        public static final String INACTIVE = "Inactive";
        public static final String PAUSED = "Paused";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ACTIVE);
                add(INACTIVE);
                add(PAUSED);
            }};
        }
    }

    /**
     * The tree types.
     */
    public static class Type {
        /**
         * The strings stored in type_column; the AllowedValues list on the type field repeats
         * these three.
         */
        public static final String TREE = "Tree";
        public static final String LOCAL_ROUTINE = "Local Routine";
        public static final String GLOBAL_ROUTINE = "Global Routine";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(TREE);
                add(LOCAL_ROUTINE);
                add(GLOBAL_ROUTINE);
            }};
        }
    }

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public Tree() {
    }

    /**
     * A new tree of a source and group, holding the XML of a new tree (its name and a start node).
     */
    public Tree(SourceRoot sourceRoot, String sourceGroup, String name) {
        // The root is linked first. setXml then creates the TreeXml and stores a default document
        // whose name element equals the given name, so the name field and the XML name start out
        // equal.
        this.setSourceRoot(sourceRoot);
        this.setSourceGroup(sourceGroup);
        this.setName(name);
        this.setXml(getDefaultXml(name));
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "trees_id_seq", sequenceName = "trees_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "trees_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    // Defaults to true, and the column is not nullable, so a new tree starts active.
    @NotNull
    private Boolean active = true;
    @Override
    @Column(name = "active", nullable = false)
    public Boolean getActive() {
        return active;
    }
    @Override
    public void setActive(Boolean active) {
        this.active = active;
    }

    // Never null by default: rows that keep this epoch value share it, so the unique constraints
    // that include deactivated_at compare them with each other. For example, two trees named
    // Intake in the same source and group, both at the default, would clash.
    private Date deactivatedAt = new Date(0L);
    @Override
    @Column(name = "deactivated_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeactivatedAt() {
        return deactivatedAt;
    }
    @Override
    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    @Size(max = 128)
    private String definitionId;
    @Column(name = "definition_id")
    public String getDefinitionId() {
        return definitionId;
    }
    public void setDefinitionId(String definitionId) {
        this.definitionId = defaultSetter(definitionId);
    }

    @Size(max = 128)
    private String event;
    @Column(name = "event")
    public String getEvent() {
        return event;
    }
    public void setEvent(String event) {
        this.event = defaultSetter(event);
    }

    @Size(max = 128)
    private String guid;
    @Column(name = "guid")
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = defaultSetter(guid);
    }

    // NotBlank and the size bounds apply on validation, and the column is also not null.
    @NotBlank
    @Size(min = 1, max = 128)
    private String name;
    @Column(name = "name", nullable = false)
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    private String notes;
    @Column(name = "notes")
    @Lob
    public String getNotes() {
        return notes;
    }
    public void setNotes(String notes) {
        this.notes = defaultSetter(notes);
    }

    @Size(max = 128)
    private String ownerEmail;
    @Column(name = "owner_email")
    public String getOwnerEmail() {
        return ownerEmail;
    }
    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = defaultSetter(ownerEmail);
    }

    @Size(max = 128)
    private String platformItemId;
    @Column(name = "platform_item_id")
    public String getPlatformItemId() {
        return platformItemId;
    }
    public void setPlatformItemId(String platformItemId) {
        this.platformItemId = defaultSetter(platformItemId);
    }

    @Size(max = 128)
    private String platformItemType;
    @Column(name = "platform_item_type")
    public String getPlatformItemType() {
        return platformItemType;
    }
    public void setPlatformItemType(String platformItemType) {
        this.platformItemType = defaultSetter(platformItemType);
    }

    // Part of the uniqueness key together with source, name and deactivated_at, and it is also the
    // middle part of the title.
    @NotBlank
    @Size(min = 1, max = 128)
    private String sourceGroup;
    @Column(name = "source_group", nullable = false)
    public String getSourceGroup() {
        return sourceGroup;
    }
    public void setSourceGroup(String sourceGroup) {
        this.sourceGroup = defaultSetter(sourceGroup);
    }

    // Defaults to Active; validation accepts only the three Status values.
    @AllowedValues({Status.ACTIVE, Status.INACTIVE, Status.PAUSED})
    private String status = Status.ACTIVE;
    @Column(name = "status")
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    // A blank type is a plain tree (the trees console clears it for trees).
    @AllowedValues({Type.TREE, Type.LOCAL_ROUTINE, Type.GLOBAL_ROUTINE})
    private String type = Type.TREE;
    @Column(name = "type_column", nullable = false)
    public String getType() {
        return type;
    }
    public void setType(String type) {
        // If defaultSetter yields null, Tree is stored instead, which keeps the not-null column
        // filled.
        this.type = StringUtils.defaultString(defaultSetter(type), Type.TREE);
    }

    //===========================================================================
    //  Relationships
    //===========================================================================

    // Fetched eagerly: cached trees (TaskAdapter.retrieveTreeFromCache) are
    // used after their session has closed.
    @NotNull
    SourceRoot sourceRoot;
    // Not nullable at the join column, matching NotNull on the field.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "source_root_id", nullable = false)
    public SourceRoot getSourceRoot() {
        return sourceRoot;
    }
    public void setSourceRoot(SourceRoot sourceRoot) {
        // addToParent with the root's trees collection runs only for a non-null root; a null
        // argument just clears the reference.
        if (sourceRoot != null) {
            addToParent(sourceRoot.trees, this);
        }
        this.sourceRoot = sourceRoot;
    }

    // Not cascading a refresh: refreshing a stale tree (TaskAdapter.genericSave)
    // would make TreeXml.setReferences clear a collection of the former session.
    TreeXml treeXml;
    // The XML row is saved, merged, removed and detached along with the tree, with Hibernate's
    // SAVE_UPDATE added on top, and it is loaded eagerly with the tree.
    @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE, CascadeType.DETACH})
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @JoinColumn(name = "tree_xml_id")
    public TreeXml getTreeXml() {
        return treeXml;
    }
    // Sets only this side of the relation; setXml, by contrast, also points the TreeXml back at
    // this tree.
    public void setTreeXml(TreeXml treeXml) {
        this.treeXml = treeXml;
    }

    List<Category> categories = new ArrayList<>(0);
    // Only DETACH cascades, so categories are never saved or deleted through a tree; the
    // categories_trees rows follow this list, loaded in name order.
    @ManyToMany(cascade = CascadeType.DETACH)
    @JoinTable(
        name = "categories_trees",
        joinColumns = @JoinColumn(name = "tree_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "category_id", referencedColumnName = "id")
    )
    @OrderBy(value = "name asc")
    public List<Category> getCategories() {
        return categories;
    }
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    //===========================================================================
    //  Transients
    //===========================================================================

    @Transient
    public String getXml() {
        // Null when no TreeXml is attached, which makes every XML helper below treat the tree as
        // having no document.
        return treeXml == null ? null : treeXml.getXml();
    }
    public void setXml(String xml) {
        // Creates the TreeXml on first use and sets its tree back-reference on every call.
        // Changing the string here also makes getNodeMap rebuild its caches on its next call.
        if (treeXml == null) {
            treeXml = new TreeXml();
        }
        treeXml.setXml(xml);
        treeXml.setTree(this);
    }

    /**
     * Returns "Source :: Group :: Name", or the name alone for a global routine.
     */
    @Transient
    public String getTitle() {
        // A global routine has no source in its title. Otherwise, for example, source Sales, group
        // Orders and name Intake give "Sales :: Orders :: Intake".
        if (isGlobalRoutine()) {
            return getName();
        }
        return getTitle(sourceRoot == null ? null : sourceRoot.getName(), getSourceGroup(), getName());
    }

    // Uses plain string concatenation, so a null part appears as the text "null", as happens when
    // the tree has no source root.
    public static String getTitle(String sourceName, String sourceGroup, String name) {
        return sourceName + " :: " + sourceGroup + " :: " + name;
    }

    @Transient
    public boolean isTree() {
        return Type.TREE.equals(getType());
    }

    @Transient
    public boolean isLocalRoutine() {
        return Type.LOCAL_ROUTINE.equals(getType());
    }

    @Transient
    public boolean isGlobalRoutine() {
        return Type.GLOBAL_ROUTINE.equals(getType());
    }

    @Transient
    public boolean isRoutine() {
        return isLocalRoutine() || isGlobalRoutine();
    }

    /**
     * Returns a copy of this tree without its id, with its own tree XML.
     */
    @Override
    public Tree clone() {
        // Built through the public constructor, so the copy gets its own new TreeXml. The default
        // XML made there is then replaced by setXml(getXml()), leaving equal XML in separate
        // objects. Id, guid, active and deactivatedAt are not copied and keep their new-tree
        // defaults. The categories go into a new list that holds the same Category objects.
        Tree result = new Tree(getSourceRoot(), getSourceGroup(), getName());
        result.setDefinitionId(getDefinitionId());
        result.setEvent(getEvent());
        result.setNotes(getNotes());
        result.setOwnerEmail(getOwnerEmail());
        result.setPlatformItemId(getPlatformItemId());
        result.setPlatformItemType(getPlatformItemType());
        result.setStatus(getStatus());
        result.setType(getType());
        result.setCategories(new ArrayList<>(getCategories()));
        result.setXml(getXml());
        return result;
    }

    //===========================================================================
    //  Tree XML
    //===========================================================================

    /**
     * Returns the XML of a new tree: its name and a start node.
     */
    public static String getDefaultXml(String name) {
        // Builds a taskTree root with empty builder_version and version, schema_version 1.0 and
        // lastID 0. Its single request holds one start task with id start, named Start, at x 10
        // and y 10, hidden, not deferrable, with empty parameters, messages and dependents. A null
        // name leaves the name element empty.
        Document document = XmlUtils.newDocument();
        Element taskTree = appendElement(document, document, "taskTree", null);
        taskTree.setAttribute("builder_version", "");
        taskTree.setAttribute("schema_version", "1.0");
        taskTree.setAttribute("version", "");
        appendElement(document, taskTree, "name", name);
        appendElement(document, taskTree, "author", "");
        appendElement(document, taskTree, "notes", "");
        appendElement(document, taskTree, "lastID", "0");
        Element request = appendElement(document, taskTree, "request", null);
        Element task = appendElement(document, request, "task", null);
        task.setAttribute("definition_id", START_DEFINITION_ID);
        task.setAttribute("id", "start");
        task.setAttribute("name", "Start");
        task.setAttribute("x", "10");
        task.setAttribute("y", "10");
        appendElement(document, task, "version", "1");
        appendElement(document, task, "configured", "true");
        appendElement(document, task, "defers", "false");
        appendElement(document, task, "deferrable", "false");
        appendElement(document, task, "visible", "false");
        appendElement(document, task, "parameters", null);
        appendElement(document, task, "messages", null);
        appendElement(document, task, "dependents", null);
        return XmlUtils.toString(document);
    }

    /**
     * Escapes the characters of the connector expressions (the value
     * attributes) that must not appear unescaped in an XML attribute.
     */
    public static String escapeConnectorExpressions(String xml) {
        // A null string passes through unchanged, so callers need no check of their own.
        if (xml == null) {
            return null;
        }
        Matcher matcher = CONNECTOR_VALUE_PATTERN.matcher(xml);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // An ampersand is escaped unless it already begins an entity, and < and > are always
            // escaped. For example, value="a<b && c" becomes value="a&lt;b &amp;&amp; c", while an
            // existing &amp; stays as it is.
            String value = matcher.group(2)
                .replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
            // quoteReplacement makes any $ or backslash in the value literal; otherwise
            // appendReplacement would read them as group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + value + matcher.group(3)));
        }
        // Copies the text after the last match, so everything outside value attributes is kept
        // unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Rewrites the definition_id attribute of every task that references the
     * given definition id.
     */
    public static void replaceDefinitionId(Document document, String from, String to) {
        // Matches task elements that are direct children of any request element, wherever it sits,
        // and changes the document in place. The caller must serialize the document and store it.
        // For example, from "a_v1" to "a_v2" rewrites every such task with definition_id a_v1.
        NodeList tasks = (NodeList)XmlUtils.query(document, "//request/task[@definition_id='" + from + "']", XPathConstants.NODESET);
        for (int i = 0; i < tasks.getLength(); i++) {
            ((Element)tasks.item(i)).setAttribute("definition_id", to);
        }
    }

    // Edits only the XML: /taskTree/name gets the new text, and a routine's taskDefinition gets a
    // new name attribute, with a null name written as empty text. The name field itself is left to
    // setName, and a tree without XML is left alone.
    public void updateNameInDefinition(String name) {
        Document document = buildDocument();
        if (document != null) {
            setElementText(document, "/taskTree/name", name);
            Element taskDefinition = (Element)XmlUtils.query(document, "/taskTree/taskDefinition", XPathConstants.NODE);
            if (taskDefinition != null) {
                taskDefinition.setAttribute("name", StringUtils.defaultString(name));
            }
            setXml(XmlUtils.toString(document));
        }
    }

    // The author element is where the owner email goes; the ownerEmail field is not changed here,
    // and nothing happens without XML.
    public void updateProcessOwnerEmailInDefinition(String email) {
        Document document = buildDocument();
        if (document != null) {
            setElementText(document, "/taskTree/author", email);
            setXml(XmlUtils.toString(document));
        }
    }

    // The XML is rewritten only when a taskDefinition existed, so on a plain tree the stored
    // string stays exactly as it was.
    public void removeRoutineTaskFromDefinition() {
        Document document = buildDocument();
        if (document != null) {
            org.w3c.dom.Node taskDefinition = (org.w3c.dom.Node)XmlUtils.query(document, "/taskTree/taskDefinition", XPathConstants.NODE);
            if (taskDefinition != null) {
                taskDefinition.getParentNode().removeChild(taskDefinition);
                setXml(XmlUtils.toString(document));
            }
        }
    }

    /**
     * (Re)writes the routine's taskDefinition: its inputs are parameter
     * elements and its outputs result elements (XML snippets); a null array is
     * empty.
     */
    public void setRoutineTaskInDefinition(String definitionId, String[] inputs, String[] outputs) {
        // Without XML there is no document to edit, so the call does nothing.
        Document document = buildDocument();
        if (document == null) {
            return;
        }
        Element taskTree = document.getDocumentElement();
        org.w3c.dom.Node existing = (org.w3c.dom.Node)XmlUtils.query(document, "/taskTree/taskDefinition", XPathConstants.NODE);
        // Built fresh every time, so any parameter or result that is not passed in is dropped from
        // the definition.
        Element taskDefinition = document.createElement("taskDefinition");
        taskDefinition.setAttribute("id", StringUtils.defaultString(definitionId));
        // Takes its name from the current name field, not from the XML name element.
        taskDefinition.setAttribute("name", StringUtils.defaultString(getName()));
        taskDefinition.setAttribute("schema_version", "1.0");
        taskDefinition.setAttribute("version", "1");
        appendElement(document, taskDefinition, "visible", "false");
        appendElement(document, taskDefinition, "deferrable", "true");
        Element parameters = appendElement(document, taskDefinition, "parameters", null);
        // Each input is parsed as a document of its own, so it must be well-formed with a single
        // root. importNode copies that root, because a node from another document cannot be
        // appended directly.
        for (String input : inputs == null ? new String[0] : inputs) {
            parameters.appendChild(document.importNode(XmlUtils.buildDocument(input).getDocumentElement(), true));
        }
        Element handler = appendElement(document, taskDefinition, "handler", null);
        // The handler name marks this definition as a call into the tree; its results use the xml
        // format.
        handler.setAttribute("name", "system_tree_call");
        handler.setAttribute("version", "1");
        Element results = appendElement(document, taskDefinition, "results", null);
        results.setAttribute("format", "xml");
        for (String output : outputs == null ? new String[0] : outputs) {
            results.appendChild(document.importNode(XmlUtils.buildDocument(output).getDocumentElement(), true));
        }
        // Replacing the old definition keeps its position. A new one goes before
        // /taskTree/request, and if there is no request, insertBefore with a null reference
        // appends it at the end, as DOM defines.
        if (existing != null) {
            taskTree.replaceChild(taskDefinition, existing);
        } else {
            taskTree.insertBefore(taskDefinition, (org.w3c.dom.Node)XmlUtils.query(document, "/taskTree/request", XPathConstants.NODE));
        }
        setXml(XmlUtils.toString(document));
    }

    @Transient
    public List<SubtreeParameter> getSubtreeParameters() {
        List<SubtreeParameter> results = new ArrayList<>();
        // Reads id as the name, tooltip as the description and the text as the default value;
        // required is true only for "true" in any case. An absent attribute comes back as an empty
        // string from DOM getAttribute.
        for (Element parameter : queryElements("/taskTree/taskDefinition/parameters/parameter")) {
            results.add(new SubtreeParameter(parameter.getAttribute("id"), parameter.getAttribute("tooltip"),
                parameter.getTextContent(), "true".equalsIgnoreCase(parameter.getAttribute("required"))));
        }
        return results;
    }

    @Transient
    public List<SubtreeResult> getSubtreeResults() {
        List<SubtreeResult> results = new ArrayList<>();
        // Reads name and tooltip from each result element; any other attributes are ignored.
        for (Element result : queryElements("/taskTree/taskDefinition/results/result")) {
            results.add(new SubtreeResult(result.getAttribute("name"), result.getAttribute("tooltip")));
        }
        return results;
    }

    // Returns the parameter ids in document order; the list is empty when there is no
    // taskDefinition.
    public List<String> buildSubtreeInputNames() {
        List<String> results = new ArrayList<>();
        for (SubtreeParameter parameter : getSubtreeParameters()) {
            results.add(parameter.getName());
        }
        return results;
    }

    public String buildRoutineParameter(Object name, Object description, Boolean required, Object defaultValue) {
        return new SubtreeParameter(toText(name), toText(description), toText(defaultValue), required).toXml();
    }

    public String buildRoutineResult(Object name, Object description) {
        return new SubtreeResult(toText(name), toText(description)).toXml();
    }

    @Transient
    public String[] getRoutineInputs() {
        // Re-serializes each parameter through toXml, in the form setRoutineTaskInDefinition
        // accepts, so the two can be chained. In that round trip the label is rewritten from the
        // id.
        return getSubtreeParameters().stream().map(SubtreeParameter::toXml).toArray(String[]::new);
    }

    @Transient
    public String[] getRoutineOutputs() {
        return getSubtreeResults().stream().map(SubtreeResult::toXml).toArray(String[]::new);
    }

    /**
     * Builds the palette entry of this routine: a handler whose XML is the
     * routine's taskDefinition.
     */
    public TaskHandler buildTreeCallTaskDefinition() {
        // The handler is named after the tree, with its definition id and last update time, and
        // marked as a TREE type and ACTIVE. Its XML is the taskDefinition subtree, or null for a
        // tree without XML or without a definition.
        Document document = buildDocument();
        org.w3c.dom.Node taskDefinition = document == null ? null
            : (org.w3c.dom.Node)XmlUtils.query(document, "/taskTree/taskDefinition", XPathConstants.NODE);
        TaskHandler result = new TaskHandler(getName(), getDefinitionId(), getUpdatedAt());
        result.setType(TaskHandler.Type.TREE);
        result.setStatus(TaskHandler.Status.ACTIVE);
        result.setXml(taskDefinition == null ? null : XmlUtils.toString(taskDefinition));
        return result;
    }

    /**
     * Returns the export document of this tree (what TreeService reads back
     * on import).
     */
    public String toExportFormat() {
        // The tree XML is parsed before the export document is built, so its schema version and
        // root element can be reused below.
        Document treeDocument = buildDocument();
        Document document = XmlUtils.newDocument();
        Element tree = appendElement(document, document, "tree", null);
        // Copies schema_version from the taskTree root, which gives an empty string if the root
        // lacks that attribute; 1.0 is used only when there is no XML at all.
        tree.setAttribute("schema_version", treeDocument == null ? "1.0" : treeDocument.getDocumentElement().getAttribute("schema_version"));
        appendElement(document, tree, "sourceName", sourceRoot == null ? "" : sourceRoot.getName());
        appendElement(document, tree, "sourceGroup", getSourceGroup());
        // definitionId is written only when it is set, so an import can tell a tree without one
        // apart.
        if (getDefinitionId() != null) {
            appendElement(document, tree, "definitionId", getDefinitionId());
        }
        appendElement(document, tree, "type", getType());
        appendElement(document, tree, "status", getStatus());
        // platformItemId is written only together with a non-null platformItemType, even if it is
        // set on its own.
        if (getPlatformItemType() != null) {
            appendElement(document, tree, "platformItemType", getPlatformItemType());
            appendElement(document, tree, "platformItemId", getPlatformItemId());
        }
        if (treeDocument != null) {
            // Embeds a deep copy of the whole taskTree element under the tree element;
            // TreeExportFormatter then lays out the final text.
            tree.appendChild(document.importNode(treeDocument.getDocumentElement(), true));
        }
        return new TreeExportFormatter().format(XmlUtils.toString(document));
    }

    //===========================================================================
    //  Tree Nodes
    //===========================================================================

    private transient String nodeMapXml;
    // Java transient fields, so these caches are not serialized. nodeMapXml records the XML string
    // from which the node and connector maps were built.
    private transient Map<String, Node> nodeMapCache;
    private transient Map<String, List<String[]>> connectorsCache;

    /**
     * Returns the nodes of the tree keyed by node id.
     */
    @Transient
    public synchronized Map<String, Tree.Node> getNodeMap() {
        String xml = getXml();
        // StringUtils.equals treats two nulls as equal, so the maps are rebuilt on the first call
        // or whenever the XML string differs from the one cached.
        if (nodeMapCache == null || !StringUtils.equals(xml, nodeMapXml)) {
            Map<String, Tree.Node> nodes = new LinkedHashMap<>();
            Map<String, List<String[]>> connectors = new LinkedHashMap<>();
            // Only task elements directly under the request are nodes; the LinkedHashMap keeps
            // them in document order. A later task with a repeated id replaces the earlier one.
            for (Element task : queryElements("/taskTree/request/task")) {
                Element visible = firstChild(task, "visible");
                // A node is visible only if its first direct visible child reads "true", ignoring
                // case and surrounding space.
                nodes.put(task.getAttribute("id"), new Tree.Node(task.getAttribute("id"), task.getAttribute("name"),
                    task.getAttribute("definition_id"), visible != null && "true".equalsIgnoreCase(visible.getTextContent().trim())));
                List<String[]> dependents = new ArrayList<>();
                Element dependentsElement = firstChild(task, "dependents");
                if (dependentsElement != null) {
                    // getElementsByTagName finds task elements at any depth under dependents. Each
                    // connector is stored as the trimmed target id, followed by its type
                    // attribute, which is empty when absent.
                    NodeList children = dependentsElement.getElementsByTagName("task");
                    for (int i = 0; i < children.getLength(); i++) {
                        Element dependent = (Element)children.item(i);
                        dependents.add(new String[]{dependent.getTextContent().trim(), dependent.getAttribute("type")});
                    }
                }
                connectors.put(task.getAttribute("id"), dependents);
            }
            // All three fields are assigned only after both maps are complete, so the node and
            // connector caches always come from the same XML string.
            nodeMapXml = xml;
            nodeMapCache = nodes;
            connectorsCache = connectors;
        }
        return nodeMapCache;
    }

    public Tree.Node getNode(String nodeId) {
        return getNodeMap().get(nodeId);
    }

    // Looks the id up in the cached node map, so it answers only for task elements directly under
    // the request.
    public boolean hasNode(String nodeId) {
        return getNodeMap().containsKey(nodeId);
    }

    /**
     * Returns the loop head of the innermost loop that holds the node (the
     * nodes reached from a loop head up to its loop tail), or null when the
     * node is not in a loop.
     */
    public Tree.Node getLoopHeadNode(String nodeId) {
        // For example, take H1 → H2 → B → T2 → T1, where H1 and H2 are loop heads and T1 and T2
        // are tails. From H1 the walk gives H2:1, B:1, T2:0, T1:-1, four nodes. From H2 it gives
        // B:0, T2:-1, two nodes. For B, H2 wins with the smaller loop; for H2 itself, H1 wins.
        Tree.Node result = null;
        int resultSize = Integer.MAX_VALUE;
        for (Tree.Node head : getNodeMap().values()) {
            // The node itself is skipped as a head, so asking about a loop head returns the loop
            // around it, not its own loop.
            if (head.getDefinitionId().startsWith(LOOP_HEAD_PREFIX) && !head.getId().equals(nodeId)) {
                Map<String, Integer> loop = new LinkedHashMap<>();
                Deque<String> pending = new ArrayDeque<>(Arrays.asList(head.getId()));
                while (!pending.isEmpty()) {
                    String from = pending.poll();
                    // Follows connectors of every type, since a null type matches all.
                    for (String id : getDependentIds(from, null)) {
                        Tree.Node node = getNode(id);
                        // The head itself is never re-entered, and the first depth assigned to a
                        // node is kept, so the walk ends even on cyclic graphs.
                        if (node != null && !id.equals(head.getId()) && !loop.containsKey(id)) {
                            // The depth of nested loops (as the engine counts it): the head's own loop tail ends the walk.
                            loop.put(id, loop.getOrDefault(from, 0) + (node.getDefinitionId().startsWith(LOOP_HEAD_PREFIX) ? 1 : 0)
                                - (node.getDefinitionId().startsWith(LOOP_TAIL_PREFIX) ? 1 : 0));
                            // Only nodes at depth zero or above are expanded further. The head's
                            // own tail therefore lands at -1 and is counted in the loop, but the
                            // walk stops there.
                            if (loop.get(id) >= 0) {
                                pending.add(id);
                            }
                        }
                    }
                }
                // The smallest set that contains the node wins, which gives the innermost loop;
                // the strict comparison keeps the head found earlier in document order on a tie.
                if (loop.containsKey(nodeId) && loop.size() < resultSize) {
                    result = head;
                    resultSize = loop.size();
                }
            }
        }
        return result;
    }

    /**
     * Returns the node whose Update connector starts the branch the node is
     * on, or null when the node is not on an update branch.
     */
    public Tree.Node getUpdateBranchNode(String nodeId) {
        // Walks backwards through the graph from the node. add appends and pop takes from the
        // front, so parents are visited breadth-first, and the visited set stops cycles.
        Set<String> visited = new HashSet<>();
        Deque<String> pending = new ArrayDeque<>();
        pending.add(nodeId);
        while (!pending.isEmpty()) {
            String id = pending.pop();
            if (visited.add(id)) {
                // Finding parents scans every connector for each visited id, so the cost grows
                // with nodes times connectors.
                for (Map.Entry<String, List<String[]>> entry : connectorsCache().entrySet()) {
                    for (String[] connector : entry.getValue()) {
                        if (connector[0].equals(id)) {
                            // The Update check runs on the connector into the current id, before
                            // its source is visited. For example, in A -Update→ B → C, starting at
                            // C queues B, and from B the Update connector returns A.
                            if ("Update".equals(connector[1])) {
                                return getNode(entry.getKey());
                            }
                            pending.add(entry.getKey());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the nodes whose tasks must be closed before the node may run:
     * the nodes leading into a junction (none for other nodes).
     */
    public List<Tree.Node> getBarrierNodes(String nodeId) {
        // For example, if X connects twice and Y once into junction J, the result is [X, Y], in
        // the order of the connector map.
        List<Tree.Node> results = new ArrayList<>();
        Tree.Node node = getNode(nodeId);
        if (node != null && node.getDefinitionId().startsWith(JUNCTION_PREFIX)) {
            for (Map.Entry<String, List<String[]>> entry : connectorsCache().entrySet()) {
                for (String[] connector : entry.getValue()) {
                    // The contains check drops repeats when one node has several connectors into
                    // the same junction.
                    if (connector[0].equals(nodeId) && !results.contains(getNode(entry.getKey()))) {
                        results.add(getNode(entry.getKey()));
                    }
                }
            }
        }
        return results;
    }

    private Map<String, List<String[]>> connectorsCache() {
        // Called only for its side effect: it refreshes the connector cache when the XML has
        // changed before the field is read.
        getNodeMap();
        return connectorsCache;
    }

    private List<String> getDependentIds(String nodeId, String type) {
        List<String> results = new ArrayList<>();
        // An id with no entry yields an empty list; a null type keeps every connector's target.
        for (String[] connector : connectorsCache().getOrDefault(nodeId, new ArrayList<>())) {
            if (type == null || type.equals(connector[1])) {
                results.add(connector[0]);
            }
        }
        return results;
    }

    //===========================================================================
    //  XML Helpers
    //===========================================================================

    private Document buildDocument() {
        // Parses the XML afresh on every call, so each helper works on its own document; null
        // means the tree has no XML.
        return getXml() == null ? null : XmlUtils.buildDocument(getXml());
    }

    private List<Element> queryElements(String xpath) {
        List<Element> results = new ArrayList<>();
        Document document = buildDocument();
        if (document != null) {
            // An XPath that matches nothing leaves the list empty, and so does a tree without XML.
            NodeList nodes = (NodeList)XmlUtils.query(document, xpath, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                results.add((Element)nodes.item(i));
            }
        }
        return results;
    }

    // Looks only at direct children, matched by node name, unlike the getElementsByTagName search
    // used for dependents.
    private static Element firstChild(Element element, String name) {
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element)child;
            }
        }
        return null;
    }

    private static void setElementText(Document document, String xpath, String text) {
        // A path that matches nothing is ignored, and a null text is written as an empty string.
        org.w3c.dom.Node node = (org.w3c.dom.Node)XmlUtils.query(document, xpath, XPathConstants.NODE);
        if (node != null) {
            node.setTextContent(StringUtils.defaultString(text));
        }
    }

    private static Element appendElement(Document document, org.w3c.dom.Node parent, String name, String text) {
        Element element = document.createElement(name);
        // A null text leaves the element without content, which is how the empty containers are
        // built.
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static String toText(Object value) {
        // Keeps null as null rather than the text "null", so the parameter and result builders can
        // tell a missing value apart.
        return value == null ? null : value.toString();
    }

    private static String attribute(String name, String value) {
        // For example, ("tooltip", "a\"b") gives ` tooltip="a&quot;b"`, and a null value gives an
        // empty attribute, never the text null.
        return " " + name + "=\"" + StringEscapeUtils.escapeXml10(StringUtils.defaultString(value)) + "\"";
    }

    //===========================================================================
    //  Nested Types
    //===========================================================================

    /**
     * A node (task element) of the tree.
     */
    public static class Node {
        /**
         * Immutable values read from one task element when the node map was built; they are not
         * changed if the XML changes later.
         */
        private final String id;
        private final String name;
        private final String definitionId;
        private final boolean visible;

        public Node(String id, String name, String definitionId, boolean visible) {
            this.id = id;
            this.name = name;
            this.definitionId = definitionId;
            this.visible = visible;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDefinitionId() {
            return definitionId;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * An input parameter of a routine.
     */
    public static class SubtreeParameter {
        private final String name;
        private final String description;
        private final String defaultValue;
        private final boolean required;

        public SubtreeParameter(String name, String description, String defaultValue, Boolean required) {
            this.name = name;
            this.description = description;
            this.defaultValue = defaultValue;
            // Only Boolean.TRUE counts as required, so null is read as false.
            this.required = Boolean.TRUE.equals(required);
        }

        public String getName() {
            return name;
        }

        public boolean isRequired() {
            return required;
        }

        public Map<String, Object> toJsonObject() {
            // The LinkedHashMap keeps the keys in the order name, description, defaultValue,
            // required for any JSON written from it.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("name", name);
            result.put("description", description);
            result.put("defaultValue", defaultValue);
            result.put("required", required);
            return result;
        }

        public String toXml() {
            // The name is written both as id and as label, and a null description becomes an empty
            // tooltip. The default value is escaped as element text.
            return "<parameter" + attribute("id", name) + attribute("label", name) + attribute("required", String.valueOf(required))
                + attribute("tooltip", description) + ">" + StringEscapeUtils.escapeXml10(StringUtils.defaultString(defaultValue)) + "</parameter>";
        }
    }

    /**
     * An output (result) of a routine.
     */
    public static class SubtreeResult {
        private final String name;
        private final String description;

        public SubtreeResult(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public Map<String, Object> toJsonObject() {
            // The keys come out in the order name, then description.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("name", name);
            result.put("description", description);
            return result;
        }

        public String toXml() {
            // Writes a self-closing element; a null name or description becomes an empty
            // attribute.
            return "<result" + attribute("name", name) + attribute("tooltip", description) + "/>";
        }
    }
}
