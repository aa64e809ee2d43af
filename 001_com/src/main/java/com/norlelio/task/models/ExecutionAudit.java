/*
 * Stores one earlier value of something a run held, as a JPA entity in execution_audits, together
 * with who last set it and when, tied to one Execution. The static Field constants describe the
 * entity's attributes for queries. EXECUTION_ID reaches the parent through the dotted path
 * execution.id. All mappings sit on the getters, so JPA reads and writes through the accessors,
 * and most string setters pass their value through defaultSetter from BaseModel. Setting the
 * execution, directly or through the one-argument constructor, also hands this audit to
 * addToParent with that execution's audits collection, keeping both sides of the relation in step
 * in memory.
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Records the previous value of a run's inputs, source data or task results
 * when a user changes it.
 */
@Entity(name = "execution_audits")
@Table(name = "execution_audits")
public class ExecutionAudit extends BaseModel {
    public static final Field CREATED_AT = new Field(ExecutionAudit.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(ExecutionAudit.class, "Created By");
    public static final Field ID = new Field(ExecutionAudit.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(ExecutionAudit.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(ExecutionAudit.class, "Updated By");

    public static final Field IDENTIFIER = new Field(ExecutionAudit.class, "Identifier");
    public static final Field TYPE = new Field(ExecutionAudit.class, "Type");
    /**
     * This is the only field here built with a dotted path, so a query on it follows the
     * many-to-one link to the execution rather than naming a column of this table.
     */
    public static final Field EXECUTION_ID = new Field(ExecutionAudit.class, "Execution Id", "execution.id", Long.class);

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public ExecutionAudit() {
    }

    /**
     * Links the new audit through setExecution, so it joins the execution's audits collection
     * before any other value is set.
     */
    public ExecutionAudit(Execution execution) {
        this.setExecution(execution);
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "execution_audits_id_seq", sequenceName = "execution_audits_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "execution_audits_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Bean Validation checks this length when the entity is validated; the column itself is mapped
     * on the getter below.
     */
    @Size(max = 128)
    private String identifier;
    @Column(name = "identifier")
    public String getIdentifier() {
        return identifier;
    }
    public void setIdentifier(String identifier) {
        this.identifier = defaultSetter(identifier);
    }

    private String message;
    /**
     * Mapped as a large object, so unlike identifier and type the message carries no Size limit
     * here.
     */
    @Column(name = "message")
    @Lob
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = defaultSetter(message);
    }

    private Date previousUpdatedAt;
    /**
     * TIMESTAMP keeps both the date and the time of the former update, not just the day.
     */
    @Column(name = "previous_updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getPreviousUpdatedAt() {
        return previousUpdatedAt;
    }
    public void setPreviousUpdatedAt(Date previousUpdatedAt) {
        this.previousUpdatedAt = previousUpdatedAt;
    }

    @Size(max = 255)
    private String previousUpdatedBy;
    @Column(name = "previous_updated_by")
    public String getPreviousUpdatedBy() {
        return previousUpdatedBy;
    }
    public void setPreviousUpdatedBy(String previousUpdatedBy) {
        this.previousUpdatedBy = defaultSetter(previousUpdatedBy);
    }

    private String previousValue;
    /**
     * Also a large object; the setter below stores the string exactly as given, without
     * defaultSetter.
     */
    @Column(name = "previous_value")
    @Lob
    public String getPreviousValue() {
        return previousValue;
    }
    public void setPreviousValue(String previousValue) {
        this.previousValue = previousValue;
    }

    @Size(max = 64)
    private String type;
    @Column(name = "type_column")
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    @NotNull
    Execution execution;
    /**
     * Lazy fetch loads the execution only on first read, which needs an open session. The join
     * column is not nullable, matching NotNull on the field, so an audit cannot be stored without
     * its execution.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "execution_id", nullable = false)
    public Execution getExecution() {
        return execution;
    }
    public void setExecution(Execution execution) {
        // addToParent runs only for a non-null execution; a null argument just clears the
        // reference.
        if (execution != null) {
            addToParent(execution.audits, this);
        }
        this.execution = execution;
    }
}
