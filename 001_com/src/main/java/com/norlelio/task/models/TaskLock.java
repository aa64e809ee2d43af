/*
 * Persists a lock row for one node within one loop iteration of one execution, in task_locks,
 * together with two counters. The unique key on execution_id, loop_index and node_id allows one
 * row per combination, so the database refuses a second insert for the same execution, loop index
 * and node. The class only stores values: the counters have no defaults, stay null until set, and
 * nothing here changes them.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

@Entity(name = "task_locks")
@Table(
    name  = "task_locks",
    uniqueConstraints = { @UniqueConstraint(
        columnNames = { "execution_id", "loop_index", "node_id" },
        name = "uk_tl_exloopnode"
    ) }
)
public class TaskLock extends BaseModel {
    // Field descriptors for the kql modeling layer. The id and counter fields declare Long, while
    // LOOP_INDEX and NODE_ID pass no type.
    public final static Field CREATED_AT = new Field(TaskLock.class, "Created At", Date.class);
    public final static Field CREATED_BY = new Field(TaskLock.class, "Created By");
    public final static Field ID = new Field(TaskLock.class, "Id", Long.class);
    public final static Field UPDATED_AT = new Field(TaskLock.class, "Updated At", Date.class);
    public final static Field UPDATED_BY = new Field(TaskLock.class, "Updated By");
    // Mapped Fields
    public final static Field ACTIVE_COUNT = new Field(TaskLock.class, "Active Count", Long.class);
    public final static Field EXECUTION_ID = new Field(TaskLock.class, "Execution Id", Long.class);
    public final static Field LOOP_INDEX = new Field(TaskLock.class, "Loop Index");
    public final static Field NODE_ID = new Field(TaskLock.class, "Node Id");
    public final static Field TERMINATIVE_COUNT = new Field(TaskLock.class, "Terminative Count", Long.class);

    /* ----------------------------------------------------------------------------------------------------------------
     * Attributes
     */
    
    private Long id;
    
    // The annotations are on the getters, so JPA maps through these accessors. Ids come from
    // task_locks_id_seq.
    @Id
    @SequenceGenerator(name="task_locks_id_seq",sequenceName="task_locks_id_seq")
    @GeneratedValue(strategy=GenerationType.AUTO, generator="task_locks_id_seq")
    @Column(name = "id")
    @Override
    public Long getId() { return id; }
    @Override
    public void setId(Long id) { this.id = id; }
    
    
    
    // Has no @NotNull and no default, so getActiveCount may return null; callers doing arithmetic
    // must check for it.
    private Long activeCount;
    
    @Column(name = "active_count")
    public Long getActiveCount() { return activeCount; }
    public void setActiveCount(Long activeCount) { this.activeCount = activeCount; }
    
    
    
    @NotNull
    private Long executionId;
    
    @Column(name = "execution_id", nullable = false)
    public Long getExecutionId() { return executionId; }
    public void setExecutionId(Long executionId) { this.executionId = executionId; }
    
    
    
    // loopIndex is a String, not a number, and must be non-blank and at most 128 characters.
    // Because it is part of the unique key and compared as text, "1" and "01" count as separate
    // locks.
    @NotBlank
    @Size(min=1,max=128)
    private String loopIndex;
    
    @Column(name = "loop_index", nullable = false)
    public String getLoopIndex() { return loopIndex; }
    public void setLoopIndex(String loopIndex) { 
        this.loopIndex = this.defaultSetter(loopIndex); 
    }
    
    
    // Same rules as loopIndex; together with executionId and loopIndex it forms the unique key.
    @NotBlank
    @Size(min=1,max=128)
    private String nodeId;
    
    @Column(name = "node_id", nullable = false)
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { 
        this.nodeId = this.defaultSetter(nodeId); 
    }
    
    
    // Like activeCount, it is nullable and has no default.
    private Long terminativeCount;
    
    @Column(name = "terminative_count")
    public Long getTerminativeCount() { return terminativeCount; }
    public void setTerminativeCount(Long terminativeCount) { this.terminativeCount = terminativeCount; }

}
