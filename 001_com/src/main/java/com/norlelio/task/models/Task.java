/*
 * Records one step the engine ran for a node of a run's tree: node and definition ids, status,
 * duration, loop index, branch and a results XML string, all tied to one Execution. Setting the
 * execution or the message list keeps the related objects' back-references in step. Messages
 * cascade fully, and one removed from the list is deleted. The branch is mapped twice over one
 * column: branchId is the value written, while branchHeadTrigger only reads the trigger through
 * the same branch_id. Results are kept as XML of named result elements; toResultsString builds
 * that XML from a map, and getResultsMap parses it back.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Date;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A task: the processing of one node of a run (created by the engine).
 */
@Entity(name = "tasks")
@Table(name = "tasks")
public class Task extends BaseModel {
    public static final Field CREATED_AT = new Field(Task.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(Task.class, "Created By");
    public static final Field ID = new Field(Task.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(Task.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(Task.class, "Updated By");

    public static final Field BRANCH_ID = new Field(Task.class, "Branch Id", Long.class);
    public static final Field DEFINITION_ID = new Field(Task.class, "Definition Id");
    public static final Field DURATION = new Field(Task.class, "Duration", Integer.class);
    public static final Field LOOP_INDEX = new Field(Task.class, "Loop Index");
    public static final Field NODE_ID = new Field(Task.class, "Node Id");
    public static final Field NODE_NAME = new Field(Task.class, "Node Name");
    public static final Field STATUS = new Field(Task.class, "Status");
    public static final Field TOKEN = new Field(Task.class, "Token");

    /**
     * Both paths reach through the execution rather than naming a column of the tasks table.
     */
    public static final Field EXECUTION_ID = new Field(Task.class, "Execution Id", "execution.id", Long.class);
    public static final Field ORIGINATING_EXECUTION_ID = new Field(Task.class, "Originating Execution Id", "execution.originatingExecutionId", Long.class);
    /**
     * Follows three links, from the execution through its tree to that tree's source root, to
     * reach the source name.
     */
    public static final Field SOURCE_NAME = new Field(Task.class, "Source Name", "execution.tree.sourceRoot.name");

    /**
     * The task statuses.
     */
    public static class Status {
        /**
         * These strings are what the status column holds; getValues returns them in this order.
         */
        public static final String NEW = "New";
        public static final String WORK_IN_PROGRESS = "Work In Progress";
        public static final String DEFERRED = "Deferred";
        public static final String CLOSED = "Closed";

        /**
         * Builds a new list on each call, so a caller may change the result freely.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(NEW);
                add(WORK_IN_PROGRESS);
                add(DEFERRED);
                add(CLOSED);
            }};
        }
    }

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public Task() {
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "tasks_id_seq", sequenceName = "tasks_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "tasks_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Written to branch_id; the branchHeadTrigger mapping shares this column but never writes it.
     */
    private Long branchId;
    @Column(name = "branch_id")
    public Long getBranchId() {
        return branchId;
    }
    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    private String deferredResults;
    /**
     * Holds results XML of the same shape as results, and is parsed through getDeferredResultsMap.
     */
    @Column(name = "deferred_results")
    @Lob
    public String getDeferredResults() {
        return deferredResults;
    }
    public void setDeferredResults(String deferredResults) {
        this.deferredResults = defaultSetter(deferredResults);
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

    private Integer duration;
    @Column(name = "duration")
    public Integer getDuration() {
        return duration;
    }
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * Defaults to "/" so even a task outside any loop has a loop index; Size allows up to 255
     * characters.
     */
    @Size(max = 255)
    private String loopIndex = "/";
    @Column(name = "loop_index")
    public String getLoopIndex() {
        return loopIndex;
    }
    public void setLoopIndex(String loopIndex) {
        this.loopIndex = defaultSetter(loopIndex);
    }

    @Size(max = 255)
    private String nodeId;
    @Column(name = "node_id")
    public String getNodeId() {
        return nodeId;
    }
    public void setNodeId(String nodeId) {
        this.nodeId = defaultSetter(nodeId);
    }

    @Size(max = 255)
    private String nodeName;
    @Column(name = "node_name")
    public String getNodeName() {
        return nodeName;
    }
    public void setNodeName(String nodeName) {
        this.nodeName = defaultSetter(nodeName);
    }

    private String results;
    @Column(name = "results")
    @Lob
    public String getResults() {
        return results;
    }
    public void setResults(String results) {
        this.results = defaultSetter(results);
    }

    @Size(max = 128)
    private String status;
    @Column(name = "status")
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    @Size(max = 255)
    private String token;
    @Column(name = "token")
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = defaultSetter(token);
    }

    /**
     * Boxed, so besides true and false a task may have no visibility recorded at all.
     */
    private Boolean visible;
    @Column(name = "visible")
    public Boolean getVisible() {
        return visible;
    }
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    //===========================================================================
    //  Relationships
    //===========================================================================

    @NotNull
    Execution execution;
    /**
     * Lazy, so the execution is loaded only on first read; the join column is not nullable,
     * matching NotNull on the field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "execution_id", nullable = false)
    public Execution getExecution() {
        return execution;
    }
    public void setExecution(Execution execution) {
        // addToParent with the execution's tasks collection runs only for a non-null execution;
        // the reference is set in either case.
        if (execution != null) {
            addToParent(execution.tasks, this);
        }
        this.execution = execution;
    }

    // The trigger that started this task's branch (read through branch_id)
    Trigger branchHeadTrigger;
    /**
     * With insertable and updatable false, this mapping only reads the trigger for the stored
     * branch_id, so changing it alone writes nothing; the setter copies the id into branchId for
     * that reason.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "branch_id", insertable = false, updatable = false)
    public Trigger getBranchHeadTrigger() {
        return branchHeadTrigger;
    }
    public void setBranchHeadTrigger(Trigger branchHeadTrigger) {
        this.branchHeadTrigger = branchHeadTrigger;
        // A trigger without an id, like a null trigger, leaves branchId as it was, so an unsaved
        // trigger does not change the stored branch.
        if (branchHeadTrigger != null && branchHeadTrigger.getId() != null) {
            this.branchId = branchHeadTrigger.getId();
        }
    }

    List<TaskMessage> messages = new ArrayList<>(0);
    /**
     * With ALL and orphanRemoval, saving or deleting a task does the same to its messages, and a
     * message dropped from this list is deleted. Messages load in ascending id order.
     */
    @OneToMany(targetEntity = TaskMessage.class, mappedBy = "task", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id asc")
    public List<TaskMessage> getMessages() {
        return messages;
    }
    public void setMessages(List<TaskMessage> messages) {
        // Skipped when the same list is passed back, since clearing it before copying it into
        // itself would empty it.
        if (messages != this.messages) {
            // With orphanRemoval, a collection Hibernate manages must keep its identity, so its
            // contents are swapped in place. A plain list, as on a new task, is simply replaced.
            if (isHibernateCollection(this.messages)) {
                this.messages.clear();
                this.messages.addAll(messages);
            } else {
                this.messages = messages;
            }
        }
        // Only for a list that isNonHibernateCollection reports as not Hibernate-managed is each
        // message pointed back at this task.
        if (isNonHibernateCollection(messages)) {
            for (TaskMessage message : messages) {
                message.setTask(this);
            }
        }
    }

    //===========================================================================
    //  Transients
    //===========================================================================

    @Transient
    public Tree getTree() {
        // Null-safe: a task without an execution yields null; otherwise the execution supplies the
        // tree and, below, the source root.
        return execution == null ? null : execution.getTree();
    }

    @Transient
    public SourceRoot getSourceRoot() {
        return execution == null ? null : execution.getSourceRoot();
    }

    @Transient
    public Map<String, String> getResultsMap() {
        // Parses the stored results; the deferred variant below parses deferredResults the same
        // way.
        return getResultsMap(getResults());
    }

    @Transient
    public Map<String, String> getDeferredResultsMap() {
        return getResultsMap(getDeferredResults());
    }

    /**
     * Parses results XML (&lt;results&gt;&lt;result name="..."&gt;value&lt;/result&gt;&lt;/results&gt;) into a map.
     */
    public static Map<String, String> getResultsMap(String resultsXml) {
        // Passes the XPath /results/result, so only result elements directly under a results root
        // are read; how names and values are taken from them is left to Execution.getNamedValues.
        return Execution.getNamedValues(resultsXml, "/results/result");
    }

    /**
     * Builds results XML from a map of result names to values.
     */
    public String toResultsString(Map<String, String> results) {
        // Names and values are escaped for XML 1.0, and a null value becomes an empty element, in
        // the map's iteration order. For example, {"a":"x<y","b":null} gives <results><result
        // name="a">x&lt;y</result><result name="b"></result></results>, and an empty map gives
        // <results></results>.
        StringBuilder builder = new StringBuilder("<results>");
        for (Map.Entry<String, String> result : results.entrySet()) {
            builder.append("<result name=\"").append(StringEscapeUtils.escapeXml10(result.getKey())).append("\">")
                .append(StringEscapeUtils.escapeXml10(StringUtils.defaultString(result.getValue()))).append("</result>");
        }
        return builder.append("</results>").toString();
    }
}
