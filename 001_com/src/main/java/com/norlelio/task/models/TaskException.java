/*
 * Maps a task exception record to the task_exceptions table and exposes queryable Field
 * descriptors for it, some of which reach through the linked execution, its tree and the tree's
 * source root by dotted paths. Each string setter passes its value through defaultSetter from
 * BaseModel before storing it. The execution and messages associations are kept in step from both
 * sides: setExecution registers this row with the execution's list, and setMessages points each
 * message back at this exception. The nested Status and Type classes hold the string constants
 * used for those two columns.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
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
import javax.validation.constraints.Size;

@Entity(name="task_exceptions")
@Table(name="task_exceptions")
public class TaskException extends BaseModel {
    public static final Field CREATED_AT = new Field(TaskException.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(TaskException.class, "Created By");
    public static final Field ID = new Field(TaskException.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(TaskException.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(TaskException.class, "Updated By");
    
    public static final Field ENGINE_IDENTIFICATION =  new Field(TaskException.class, "Engine Identification ");
    public static final Field RELATED_ITEM1_TYPE =     new Field(TaskException.class, "Related Item1 Type");
    public static final Field RELATED_ITEM1_ID =       new Field(TaskException.class, "Related Item1 Id");
    public static final Field RELATED_ITEM2_TYPE =     new Field(TaskException.class, "Related Item2 Type");
    public static final Field RELATED_ITEM2_ID =       new Field(TaskException.class, "Related Item2 Id");
    public static final Field STATUS =                 new Field(TaskException.class, "Status");
    public static final Field SUMMARY =                new Field(TaskException.class, "Summary");
    public static final Field TEXT =                   new Field(TaskException.class, "Text");
    public static final Field TREE_ID =                new Field(TaskException.class, "Tree Id", Long.class);
    public static final Field TYPE =                   new Field(TaskException.class, "Type");
    
    // Related Execution Fields
    public static final Field EXECUTION_ID = new Field(TaskException.class, "Execution Id", "execution.id", Long.class);
    /**
     * Path-based descriptors resolve through the execution association, so filtering or sorting on
     * them follows execution.id or execution.sourceId rather than a column on this table.
     */
    public static final Field EXECUTION_SOURCE_ID = new Field(TaskException.class, "Source Id", "execution.sourceId", String.class);
    
    // Related Execution Tree Fields
    public static final Field TREE_IS_ACTIVE = new Field(TaskException.class, "Tree Is Active", "execution.tree.active", Boolean.class);
    /**
     * These reach one level further, through the execution's tree, and SOURCE_ROOT_NAME goes one
     * step beyond that to the tree's source root.
     */
    public static final Field TREE_NAME = new Field(TaskException.class, "Tree Name", "execution.tree.name", String.class);
    public static final Field TREE_SOURCE_GROUP = new Field(TaskException.class, "Tree Source Group", "execution.tree.sourceGroup", String.class);
    public static final Field TREE_TYPE = new Field(TaskException.class, "Tree Type", "execution.tree.type", String.class);
    
    // Source Root Fields
    public static final Field SOURCE_ROOT_NAME = new Field(TaskException.class, "Source Root Name", "execution.tree.sourceRoot.name", String.class);
    
    /**
     * Rows are grouped by source root name, then tree source group, then tree name, with id
     * ascending as the final tie-breaker so rows sharing all three names still come back in a
     * stable order.
     */
    public static final Field.SortItem[] DEFAULT_SORT_ORDER = { 
        SOURCE_ROOT_NAME.ascending, TREE_SOURCE_GROUP.ascending, TREE_NAME.ascending, ID.ascending 
    };
    
    /**
     * The id comes from the task_exceptions_id_seq sequence. Because the JPA annotations sit on
     * the getter, persistence reads and writes through these accessors rather than the field.
     */
    private Long id;
    @Override
    @Id
    @SequenceGenerator(name="task_exceptions_id_seq", sequenceName="task_exceptions_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator="task_exceptions_id_seq")
    @Column(name="id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The 2000-character limit is declared for bean validation on the field, not on the column
     * mapping.
     */
    @Size(max = 2000)
    private String engineIdentification;
    @Column(name="engine_identification")
    public String getEngineIdentification() {
        return engineIdentification;
    }

    public void setEngineIdentification(String engineIdentification) {
        this.engineIdentification = defaultSetter(engineIdentification);
    }

    @Size(max = 128)
    private String relatedItem1Type;
    @Column(name="related_item1_type")
    public String getRelatedItem1Type() {
        return relatedItem1Type;
    }

    public void setRelatedItem1Type(String relatedItem1Type) {
        this.relatedItem1Type = defaultSetter(relatedItem1Type);
    }

    @Size(max = 128)
    private String relatedItem1Id;
    @Column(name="related_item1_id")
    public String getRelatedItem1Id() {
        return relatedItem1Id;
    }

    public void setRelatedItem1Id(String relatedItem1Id) {
        this.relatedItem1Id = defaultSetter(relatedItem1Id);
    }

    @Size(max = 128)
    private String relatedItem2Type;
    @Column(name="related_item2_type")
    public String getRelatedItem2Type() {
        return relatedItem2Type;
    }

    public void setRelatedItem2Type(String relatedItem2Type) {
        this.relatedItem2Type = defaultSetter(relatedItem2Type);
    }

    @Size(max = 128)
    private String relatedItem2Id;
    @Column(name="related_item2_id")
    public String getRelatedItem2Id() {
        return relatedItem2Id;
    }

    public void setRelatedItem2Id(String relatedItem2Id) {
        this.relatedItem2Id = defaultSetter(relatedItem2Id);
    }

    @AllowedValues({"Active", "Handled"})
    private String status = "Active";
    @Column(name="status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    @Size(max = 2000)
    private String summary;
    @Column(name="summary")
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = defaultSetter(summary);
    }

    /**
     * The text is a LOB marked for lazy loading, so reading it on a loaded entity may trigger a
     * separate fetch.
     */
    private String text;
    @Column(name="text")
    @Basic(fetch= FetchType.LAZY)
    @Lob
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = defaultSetter(text);
    }

    private Long treeId;
    @Column(name="tree_id")
    public Long getTreeId() {
        return treeId;
    }

    /**
     * Accepts any Number and narrows it with longValue, so an Integer 42 is stored as 42L and a
     * BigDecimal 42.9 as 42. Null stays null.
     */
    public void setTreeId(Number treeId) {
        this.treeId = (treeId == null) ? null : treeId.longValue();
    }

    @Size(max = 64)
    private String type;

    /**
     * Mapped to type_column rather than a column named type.
     */
    @Column(name="type_column")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    /**
     * Package-private, as is messages below.
     */
    Execution execution;
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="execution_id")
    public Execution getExecution() {
        return execution;
    }
    /**
     * Adds this exception to the new execution's taskExceptions list before storing the reference.
     * A null argument only clears the reference and leaves any earlier execution's list as it was.
     */
    public void setExecution(Execution execution) {
        if (execution != null) {
            addToParent(execution.taskExceptions, this);
        }
        this.execution = execution;
    }

    /**
     * Package-private so TaskExceptionMessage.setTaskException can add itself straight to this
     * list. It starts empty rather than null and is ordered by message id when loaded.
     */
    List<TaskExceptionMessage> messages = new ArrayList<TaskExceptionMessage>(0);
    @OneToMany(targetEntity = TaskExceptionMessage.class, mappedBy = "taskException", cascade= {CascadeType.ALL}, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id asc")
    public List<TaskExceptionMessage> getMessages() {
        return messages;
    }

    /**
     * Copies the varargs into a new ArrayList because Arrays.asList returns a fixed-size view,
     * then hands off to the list overload.
     */
    public void setMessages(TaskExceptionMessage... messages) {
        setMessages(new ArrayList<TaskExceptionMessage>(Arrays.asList(messages)));
    }

    public void setMessages(List<TaskExceptionMessage> messages) {
        // If the caller passes the current list itself, the replacement is skipped. When the
        // current list is a Hibernate-managed collection, its contents are replaced in place so
        // the same collection instance stays attached; otherwise the new list reference is adopted
        // directly.
        if (messages != this.messages) {
            if (this.isHibernateCollection(this.messages)) {
                this.messages.clear();
                this.messages.addAll(messages);
            } else {
                this.messages = messages;
            }
        }
        // Each message is pointed back at this exception only when the passed list is not
        // Hibernate-managed. setTaskException in turn calls addToParent on this.messages for each
        // item.
        if (isNonHibernateCollection(messages)) {
            for (TaskExceptionMessage item : messages) {
                item.setTaskException(this);
            }
        }
    }
    
    /**
     * Constants for the status column. getValues builds a new list on each call, so callers may
     * change it without affecting later calls.
     */
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String HANDLED = "Handled";
        
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Active");
                add("Handled");
            }};
        }
    }
    
    /**
     * Constants for the type column. getValues returns all twelve in the same order, as a fresh
     * list on each call.
     */
    public static class Type {
        public static final String CONNECTOR_ERROR = "Connector Error";
        public static final String HANDLER_ERROR = "Handler Error";
        public static final String INVALID_TRIGGER_ERROR = "Invalid Trigger Error";
        public static final String MISSING_HANDLER_ERROR = "Missing Handler Error";
        public static final String MISSING_ROUTINE_ERROR = "Missing Routine Error";
        public static final String NODE_MESSAGE_ERROR = "Node Message Error";
        public static final String NODE_PARAMETER_ERROR = "Node Parameter Error";
        public static final String RETRYABLE_INVALID_TRIGGER_ERROR = "Retryable Invalid Trigger Error";
        public static final String SOURCE_ERROR = "Source Error";
        public static final String TREE_ERROR = "Tree Error";
        public static final String UNIDENTIFIED_ERROR = "Unidentified Error";
        public static final String UNKNOWN_VARIABLE_ERROR = "Unknown Variable Error";
        
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Connector Error");
                add("Handler Error");
                add("Invalid Trigger Error");
                add("Missing Handler Error");
                add("Missing Routine Error");
                add("Node Message Error");
                add("Node Parameter Error");
                add("Retryable Invalid Trigger Error");
                add("Source Error");
                add("Tree Error");
                add("Unidentified Error");
                add("Unknown Variable Error");
            }};
        }
    }
}
