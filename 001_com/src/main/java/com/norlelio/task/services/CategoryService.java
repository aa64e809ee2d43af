package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that provides TaskAdapter translation for categories.
 */
public class CategoryService {
    private static final Logger LOGGER = LogManager.getLogger(CategoryService.class);

    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public CategoryService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Hydrates a category from a set of JSON properties.
     * @param category the category to hydrate
     * @param properties the JSON properties
     */
    public void jsonHydrate(Category category, Map<String, Object> properties) {
        adapter.jsonHydrate(category, properties);
    }

    /**
     * Creates a category.
     * @param category the category
     * @throws AdapterException
     */
    public void create(Category category) throws AdapterException {
        adapter.saveCategory(category);
        LOGGER.info("Category \"" + category.getName() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    /**
     * Deletes a category.
     * @param category the category
     * @throws AdapterException
     */
    public void delete(Category category) throws AdapterException {
        adapter.deleteCategory(category.getId());
        LOGGER.info("Category \"" + category.getName() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves a category by name.
     * @param name the category name
     * @return the category, or null
     * @throws AdapterException
     */
    public Category retrieve(String name) throws AdapterException {
        return adapter.retrieveCategory(Category.NAME.equalTo(name));
    }

    /**
     * Searches for categories matching the given clauses.
     * @param clauses the query clauses
     * @return the matching categories
     * @throws AdapterException
     */
    public RecordList<Category> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveCategories(clauses);
    }

    /**
     * Updates a category.
     * @param category the hydrated category
     * @param originalName the name before the update
     * @throws AdapterException
     */
    public void update(Category category, String originalName) throws AdapterException {
        adapter.saveCategory(category);
        LOGGER.info("Category \"" + category.getName() + "\" was updated by " + adapter.getIdentityId() + ".");
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(category.getName(), originalName)) {
            LOGGER.info("The \"" + category.getName() + "\" category name was changed from \"" + originalName + "\" to \"" + category.getName() + "\" by " + adapter.getIdentityId());
        }
    }

    /**
     * Adds a handler to a category.
     * @param category the category
     * @param taskHandler the handler
     * @throws AdapterException
     */
    public void addHandler(Category category, TaskHandler taskHandler) throws AdapterException {
        if (category.getTaskHandlers().stream().noneMatch(h -> h.getDefinitionId().equals(taskHandler.getDefinitionId()))) {
            category.getTaskHandlers().add(taskHandler);
            adapter.saveCategory(category);
        }
        LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler was added to the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
    }

    /**
     * Removes a handler from a category.
     * @param category the category
     * @param taskHandler the handler
     * @throws AdapterException
     */
    public void removeHandler(Category category, TaskHandler taskHandler) throws AdapterException {
        if (category.getTaskHandlers().removeIf(h -> h.getDefinitionId().equals(taskHandler.getDefinitionId()))) {
            adapter.saveCategory(category);
        }
        LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler was removed from the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
    }

    /**
     * Adds a routine to a category.
     * @param category the category
     * @param tree the routine
     * @throws AdapterException
     */
    public void addTree(Category category, Tree tree) throws AdapterException {
        if (category.getTrees().stream().noneMatch(t -> t.getId().equals(tree.getId()))) {
            category.getTrees().add(tree);
            adapter.saveCategory(category);
        }
        LOGGER.info("The \"" + tree.getTitle() + "\" routine was added to the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
    }

    /**
     * Removes a routine from a category.
     * @param category the category
     * @param tree the routine
     * @throws AdapterException
     */
    public void removeTree(Category category, Tree tree) throws AdapterException {
        if (category.getTrees().removeIf(t -> t.getId().equals(tree.getId()))) {
            adapter.saveCategory(category);
        }
        LOGGER.info("The \"" + tree.getTitle() + "\" routine was removed from the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
    }

    /**
     * Adds a policy rule to a category.
     * @param category the category
     * @param policyRule the policy rule
     * @throws AdapterException
     */
    public void addPolicyRule(Category category, PolicyRule policyRule) throws AdapterException {
        if (category.getPolicyRules().stream().noneMatch(r -> r.getId().equals(policyRule.getId()))) {
            category.getPolicyRules().add(policyRule);
            adapter.saveCategory(category);
        }
        LOGGER.info("The \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" policy rule was added to the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
    }

    /**
     * Removes a policy rule from a category.
     * @param category the category
     * @param policyRule the policy rule
     * @throws AdapterException
     */
    public void removePolicyRule(Category category, PolicyRule policyRule) throws AdapterException {
        if (category.getPolicyRules().removeIf(r -> r.getId().equals(policyRule.getId()))) {
            adapter.saveCategory(category);
        }
        LOGGER.info("The \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" policy rule was removed from the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
    }
}
