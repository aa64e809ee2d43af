/*
 * Maps one policy rule row, unique by its type and name, and offers factory methods for the two
 * system default rules. The nested Type and SystemDefault classes hold the allowed string values.
 * The default rules' rule text and message are looked up from the SystemDefault maps by rule name.
 * A rule links to source roots and categories through join tables and owns its console policy
 * rules, and the console rule setter points each incoming child back at this instance.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.Filters;
import org.hibernate.validator.constraints.NotBlank;

/**
 * A model of a row in the Policy Rules database table.
 */
@Entity(name = "policy_rules")
@Table(
    name = "policy_rules",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"type_column","name"}, name="uk_pr_typename")
    }
)
public class PolicyRule extends BaseModel {
    // Field descriptors built from this class and a label, with the audit fields first and then
    // the rule's own attributes; the Date and Long ones also pass a value type as the third
    // argument.
    public static final Field CREATED_AT = new Field(PolicyRule.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(PolicyRule.class, "Created By");
    public static final Field ID = new Field(PolicyRule.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(PolicyRule.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(PolicyRule.class, "Updated By");

    public static final Field MESSAGE = new Field(PolicyRule.class, "Message");
    public static final Field NAME = new Field(PolicyRule.class, "Name");
    public static final Field RULE = new Field(PolicyRule.class, "Rule");
    public static final Field TYPE = new Field(PolicyRule.class, "Type");
    
    // Sorts by type, then by name, both ascending. These are the two columns of the uk_pr_typename
    // unique key, so no two rows tie in this order.
    public static final Field.SortItem[] DEFAULT_SORT_ORDER = new Field.SortItem[]{
        PolicyRule.TYPE.ascending,
        PolicyRule.NAME.ascending
    };

    /**
     * The set of valid values for the Policy Rule Type attribute.
     */
    public static class Type {
        public static final String API_ACCESS = "API Access";
        public static final String CATEGORY_ACCESS = "Category Access";
        public static final String CONSOLE_ACCESS = "Console Access";
        public static final String SYSTEM_DEFAULT = "System Default";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(API_ACCESS);
                add(CATEGORY_ACCESS);
                add(CONSOLE_ACCESS);
                add(SYSTEM_DEFAULT);
            }};
        }
    }

    /**
     * The system default policy rules, with their rules and messages keyed by name.
     */
    public static class SystemDefault {
        public static final String ALLOW_ALL = "Allow All";
        public static final String DENY_ALL = "Deny All";

        /**
         * Returns a new list of the two default rule names; each name is also a key in RULES and
         * MESSAGES.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ALLOW_ALL);
                add(DENY_ALL);
            }};
        }

        /**
         * Rule text keyed by default rule name: Allow All maps to the string true and Deny All to
         * the string false.
         */
        public static final Map<String,String> RULES = new HashMap<String,String>() {{
            put(ALLOW_ALL, "true");
            put(DENY_ALL, "false");
        }};

        public static final Map<String,String> MESSAGES = new HashMap<String,String>() {{
            put(ALLOW_ALL, "Allowed by default.");
            put(DENY_ALL, "Denied by default.");
        }};
    }

    /**
     * Instantiates the default deny all Policy Rule.
     * @return Returns a PolicyRule with name 'Deny All' and rule 'false'
     */
    public static PolicyRule getSystemDefaultDenyAll() {
        // Traced: the name Deny All looks up the message Denied by default. and the rule false,
        // and the type is set to System Default. The instance is new and unsaved, so its id stays
        // null and each call returns a distinct object.
        String name = SystemDefault.DENY_ALL;
        PolicyRule policyRule = new PolicyRule();
        policyRule.setName(name);
        policyRule.setMessage(PolicyRule.SystemDefault.MESSAGES.get(name));
        policyRule.setRule(PolicyRule.SystemDefault.RULES.get(name));
        policyRule.setType(PolicyRule.Type.SYSTEM_DEFAULT);
        return policyRule;
    }

    /**
     * Instantiates the default allow all Policy Rule.
     * @return Returns a PolicyRule with name 'Allow All' and rule 'true'
     */
    public static PolicyRule getSystemDefaultAllowAll() {
        // Same steps as the deny-all factory but with the Allow All name, giving the rule true and
        // the message Allowed by default.
        String name = SystemDefault.ALLOW_ALL;
        PolicyRule policyRule = new PolicyRule();
        policyRule.setName(name);
        policyRule.setMessage(PolicyRule.SystemDefault.MESSAGES.get(name));
        policyRule.setRule(PolicyRule.SystemDefault.RULES.get(name));
        policyRule.setType(PolicyRule.Type.SYSTEM_DEFAULT);
        return policyRule;
    }

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public PolicyRule() {
    }

    /**
     * Primary constructor for creating a new Policy Rule.
     */
    public PolicyRule(String type, String name, String rule, String message) {
        // Goes through the setters rather than the fields, so every argument passes through
        // defaultSetter just as later updates do.
        this.setType(type);
        this.setName(name);
        this.setRule(rule);
        this.setMessage(message);
    }

