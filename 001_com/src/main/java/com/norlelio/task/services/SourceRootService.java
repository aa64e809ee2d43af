package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.kql.Clause;
import com.norlelio.task.Engine;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.web.TaskActionRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service over source roots that forwards persistence to the request's TaskAdapter and consumer
 * configuration to its Engine.
 */
public class SourceRootService {

    private final static Logger LOGGER = LogManager.getLogger(SourceRootService.class);
    // Private class variables
    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    public SourceRootService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Assign the private class variables
        this.request = request;
        // The adapter is resolved once here, so every call on this instance uses it, while the
        // Engine is fetched from the request on each use.
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Returns the configurable properties of the specified source consumer.
     * @param consumer
     * @return 
     * @throws com.norlelio.task.adapters.AdapterException
     */
    public List<ConfigurableProperty> getConfigurableProperties(String consumer) throws AdapterException {
        return request.getEngine().getSourceConsumerConfigurableProperties(consumer);
    }

    /**
     * Hydrates a source model from a set of JSON properties.
     * @param sourceRoot The model of the source to build
     * @param properties The set of properties to hydrate into the source
     * @throws AdapterException 
     */
    public void jsonHydrate(SourceRoot sourceRoot, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(sourceRoot, properties);
    }

    /**
     * Creates a source and configures its source consumer
     * @param sourceRoot
     * @throws AdapterException 
     */
    public void create(SourceRoot sourceRoot) throws AdapterException {
        // Commit the transaction
        adapter.saveSourceRoot(sourceRoot);
        // Inform the source consumer that it has been saved
        Engine engine = request.getEngine();
        // Populate the Source Consumer Configuration map
        Map<String,String> propertyMap = new HashMap();
        // Reached only after saveSourceRoot returned, so a failed save never configures the
        // consumer, while a failed configuration leaves the source saved. Encrypted properties are
        // read through the request's encrypter. A later property with the same name overwrites an
        // earlier one, and an empty list configures the consumer with an empty map.
        for (SourceRootProperty sourceRootProperty : sourceRoot.getProperties()) {
            if (sourceRootProperty.isEncrypted()) {
                propertyMap.put(sourceRootProperty.getName(), sourceRootProperty.getValue(request.getEncrypter()));
            } else {
                propertyMap.put(sourceRootProperty.getName(),sourceRootProperty.getValue());
            }
        }
        // Configure the new source
        engine.configureSourceConsumer(sourceRoot, propertyMap);
    }

    /**
     * Deactivates a source
     * @param sourceRoot
     * @throws AdapterException 
     */
    public void deactivate(SourceRoot sourceRoot) throws AdapterException {
        adapter.deactivateSourceRoot(sourceRoot);
    }

    /**
     * Deletes a source
     * @param sourceRoot
     * @throws AdapterException 
     */
    public void delete(SourceRoot sourceRoot) throws AdapterException {
        // Only the id of the given model is used.
        adapter.deleteSourceRoot(sourceRoot.getId());
    }

