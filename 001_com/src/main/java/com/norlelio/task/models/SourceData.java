/*
 * Maps a source_data row that holds one large text content value under a sequence-generated id,
 * with Field descriptors for its audit fields and its content.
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
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity(name = "source_data")
@Table(
    name = "source_data"
)
public class SourceData extends BaseModel {
    /**
     * Field descriptors built from this class and a label; the Date and Long ones also pass a
     * value type.
     */
    public static final Field CREATED_AT = new Field(SourceData.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(SourceData.class, "Created By");
    public static final Field ID = new Field(SourceData.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(SourceData.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(SourceData.class, "Updated By");

    public static final Field CONTENT = new Field(SourceData.class, "Content");

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public SourceData() {
    }

    /**
     * Routes the content through setContent, so defaultSetter applies here as it does on updates.
     */
    public SourceData(String content) {
        this.setContent(content);
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(
        name = "source_data_id_seq",
        sequenceName = "source_data_id_seq"
    )
    @GeneratedValue(
        strategy = GenerationType.AUTO,
        generator = "source_data_id_seq"
    )
    @Column(
        name = "id"
    )
    public Long getId() {
        // The id comes from source_data_id_seq and is null until the entity is persisted.
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    private String content;
    /**
     * Content is a large object with no nullable=false and no validation, so a row may hold null
     * content.
     */
    @Column(
        name = "content"
    )
    @Lob
    public String getContent() {
        return this.content;
    }
    public void setContent(String content) {
        this.content = defaultSetter(content);
    }
}