    private Long id;
    // The id comes from the policy_rules_id_seq sequence and stays null until the entity is
    // persisted.
    @Override
    @Id
    @SequenceGenerator(
        name = "policy_rules_id_seq",
        sequenceName = "policy_rules_id_seq"
    )
    @GeneratedValue(
        strategy = GenerationType.AUTO,
        generator = "policy_rules_id_seq"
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


    // The message is required by validation and stored as a large object, so unlike the name it
    // has no length bound here.
    @NotNull
    private String message;
    @Column(
        name = "message",
        nullable = false
    )
    @Lob
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = defaultSetter(message);
    }

    // The name must be non-blank and 1 to 128 characters long, and together with the type it must
    // be unique across rows.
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

    @NotNull
    private String rule;
    @Column(
        name = "rule_column",
        nullable = false
    )
    @Lob
    public String getRule() {
        return rule;
    }
    public void setRule(String rule) {
        this.rule = defaultSetter(rule);
    }

    // The type must be one of the four Type constants. The annotation repeats them because
    // annotation values must be compile-time constants, so a new type has to be added both here
    // and in Type.getValues.
    @AllowedValues({ Type.API_ACCESS, Type.CATEGORY_ACCESS, Type.CONSOLE_ACCESS, Type.SYSTEM_DEFAULT })
    private String type;
    @Column(
        name = "type_column",
        nullable = false
    )
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    // Starts as an empty list, so a new rule returns an empty collection rather than null. Only
    // DETACH cascades, so persisting or deleting a rule never persists or deletes any source
    // roots.
    List<SourceRoot> sourceRoots = new ArrayList<>(0);
    @ManyToMany(
        cascade = CascadeType.DETACH
    )
    @JoinTable(
        name = "source_roots_policy_rules",
        joinColumns = @JoinColumn(name = "policy_rule_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "source_root_id", referencedColumnName = "id")
    )
    @OrderBy(value = "type_column asc, name asc")
    @Filters(
        {
            // Named Hibernate filters that apply to this collection only when they are enabled by
            // these names on the session.
            @Filter(name="DeactivatedExclude"),
            @Filter(name="DeactivatedOnly")
        }
    )
    public List<SourceRoot> getSourceRoots() {
        return this.sourceRoots;
    }
    public void setSourceRoots(SourceRoot... sourceRoots) {
        // Copies the varargs into a new ArrayList because Arrays.asList gives a fixed-size list
        // that would reject later add or remove calls.
        this.setSourceRoots(new ArrayList<>(Arrays.asList(sourceRoots)));
    }
    public void setSourceRoots(List<SourceRoot> sourceRoots ) {
        // Replaces the list reference outright; unlike the console rule setter, it neither touches
        // the current collection nor sets back-references.
        this.sourceRoots = sourceRoots;
    }

    // Category links live in the categories_policy_rules join table and load ordered by name; as
    // with source roots, only detach cascades.
    List<Category> categories = new ArrayList<>(0);
    @ManyToMany(
        cascade = CascadeType.DETACH
    )
    @JoinTable(
        name = "categories_policy_rules",
        joinColumns = @JoinColumn(name = "policy_rule_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "category_id", referencedColumnName = "id")
    )
    @OrderBy(value = "name asc")
    public List<Category> getCategories() {
        return this.categories;
    }
    public void setCategories(Category... categories) {
        this.setCategories(new ArrayList<>(Arrays.asList(categories)));
    }
    public void setCategories(List<Category> categories ) {
        this.categories = categories;
    }

    // Console rules are owned by this rule. Cascade ALL with orphanRemoval means that saving this
    // rule saves its console rules, and a console rule removed from this list is deleted on flush.
    // They load lazily, ordered by console name.
    List<ConsolePolicyRule> consolePolicyRules = new ArrayList<>(0);
    @OneToMany(
        targetEntity = ConsolePolicyRule.class,
        mappedBy = "policyRule",
        cascade = CascadeType.ALL,
        fetch = FetchType.LAZY,
        orphanRemoval = true
    )
    @OrderBy(value = "console_name asc")
    public List<ConsolePolicyRule> getConsolePolicyRules() {
        return this.consolePolicyRules;
    }
    public void setConsolePolicyRules(ConsolePolicyRule... consolePolicyRules) {
        this.setConsolePolicyRules(new ArrayList<>(Arrays.asList(consolePolicyRules)));
    }
    public void setConsolePolicyRules(List<ConsolePolicyRule> consolePolicyRules) {
        // If UPDATE in progress, update collection
        if (consolePolicyRules != this.consolePolicyRules) {
            // When isHibernateCollection accepts the current list, that list is cleared and
            // refilled in place, keeping the instance that an orphanRemoval mapping expects to
            // stay the same. The identity check above stops this from clearing a list that is also
            // the source.
            if (isHibernateCollection(this.consolePolicyRules)) {
                this.consolePolicyRules.clear();
                this.consolePolicyRules.addAll(consolePolicyRules);
            } else {
                this.consolePolicyRules = consolePolicyRules;
            }
        }
        // If CREATE in progress, update set reference to this instance.
        if (isNonHibernateCollection(consolePolicyRules)) {
            for (ConsolePolicyRule consolePolicyRule : consolePolicyRules) {
                // The child side owns the relation through mappedBy, so each incoming console rule
                // must point back at this rule for its foreign key to be written.
                consolePolicyRule.setPolicyRule(this);
            }
        }
    }
}
