/*
 * Maps one row of the triggers table to a JPA entity and also publishes query descriptors (the
 * Field constants) and the allowed string values for action, mode and status. The nested constant
 * classes feed both the @AllowedValues annotations and the getValues lists, and
 * ERROR_TYPE_TO_ACTIONS is built from TaskException's error types. Mapping annotations sit on the
 * getters, so JPA uses property access and goes through the setters, and so through defaultSetter,
 * when it loads a row as well as when application code sets a value. The branch head relation only
 * reads branch_id, so writes to that column go through branchId.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;
import com.norlelio.task.models.constraints.ValidTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A trigger: a request for the engine to process a node of a run.
 */
@ValidTrigger
@Entity(name = "triggers")
@Table(name = "triggers")
public class Trigger extends BaseModel {
    /**
     * Each constant describes one property of Trigger by label; the constructors given a class
     * argument record a value type (Date, Long, Boolean) and the others take whatever default
     * Field's shorter constructor supplies.
     */
    public static final Field CREATED_AT = new Field(Trigger.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(Trigger.class, "Created By");
    public static final Field ID = new Field(Trigger.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(Trigger.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(Trigger.class, "Updated By");

    public static final Field ACTION = new Field(Trigger.class, "Action");
    public static final Field BRANCH_ID = new Field(Trigger.class, "Branch Id", Long.class);
    public static final Field ENGINE_IDENTIFICATION = new Field(Trigger.class, "Engine Identification");
    public static final Field FLAGS = new Field(Trigger.class, "Flags");
    public static final Field LOOP_INDEX = new Field(Trigger.class, "Loop Index");
    public static final Field MANAGEMENT_ACTION = new Field(Trigger.class, "Management Action");
    public static final Field MODE = new Field(Trigger.class, "Mode");
    public static final Field NODE_ID = new Field(Trigger.class, "Node Id");
    public static final Field NODE_NAME = new Field(Trigger.class, "Node Name");
    public static final Field ORIGINATOR = new Field(Trigger.class, "Originator");
    public static final Field RESULTS = new Field(Trigger.class, "Results");
    public static final Field SCHEDULED_AT = new Field(Trigger.class, "Scheduled At", Date.class);
    public static final Field SELECTION_CRITERION = new Field(Trigger.class, "Selection Criterion");
    public static final Field STATUS = new Field(Trigger.class, "Status");
    public static final Field TOKEN = new Field(Trigger.class, "Token");

    /**
     * These constants carry a dotted path through the execution relation, so trigger queries can
     * filter on values held by the owning execution, its tree or the tree's source root; for
     * example TREE_NAME resolves through execution.tree.name.
     */
    public static final Field EXECUTION_ID = new Field(Trigger.class, "Execution Id", "execution.id", Long.class);
    public static final Field EXECUTION_SOURCE_ID = new Field(Trigger.class, "Source Id", "execution.sourceId");
    public static final Field TREE_ID = new Field(Trigger.class, "Tree Id", "execution.tree.id", Long.class);
    public static final Field TREE_IS_ACTIVE = new Field(Trigger.class, "Tree Is Active", "execution.tree.active", Boolean.class);
    public static final Field TREE_NAME = new Field(Trigger.class, "Tree Name", "execution.tree.name");
    public static final Field TREE_SOURCE_GROUP = new Field(Trigger.class, "Tree Source Group", "execution.tree.sourceGroup");
    public static final Field TREE_TYPE = new Field(Trigger.class, "Tree Type", "execution.tree.type");
    public static final Field SOURCE_ROOT_NAME = new Field(Trigger.class, "Source Root Name", "execution.tree.sourceRoot.name");

    /**
     * The trigger actions.
     */
    public static class Action {
        public static final String ROOT = "Root";
        public static final String UPDATE = "Update";
        public static final String COMPLETE = "Complete";

        /**
         * Builds a new list on each call, as an anonymous ArrayList subclass with an instance
         * initializer, so a caller that edits the result does not affect the constants or other
         * callers; the order is ROOT, UPDATE, COMPLETE.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ROOT);
                add(UPDATE);
                add(COMPLETE);
            }};
        }
    }

    /**
     * The trigger modes: an active trigger continues its branch, a
     * terminative one ends it (Cancel Branch).
     */
    public static class Mode {
        public static final String ACTIVE = "Active";
        public static final String TERMINATIVE = "Terminative";

        /**
         * Same pattern as Action.getValues: a fresh mutable list of the two modes on each call.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ACTIVE);
                add(TERMINATIVE);
            }};
        }
    }

    /**
     * The trigger statuses.
     */
    public static class Status {
        public static final String NEW = "New";
        public static final String WORK_IN_PROGRESS = "Work In Progress";
        public static final String PAUSED = "Paused";
        public static final String UNPAUSED = "Unpaused";
        public static final String FAILED = "Failed";
        public static final String CLOSED = "Closed";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(NEW);
                add(WORK_IN_PROGRESS);
                add(PAUSED);
                add(UNPAUSED);
                add(FAILED);
                add(CLOSED);
            }};
        }
    }

    /**
     * The management actions allowed for a failed trigger, keyed by the type
     * of its error.
     */
    public static final Map<String, List<String>> ERROR_TYPE_TO_ACTIONS = Collections.unmodifiableMap(new LinkedHashMap<String, List<String>>() {{
        // Every error type gets the same four actions; the LinkedHashMap keeps the key order of
        // TaskException.Type.getValues, and both the map and each list are unmodifiable, so put or
        // add on them throws UnsupportedOperationException.
        for (String type : TaskException.Type.getValues()) {
            put(type, Collections.unmodifiableList(Arrays.asList("Retry Task", "Skip Task", "Cancel Branch", "Do Nothing")));
        }
    }});

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public Trigger() {
    }

    /**
     * Null until the entity is persisted, when a value is drawn from the triggers_id_seq sequence.
     */
    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "triggers_id_seq", sequenceName = "triggers_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "triggers_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Validation annotations sit on the fields while JPA mapping sits on the getters; Bean
     * Validation reads the field annotations directly, so both sets apply.
     */
    @AllowedValues({Action.ROOT, Action.UPDATE, Action.COMPLETE})
    private String action;
    /**
     * The column is action_column rather than action, and a rename must be made here and in the
     * schema together.
     */
    @Column(name = "action_column")
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = defaultSetter(action);
    }

    /**
     * Written directly with no defaultSetter call; this is the field that writes branch_id,
     * because the branchHeadTrigger mapping on the same column is read-only.
     */
    private Long branchId;
    @Column(name = "branch_id")
    public Long getBranchId() {
        return branchId;
    }
    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    @Size(max = 2000)
    private String engineIdentification;
    @Column(name = "engine_identification")
    public String getEngineIdentification() {
        return engineIdentification;
    }
    public void setEngineIdentification(String engineIdentification) {
        this.engineIdentification = defaultSetter(engineIdentification);
    }

    @Size(max = 255)
    private String flags;
    @Column(name = "flags")
    public String getFlags() {
        return flags;
    }
    public void setFlags(String flags) {
        this.flags = defaultSetter(flags);
    }

    @Size(max = 255)
    private String loopIndex = "/";
    @Column(name = "loop_index")
    public String getLoopIndex() {
        return loopIndex;
    }
    public void setLoopIndex(String loopIndex) {
        this.loopIndex = defaultSetter(loopIndex);
    }

    @Size(max = 128)
    private String managementAction;
    @Column(name = "management_action")
    public String getManagementAction() {
        return managementAction;
    }
    public void setManagementAction(String managementAction) {
        this.managementAction = defaultSetter(managementAction);
    }

    private String message;
    @Column(name = "message")
    @Lob
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = defaultSetter(message);
    }

