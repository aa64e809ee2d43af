/*
 * Persists one row for each distinct definition id that a TreeXml refers to, holding how many
 * times the id occurs, whether it names a handler or a routine, and whether it counts as
 * integrated. setDefinitionId derives the type and the integrated flag from the id's prefix, so
 * callers set only the id. TreeXml.setXml creates these with the default constructor and calls
 * increment once per occurrence, while setTreeXml links an instance into its parent's reference
 * list.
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

@Entity(name="tree_xml_references")
@Table(name="tree_xml_references")
public class TreeXmlReference extends BaseModel {
    public static final Field CREATED_AT = new Field(
        TreeXmlReference.class, "Created At", Date.class
    );
    public static final Field CREATED_BY = new Field(
        TreeXmlReference.class, "Created By"
    );
    public static final Field ID = new Field(
        TreeXmlReference.class, "Id", Long.class
    );
    public static final Field UPDATED_AT = new Field(
        TreeXmlReference.class, "Updated At", Date.class
    );
    public static final Field UPDATED_BY = new Field(
        TreeXmlReference.class, "Updated By"
    );
    
    public static final Field COUNT = new Field(
        TreeXmlReference.class, "Count", Integer.class
    );
    public static final Field DEFINITION_ID = new Field(
        TreeXmlReference.class, "Definition Id"
    );
    public static final Field DEFINITION_TYPE = new Field(
        TreeXmlReference.class, "Definition Type"
    );
    public static final Field IS_INTEGRATED = new Field(
        TreeXmlReference.class, "Is Integrated", Boolean.class
    );
    /**
     * The extra string traces the chain treeXml, then tree, then id. It is the only field here
     * that reaches beyond this entity.
     */
    public static final Field TREE_ID = new Field(
        TreeXmlReference.class, "Tree Id", "treeXml.tree.id", Long.class
    );
    
    public static class DefinitionType {
        public static final String HANDLER = "Handler";
        public static final String ROUTINE = "Routine";
        
        /**
         * Returns a new anonymous ArrayList subclass on each call, so a caller that changes it
         * affects no one else.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(HANDLER); add(ROUTINE);
            }};
        }
    }
    
    private Long id;
    
    public TreeXmlReference() {}
    
    /**
     * Assigns treeXml directly, bypassing setTreeXml, so this reference is not added to the
     * parent's list.
     */
    public TreeXmlReference(String definitionId, Integer count, TreeXml treeXml) {
        this.setDefinitionId(definitionId);
        this.setCount(count);
        this.treeXml = treeXml;
    }
    
    // ----- Column Mappings -----
    @Override @Id
    @SequenceGenerator(name = "tree_xml_references_id_seq", sequenceName = "tree_xml_references_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "tree_xml_references_id_seq")
    @Column(name = "id")
    public Long getId() { return id; }
    @Override
    public void setId(Long id) { this.id = id; }
    
    /**
     * Starts at 0, so the first increment after creation in TreeXml.setXml yields 1.
     */
    private Integer count = 0;
    @NotBlank @Size(min=1, max=128)
    private String definitionId;
    @AllowedValues(value = { "Handler", "Routine" })
    private String definitionType;

    @Column(name = "count_column", nullable = false)
    public Integer getCount() { return count; }
    public void setCount(Integer count) { this.count = count; }

    @Column(name = "definition_id", nullable = false)
    public String getDefinitionId() { return definitionId; }
    /**
     * definitionId must not be null, since startsWith is called on it. Examples: routine_x gives
     * Routine; system_x or utilities_x give Handler with isIntegrated true; any other id gives
     * Handler and leaves isIntegrated unchanged. This method only ever raises the flag and never
     * clears it.
     */
    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
        if (definitionId.startsWith("routine_")) {
            this.setDefinitionType(TreeXmlReference.DefinitionType.ROUTINE);
        } else {
            this.setDefinitionType(TreeXmlReference.DefinitionType.HANDLER);
            if (definitionId.startsWith("system_") || definitionId.startsWith("utilities_")) {
                this.setIsIntegrated(true);
            }
        }
    }

    @Column(name = "definition_type", nullable = false)
    public String getDefinitionType() { return definitionType; }
    public void setDefinitionType(String definitionType) { this.definitionType = defaultSetter(definitionType); }
    
    /**
     * Defaults to false, so ids without a system_ or utilities_ prefix are stored as not
     * integrated.
     */
    @NotNull
    private Boolean isIntegrated = false;

    // ----- Relationships -----
    @NotNull
    TreeXml treeXml;
    @Column(name = "is_integrated", nullable = false)
    public Boolean getIsIntegrated() { return this.isIntegrated; }
    public void setIsIntegrated(Boolean isIntegrated) { this.isIntegrated = isIntegrated; }
    
    /**
     * Gets the parent tree xml of this tree xml reference.
     * @return The parent tree xml of this tree xml reference.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name = "tree_xml_id", nullable = false)
    public TreeXml getTreeXml() { return treeXml; }
    /**
     * Sets the parent tree xml of this tree xml reference.
     * @param tree The parent tree xml.
     */
    public void setTreeXml(TreeXml tree) {
        // A null parent only clears the field and does not take this reference out of a former
        // parent's list. A non-null parent passes its package-private list to addToParent.
        if (tree != null) {
            this.addToParent(tree.treeXmlReferences, this);
        }
        this.treeXml = tree;
    }

    // ----- Calculated Values -----
    public void increment() {
        // Unboxes and reboxes count; a null count set through setCount or the constructor makes
        // this throw NullPointerException.
        this.count++;
    }
}
