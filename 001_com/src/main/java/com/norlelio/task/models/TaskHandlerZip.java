/*
 * Holds a single zip archive as a byte array in task_handler_zips, linked one-to-one to a
 * TaskHandler. This entity is the inverse side of the link, mapped by the handler's taskHandlerZip
 * property. The stored association therefore follows that property, and setTaskHandler only sets
 * the in-memory reference. Loading a zip eagerly loads its handler, and refreshing a zip cascades
 * the refresh to it.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity(name = "task_handler_zips")
@Table(
    name = "task_handler_zips"
)
public class TaskHandlerZip extends BaseModel {

    public final static Field CREATED_AT = new Field(TaskHandlerZip.class, "Created At", Date.class);
    public final static Field CREATED_BY = new Field(TaskHandlerZip.class, "Created By");
    public final static Field ID = new Field(TaskHandlerZip.class, "Id", Long.class);
    public final static Field UPDATED_AT = new Field(TaskHandlerZip.class, "Updated At", Date.class);
    public final static Field UPDATED_BY = new Field(TaskHandlerZip.class, "Updated By");
    // Mapped Fields
    public final static Field ZIP = new Field(TaskHandlerZip.class, "Zip", byte[].class);

    /* ----------------------------------------------------------------------------------------------------------------
     * Attributes
     */
    private Long id;
    
    @Id
    @SequenceGenerator(name="task_handler_zips_id_seq",sequenceName="task_handler_zips_id_seq")
    @GeneratedValue(strategy=GenerationType.AUTO, generator="task_handler_zips_id_seq")
    @Column(name = "id")
    @Override
    public Long getId() { return id; }
    @Override
    public void setId(Long id) { this.id = id; }



    // Stored as a large object (blob)
    private byte[] zip;

    /**
     * Mapped as a large object column. The getter and setter pass the same array reference, so
     * changing the array after setZip changes the entity's content.
     */
    @Column(name = "zip")
    @Lob
    public byte[] getZip() { return this.zip; }
    public void setZip(byte[] zip) { this.zip = zip; }
    
    
    TaskHandler taskHandler;
    
    @OneToOne(
        targetEntity = TaskHandler.class, 
        mappedBy = "taskHandlerZip", 
        cascade = CascadeType.REFRESH, 
        fetch = FetchType.EAGER
    )
    public TaskHandler getTaskHandler() { return taskHandler; }
    
    public void setTaskHandler(TaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }

}
