/*
 * Maps a named category and its many-to-many links to policy rules, task handlers and trees, each
 * in its own join table keyed by category_id. The links cascade only detach, so saving a category
 * writes join rows but does not insert or update the linked rows, which must already be persisted.
 * Loaded collections arrive sorted by their OrderBy clauses, and the tree set can be narrowed by
 * Hibernate filters. copy yields an unsaved duplicate without an id.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;
import org.hibernate.validator.constraints.NotBlank;

/**
 * A category of handlers and routines.
 */
@Entity(name = "categories")
@Table(
    name = "categories",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"name"}, name="uk_cat_name")
    }
)
public class Category extends BaseModel {
    // These Field constants describe the category columns to the kql modeling layer.
    public static final Field CREATED_AT = new Field(Category.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(Category.class, "Created By");
    public static final Field ID = new Field(Category.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(Category.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(Category.class, "Updated By");

    public static final Field DESCRIPTION = new Field(Category.class, "Description");
    public static final Field NAME = new Field(Category.class, "Name");
    public static final Field TYPE = new Field(Category.class, "Type");

    /**
     * The category types: stored categories are persisted, integrated ones
     * are built by the engine.
     */
    public static class Type {
        public static final String INTEGRATED = "Integrated";
        public static final String STORED = "Stored";
    }

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public Category() {
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "categories_id_seq", sequenceName = "categories_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "categories_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Size(max = 2000)
    private String description;
    @Column(name = "description")
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = defaultSetter(description);
    }

    // The name is required, at most 128 characters, and unique across categories through
    // uk_cat_name.
    @NotBlank
    @Size(min = 1, max = 128)
    private String name;
    @Column(name = "name", nullable = false)
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    // Defaults to Stored; AllowedValues admits only Integrated and Stored.
    @AllowedValues({Type.INTEGRATED, Type.STORED})
    private String type = Type.STORED;
    @Column(name = "type_column")
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    //===========================================================================
    //  Relationships
    //===========================================================================

    List<PolicyRule> policyRules = new ArrayList<>(0);
    // Policy rules load ordered by the PolicyRule columns type_column, then name. The list starts
    // empty rather than null, so callers can add to it before any load.
    @ManyToMany(cascade = CascadeType.DETACH)
    @JoinTable(
        name = "categories_policy_rules",
        joinColumns = @JoinColumn(name = "category_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "policy_rule_id", referencedColumnName = "id")
    )
    @OrderBy(value = "type_column asc, name asc")
    public List<PolicyRule> getPolicyRules() {
        return policyRules;
    }
    public void setPolicyRules(List<PolicyRule> policyRules) {
        this.policyRules = policyRules;
    }

    // Handlers are linked through categories_handlers and sorted by name when loaded.
    List<TaskHandler> taskHandlers = new ArrayList<>(0);
    @ManyToMany(cascade = CascadeType.DETACH)
    @JoinTable(
        name = "categories_handlers",
        joinColumns = @JoinColumn(name = "category_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "task_handler_id", referencedColumnName = "id")
    )
    @OrderBy(value = "name asc")
    public List<TaskHandler> getTaskHandlers() {
        return taskHandlers;
    }
    public void setTaskHandlers(List<TaskHandler> taskHandlers) {
        this.taskHandlers = taskHandlers;
    }

    // A LinkedHashSet keeps insertion order and holds a tree added twice only once.
    Set<Tree> trees = new LinkedHashSet<>(0);
    @ManyToMany(cascade = CascadeType.DETACH)
    @JoinTable(
        name = "categories_trees",
        joinColumns = @JoinColumn(name = "category_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "tree_id", referencedColumnName = "id")
    )
    @OrderBy(value = "name asc")
    @Filters(
        {
            // DeactivatedExclude and DeactivatedOnly narrow this set only on sessions where that
            // filter is enabled; with neither enabled, every linked tree loads.
            @Filter(name="DeactivatedExclude"),
            @Filter(name="DeactivatedOnly")
        }
    )
    public Set<Tree> getTrees() {
        return trees;
    }
    public void setTrees(Set<Tree> trees) {
        this.trees = trees;
    }

    //===========================================================================
    //  Transients
    //===========================================================================

    /**
     * Returns a detached copy (name, description, type and handlers).
     */
    public Category copy() {
        // The copy has no id, so saving it inserts a new category. It keeps the same name, so it
        // clashes with uk_cat_name unless renamed first.
        Category result = new Category();
        result.setName(getName());
        result.setDescription(getDescription());
        result.setType(getType());
        // Handlers go into a fresh list, so the copy and the source can change their lists apart
        // while sharing the same handler objects; policy rules and trees are not copied.
        result.setTaskHandlers(new ArrayList<>(getTaskHandlers()));
        return result;
    }
}
