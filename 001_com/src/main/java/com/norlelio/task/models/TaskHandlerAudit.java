/*
 * Maps one recorded change to a task handler onto the task_handler_audits table. Each audit holds
 * the field name, the previous and current values, and display and internal messages, with the
 * longer text kept in LOB columns. Every audit belongs to exactly one handler through a non-null,
 * lazily loaded task_handler_id. setTaskHandler hands the audit to the parent's audits list
 * through addToParent before storing the reference. TaskHandler.addAudit and setAudits both call
 * it to keep the two sides linked.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

/**
 * Represents an audit record of a change made to a TaskHandler.
 */
@javax.persistence.Entity(name = "task_handler_audits")
@javax.persistence.Table(name = "task_handler_audits")
public class TaskHandlerAudit extends BaseModel {

    /* ********************************************************************
     * Fields
     * ****************************************************************** */

    public static final Field CREATED_AT = new Field(TaskHandlerAudit.class, "Created At", java.util.Date.class);
    public static final Field CREATED_BY = new Field(TaskHandlerAudit.class, "Created By");
    public static final Field ID = new Field(TaskHandlerAudit.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(TaskHandlerAudit.class, "Updated At", java.util.Date.class);
    public static final Field UPDATED_BY = new Field(TaskHandlerAudit.class, "Updated By");
    public static final Field CURRENT_VALUE = new Field(TaskHandlerAudit.class, "Current Value");
    public static final Field DISPLAY_MESSAGE = new Field(TaskHandlerAudit.class, "Display Message");
    public static final Field FIELD = new Field(TaskHandlerAudit.class, "Field");
    public static final Field INTERNAL_MESSAGE = new Field(TaskHandlerAudit.class, "Internal Message");
    public static final Field PREVIOUS_VALUE = new Field(TaskHandlerAudit.class, "Previous Value");
    /**
     * The third constructor argument is a dotted path through the taskHandler association to the
     * parent's definitionId; the two fields below do the same for its id and name.
     */
    public static final Field TASK_HANDLER_DEFINITION_ID = new Field(TaskHandlerAudit.class, "Task Handler Definition Id", "taskHandler.definitionId");
    public static final Field TASK_HANDLER_ID = new Field(TaskHandlerAudit.class, "Task Handler Id", "taskHandler.id", Long.class);
    public static final Field TASK_HANDLER_NAME = new Field(TaskHandlerAudit.class, "Task Handler Name", "taskHandler.name");

    /* ********************************************************************
     * Persisted fields
     * ****************************************************************** */

    private Long id;

    @javax.persistence.Id
    @javax.persistence.SequenceGenerator(name = "task_handler_audits_id_seq", sequenceName = "task_handler_audits_id_seq")
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.AUTO, generator = "task_handler_audits_id_seq")
    @javax.persistence.Column(name = "id")
    @Override
    public Long getId() {
	return id;
    }

    @Override
    public void setId(Long id){
	this.id = id;
    }

    /**
     * LOB column, so previous and current values of any length can be stored together with the
     * messages.
     */
    private String currentValue;

    @javax.persistence.Column(name = "current_value")
    @javax.persistence.Lob
    public String getCurrentValue() {
	return currentValue;
    }

    public void setCurrentValue(String currentValue) {
	this.currentValue = defaultSetter(currentValue);
    }

    private String displayMessage;

    @javax.persistence.Column(name = "display_message")
    @javax.persistence.Lob
    public String getDisplayMessage() {
	return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
	this.displayMessage = defaultSetter(displayMessage);
    }

    /**
     * The changed field's name is limited to 64 characters.
     */
    @javax.validation.constraints.Size(max = 64)
    private String field;

    @javax.persistence.Column(name = "field")
    public String getField() {
	return field;
    }

    public void setField(String field) {
	this.field = defaultSetter(field);
    }

    private String internalMessage;

    @javax.persistence.Column(name = "internal_message")
    @javax.persistence.Lob
    public String getInternalMessage() {
	return internalMessage;
    }

    public void setInternalMessage(String internalMessage) {
	this.internalMessage = defaultSetter(internalMessage);
    }

    private String previousValue;

    @javax.persistence.Column(name = "previous_value")
    @javax.persistence.Lob
    public String getPreviousValue() {
	return previousValue;
    }

    public void setPreviousValue(String previousValue) {
	this.previousValue = defaultSetter(previousValue);
    }

    TaskHandler taskHandler;

    /**
     * The join column is non-null, so an audit needs a handler before it is flushed; lazy fetch
     * loads the parent only when it is accessed.
     */
    @javax.persistence.ManyToOne(fetch = javax.persistence.FetchType.LAZY)
    @javax.persistence.JoinColumn(name = "task_handler_id", nullable = false)
    public TaskHandler getTaskHandler() {
	return taskHandler;
    }

    public void setTaskHandler(TaskHandler taskHandler) {
	// Reads the parent's package-private audits field directly. When called from
	// TaskHandler.addAudit, the audit is already in that list by this point. A null argument skips
	// registration and only clears the reference.
	if (taskHandler != null) {
	    addToParent(taskHandler.audits, this);
	}
	this.taskHandler = taskHandler;
    }
}
