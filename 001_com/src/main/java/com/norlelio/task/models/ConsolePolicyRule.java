/*
 * Links a console, held by name, to one policy rule, with at most one row per console name and
 * rule pair through uk_cpr_consolerule. setPolicyRule also passes this row to addToParent with the
 * rule's consolePolicyRules collection before storing the reference, so the rule's side of the
 * relationship sees the row in memory before anything is flushed.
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Applies a policy rule to a console.
 */
@Entity(name = "console_policy_rules")
@Table(
    name = "console_policy_rules",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"console_name","policy_rule_id"}, name="uk_cpr_consolerule")
    }
)
public class ConsolePolicyRule extends BaseModel {
    public static final Field CREATED_AT = new Field(ConsolePolicyRule.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(ConsolePolicyRule.class, "Created By");
    public static final Field ID = new Field(ConsolePolicyRule.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(ConsolePolicyRule.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(ConsolePolicyRule.class, "Updated By");

    public static final Field CONSOLE_NAME = new Field(ConsolePolicyRule.class, "Console Name");
    // The third argument is a property path through the policyRule association, so queries on
    // these rows can reach the rule's id and name.
    public static final Field POLICY_RULE_ID = new Field(ConsolePolicyRule.class, "Policy Rule Id", "policyRule.id", Long.class);
    public static final Field POLICY_RULE_NAME = new Field(ConsolePolicyRule.class, "Policy Rule Name", "policyRule.name");

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public ConsolePolicyRule() {
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "console_policy_rules_id_seq", sequenceName = "console_policy_rules_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "console_policy_rules_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    // The console name is required and at most 128 characters. The same console may appear in many
    // rows, once per rule.
    @NotBlank
    @Size(min = 1, max = 128)
    private String consoleName;
    @Column(name = "console_name", nullable = false)
    public String getConsoleName() {
        return consoleName;
    }
    public void setConsoleName(String consoleName) {
        this.consoleName = defaultSetter(consoleName);
    }

    // Validation rejects a missing rule before the non-null policy_rule_id column would. The rule
    // loads lazily, so reading its fields may need an open session.
    @NotNull
    PolicyRule policyRule;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "policy_rule_id", nullable = false)
    public PolicyRule getPolicyRule() {
        return policyRule;
    }
    public void setPolicyRule(PolicyRule policyRule) {
        // A null rule skips the parent registration and only sets the field to null.
        if (policyRule != null) {
            addToParent(policyRule.consolePolicyRules, this);
        }
        this.policyRule = policyRule;
    }
}
