/*
 * Records one run of a tree: its inputs as XML text, a status that starts as Started, the tree it
 * runs, optional source data, and a parent run when nested. Audits, tasks, task exceptions and
 * triggers are child rows linked through their execution field and are cascaded and orphan-removed
 * with this row. Each of their list setters links the new elements back to this run. getInputsMap
 * parses the inputs XML into name-value pairs, and getOutputsMap takes its map from the run's
 * closed return task.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.ValidExecution;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A run of a tree (or routine).
 */
@ValidExecution
@Entity(name = "executions")
@Table(name = "executions")
public class Execution extends BaseModel {
    public static final Field CREATED_AT = new Field(Execution.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(Execution.class, "Created By");
    public static final Field ID = new Field(Execution.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(Execution.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(Execution.class, "Updated By");

    public static final Field ORIGINATING_EXECUTION_ID = new Field(Execution.class, "Originating Execution Id", Long.class);
    public static final Field SOURCE_ID = new Field(Execution.class, "Source Id");
    public static final Field STATUS = new Field(Execution.class, "Status");
    public static final Field TOKEN = new Field(Execution.class, "Token");

    /**
     * These labels reach through the tree and its source root with dotted property paths, so
     * queries on executions can filter by tree name, type, group or active flag.
     */
    public static final Field PARENT_EXECUTION_ID = new Field(Execution.class, "Parent Execution Id", "parentExecution.id", Long.class);
    public static final Field TREE_ID = new Field(Execution.class, "Tree Id", "tree.id", Long.class);
    public static final Field TREE_IS_ACTIVE = new Field(Execution.class, "Tree Is Active", "tree.active", Boolean.class);
    public static final Field TREE_NAME = new Field(Execution.class, "Tree Name", "tree.name");
    public static final Field TREE_SOURCE_GROUP = new Field(Execution.class, "Tree Source Group", "tree.sourceGroup");
    public static final Field TREE_TYPE = new Field(Execution.class, "Tree Type", "tree.type");
    public static final Field SOURCE_ROOT_NAME = new Field(Execution.class, "Source Root Name", "tree.sourceRoot.name");

    /**
     * Default ordering is Created At descending, newest run first.
     */
    public static final Field.SortItem[] DEFAULT_SORT_ORDER = new Field.SortItem[]{
        CREATED_AT.descending
    };

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public Execution() {
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "executions_id_seq", sequenceName = "executions_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "executions_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Inputs are kept as XML text in a large object column and read back by getInputsMap.
     */
    private String inputs;
    @Column(name = "inputs")
    @Lob
    public String getInputs() {
        return inputs;
    }
    public void setInputs(String inputs) {
        this.inputs = defaultSetter(inputs);
    }

    /**
     * The originating execution is kept as a bare id rather than an association, so Hibernate
     * loads no related execution for it.
     */
    private Long originatingExecutionId;
    @Column(name = "originating_execution_id")
    public Long getOriginatingExecutionId() {
        return originatingExecutionId;
    }
    public void setOriginatingExecutionId(Long originatingExecutionId) {
        this.originatingExecutionId = originatingExecutionId;
    }

    @Size(max = 128)
    private String sourceId;
    @Column(name = "source_id")
    public String getSourceId() {
        return sourceId;
    }
    public void setSourceId(String sourceId) {
        this.sourceId = defaultSetter(sourceId);
    }

    /**
     * Every new run starts as Started; any status is at most 128 characters.
     */
    @Size(max = 128)
    private String status = "Started";
    @Column(name = "status")
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    @Size(max = 128)
    private String token;
    @Column(name = "token")
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = defaultSetter(token);
    }

    //===========================================================================
    //  Relationships
    //===========================================================================

    @NotNull
    Tree tree;
    /**
     * The tree is required both by validation and by the non-null tree_id column. It loads lazily,
     * so getSourceRoot and the tree labels touch it only on demand.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tree_id", nullable = false)
    public Tree getTree() {
        return tree;
    }
    public void setTree(Tree tree) {
        this.tree = tree;
    }

    SourceData sourceData;
    /**
     * Cascade ALL makes persisting, merging or removing this execution do the same to its source
     * data, so new SourceData needs no separate save.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "source_data_id")
    public SourceData getSourceData() {
        return sourceData;
    }
    public void setSourceData(SourceData sourceData) {
        this.sourceData = sourceData;
    }

    Execution parentExecution;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_execution_id")
    public Execution getParentExecution() {
        return parentExecution;
    }
    public void setParentExecution(Execution parentExecution) {
        // A non-null parent gets this run added to its childExecutions through addToParent.
        // childExecutions is the mappedBy side, so only parentExecution writes
        // parent_execution_id.
        if (parentExecution != null) {
            addToParent(parentExecution.childExecutions, this);
        }
        this.parentExecution = parentExecution;
    }

    List<Execution> childExecutions = new ArrayList<>(0);
    /**
     * Child runs are not cascaded, so each child is saved on its own. The list mirrors
     * parent_execution_id and is ordered by id when loaded.
     */
    @OneToMany(targetEntity = Execution.class, mappedBy = "parentExecution", fetch = FetchType.LAZY)
    @OrderBy("id asc")
    public List<Execution> getChildExecutions() {
        return childExecutions;
    }
    public void setChildExecutions(List<Execution> childExecutions) {
        this.childExecutions = childExecutions;
    }

    List<ExecutionAudit> audits = new ArrayList<>(0);
    @OneToMany(targetEntity = ExecutionAudit.class, mappedBy = "execution", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id asc")
    public List<ExecutionAudit> getAudits() {
        return audits;
    }
    public void setAudits(List<ExecutionAudit> audits) {
        // When a different list comes in and the current one is a Hibernate collection, its
        // contents are swapped in place. With orphanRemoval, Hibernate tracks deletions on the
        // collection instance it handed out, and replacing the reference would lose that tracking.
        if (audits != this.audits) {
            if (isHibernateCollection(this.audits)) {
                this.audits.clear();
                this.audits.addAll(audits);
            } else {
                this.audits = audits;
            }
        }
        // The children hold the link column through mappedBy, so each element of a plain list is
        // pointed at this run; a Hibernate-loaded list is skipped.
        if (isNonHibernateCollection(audits)) {
            for (ExecutionAudit audit : audits) {
                audit.setExecution(this);
            }
        }
    }

    List<Task> tasks = new ArrayList<>(0);
    @OneToMany(targetEntity = Task.class, mappedBy = "execution", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id asc")
    public List<Task> getTasks() {
        return tasks;
    }
    public void setTasks(List<Task> tasks) {
        // Tasks follow the same in-place swap and back-link steps as setAudits. Passing the
        // current list leaves it in place and only relinks when it is not a Hibernate collection.
        if (tasks != this.tasks) {
            if (isHibernateCollection(this.tasks)) {
                this.tasks.clear();
                this.tasks.addAll(tasks);
            } else {
                this.tasks = tasks;
            }
        }
        if (isNonHibernateCollection(tasks)) {
            for (Task task : tasks) {
                task.setExecution(this);
            }
        }
    }

    List<TaskException> taskExceptions = new ArrayList<>(0);
    @OneToMany(targetEntity = TaskException.class, mappedBy = "execution", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id asc")
    public List<TaskException> getTaskExceptions() {
        return taskExceptions;
    }
    public void setTaskExceptions(List<TaskException> taskExceptions) {
        // Task exceptions use the same pattern, so entries dropped from a managed list are deleted
        // at flush through orphanRemoval.
        if (taskExceptions != this.taskExceptions) {
            if (isHibernateCollection(this.taskExceptions)) {
                this.taskExceptions.clear();
                this.taskExceptions.addAll(taskExceptions);
            } else {
                this.taskExceptions = taskExceptions;
            }
        }
        if (isNonHibernateCollection(taskExceptions)) {
            for (TaskException taskException : taskExceptions) {
                taskException.setExecution(this);
            }
        }
    }

    List<Trigger> triggers = new ArrayList<>(0);
    @OneToMany(targetEntity = Trigger.class, mappedBy = "execution", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id asc")
    public List<Trigger> getTriggers() {
        return triggers;
    }
    public void setTriggers(List<Trigger> triggers) {
        // Triggers use the same pattern; passing an empty list clears the managed list, so every
        // trigger row of this run is removed at flush.
        if (triggers != this.triggers) {
            if (isHibernateCollection(this.triggers)) {
                this.triggers.clear();
                this.triggers.addAll(triggers);
            } else {
                this.triggers = triggers;
            }
        }
        if (isNonHibernateCollection(triggers)) {
            for (Trigger trigger : triggers) {
                trigger.setExecution(this);
            }
        }
    }

    //===========================================================================
    //  Transients
    //===========================================================================

    @Transient
    public String getSourceDataContent() {
        // Null when no source data is attached; otherwise reads its content, which may load the
        // lazy association.
        return sourceData == null ? null : sourceData.getContent();
    }

    @Transient
    public SourceRoot getSourceRoot() {
        // Null when no tree is set, otherwise the tree's own source root.
        return tree == null ? null : tree.getSourceRoot();
    }

    @Transient
    public Map<String, String> getInputsMap() {
        return getInputsMap(getInputs());
    }

    /**
     * Returns the outputs of a routine run: the results of its closed return
     * task (empty while it has none).
     */
    @Transient
    public Map<String, String> getOutputsMap() {
        // A later matching task replaces the result, so the last closed return task in list order
        // (id order when loaded) wins. For closed tasks system_tree_return_a with id 3 and
        // system_tree_return_b with id 7, the map comes from id 7; it stays empty when no return
        // task is closed.
        Map<String, String> results = new LinkedHashMap<>();
        for (Task task : getTasks()) {
            if (StringUtils.startsWith(task.getDefinitionId(), "system_tree_return_") && "Closed".equals(task.getStatus())) {
                results = task.getResultsMap();
            }
        }
        return results;
    }

    /**
     * Parses inputs XML (&lt;inputs&gt;&lt;input name="..."&gt;value&lt;/input&gt;&lt;/inputs&gt;) into a map.
     */
    public static Map<String, String> getInputsMap(String inputsXml) {
        // An inputs element holding one input element named a with text 1 gives a map with the
        // single entry a mapped to 1.
        return getNamedValues(inputsXml, "/inputs/input");
    }

    static Map<String, String> getNamedValues(String xml, String xpath) {
        Map<String, String> results = new LinkedHashMap<>();
        // Null or blank XML returns an empty map without parsing.
        if (StringUtils.isNotBlank(xml)) {
            NodeList nodes = (NodeList)XmlUtils.query(XmlUtils.buildDocument(xml), xpath, XPathConstants.NODESET);
            // Each matched node is cast to Element, so the xpath must select elements. A repeated
            // name keeps its first position in the LinkedHashMap but takes the last value.
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element)nodes.item(i);
                results.put(element.getAttribute("name"), element.getTextContent());
            }
        }
        return results;
    }
}