    /**
     * Retrieves a source.
     * 
     * @param name
     * @return
     * @throws AdapterException 
     */
    public SourceRoot retrieve(String name) throws AdapterException {
        // Looks up by exact name match.
        return adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(name));
    }

    /**
     * Searches for sources matching the given clauses.
     * @param clauses
     * @return
     * @throws AdapterException 
     */
    public RecordList<SourceRoot> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveSourceRoots(clauses);
    }

    /**
     * Updates a source.
     * 
     * @param sourceRoot : The new, modified version of the source; its id should be the same as the
     * original source version
     * @param originalName : The name of the source before the update
     * @param updatedProperties : The list of properties that have changed
     * @param addedPolicyRules : The list of policy rules that have been added
     * @param removedPolicyRules : The list of policy rules that have been removed
     * @throws AdapterException 
     */
    public void update(SourceRoot sourceRoot, String originalName, Map<SourceRootProperty, String> updatedProperties, List<PolicyRule> addedPolicyRules, List<PolicyRule> removedPolicyRules) throws AdapterException {        
        // Commit the transaction
        adapter.saveSourceRoot(sourceRoot);

        // Log a message that the source was saved
        LOGGER.info("The \"" + sourceRoot.getName() + "\" source was updated by " + adapter.getIdentityId() + ".");
        
        // Log if the name has changed
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(sourceRoot.getName(), originalName)) {
            // Nothing is logged when originalName is null, empty or whitespace, even if the name
            // did change.
            LOGGER.info("The \"" + sourceRoot.getName() + "\" source name was changed from \"" + originalName + "\" to \"" + sourceRoot.getName() + "\" by " + adapter.getIdentityId());
        }
        
        // Log if the source has been added or removed from a policy rule
        for (PolicyRule policyRule : addedPolicyRules) {
            LOGGER.info("The \"" + sourceRoot.getName() + "\" source was added to the \"" + policyRule.getName() + "\" policy rule by " + adapter.getIdentityId());
        }
        // Both rule lists and updatedProperties must be non-null, and empty when nothing changed.
        // A null throws NullPointerException in these loops, after the save is already committed
        // and before the consumer is reconfigured.
        for (PolicyRule policyRule : removedPolicyRules) {
            LOGGER.info("The \"" + sourceRoot.getName() + "\" source was removed from the \"" + policyRule.getName() + "\" policy rule by " + adapter.getIdentityId());
        }
        
        // Log if properties have changed
        for (Map.Entry<SourceRootProperty, String> updatedPropertyEntry : updatedProperties.entrySet()) {
            // Get the updated property
            SourceRootProperty property = updatedPropertyEntry.getKey();
            // The map value is the value before the change; the key's getValue() gives the new
            // one.
            String originalValue = updatedPropertyEntry.getValue();
            // Encrypted property values are kept out of the log; only the property name and the
            // identity are written.
            if (property.isEncrypted()) {
                LOGGER.info("The \"" + sourceRoot.getName() + "\" source \"" + property.getName() + "\" property was changed by " + adapter.getIdentityId() + ". " +
                        " Value not displayed because it is a sensitive property.");
            } else {
                LOGGER.info("The \"" + sourceRoot.getName() + "\" source \"" + property.getName() + "\" property was changed from \"" + originalValue + "\" to \"" + property.getValue() + "\" by " + adapter.getIdentityId() + ".");
            }
        }

        // Inform the source consumer that it has been saved
        Engine engine = request.getEngine();
        // Create a properties map of all the active properties
        Map<String,String> properties = new HashMap();
        // Every property of the source is passed, not only the changed ones, so the consumer is
        // reconfigured from the full set. As in create, this runs only after the save succeeded.
        for (SourceRootProperty sourceRootProperty : sourceRoot.getProperties()) {
            if (sourceRootProperty.isEncrypted()) {
                properties.put(sourceRootProperty.getName(), sourceRootProperty.getValue(request.getEncrypter()));
            } else {
                properties.put(sourceRootProperty.getName(),sourceRootProperty.getValue());
            }
        }
                
        // Update the source
        engine.configureSourceConsumer(sourceRoot, properties);
    }

    /**
     * Used to check if a source configuration is valid
     * @param sourceRoot
     * @throws SourceConsumer.ConfigurationValidationException
     */
    public void validate(SourceRoot sourceRoot) throws SourceConsumer.ConfigurationValidationException {
        Engine engine = request.getEngine();
        SourceConsumer sourceConsumer = engine.getSourceConsumer(sourceRoot);
        // A missing consumer is reported as an unchecked IllegalArgumentException, not as the
        // declared ConfigurationValidationException, so callers that catch only the latter will
        // not see it.
        if (sourceConsumer == null) {
            throw new IllegalArgumentException("The consumer defined by source \"" + sourceRoot.getName() + "\" of type \"" + sourceRoot.getType() + "\" could not be found.");
        } else {
            sourceConsumer.validateConfiguration();
        }
    }
}
