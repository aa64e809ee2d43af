package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.task.Engine;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * This servlet handles the sources console routes: the index, the property lookup, the edit form,
 * save, delete, and the tree options of a single source.
 */
public class SourceRootServlet extends TaskBaseServlet {

    private static final Logger logger = LogManager.getLogger(SourceRootServlet.class);

    /**
     * With no identity the request is sent to authenticate and nothing else runs. Otherwise the
     * console check for the route must return no denial reasons, or a 403 is rendered with the
     * reasons joined by newlines.
     */
    @Override
    public void process(TaskActionRequest taskActionRequest) throws AdapterException,
        AuthenticatorException,
        BadRequestException,
        ParseException,
        ResourceNotFoundException {

        Identity identity = taskActionRequest.getIdentity();

        if (identity == null) {
            taskActionRequest.authenticate();
        } else {
            // The options route is checked before the others, so tree options require only the
            // TREES console and not the SOURCES console.
            if (taskActionRequest.routeMatches("/{ID}/options")) {
                List<String> reasonsForDenial = evaluateKsl(Consoles.TREES, taskActionRequest);
                if(reasonsForDenial.size()>0) {
                    taskActionRequest.renderError(403, StringUtils.join(reasonsForDenial,"\n"));
                } else {
                    Map<String,Object> data = getTreeOptions(
                        taskActionRequest.getTaskAdapter(),
                        taskActionRequest.getEngine(),
                        taskActionRequest.getRouteParametersMap());
                    taskActionRequest.renderJson(data);
                }
            } else {
                List<String> reasonsForDenial = evaluateKsl(Consoles.SOURCES, taskActionRequest);
                if(reasonsForDenial.size()>0) {
                    taskActionRequest.renderError(403, StringUtils.join(reasonsForDenial,"\n"));
                } else {
                    if (taskActionRequest.routeMatches("GET /")) {
                        Map<String,Object> data = list(taskActionRequest.getTaskAdapter(), taskActionRequest.getEngine());
                        taskActionRequest.setAttributes(data);
                        taskActionRequest.renderJsp("/WEB-INF/app/consoles/sourceRoots/sourceRootIndex.jsp");
                    } else if (taskActionRequest.routeMatches("GET /properties")) {
                        Map<String,Object> data = getProperties(
                            taskActionRequest.getTaskAdapter(),
                            taskActionRequest.getEngine(),
                            taskActionRequest.getEncrypter(),
                            taskActionRequest.getParameters());
                        // Only the "properties" entry is rendered, not the whole result map.
                        taskActionRequest.renderJson(data.get("properties"));
                    } else if (taskActionRequest.routeMatches("GET /{ID}")) {
                        Map<String,Object> data = edit(
                            taskActionRequest.getTaskAdapter(),
                            taskActionRequest.getEngine(),
                            taskActionRequest.getEncrypter(),
                            taskActionRequest.getRouteParametersMap());
                        taskActionRequest.setAttributes(data);
                        // The literal id "new" selects the New form. In that case edit retrieves
                        // no source and "sourceRoot" is absent from the attributes.
                        String actionType = taskActionRequest.getRouteParameter("ID").equals("new") ? "New" : "Edit";
                        taskActionRequest.setAttribute("actionType", actionType);
                        taskActionRequest.renderJsp("/WEB-INF/app/consoles/sourceRoots/sourceRootEdit.jsp");
                    } else if (taskActionRequest.routeMatches("POST /")) {
                        // "POST /" carries no ID, so save creates a new source. "POST /{ID}" below
                        // updates the stored one.
                        Map<String,Object> results = save(
                            taskActionRequest.getTaskAdapter(),
                            taskActionRequest.getEngine(),
                            taskActionRequest.getEncrypter(),
                            taskActionRequest.getBodyJsonContent(),
                            taskActionRequest.getRouteParametersMap());
                        taskActionRequest.setSessionAttributes(results);
                        results.put("redirectTo","/app/sources");
                        taskActionRequest.renderJson(results);
                    } else if (taskActionRequest.routeMatches("POST /{ID}")) {
                        Map<String,Object> results = save(
                            taskActionRequest.getTaskAdapter(),
                            taskActionRequest.getEngine(),
                            taskActionRequest.getEncrypter(),
                            taskActionRequest.getBodyJsonContent(),
                            taskActionRequest.getRouteParametersMap());
                        taskActionRequest.setSessionAttributes(results);
                        results.put("redirectTo","/app/sources");
                        taskActionRequest.renderJson(results);
                    } else if (taskActionRequest.routeMatches("DELETE /{ID}")) {
                        Map<String,Object> results = delete(
                            taskActionRequest,
                            taskActionRequest.getRouteParametersMap());
                        taskActionRequest.setSessionAttributes(results);
                        results.put("redirectTo","/app/sources");
                        taskActionRequest.renderJson(results);
                    }
                }
            }
        }
    }

