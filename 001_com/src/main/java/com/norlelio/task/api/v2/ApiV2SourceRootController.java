package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.SourceRootService;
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
 * This takes action information from the query string and builds response content.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ApiV2SourceRootController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2SourceRootController.class);

    public static final String RESOURCE_ROUTE = "/sources";
    
    // Local service references (cached for the duration of the request)
    private PolicyRuleService policyRuleService;
    private SourceRootService sourceRootService;
    private ApiV2SerializationService serializationService;
    // Each action fills this map and then renders it. Insertion order is kept, so the JSON keys
    // appear in the order they were put, for example messageType before message.
    private final Map<String, Object> response = new LinkedHashMap<>();

    /**
     * The main processing call, all requests start here. The individual actions
     * are executed based on the request submitted.
     *
     * @param request
     * @throws Exception
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Retrieve services
        this.policyRuleService = request.getPolicyRuleService();
        this.sourceRootService = request.getSourceRootService();
        this.serializationService = request.getApiV2SerializationService();

        // Evaluate KSL restrictions for this result
        List<String> reasonsForDenial = evaluateKsl(Consoles.SOURCES, request);

        // If denial reasons were returned, then throw an exception indicating
        // that the user is forbidden from accessing this resource
        if (reasonsForDenial.size() > 0) {
            // Access rules are evaluated before any route is matched, so no action runs when at
            // least one denial reason comes back. All reasons are joined with newlines into the
            // single forbidden message.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Execute the correct action based on the request.
        if (request.routeMatches("GET /sources")) {
            // Routes are tried in this order and the first match handles the request. A method and
            // path that match none of them end in the NotFoundException below.
            list(request);
        } else if (request.routeMatches("POST /sources")) {
            create(request);
        } else if (request.routeMatches("DELETE /sources/{NAME}")) {
            deactivate(request);
        } else if (request.routeMatches("GET /sources/{NAME}")) {
            show(request);
        } else if (request.routeMatches("PUT /sources/{ORIGINAL_NAME}")) {
            update(request);
        } else if (request.routeMatches("POST /sources/{NAME}/policyRules")) {
            addPolicyRule(request);
        } else if (request.routeMatches("DELETE /sources/{NAME}/policyRules/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            removePolicyRule(request);
        } else if (request.routeMatches("PUT /sources/{NAME}/validate")) {
            validate(request);
        } else {
            throw new NotFoundException("Unknown API call: "+request.getMethod()+" "+request.getRequestUri());
        }
    }

    /**
     * This creates a new source root.
     * 
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException 
     */
    private void create(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Creating source{}", getOriginatorInfo(request));
        // Create a new instance of source root
        SourceRoot sourceRoot = new SourceRoot();

        Map<String, Object> content = request.getBodyJsonContent();

        // Extract policy rules and properties from content sent in request.
        // These need to be removed from content object since it is passed into
        // jsonHydrate as just the serialized attributes.
        Map<String, Object> sourceRootObject = content;
        // Removing these keys changes the request body map in place. Afterwards only the plain
        // serialized attributes remain for jsonHydrate. A missing key leaves the variable null.
        List<Map<String, String>> policyRules = (List<Map<String, String>>) sourceRootObject
                .remove("policyRules");
        Map<String, String> propertyMap = (Map<String, String>) sourceRootObject
                .remove("properties");
        // The encrypter here comes from the global configuration. The deactivate action and the
        // policy rule actions use the request's encrypter instead.
        StringEncrypter encrypter = ConfigurationManager.getConfiguration().getEncrypter();

        // Set the serialized attributes.
        sourceRootService.jsonHydrate(sourceRoot, sourceRootObject);

        // Find Policy Rules and add to new instance
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();
        // With no policyRules key the new source gets an empty rule list. Any unknown type and
        // name pair fails the whole request before anything is created.
        if (policyRules != null) {
            for (Map<String, String> appliedPolicyRule : policyRules) {
                PolicyRule policyRule = policyRuleService.retrieve(appliedPolicyRule.get("type"), appliedPolicyRule.get("name"));
                if (policyRule == null) {
                    throw new BadRequestException("A policy rule named \"" + appliedPolicyRule.get("name") + "\" was not found.");
                }
                appliedPolicyRules.add(policyRule);
            }
        }
        sourceRoot.setPolicyRules(appliedPolicyRules);

        // Set source root properties based on defaults for the source root type.
        // Also set any provided values into the properties for the new source root.
        List<SourceRootProperty> sourceRootProperties = new ArrayList<>();
        // The type used here comes from jsonHydrate above, so hydration must run first. Only
        // configurable properties of that type are created, and other keys in the property map are
        // ignored.
        for (ConfigurableProperty configurableProperty : sourceRootService.getConfigurableProperties(sourceRoot.getType())) {
            SourceRootProperty sourceRootProperty = new SourceRootProperty();
            sourceRootProperty.setName(configurableProperty.getName());
            sourceRootProperty.setDescription(configurableProperty.getDescription());
            sourceRootProperty.setIsRequired(configurableProperty.isRequired());
            sourceRootProperty.setType(configurableProperty.isSensitive() ? "Encrypted" : "Plaintext");

            // If a value was provided for this property then use it. Otherwise
            // set up a default value.
            if (propertyMap != null && propertyMap.containsKey(configurableProperty.getName())) {
                if (configurableProperty.isSensitive()) {
                    sourceRootProperty.setValue(propertyMap.get(configurableProperty.getName()), encrypter);
                } else {
                    sourceRootProperty.setValue(propertyMap.get(configurableProperty.getName()));
                }
            } else {
                if (configurableProperty.isSensitive()) {
                    sourceRootProperty.setValue("", encrypter);
                } else {
                    sourceRootProperty.setValue("");
                }
            }

            sourceRootProperties.add(sourceRootProperty);
        }
        // Set the source root properties onto the new instance.
        sourceRoot.setProperties(sourceRootProperties);

        // Create source root, generate audits, and render results.
        sourceRootService.create(sourceRoot);
        LOGGER.info("{API v2} Created the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));

        // Add messages to response
        response.put("messageType", "success");
        response.put("message", "Created source \"" + sourceRoot.getName() + "\"");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Created the \"{}\" source in ({}ms)", sourceRoot.getName(), elapsed);

        // A successful create responds with status 200.
        request.renderJson(200, response);
    }


    // Deactivates the source named in the route. An unknown name raises ResourceNotFoundException.
    private void deactivate(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        String name = request.getRouteParameter("NAME");
        LOGGER.info("{API v2} Deactivating the \"{}\" source{}", name, getOriginatorInfo(request));
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the source with name \"" + name + "\"");
        }

        // Initialize and encrypt properties for auditing
        List<SourceRootProperty> existingProperties = sourceRoot.getProperties();
        StringEncrypter encrypter = request.getEncrypter();
        // Each encrypted value is read with the encrypter and written back with the same
        // encrypter. Plaintext properties are left as they are.
        existingProperties.stream().forEach(sourceRootProperty -> {
            if (sourceRootProperty.isEncrypted()) {
                sourceRootProperty.setValue(sourceRootProperty.getValue(encrypter), encrypter);
            }
        });
        sourceRoot.setProperties(existingProperties);

        sourceRootService.deactivate(sourceRoot);

        // Add messages to response
        response.put("messageType", "success");
        response.put("message", "Deactivated source \"" + sourceRoot.getName() + "\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deactivated the \"{}\" source in ({}ms)", sourceRoot.getName(), elapsed);

        request.renderJson(200, response);
    }

    /**
     * 
     * This retrieved a list of configured sources.
     * 
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException 
     */
    private void list(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        long start = System.currentTimeMillis();
        LOGGER.debug("{API v2} Retrieving sources{})", getOriginatorInfo(request));
        final Integer defaultLimit = 100;
        final Integer defaultOffset = 0;
        Integer limit = defaultLimit;
        Integer offset = defaultOffset;
        List<Clause> kqlClauses = new ArrayList<>();
        List<Expression> searchExpressions = new ArrayList<Expression>();
        // The source named "-" is always excluded from the listing.
        searchExpressions.add(SourceRoot.NAME.notEqualTo("-"));
        kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));

        // An absent parameter keeps the default. Text that Integer.parseInt cannot read is
        // answered with BadRequestException.
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("The limit parameter must be a positive whole number", nfe);
            }
        }

        // The limit clause is always added, so a request without a limit parameter is capped at
        // 100 records.
        kqlClauses.add(Clause.limit(limit));

        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("The offset parameter must be a positive whole number", nfe);
            }
            // The offset clause is added only when the parameter is given. The response still
            // reports offset 0 by default.
            kqlClauses.add(Clause.offset(offset));
        }

        long queryStart = System.currentTimeMillis();
        RecordList<SourceRoot> sourceRoots = sourceRootService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved sources ({}ms)", queryElapsed);

        // Add records and pagination details to response.
        response.put("count", sourceRoots.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The include parameter is passed through as is and may be null.
        response.put("sourceRoots", serializationService.toJsonObject(sourceRoots, request.getEngine(), request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized sources in ({}ms)", elapsed);

        // Render the results.
        request.renderJson(200, response);

    }

    /**
     * This retrieved information for details about a source root.
     *
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        String name = request.getRouteParameter("NAME");
        LOGGER.info("{API v2} Retrieving the \"{}\" source{}", name, getOriginatorInfo(request));
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the source with name \"" + name + "\"");
        }

        // Add serialized source root to the response.
        response.putAll(serializationService.toJsonObject(sourceRoot, request.getEngine(), request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved the \"" + sourceRoot.getName() + "\" source ({}ms)", elapsed);

        // Render the results.
        request.renderJson(200, response);
    }

    /**
     * This updates the specified source root.
     * 
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException 
     */
    private void update(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        String originalName = request.getRouteParameter("ORIGINAL_NAME");
        LOGGER.info("{API v2} Updating the \"{}\" source{}", originalName, getOriginatorInfo(request));
        // Retrieve source root by name and raise an error if not found
        SourceRoot sourceRoot = sourceRootService.retrieve(originalName);
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + originalName + "\" was not found");
        }

        Map<String, Object> content = request.getBodyJsonContent();

        // Extract policy rules and properties from content sent in request.
        // These need to be removed from content object since it is passed into
        // jsonHydrate as just the serialized attributes.
        Map<String, Object> sourceRootObject = content;
        List<Map<String, String>> policyRules = (List<Map<String, String>>) sourceRootObject
                .remove("policyRules");
        Map<String, String> propertyMap = (Map<String, String>) sourceRootObject
                .remove("properties");
        StringEncrypter encrypter = ConfigurationManager.getConfiguration().getEncrypter();

        // Validate whether the name of the sourceRoot is able to be updated
        if (sourceRootObject.containsKey("name")) {
            String newName = (String) sourceRootObject.get("name");

            if (("-".equals(originalName) || "Kinetic Task".equals(originalName)) &&
                !StringUtils.equals(originalName, newName)) {
                throw new BadRequestException("The " + originalName + " source name cannot be changed.");
            }
        }

        // Find Policy Rules that are not currently associated and add to audit arrays.
        List<PolicyRule> existingPolicyRules = sourceRoot.getPolicyRules() ;
        List<PolicyRule> removedPolicyRules = new ArrayList<>();
        List<PolicyRule> addedPolicyRules = new ArrayList<>();

        // Extract the map and list to store audits
        Map<String, SourceRootProperty> existingPropertiesMap = sourceRoot.getPropertiesMap();
        Map<SourceRootProperty, String> updatedProperties = new LinkedHashMap<>();

        // Set the serialized attributes.
        sourceRootService.jsonHydrate(sourceRoot, sourceRootObject);

        // Find Policy Rules and add to new instance
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();
        // Without a policyRules key the existing rules are kept, and both the added and removed
        // lists stay empty. An empty list removes every rule.
        if (policyRules == null) {
            appliedPolicyRules = existingPolicyRules;
        } else {
            for (Map<String, String> appliedPolicyRule : policyRules) {
                PolicyRule policyRule = policyRuleService.retrieve(appliedPolicyRule.get("type"),
                                appliedPolicyRule.get("name"));
                if (policyRule == null) {
                    throw new BadRequestException("A policy rule named \"" + appliedPolicyRule.get("name") + "\" was not found.");
                }
                appliedPolicyRules.add(policyRule);
            }
        }
        sourceRoot.setPolicyRules(appliedPolicyRules);

        // Add any new policy rules
        for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
            boolean hasPolicyRule = false;
            for (PolicyRule existingPolicyRule : existingPolicyRules) {
                if (existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    hasPolicyRule = true;
                    break;
                }
            }
            if (!hasPolicyRule) {
                addedPolicyRules.add(appliedPolicyRule);
            }
        }

        // Remove any removed policy rules
        for (PolicyRule existingPolicyRule : existingPolicyRules) {
            boolean hasPolicyRule = false;
            for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
                if (existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    hasPolicyRule = true;
                    break;
                }
            }
            if (!hasPolicyRule) {
                removedPolicyRules.add(existingPolicyRule);
            }
        }

        // Without a properties key every stored property is kept. Encrypted values are set again
        // through the encrypter, and no property audit entries are produced.
        if (propertyMap == null) {
            // If the property map is null then encrypt all encrypted properties for
            // the audit trail.
            existingPropertiesMap.values().stream().forEach(sourceRootProperty -> {
                if (sourceRootProperty.isEncrypted()) {
                    sourceRootProperty.setValue(sourceRootProperty.getValue(encrypter), encrypter);
                }
            });
            // Set the source root properties on to the instance.
            sourceRoot.setProperties(new ArrayList<>(existingPropertiesMap.values()));
        } else {
            // Loop through all configurable properties and determine if each should be marked
            // as updated and then set the properties onto the sourceroot.
            List<SourceRootProperty> appliedProperties = new ArrayList<>();
            // Properties are rebuilt only from the configurable properties of the source type. A
            // stored property that is not in that list is left out of the result, and submitted
            // keys outside the list are ignored.
            for (ConfigurableProperty configurableProperty : sourceRootService.getConfigurableProperties(sourceRoot.getType())) {
                String name = configurableProperty.getName();
                String type = configurableProperty.isSensitive() ? "Encrypted" : "Plaintext";
                String oldValue = null;
                String newValue = null;
                SourceRootProperty property = existingPropertiesMap.get(name);

                // Determine the old value by decrypting the previous value (if sensitive).
                if (property != null) {
                    oldValue = property.isEncrypted() ? property.getValue(encrypter) : property.getValue();
                    // Empty strings are normalized to null so that "" and an absent value compare
                    // equal. A stored "" and a submitted "" both become null, and no audit entry
                    // is made.
                    if("".equals(oldValue)) {
                        oldValue = null;
                    }
                } else {
                    // A configurable property with no stored counterpart is created here with a
                    // null value. Its type is taken from the property's sensitivity.
                    property = new SourceRootProperty(sourceRoot, name, oldValue, type, configurableProperty.isRequired(), encrypter);
                }

                // Determine the new value by pulling it from the propertyMap.
                if (propertyMap.containsKey(name)) {
                    newValue = propertyMap.get(name);
                    if("".equals(newValue)) {
                        newValue = null;
                    }
                    // Whether to encrypt follows the property's own encrypted flag. For a stored
                    // property that flag reflects how it was saved. For a new property it follows
                    // the current sensitivity setting.
                    if (property.isEncrypted()) {
                        property.setValue(newValue, encrypter);
                    } else {
                        property.setValue(newValue);
                    }

                    // If the values are different, and this isn't a new source root then construct
                    // an audit item. If it is new then this will be handled by audit on create.
                    // The audit is different based on whether the value was encrypted.
                    if (!StringUtils.equals(newValue, oldValue)) {
                        if (property.isEncrypted()) {
                            if (sourceRoot.getId() != null) {
                                updatedProperties.put(property, null);
                            }
                        } else {
                            if (sourceRoot.getId() != null) {
                                updatedProperties.put(property, oldValue);
                            }
                        }
                    }
                } else {
                    if ( property.isEncrypted()) {
                        property.setValue(oldValue, encrypter);
                    } else {
                        property.setValue(oldValue);
                    }
                }

                // Set the configured properties back on the sourceroot.
                appliedProperties.add(property);
            }
            sourceRoot.setProperties(appliedProperties);
        }

        // Update source root
        sourceRootService.update(sourceRoot, originalName, updatedProperties, addedPolicyRules, removedPolicyRules);

        response.put("messageType", "success");
        response.put("message", "Updated source \"" + sourceRoot.getName() + "\"");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Updated the \"{}\" source ({}ms)", sourceRoot.getName(), elapsed);

        request.renderJson(200, response);
    }

    /**
     * Adds the specified policy rule to the source.
     *
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ParseException
     * @throws ResourceNotFoundException
     * @throws NotFoundException
     */
    public void addPolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, ResourceNotFoundException, NotFoundException {
        String name = request.getRouteParameter("NAME");
        // Retrieve source root by name and raise an error if not found.
        SourceRoot sourceRoot = sourceRootService.retrieve(name);
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + name + "\" was not found");
        }

        // Retrieve the policy rule type and name from the inbound content.
        Map<String, Object> content = request.getBodyJsonContent();
        String policyRuleType = (String) content.get("type");
        String policyRuleName = (String) content.get("name");

        // If targeted policy rule already exists send back success and don't
        // perform any additional processing
        boolean foundPolicyRule = false;
        List<PolicyRule> policyRules = sourceRoot.getPolicyRules();
        for (PolicyRule policyRule : policyRules) {
            if (policyRule.getType().equals(policyRuleType) &&
                    policyRule.getName().equals(policyRuleName)) {
                foundPolicyRule = true;
                break;
            }
        }
        if (foundPolicyRule) {
            response.put("messageType", "success");
            response.put("message", "Source \"" + sourceRoot.getName() + "\" already contains the policy rule named \"" + policyRuleName + "\" for the \"" + policyRuleType + "\" type.");
            request.renderJson(200, response);
        } else {
            PolicyRule addedPolicyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
            if (addedPolicyRule == null) {
                // A type and name pair that names no policy rule is answered with
                // NotFoundException.
                throw new NotFoundException("Source \"" + name + "\" does not contain a policy rule named \"" + policyRuleName + "\" for the \"" + policyRuleType + "\" type.");
            } else {
                // The list returned by getPolicyRules is changed in place and then set back on the
                // source.
                policyRules.add(addedPolicyRule);
                sourceRoot.setPolicyRules(policyRules);

                List<PolicyRule> addedPolicyRules = new ArrayList<>();
                addedPolicyRules.add(addedPolicyRule);

                // Decrypt all existing properties for update going forward
                for (SourceRootProperty property : sourceRoot.getProperties()) {
                    String oldValue = property.isEncrypted() ? property.getValue(request.getEncrypter()) : property.getValue();
                    if("".equals(oldValue)) {
                        oldValue = null;
                    }
                    if (property.isEncrypted()) {
                        property.setValue(oldValue, request.getEncrypter());
                    } else {
                        property.setValue(oldValue);
                    }
                }

                // Update the source
                sourceRootService.update(sourceRoot, sourceRoot.getName(), new LinkedHashMap<SourceRootProperty,String>(), addedPolicyRules, new ArrayList<>());

                LOGGER.info("{API v2} Added the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule to the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));

                response.put("messageType", "success");
                response.put("message", "Added the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule to the \"" + sourceRoot.getName() + "\" source");
                request.renderJson(200, response);
            }
        }
    }

    /**
     * This removes the specified policy rule from the specified source root.
     * 
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ParseException 
     * @throws ResourceNotFoundException
     */
    public void removePolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, ResourceNotFoundException {
        // Retrieve source root by name and raise an error if not found.
        String name = request.getRouteParameter("NAME");
        SourceRoot sourceRoot = sourceRootService.retrieve(name);
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + name + "\" was not found");
        }

        // Set up policy rule detail variables
        String policyRuleType = request.getRouteParameter("POLICY_RULE_TYPE");
        String policyRuleName = request.getRouteParameter("POLICY_RULE_NAME");

        // If policy rule isn't associated then return success and don't process the removal for audit
        List<PolicyRule> policyRules = sourceRoot.getPolicyRules();
        PolicyRule removedPolicyRule = null;
        for (PolicyRule policyRule : policyRules) {
            if (policyRule.getType().equals(policyRuleType) &&
                    policyRule.getName().equals(policyRuleName)) {
                removedPolicyRule = policyRule;
                break;
            }
        }
        // Removing a rule that is not associated succeeds with status 200, and no update or audit
        // takes place.
        if (removedPolicyRule == null) {
            response.put("messageType", "success");
            response.put("message", "Source \"" + sourceRoot.getName() + "\" does not contain a policy rule named \"" + policyRuleName + "\" for the \"" + policyRuleType + "\" type.");
            request.renderJson(200, response);
        } else {
            // The rule object found above is removed from the source's own list, which is then set
            // back on the source.
            policyRules.remove(removedPolicyRule);
            sourceRoot.setPolicyRules(policyRules);

            List<PolicyRule> removedPolicyRules = new ArrayList<>();
            removedPolicyRules.add(removedPolicyRule);

            // Decrypt all existing properties for update going forward
            for (SourceRootProperty property : sourceRoot.getProperties()) {
                String oldValue = property.isEncrypted() ? property.getValue(request.getEncrypter()) : property.getValue();
                if("".equals(oldValue)) {
                    oldValue = null;
                }
                if (property.isEncrypted()) {
                    property.setValue(oldValue, request.getEncrypter());
                } else {
                    property.setValue(oldValue);
                }
            }

            // Perform the update
            sourceRootService.update(sourceRoot, sourceRoot.getName(),
                    new LinkedHashMap<SourceRootProperty,String>(),
                    new ArrayList<>(), removedPolicyRules);

            LOGGER.info("{API v2} Removed the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule from the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));

            response.put("messageType", "success");
            response.put("message", "Removed the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule from the \"" + sourceRoot.getName() + "\" source");

            request.renderJson(200, response);
        }
    }

    /**
     * This validates the specified source root.
     * 
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void validate(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException {
        long start = System.currentTimeMillis();
        String name = request.getRouteParameter("NAME");
        LOGGER.info("{API v2} Validating \"{}\" source{}", name, getOriginatorInfo(request));
        // Retrieve source root by name and raise an error if not found.
        SourceRoot sourceRoot = sourceRootService.retrieve(name);
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + name + "\" was not found");
        }

        // Only a configuration validation failure becomes a BadRequestException, carrying the
        // "invalid_source" code. Any other exception from validate propagates unchanged.
        try {
            sourceRootService.validate(sourceRoot);
            response.put("messageType", "success");
            response.put("message", "Source \""+sourceRoot.getName()+"\" successful validation");

            long elapsed = System.currentTimeMillis() - start;
            LOGGER.debug("{API v2} Validated \"{}\" source ({}ms)", sourceRoot.getName(), elapsed);

            request.renderJson(200, response);
        } catch (SourceConsumer.ConfigurationValidationException e) {
            long elapsed = System.currentTimeMillis() - start;
            // The failure is logged at info level with the exception attached, and then rethrown
            // as a bad request.
            LOGGER.info("{API v2} Failed to validate source \"" + sourceRoot.getName() + "\" ({}ms)", elapsed, e);
            throw new BadRequestException("Source \""+sourceRoot.getName()+"\" source failed validation: "+e.getMessage(), e, "invalid_source");
        }
    }

}
