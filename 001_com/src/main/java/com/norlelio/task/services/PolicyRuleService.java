package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Order;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.web.TaskActionRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that provides TaskAdapter translation for policy rules and their
 * console assignments.
 */
public class PolicyRuleService {
    private static final Logger LOGGER = LogManager.getLogger(PolicyRuleService.class);

    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public PolicyRuleService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Hydrates a policy rule from a set of JSON properties.
     * @param policyRule the policy rule to hydrate
     * @param properties the JSON properties
     */
    public void jsonHydrate(PolicyRule policyRule, Map<String, Object> properties) {
        adapter.jsonHydrate(policyRule, properties);
    }

    /**
     * Creates a policy rule.
     * @param policyRule the policy rule
     * @throws AdapterException
     */
    public void create(PolicyRule policyRule) throws AdapterException {
        adapter.savePolicyRule(policyRule);
        LOGGER.info("Policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    /**
     * Deletes a policy rule.
     * @param policyRule the policy rule
     * @throws AdapterException
     */
    public void delete(PolicyRule policyRule) throws AdapterException {
        adapter.deletePolicyRule(policyRule.getId());
        LOGGER.info("Policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves a policy rule by type and name.
     * @param type the policy rule type
     * @param name the policy rule name
     * @return the policy rule, or null
     * @throws AdapterException
     */
    public PolicyRule retrieve(String type, String name) throws AdapterException {
        return adapter.retrievePolicyRule(Clause.and(PolicyRule.TYPE.equalTo(type), PolicyRule.NAME.equalTo(name)));
    }

    /**
     * Searches for policy rules matching the given clauses.
     * @param clauses the query clauses
     * @return the matching policy rules
     * @throws AdapterException
     */
    public RecordList<PolicyRule> search(Clause... clauses) throws AdapterException {
        return adapter.retrievePolicyRules(clauses);
    }

    /**
     * Retrieves the policy rules of a type in the default order.
     * @param type the policy rule type
     * @return the policy rules of the type
     * @throws AdapterException
     */
    public RecordList<PolicyRule> search(String type) throws AdapterException {
        return adapter.retrievePolicyRules(PolicyRule.TYPE.equalTo(type), new Order(PolicyRule.DEFAULT_SORT_ORDER));
    }

    /**
     * Updates a policy rule.
     * @param policyRule the hydrated policy rule
     * @param originalName the name before the update
     * @throws AdapterException
     */
    public void update(PolicyRule policyRule, String originalName) throws AdapterException {
        adapter.savePolicyRule(policyRule);
        LOGGER.info("Policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" was updated by " + adapter.getIdentityId() + ".");
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(policyRule.getName(), originalName)) {
            LOGGER.info("The \"" + policyRule.getType() + "\" policy rule name was changed from \"" + originalName + "\" to \"" + policyRule.getName() + "\" by " + adapter.getIdentityId());
        }
    }

    /**
     * Retrieves the console assignments of the policy rule with a name (only
     * Console Access rules have console assignments).
     * @param policyRuleName the policy rule name
     * @return the console policy rules
     * @throws AdapterException
     */
    public List<ConsolePolicyRule> searchConsolePolicyRules(String policyRuleName) throws AdapterException {
        return adapter.retrieveConsolePolicyRules(ConsolePolicyRule.POLICY_RULE_NAME.equalTo(policyRuleName));
    }

    /**
     * Saves console assignments.
     * @param consolePolicyRules the console policy rules
     * @throws AdapterException
     */
    public void saveConsolePolicyRules(List<ConsolePolicyRule> consolePolicyRules) throws AdapterException {
        adapter.saveConsolePolicyRules(consolePolicyRules);
        for (ConsolePolicyRule consolePolicyRule : consolePolicyRules) {
            LOGGER.info("The \"" + consolePolicyRule.getConsoleName() + "\" console was added to the \"" + consolePolicyRule.getPolicyRule().getName() + "\" policy rule by " + adapter.getIdentityId() + ".");
        }
    }

    /**
     * Deletes a console assignment.
     * @param consolePolicyRule the console policy rule
     * @throws AdapterException
     */
    public void deleteConsolePolicyRule(ConsolePolicyRule consolePolicyRule) throws AdapterException {
        adapter.deleteConsolePolicyRule(consolePolicyRule.getId());
        LOGGER.info("The \"" + consolePolicyRule.getConsoleName() + "\" console was removed from the \"" + consolePolicyRule.getPolicyRule().getName() + "\" policy rule by " + adapter.getIdentityId() + ".");
    }
}
