/*
 * Maps one message attached to a task exception to the task_exception_messages table, storing its
 * text as a LOB and drawing its id from its own sequence. Linking goes through setTaskException,
 * which adds the message to the parent's package-private messages list before keeping the
 * reference. It pairs with TaskException.setMessages, which sets this back-reference for each item
 * in a list that is not Hibernate-managed.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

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

@Entity(name="task_exception_messages")
@Table(name="task_exception_messages")
public class TaskExceptionMessage extends BaseModel {
    public static final Field CREATED_AT = new Field(TaskExceptionMessage.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(TaskExceptionMessage.class, "Created By");
    public static final Field ID = new Field(TaskExceptionMessage.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(TaskExceptionMessage.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(TaskExceptionMessage.class, "Updated By");
    
    /**
     * TASK_EXCEPTION_ID below reaches the parent's id through the taskException path, not a field
     * on this class.
     */
    public static final Field TEXT = new Field(TaskExceptionMessage.class, "Text");
    
    // Related Task Exception Fields
    public static final Field TASK_EXCEPTION_ID = new Field(TaskExceptionMessage.class, "Task Exception Id", "taskException.id", Long.class);
    
    /**
     * The id is drawn from task_exception_messages_id_seq, and access goes through the annotated
     * getter.
     */
    private Long id;
    @Override
    @Id
    @SequenceGenerator(name="task_exception_messages_id_seq", sequenceName="task_exception_messages_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator="task_exception_messages_id_seq")
    @Column(name="id")
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    private String text;

    @Column(name="text")
    @Lob
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = defaultSetter(text);
    }

    /**
     * Package-private, like TaskException.messages. The join column is not nullable, so a message
     * must be linked to an exception before it can be saved.
     */
    TaskException taskException;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="task_exception_id", nullable = false)
    public TaskException getTaskException() {
        return taskException;
    }
    /**
     * A null argument clears only this side of the link and does not remove the message from a
     * previous parent's messages list.
     */
    public void setTaskException(TaskException taskException) {
        if (taskException != null) {
            addToParent(taskException.messages, this);
        }
        this.taskException = taskException;
    }
}
