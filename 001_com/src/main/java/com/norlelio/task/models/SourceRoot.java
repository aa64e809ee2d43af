/*
 * Maps one source, active or deactivated, together with its policy rules, properties and trees,
 * and adds computed views over them. Properties and trees are owned children. Their setters refill
 * the existing managed collection in place and point each child back at this source. Transient
 * helpers merge source group names and tree names from the stored trees with names that a
 * SourceConsumer supplies, returning them sorted and without duplicates. The unique key on name
 * plus deactivation time allows one row per name for each deactivation time.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.DeactivatableModel;
import com.norlelio.task.models.constraints.ValidSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;
import org.hibernate.validator.constraints.NotBlank;

/**
 * The SourceRoot entity is a representation of a single source.
 */
@ValidSource
@Entity(name = "source_roots")
@Filters(
    {
        // Class-level named Hibernate filters, the same names used on related collections, that
        // apply only when enabled by these names on the session.
        @Filter(name="DeactivatedExclude"),
        @Filter(name="DeactivatedOnly")
    }
)
@Table(
    name = "source_roots",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"name","deactivated_at"}, name="uk_sr_name_deactive")
    }
)
public class SourceRoot extends BaseModel implements DeactivatableModel {
    // Field descriptors built from this class and a label; the Date, Long and Boolean ones also
    // pass a value type.
    public static final Field CREATED_AT = new Field(SourceRoot.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(SourceRoot.class, "Created By");
    public static final Field ID = new Field(SourceRoot.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(SourceRoot.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(SourceRoot.class, "Updated By");
    
    public static final Field ACTIVE = new Field(SourceRoot.class, "Active", Boolean.class);
    public static final Field DEACTIVATED_AT = new Field(SourceRoot.class, "Deactivated At", Date.class);
    public static final Field NAME = new Field(SourceRoot.class, "Name");
    public static final Field STATUS = new Field(SourceRoot.class, "Status");
    public static final Field TYPE = new Field(SourceRoot.class, "Type");
    


    /**
     * A list of source root statuses.
     */
    public static class Status {
        /**
         * ACTIVE equals the default of the transient status field below; getValues builds a new
         * list on each call.
         */
        public static final String ACTIVE = "Active";
        public static final String UNCONFIGURED = "Unconfigured";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ACTIVE);
                add(UNCONFIGURED);
            }};
        }

      }

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public SourceRoot() {
    }

    public SourceRoot(String name) {
        // A source created with only a name gets the type Adhoc.
        this(name,"Adhoc");
    }

    public SourceRoot(String name, String type) {
        // Assigns the fields directly, so unlike setName and setType these values do not pass
        // through defaultSetter.
        this.name = name;
        this.type = type;
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(
        name = "source_roots_id_seq",
        sequenceName = "source_roots_id_seq"
    )
    @GeneratedValue(
        strategy = GenerationType.AUTO,
        generator = "source_roots_id_seq"
    )
    @Column(
        name = "id"
    )
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    // New sources start active; validation and the column both forbid null.
    @NotNull
    private Boolean active = true;
    @Override
    @Column(
        name = "active",
        nullable = false
    )
    public Boolean getActive() {
        return active;
    }
    @Override
    public void setActive(Boolean active) {
        this.active = active;
    }

    // Defaults to the epoch rather than null because the column is non-null and part of the
    // uk_sr_name_deactive key. Two rows with the same name and the default epoch value collide on
    // that key, so a second row with that name needs a different deactivation time.
    private Date deactivatedAt = new Date(0L);
    @Override
    @Column(
        name = "deactivated_at",
        nullable = false
    )
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeactivatedAt() {
        return deactivatedAt;
    }
    @Override
    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    @NotBlank
    @Size(min=1, max=128)
    private String name;
    @Column(
        name = "name",
        nullable = false
    )
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    // The type is validated as non-blank and 1 to 128 characters long, but the column itself does
    // not declare nullable=false.
    @NotBlank
    @Size(min=1, max=128)
    private String type;
    @Column(
        name = "type_column"
    )
    public String getType() {
        return this.type;
    }
    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    //===========================================================================
    //  Relationships
    //===========================================================================

    List<PolicyRule> policyRules = new ArrayList<>(0);
    // Maps the same source_roots_policy_rules join table as PolicyRule.getSourceRoots with the
    // join columns swapped. Only detach cascades, so rules are never saved or deleted through a
    // source.
    @ManyToMany(
        cascade = CascadeType.DETACH
    )
    @JoinTable(
        name = "source_roots_policy_rules",
        joinColumns = @JoinColumn(name = "source_root_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "policy_rule_id", referencedColumnName = "id")
    )
    @OrderBy(value = "type_column asc, name asc")
    public List<PolicyRule> getPolicyRules() {
        return this.policyRules;
    }
    public void setPolicyRules(PolicyRule... policyRules) {
        // Wrapped in a new ArrayList so the stored list stays resizable.
        this.setPolicyRules(new ArrayList<>(Arrays.asList(policyRules)));
    }
    public void setPolicyRules(List<PolicyRule> policyRules ) {
        this.policyRules = policyRules;
    }

    List<SourceRootProperty> properties = new ArrayList<>(0);
    // Properties are owned: cascade ALL with orphanRemoval deletes a property dropped from the
    // list on flush, and properties load lazily in id order.
    @OneToMany(
        targetEntity = SourceRootProperty.class,
        mappedBy = "sourceRoot",
        cascade = CascadeType.ALL,
        fetch = FetchType.LAZY,
        orphanRemoval = true
    )
    @OrderBy(value = "id asc")
    public List<SourceRootProperty> getProperties() {
        return this.properties;
    }
    public void setProperties(SourceRootProperty... properties) {
        this.setProperties(new ArrayList<>(Arrays.asList(properties)));
    }
    public void setProperties(List<SourceRootProperty> properties) {
        // If UPDATE in progress, update collection
        if (properties != this.properties) {
            // An existing collection accepted by isHibernateCollection is emptied and refilled in
            // place, keeping the instance an orphanRemoval mapping tracks. The identity check
            // above stops it from clearing a list that is also the source.
            if (isHibernateCollection(this.properties)) {
                this.properties.clear();
                this.properties.addAll(properties);
            } else {
                this.properties = properties;
            }
        }
        // If CREATE in progress, update set reference to this instance.
        if (isNonHibernateCollection(properties)) {
            for (SourceRootProperty property : properties) {
                // Each property points back here because the property side owns the relation
                // through mappedBy.
                property.setSourceRoot(this);
            }
        }
    }

    List<Tree> trees = new ArrayList<>(0);
    // Trees are owned the same way as properties. They load lazily, ordered by source group and
    // then name, and are subject to the same named filters as the class.
    @OneToMany(
        targetEntity = Tree.class,
        mappedBy = "sourceRoot",
        cascade = CascadeType.ALL,
        fetch = FetchType.LAZY,
        orphanRemoval = true
    )
    @OrderBy(value = "source_group asc, name asc")
    @Filters(
        {
            @Filter(name="DeactivatedExclude"),
            @Filter(name="DeactivatedOnly")
        }
    )
    public List<Tree> getTrees() {
        return this.trees;
    }
    public void setTrees(Tree... trees) {
        this.setTrees(new ArrayList<>(Arrays.asList(trees)));
    }
    public void setTrees(List<Tree> trees) {
        // If UPDATE in progress, update collection
        if (trees != this.trees) {
            // Refills the existing tree collection in place, for the same reason as in
            // setProperties.
            if (isHibernateCollection(this.trees)) {
                this.trees.clear();
                this.trees.addAll(trees);
            } else {
                this.trees = trees;
            }
        }
        // If CREATE in progress, update set reference to this instance.
        if (isNonHibernateCollection(trees)) {
            for (Tree tree : trees) {
                // Sets each tree's back-reference, which the mappedBy side needs in order to write
                // its foreign key.
                tree.setSourceRoot(this);
            }
        }
    }

    //===========================================================================
    //  Transients
    //===========================================================================

    // Optional status attribute
    private String status = "Active";

    // Returns a map of source root properties keyed by name
    @Transient
    public Map<String, SourceRootProperty> getPropertiesMap() {
        // The LinkedHashMap keeps the list's id order. If two properties share a name, the later
        // one replaces the earlier, and a null list gives an empty map.
        Map<String, SourceRootProperty> result = new LinkedHashMap();
        if (getProperties() != null) {
            for (SourceRootProperty property : getProperties()) {
                result.put(property.getName(), property);
            }
        }
        return result;
    }

    // Returns the source root status
    @Transient
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    // Helper method to get the unique list of source group values
    @Transient
    public List<String> getSourceGroups() {
        // The TreeSet sorts and removes duplicates, and trees without a source group are skipped.
        // For example, the groups b, null, a, b give [a, b].
        Set<String> sourceGroups = new TreeSet<>();
        for (Tree tree : this.getTrees()) {
            if (tree.getSourceGroup() != null) {
                sourceGroups.add(tree.getSourceGroup());
            }
        }
        return new ArrayList<>(sourceGroups);
    }

    // Helper method to get the dynamic source group list
    public List<String> getComputedSourceGroups(SourceConsumer consumer) {
        // A null consumer yields the shared immutable empty list, so callers must copy it before
        // adding, as getAllSourceGroups does.
        return consumer == null ? Collections.EMPTY_LIST : consumer.getSourceGroups();
    }

    // Helper method to get all (static and dynamic) source groups
    public List<String> getAllSourceGroups(SourceConsumer consumer){
        // Copies the consumer's groups into a new list, appends the stored ones, then sorts and
        // removes duplicates. For example, consumer groups x, a and tree groups a, c give [a, c,
        // x].
        List<String> sourceGroups = new ArrayList<>(getComputedSourceGroups(consumer));
        sourceGroups.addAll(this.getSourceGroups());
        Set<String> sourceGroupSet = new TreeSet(sourceGroups);
        return new ArrayList<>(sourceGroupSet);
    }

    // Helper method to get the unique list of source tree names
    @Transient
    public List<String> getTreeNames() {
        // Unlike getSourceGroups, this does not filter out null names, so every tree needs a
        // non-null name; a TreeSet with natural ordering throws NullPointerException on null.
        Set<String> treeNames = this.getTrees()
            .stream()
            .map(Tree::getName)
            .collect(Collectors.toCollection(TreeSet::new));
        return new ArrayList<>(treeNames);
    }

    // Helper method to get the dynamic source tree name list
    public List<String> getComputedTreeNames(SourceConsumer consumer) {
        // Returns the shared empty list when no consumer is given.
        return consumer == null ? Collections.EMPTY_LIST : consumer.getTreeNames();
    }

    // Helper method to get all (static and dynamic) source tree names
    public List<String> getAllTreeNames(SourceConsumer consumer) {
        // Merges the consumer's tree names with the stored ones the same way as
        // getAllSourceGroups, giving one sorted list without duplicates.
        List<String> treeNames = new ArrayList<>(getComputedTreeNames(consumer));
        treeNames.addAll(this.getTreeNames());
        Set<String> treeSet = new TreeSet(treeNames);
        return new ArrayList<>(treeSet);
    }
}