    @AllowedValues({Mode.ACTIVE, Mode.TERMINATIVE})
    private String mode = Mode.ACTIVE;
    @Column(name = "mode_column")
    public String getMode() {
        return mode;
    }
    public void setMode(String mode) {
        this.mode = defaultSetter(mode);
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

    @Size(max = 2000)
    private String originator;
    @Column(name = "originator")
    public String getOriginator() {
        return originator;
    }
    public void setOriginator(String originator) {
        this.originator = defaultSetter(originator);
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

    // Set to the creation time on insert when left empty (BaseListener)
    private Date scheduledAt;
    @Column(name = "scheduled_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getScheduledAt() {
        return scheduledAt;
    }
    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    @Size(max = 255)
    private String selectionCriterion;
    @Column(name = "selection_criterion")
    public String getSelectionCriterion() {
        return selectionCriterion;
    }
    public void setSelectionCriterion(String selectionCriterion) {
        this.selectionCriterion = defaultSetter(selectionCriterion);
    }

    /**
     * No default, so status stays null until a caller or a loaded row sets it.
     */
    @AllowedValues({Status.NEW, Status.WORK_IN_PROGRESS, Status.PAUSED, Status.UNPAUSED, Status.FAILED, Status.CLOSED})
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

    //===========================================================================
    //  Relationships
    //===========================================================================

    @NotNull
    Execution execution;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "execution_id", nullable = false)
    public Execution getExecution() {
        return execution;
    }
    public void setExecution(Execution execution) {
        // A non-null execution is passed to addToParent with its triggers collection and this
        // trigger before the reference is stored; a null argument skips that call and only clears
        // the field.
        if (execution != null) {
            addToParent(execution.triggers, this);
        }
        this.execution = execution;
    }

    // The trigger that started this trigger's branch (read through branch_id)
    Trigger branchHeadTrigger;
    /**
     * insertable and updatable are false because branch_id is already written through branchId;
     * changing this object alone would never reach the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "branch_id", insertable = false, updatable = false)
    public Trigger getBranchHeadTrigger() {
        return branchHeadTrigger;
    }
    public void setBranchHeadTrigger(Trigger branchHeadTrigger) {
        this.branchHeadTrigger = branchHeadTrigger;
        // Copies the head's id into branchId so the relation is saved, e.g. a head with id 42 sets
        // branchId to 42; a head not yet persisted has a null id, so branchId is left as it was
        // and must be set once the head has been saved.
        if (branchHeadTrigger != null && branchHeadTrigger.getId() != null) {
            this.branchId = branchHeadTrigger.getId();
        }
    }

    //===========================================================================
    //  Transients
    //===========================================================================

    @Transient
    public Tree getTree() {
        // Returns null when no execution is attached; otherwise reading the tree can initialize
        // the lazily fetched execution.
        return execution == null ? null : execution.getTree();
    }

    @Transient
    public Map<String, String> getResultsMap() {
        // Parsing is done by Task.getResultsMap on the raw results text, so triggers and tasks
        // share one results format.
        return Task.getResultsMap(getResults());
    }

    /**
     * Returns the type shown for the trigger: "Trigger", "Update Trigger" or
     * "Complete Trigger".
     */
    @Transient
    public String getDisplayedType() {
        // Calling equals on the constants keeps a null action safe; for example "Update" gives
        // "Update Trigger", while "Root" or null falls through to plain "Trigger".
        if (Action.UPDATE.equals(getAction()) || Action.COMPLETE.equals(getAction())) {
            return getAction() + " Trigger";
        }
        return "Trigger";
    }
}