    /**
    * Deletes (deactivates) a source root. Verifies that the id provided in the route parameters refers to an
    * existing source; if not a ResourceNotFoundException is thrown. Already deleted sources, the Kinetic Task
    * source and the Global Routine source ("-") cannot be deleted and cause a BadRequestException. Encrypted
    * property values are re-encrypted with the current encrypter before the source root is deactivated, then
    * the deletion is logged and the result is returned.
    * @param taskActionRequest The current {@link TaskActionRequest} instance for fetching encryption data
    * @param routeParameters Holds the route parameters passed in the request URL
    * @return The results in the form of a {@link Map}
    * @throws AdapterException
    * @throws AuthenticatorException
    * @throws BadRequestException
    * @throws ResourceNotFoundException
    */
    public Map<String,Object> delete(
        TaskActionRequest taskActionRequest,
        Map<String,String> routeParameters
    ) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        // The ID must be numeric, or Long.valueOf throws NumberFormatException.
        Long sourceRootId = Long.valueOf(routeParameters.get("ID"));
        TaskAdapter adapter = taskActionRequest.getTaskAdapter();
        SourceRoot sourceRoot = adapter.retrieveSourceRoot(sourceRootId);
        if (sourceRoot != null) {
            // Checks run in this order: already inactive, then the protected names. Any of them
            // stops the delete before properties are touched.
            if (!sourceRoot.getActive()) {
                throw new BadRequestException("Attempted to delete an already deleted source with id #"+sourceRootId);
            } else if ("Kinetic Task".equals(sourceRoot.getName())) {
                throw new BadRequestException("Attempted to delete the Kinetic Task source, this is not allowed.");
            } else if ("-".equals(sourceRoot.getName())) {
                throw new BadRequestException("Attempted to delete the Global Routine source, this is not allowed.");
            } else {
                // Encrypted values are re-encrypted with the current encrypter before
                // deactivation, so the stored properties stay readable with it.
                List<SourceRootProperty> existingProperties =
                    sourceRoot.getProperties();
                StringEncrypter encrypter = taskActionRequest.getEncrypter();
                existingProperties.stream().forEach((property) -> {
                    if (property.isEncrypted()) {
                        // Re-encrypt the decrypted value with the current encrypter
                        property.setValue(property.getValue(encrypter), encrypter);
                    }
                });
                sourceRoot.setProperties(existingProperties);
                adapter.deactivateSourceRoot(sourceRoot);
                logger.info("The \""+sourceRoot.getName()+"\" source was deleted by "+adapter.getIdentityId()+".");
            }
        } else {
            throw new ResourceNotFoundException("Unable to retrieve the source for deletion with id #"+sourceRootId);
        }
        // This is reached only when the source was found and deactivated, since every other branch
        // throws.
        results.put("messageType","success");
        results.put("message","Deleted source \""+sourceRoot.getName()+"\".");
        return results;
    }

    /**
    * Gathers all of the data necessary to edit the source specified in the request. If the ID route parameter
    * is not 'new' the source is retrieved by id via the adapter; if it is not found a ResourceNotFoundException
    * is thrown. Then the configurable consumers are retrieved and those that are already used by a source and
    * do not allow multiple sources are removed. Finally the "API Access" policy rules are retrieved. This data
    * is added to a result map and returned.
    * @param adapter The current {@link TaskAdapter} instance for accessing the API
    * @param engine The {@link Engine} instance for the running task-core
    * @param encrypter The {@link StringEncrypter} instance for the running task-core
    * @param routeParameters The provided route parameters from the request
    * @return Returns all of the data to view a source in a single result map
    * @throws AdapterException
    * @throws BadRequestException
    * @throws ResourceNotFoundException
    */
    public Map<String,Object> edit(
        TaskAdapter adapter,
        Engine engine,
        StringEncrypter encrypter,
        Map<String,String> routeParameters
    ) throws AdapterException, BadRequestException, ResourceNotFoundException {
        Map<String,Object> result = new LinkedHashMap<>();

        String sourceRootId = routeParameters.get("ID");
        // Any id other than "new" must be numeric and must match a stored source, or an exception
        // is thrown.
        if (!sourceRootId.equals("new")) {
            SourceRoot sourceRoot = adapter.retrieveSourceRoot(SourceRoot.ID.equalTo(Long.valueOf(sourceRootId)));
            if (sourceRoot != null) {
                result.put("sourceRoot", sourceRoot);
            } else {
                throw new ResourceNotFoundException("Unable to retrieve the source with id #"+sourceRootId);
            }
        }

        List<String> consumers = engine.getConfigurableSourceRootNames();
        List<String> consumersAllowingMulitpleSources = engine.getConsumersAllowingMultipleSources();
        // Every stored source is counted, including the one being edited. A consumer type already
        // in use is dropped from the choices unless it allows multiple sources.
        for(SourceRoot source : adapter.retrieveSourceRoots()) {
            if (!consumersAllowingMulitpleSources.contains(source.getType())) {
                consumers.remove(source.getType());
            }
        }
        result.put("consumers", consumers);

        // Only policy rules of type "API Access" are offered on the edit form.
        List<PolicyRule> policyRules = adapter.retrievePolicyRules(PolicyRule.TYPE.equalTo("API Access"));
        result.put("policyRules", policyRules);

        return result;
    }

    /**
    * Retrieves the configurable properties for the source consumer type given by the "consumer" request
    * parameter. If the consumer is provided its configurable properties are added to the property map,
    * which is then added to the results map as JSON and returned.
    * @param adapter The {@link TaskAdapter} instance for accessing the API
    * @param engine The {@link Engine} instance for the current task run
    * @param encrypter The {@link StringEncrypter} instance for the current task run
    * @param requestParameters The {@link Map} of request parameters to access the consumer type parameter
    * @return Returns the consumer configurable properties under the "properties" key
    * @throws BadRequestException
    */
    public Map<String,Object> getProperties(
        TaskAdapter adapter,
        Engine engine,
        StringEncrypter encrypter,
        Map<String,String[]> requestParameters
    ) throws BadRequestException {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        ConfigurablePropertyMap configurablePropertyMap = new ConfigurablePropertyMap(encrypter);
        String consumer = parameters.getString("consumer");

        // A blank or missing consumer parameter, or a consumer with no configurable properties
        // (null list), yields an empty property map instead of an error.
        if (StringUtils.isNotBlank(consumer)) {
            List<ConfigurableProperty> configurablePropertyList = engine.getSourceConsumerConfigurableProperties(consumer);
            if (configurablePropertyList != null) {
                configurablePropertyMap.addAll(configurablePropertyList);
            }
        }

        result.put("properties", configurablePropertyMap.toJsonObject());
        return result;
    }

    /**
    * Lists the sources in the current instance ordered by name, excluding the Global Routine source ("-").
    * After the sources have been retrieved via the adapter the results are added to a LinkedHashMap and this
    * is returned.
    * @param adapter The {@link TaskAdapter} instance for accessing the API/Database.
    * @param engine The {@link Engine} instance for retrieving the consumers.
    * @return Returns the sources as a LinkedHashMap for rendering to the source index.
    * @throws AdapterException
    */
    public Map<String,Object> list(TaskAdapter adapter, Engine engine) throws AdapterException {
        Map<String,Object> result = new LinkedHashMap<>();

        // The Global Routine source "-" is left out of the index, and the rest are sorted by name
        // ascending.
        RecordList<Map<String,Object>> sources = adapter.jsonRetrieveMultiple(SourceRoot.class,
            new Query(
                SourceRoot.NAME.notEqualTo("-"),
                Clause.orderBy(SourceRoot.NAME.ascending)));

        result.put("sources", sources);

        return result;
    }

    /**
    * Retrieves the source groups and tree names offered by the consumer of the source whose id is given in
    * the route parameters.
    * @param taskAdapter The {@link TaskAdapter} instance for retrieving the source
    * @param engine The {@link Engine} instance for retrieving the source consumer
    * @param routeParametersMap The route parameters containing the source id
    * @return Returns the source groups and tree names in a single result map
    * @throws AdapterException
    */
    private Map<String, Object> getTreeOptions(
        TaskAdapter taskAdapter,
        Engine engine,
        Map<String, String> routeParametersMap
    ) throws AdapterException {
        // The ID must be numeric. The source consumer is resolved from the stored source, so the
        // groups and tree names come from that consumer.
        Long id = Long.valueOf(routeParametersMap.get("ID"));
        SourceRoot source = taskAdapter.retrieveSourceRoot(SourceRoot.ID.equalTo(id));
        SourceConsumer consumer = engine.getSourceConsumer(source);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sourceGroups", consumer.getSourceGroups());
        result.put("treeNames", consumer.getTreeNames());

        return result;
    }

    /**
    * Saves the configured source root. The provided content is separated into the source root object, the
    * properties map and the policy rule ids. A new source root is created if no id is given in the route
    * parameters, otherwise the source root is retrieved by id; if it is not found a ResourceNotFoundException
    * is thrown. The Global Routine ("-") and Kinetic Task sources cannot be renamed, which causes a
    * BadRequestException. The source root is then hydrated, its policy rules are reloaded from the ids and
    * the added and removed policy rules are recorded for logging. For a new source root the properties are
    * created from the consumer's configurable properties. The property values are then updated from the
    * properties map, the source root is saved, the changes are logged and the consumer configuration is
    * validated.
    * @param adapter The {@link TaskAdapter} instance for accessing the API
    * @param engine The {@link Engine} instance for the running task-core
    * @param encrypter The {@link StringEncrypter} instance for the running task-core
    * @param content The {@link SourceRoot} in a LinkedHashMap format for saving and hydrating the SourceRoot object
    * @param routeParameters The parameters passed in from the request
    * @return Returns a result map
    * @throws AdapterException
    * @throws BadRequestException
    * @throws ResourceNotFoundException
    */
    @SuppressWarnings("unchecked")
    public Map<String,Object> save(
        TaskAdapter adapter,
        Engine engine,
        StringEncrypter encrypter,
        Map<String,Object> content,
        Map<String,String> routeParameters
    ) throws AdapterException, BadRequestException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<>();
        // This is the same map as content. Removing "policyRules" and "properties" before
        // jsonHydrate leaves only source root fields to be hydrated, and the caller's map is
        // changed by it.
        Map<String,Object> sourceRootObject = content;
        // These values are cast unchecked from the parsed JSON body. The later contains and equals
        // calls compare them as Long values.
        List<Long> policyRuleIds = (List<Long>)content.remove("policyRules");
        Map<String,String> propertyMap = (Map<String,String>)sourceRootObject.remove("properties");
        // A missing ID route parameter means a new SourceRoot, which is the case for "POST /". A
        // non-numeric ID throws NumberFormatException.
        Long sourceRootId = routeParameters.get("ID") == null ? null : Long.valueOf(routeParameters.get("ID"));
        SourceRoot sourceRoot = sourceRootId == null ? new SourceRoot() : adapter.retrieveSourceRoot(sourceRootId);

        if(sourceRoot != null) {
            // The name is captured before jsonHydrate so the guard and the rename log compare
            // against the stored name, not the submitted one.
            String originalName = sourceRoot.getName();
            String newName = (String)sourceRootObject.get("name");

            // The "-" and "Kinetic Task" names are fixed. A missing or empty submitted name counts
            // as a change too. For example, original "Kinetic Task" with body name "" is rejected,
            // while body name "Kinetic Task" passes.
            if(("-".equals(originalName) || "Kinetic Task".equals(originalName)) &&
                    (StringUtils.isEmpty(newName) || !StringUtils.equals(originalName, newName))) {
                throw new BadRequestException("The "+originalName+" source name cannot be changed.");
            }

            // The rules are read before setPolicyRules replaces them, so the added/removed diff is
            // taken against the stored set.
            List<PolicyRule> existingPolicyRules = sourceRoot.getPolicyRules();
            List<PolicyRule> removedPolicyRules = new ArrayList<PolicyRule>();
            List<PolicyRule> addedPolicyRules = new ArrayList<PolicyRule>();
            Map<SourceRootProperty,String> updatedProperties = new LinkedHashMap<>();

            // Hydrate the source root object from the request body
            adapter.jsonHydrate(sourceRoot, sourceRootObject);

            // Reset the policy rules from the submitted ids
            sourceRoot.setPolicyRules(adapter.loadPolicyRules(policyRuleIds.toArray(new Long[0])));

            // Submitted ids missing from the stored rules are added, and stored rules missing from
            // the ids are removed. For example, stored {1,2} with submitted [2,3] gives added 3
            // and removed 1. Added rules are retrieved again only to log their names.
            for (Long policyRuleId : policyRuleIds) {
                boolean hasPolicyRule = false;
                for (PolicyRule existingPolicyRule : existingPolicyRules) {
                    if (existingPolicyRule.getId().equals(policyRuleId)) {
                        hasPolicyRule = true;
                        break;
                    }
                }
                if (!hasPolicyRule) {
                    addedPolicyRules.add(adapter.retrievePolicyRule(policyRuleId));
                }
            }

            for (PolicyRule existingPolicyRule : existingPolicyRules) {
                if (!policyRuleIds.contains(existingPolicyRule.getId())) {
                    removedPolicyRules.add(existingPolicyRule);
                }
            }

            // Only a new source with a type gets its properties built from the consumer's
            // configurable properties. Sensitive ones become "Encrypted" and the rest "Plaintext",
            // each starting with the configurable property's value.
            if(sourceRoot.getId() == null && StringUtils.isNotBlank(sourceRoot.getType())){
                // Fetch properties for new sourceroot entity.
                List<SourceRootProperty> sourceRootProperties = new ArrayList<SourceRootProperty>();
                List<ConfigurableProperty> configurableProperties = engine.getSourceConsumerConfigurableProperties(sourceRoot.getType());
                for(ConfigurableProperty configurableProperty : configurableProperties) {
                    SourceRootProperty sourceRootProperty = new SourceRootProperty();
                    sourceRootProperty.setSourceRoot(sourceRoot);
                    sourceRootProperty.setName(configurableProperty.getName());
                    sourceRootProperty.setDescription(configurableProperty.getDescription());
                    sourceRootProperty.setIsRequired(configurableProperty.isRequired());
                    if (configurableProperty.isSensitive()) {
                        sourceRootProperty.setType("Encrypted");
                        sourceRootProperty.setValue(configurableProperty.getValue(), encrypter);
                    } else {
                        sourceRootProperty.setType("Plaintext");
                        sourceRootProperty.setValue(configurableProperty.getValue());
                    }
                    sourceRootProperties.add(sourceRootProperty);
                }
                sourceRoot.setProperties(sourceRootProperties);
            }

            // Update the properties based on the entered values
            Map<String,String> properties = new LinkedHashMap<String,String>();
            // Empty strings are turned into null on both sides so that "" and an absent value
            // compare as unchanged. For example, old "" and new null is not a change.
            for (SourceRootProperty property : sourceRoot.getProperties()) {
                String oldValue = property.isEncrypted() ? property.getValue(encrypter) : property.getValue();
                if ("".equals(oldValue)) {
                    oldValue = null;
                }
                String newValue = propertyMap.get(property.getName());
                if ("".equals(newValue)) {
                    newValue = null;
                }

                // If the submitted properties do not contain this property then
                // set the property's value to the previous value, encrypting it
                // again if the property is encrypted.
                if (!propertyMap.containsKey(property.getName())) {
                    if (property.isEncrypted()) {
                        property.setValue(oldValue, encrypter);
                    } else {
                        property.setValue(oldValue);
                    }
                }
                // If the property value has been modified then set the new value,
                // encrypting it if the property is encrypted.
                // If the property value is not being modified and it is encrypted,
                // then reset it to the encrypted version of the decrypted value.
                else if (!StringUtils.equals(newValue, oldValue)) {
                    if (property.isEncrypted()) {
                        property.setValue(newValue, encrypter);
                        // Changes are recorded only for sources that already have an id, so
                        // creating a source logs no property changes. Encrypted properties record
                        // null as the original so the old value never reaches the log.
                        if (sourceRoot.getId() != null) {
                            updatedProperties.put(property, null);
                        }
                    } else {
                        property.setValue(newValue);
                        if (sourceRoot.getId() != null) {
                            updatedProperties.put(property, oldValue);
                        }
                    }
                } else if (property.isEncrypted()) {
                    property.setValue(oldValue, encrypter);
                }

                // Update the properties map with the updated value
                String propertyValue = property.isEncrypted() ? property.getValue(encrypter) : property.getValue();
                properties.put(property.getName(), propertyValue);
            }

            // Save the source root, any property changes, and any policy rules added
            adapter.saveSourceRoot(sourceRoot);
            // A null route id means the source was created here, not updated.
            logger.info("The \""+sourceRoot.getName()+"\" source was "+(sourceRootId == null ? "created" : "updated")+" by "+adapter.getIdentityId()+".");
            // Source root name has changed
            if (!StringUtils.isBlank(originalName) && !StringUtils.equals(sourceRoot.getName(), originalName)) {
                logger.info("The \""+sourceRoot.getName()+"\" source name was changed from \""+originalName+"\" to \""+sourceRoot.getName()+"\" by "+adapter.getIdentityId());
            }
            // Source root added to policy rules
            for (PolicyRule policyRule : addedPolicyRules) {
                logger.info("The \""+sourceRoot.getName()+"\" source was added to the \""+policyRule.getName()+"\" policy rule by "+adapter.getIdentityId());
            }
            // Source root removed from policy rules
            for (PolicyRule policyRule : removedPolicyRules) {
                logger.info("The \""+sourceRoot.getName()+"\" source was removed from the \""+policyRule.getName()+"\" policy rule by "+adapter.getIdentityId());
            }
            // Source root properties changed (must log data differently depending if is encrypted or not)
            for (Map.Entry<SourceRootProperty, String> updatedPropertyEntry : updatedProperties.entrySet()) {
                SourceRootProperty property = updatedPropertyEntry.getKey();
                String originalValue = updatedPropertyEntry.getValue();
                if (property.isEncrypted()) {
                    // For encrypted properties the original and new value should not be displayed
                    logger.info("The \""+sourceRoot.getName()+"\" source \""+property.getName()+"\" property was changed by "+adapter.getIdentityId()+".  Value not displayed because it is a sensitive property.");
                } else {
                    // Either value may print as "null" when it was empty, because empty values
                    // were normalised to null above.
                    logger.info("The \""+sourceRoot.getName()+"\" source \""+property.getName()+"\" property was changed from \""+originalValue+"\" to \""+property.getValue()+"\" by "+adapter.getIdentityId()+".");
                }
            }

            // Validation runs after saveSourceRoot. A failure therefore surfaces as a
            // BadRequestException (with the cause attached) once the changes have already been
            // passed to the adapter.
            try {
                SourceConsumer sourceConsumer = engine.configureSourceConsumer(sourceRoot, properties);
                sourceConsumer.validateConfiguration();
            } catch (SourceConsumer.ConfigurationValidationException e) {
                throw new BadRequestException("Failed to validate the \""+sourceRoot.getName()+"\" source of type \""+sourceRoot.getType()+"\".", e);
            }
        } else {
            throw new ResourceNotFoundException("Unable to retrieve the source with id #"+sourceRootId);
        }
        results.put("messageType","success");
        results.put("message","Saved source \""+sourceRoot.getName()+"\".");
        return results;
    }
}
