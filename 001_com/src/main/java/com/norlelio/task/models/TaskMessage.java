/*
 * Persists a message attached to a task in task_messages. Each message records an action
 * (Complete, Create or Update), a type (Deferred or Node) and free text. Setting the task hands
 * this message to the task's messages collection, the same pattern TaskHandlerProperty uses with
 * its handler. The related field descriptors reach through the task to its execution with dotted
 * paths, so queries can select messages by task id, execution id or originating execution id.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javax.validation.constraints.NotNull;

@Entity(name = "task_messages")
@Table(name = "task_messages")
public class TaskMessage extends BaseModel {
    
    public final static Field CREATED_AT = new Field(TaskMessage.class, "Created At", Date.class);
    public final static Field CREATED_BY = new Field(TaskMessage.class, "Created By");
    public final static Field ID = new Field(TaskMessage.class, "Id", Long.class);
    public final static Field UPDATED_AT = new Field(TaskMessage.class, "Updated At", Date.class);
    public final static Field UPDATED_BY = new Field(TaskMessage.class, "Updated By");
    // Mapped Fields
    public final static Field ACTION = new Field(TaskMessage.class, "Action");
    public final static Field TEXT = new Field(TaskMessage.class, "Text");
    public final static Field TYPE = new Field(TaskMessage.class, "Type");
    // Related Fields
    public final static Field TASK_ID = new Field(TaskMessage.class, "Task Id", "task.id", Long.class);
    /**
     * EXECUTION_ID and ORIGINATING_EXECUTION_ID go two associations deep, task and then execution,
     * so they depend on Task exposing an execution with those properties.
     */
    public final static Field EXECUTION_ID = new Field(TaskMessage.class, "Execution Id", "task.execution.id", Long.class);
    public final static Field ORIGINATING_EXECUTION_ID = new Field(TaskMessage.class, "Originating Execution Id", "task.execution.originatingExecutionId", Long.class);
    
    public static class Action {
        public final static String COMPLETE   = "Complete";
        public final static String CREATE     = "Create";
        public final static String UPDATE     = "Update";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(Action.COMPLETE  );
                add(Action.CREATE    );
                add(Action.UPDATE    );
            }};
        }
    }
    
    public static class Type {
        public final static String DEFERRED   = "Deferred";
        public final static String NODE       = "Node";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(Type.DEFERRED  );
                add(Type.NODE      );
            }};
        }
    }

    /* ----------------------------------------------------------------------------------------------------------------
     * Attributes
     */
    
    private Long id;
    
    @Id
    @SequenceGenerator(name="task_messages_id_seq",sequenceName="task_messages_id_seq")
    @GeneratedValue(strategy=GenerationType.AUTO, generator="task_messages_id_seq")
    @Column(name = "id")
    @Override
    public Long getId() { return id; }
    @Override
    public void setId(Long id) { this.id = id; }
    
    
    
    @AllowedValues({"Complete", "Create", "Update"})
    /** CREATE, UPDATE, COMPLETE */
    private String action;
    
    @Column(name = "action_column")
    public String getAction() { return action; }
    public void setAction(String action) { this.action = this.defaultSetter(action); }
    
    
    
    /**
     * Stored as a large object column, so no length limit is declared here. setText passes the
     * text through defaultSetter like the other string setters.
     */
    private String text;
    
    @Column(name = "text")
    @Lob
    public String getText() { return text; }
    public void setText(String message) { 
        this.text = this.defaultSetter(message); 
    }
    
    
    
    @AllowedValues({"Deferred", "Node"})
    private String type;
    
    @Column(name = "type_column")
    public String getType() { return type; }
    public void setType(String type) { 
        this.type = this.defaultSetter(type); 
    }
    
    
    @NotNull
    Task task;
    
    @ManyToOne(
        fetch = FetchType.LAZY
    ) 
    @JoinColumn(name = "task_id", nullable = false)
    public Task getTask() { return task; }
    
    /**
     * The task's messages collection is handed over only when task is non-null. Passing null
     * clears the reference and leaves the previous task's collection as it was.
     */
    public void setTask(Task task) {
        if(task != null) {
            this.addToParent(task.messages, this);
        }
        this.task = task;
    }
}
