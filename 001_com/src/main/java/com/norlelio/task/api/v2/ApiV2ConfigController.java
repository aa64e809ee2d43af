package com.norlelio.task.api.v2;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.services.ConfigService;
import com.norlelio.task.services.EncryptionKeyRotationService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Serves the /config routes. Every request must pass the Setup console policy check before any
 * route is matched. Each handler adds its keys to the shared response map and renders it once.
 */
public class ApiV2ConfigController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2ConfigController.class);

    public static final String RESOURCE_ROUTE = "/config";
    private ConfigService configService;
    private PolicyRuleService policyRuleService;
    private ApiV2SerializationService serializationService;
    /**
     * Handlers add their keys to this map and render the whole map. This class never clears it, so
     * it holds only one handler's output only while the instance is fresh.
     */
    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // The services are taken from each incoming request rather than at construction, so a
        // handler always works with the services of the request being processed.
        serializationService = request.getApiV2SerializationService();
        configService = request.getConfigService();
        policyRuleService = request.getPolicyRuleService();
        
        // Evaluate the KSL policy rules using the Setup console.
        List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
        
        // If the Setup console is not allowed, throw an error.
        if (reasonsForDenial.size() > 0) {
            // The check runs before routing. A denied caller therefore gets 403 even for a path
            // that would otherwise be 404. Each denial reason becomes one line of the message.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        
        // GET /config/auth
        // Downloads the authentication properties.
        if (request.routeMatches("GET " + RESOURCE_ROUTE + "/auth")) {
            getAuthProperties(request);
        }

        // PUT /config/auth
        // Updates the authentication properties.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/auth")) {
            updateAuthProperties(request);
        }
        // GET /config/db
        // Downloads the database properties.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/db")) {
            getDbProperties(request);
        }
        
        // PUT /config/db
        // Updates the database properties.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/db")) {
            updateDbProperties(request);
        }
        
        // GET /config/engine
        // Downloads the engine properties.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/engine")) {
            getEngineProperties(request);
        }

        // PUT /config/engine
        // Updates the engine properties.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/engine")) {
            updateEngineProperties(request);
        }

        // GET /config/identityStore
        // Downloads the identityStore properties.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/identityStore")) {
            getIdStoreProperties(request);
        }
        
        // PUT /config/identityStore
        // Updates the identityStore properties.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/identityStore")) {
            updateIdStoreProperties(request);
        }
        // GET /config/license
        // Deprecated; returns empty license information.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/license")) {
            getLicense(request);
        }
        
        // DELETE /config/license
        // Deprecated; only reports success.
        else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/license")) {
            removeLicense(request);
        }
        
        // POST /config/license
        // Deprecated; only reports success.
        else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/license")) {
            updateLicense(request);
        }
        
        // GET /config/server
        // Downloads the server properties.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/server")) {
            getServerProperties(request);
        }
        
        // PUT /config/server
        // Updates the server properties.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/server")) {
            updateServerProperties(request);
        }

        // GET /config/session
        // Downloads the session properties.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/session")) {
            getSessionProperties(request);
        }

        // PUT /config/session
        // Updates the session properties.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/session")) {
            updateSessionProperties(request);
        }
        
        // GET /config/systemPolicyRule
        // Downloads the system default policy rule.
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/systemPolicyRule")) {
            getSystemPolicyRule(request);
        }
        
        // PUT /config/systemPolicyRule
        // Updates the system default policy rule.
        else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/systemPolicyRule")) {
            updateSystemPolicyRule(request);
        }
        
        // POST /config/rotateEncryptionKeys
        // Rotates the current encryption key for saved properties.
        else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/rotateEncryptionKeys")) {
            rotateEncryptionKeys(request);
        }
        
        // No matching routes.
        else {
            // This is also reached when a known path is sent with another method, such as DELETE
            // /config/auth.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }
    
    private void getAuthProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the authentication properties.
        Map<String, Object> properties = configService.getAuthentication();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved authentication properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateAuthProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, BadRequestException {
        
        // Get the request content.
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Check for the required content properties.
        List<String> missingRequiredProperties = new ArrayList<>();
        
        // Both keys are checked before failing, so one error can name every missing key. For
        // example: "The 'authenticator', 'properties' content properties are required". Only key
        // presence is tested; a key sent with a null value passes.
        if (!content.containsKey("authenticator")) {
            missingRequiredProperties.add("authenticator");
        }
        if (!content.containsKey("properties")) {
            missingRequiredProperties.add("properties");
        }
        if (!missingRequiredProperties.isEmpty()) {
            // Each name is wrapped in single quotes and joined with ", ". One missing key gives
            // the singular wording, two give the plural.
            String names = StringUtils.join(missingRequiredProperties.stream().map(property -> String.format("'%s'",property)).collect(Collectors.toList()), ", ");
            if (missingRequiredProperties.size() == 1) {
                throw new IllegalArgumentException(String.format("The %s content property is required", names));
            }
            throw new IllegalArgumentException(String.format("The %s content properties are required", names));
        }
        
        // A non-string "authenticator" value raises ClassCastException here.
        String authenticatorClass = (String)content.get("authenticator");

        // The cast checks only that the value is a map. Its entry types are not verified at this
        // point, because generic types are erased at runtime.
        Map<String,String> properties = (Map<String,String>)content.get("properties");
        
        // Update the authentication properties.
        configService.updateAuthentication(request.getIdentity(), authenticatorClass, properties);
        
        // Log the action.
        LOGGER.info("{API v2} Updated authentication properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated authentication properties.");
        request.renderJson(200, response);
    }
    
    private void getDbProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the database properties.
        Map<String, Object> properties = configService.getDatabase();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved database properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateDbProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, BadRequestException {
        
        // Get the request content.
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Update the database properties.
        configService.updateDatabase(content);
        
        // Log the action.
        LOGGER.info("{API v2} Updated database properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated database properties and reloaded the application.");
        request.renderJson(200, response);
    }
    
    private void getEngineProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the engine properties.
        Map<String, Object> properties = configService.getEngine();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved task engine properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateEngineProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {

        // Get the request content.
        // The engine properties should be cast as strings, so iterate over object to do so.
        Map<String, Object> requestContent = request.getBodyJsonContent();
        // JSON numbers and booleans are turned into strings, so 30 becomes "30" and true becomes
        // "true". Null values stay null. The linked map keeps the keys in request order.
        Map<String, String> content = requestContent.entrySet().stream().collect(CollectionUtils.toLinkedHashMap(Map.Entry::getKey, entry -> entry.getValue() == null ? null : entry.getValue().toString()));
        
        // Update the engine properties.
        configService.updateEngine(request.getIdentity(), content);
        
        // Log the action.
        LOGGER.info("{API v2} Updated task engine properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated engine properties and reloaded the application.");
        request.renderJson(200, response);
    }

    private void getIdStoreProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the identityStore properties.
        Map<String, Object> properties = configService.getIdentityStore();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved identity store properties" + getOriginatorInfo(request));
               
        // Render the response.
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateIdStoreProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        
        // Get the request content.
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Check for the required content properties.
        List<String> missingRequiredProperties = new ArrayList<>();
        
        // The key "Identity Store" contains a space and must match exactly as sent.
        if (!content.containsKey("Identity Store")) {
            missingRequiredProperties.add("Identity Store");
        }
        if (!content.containsKey("properties")) {
            missingRequiredProperties.add("properties");
        }
        if (!missingRequiredProperties.isEmpty()) {
            String names = StringUtils.join(missingRequiredProperties.stream().map(property -> String.format("'%s'",property)).collect(Collectors.toList()), ", ");
            if (missingRequiredProperties.size() == 1) {
                throw new IllegalArgumentException(String.format("The %s content property is required", names));
            }
            throw new IllegalArgumentException(String.format("The %s content properties are required", names));
        }
        
        // A non-string "Identity Store" value raises ClassCastException here.
        String identityStore = (String)content.get("Identity Store");
        Map<String,String> properties = (Map<String,String>)content.get("properties");
        
        // Update the identityStore properties.
        configService.updateIdentityStore(request.getIdentity(), identityStore, properties);
        
        // Log the action.
        LOGGER.info("{API v2} Updated identity store properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated identity store properties.");
        request.renderJson(200, response);
    }
   
    /**
     * Always returns the same empty shape: null text, an empty attribute list and null
     * licenseContent. No license is read.
     */
    private void getLicense(TaskActionRequest request) throws AdapterException, AuthenticatorException {

        // Log the action.
        LOGGER.info("{API v2} DEPRECATED - Retrieved application license" + getOriginatorInfo(request));
        
        // Render the response.
        LinkedHashMap<String, Object> results = new LinkedHashMap<>();
        results.put("text", null);
        results.put("attributes", new ArrayList<>());
        results.put("licenseContent", null);
        
        response.putAll(results);
        request.renderJson(200, response);
        
    }
    
    /**
     * Only logs and reports success; nothing is removed.
     */
    private void removeLicense(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {

        // Log the action.
        LOGGER.info("{API v2} DEPRECATED - Removed application license" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Removed the application license.");
        request.renderJson(200, response);
    }
    
    /**
     * Only logs and reports success. The request body is never read.
     */
    private void updateLicense(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        
        // Log the action.
        LOGGER.info("{API v2} DEPRECATED - Updated application license" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated application license.");
        request.renderJson(200, response);
    }
    
    private void getServerProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the server properties.
        Map<String, String> properties = configService.getServer();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved server properties" + getOriginatorInfo(request));
               
        // Render the response.
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateServerProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        
        // Get the request content.
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Update the configured server properties.
        Map<String, String> serverPropertyValues = new LinkedHashMap<>();
        // Each value is cast, not converted. A JSON number or boolean raises ClassCastException
        // here, unlike the engine update, which uses toString. Null values pass through as null.
        for (Map.Entry<String,Object> property : content.entrySet()) {
            serverPropertyValues.put(property.getKey(), (String)property.getValue());
        }
        configService.updateServer(request.getIdentity(), serverPropertyValues);

        // Log the action.
        LOGGER.info("{API v2} Updated server properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated server properties.");
        request.renderJson(200, response);
    }

    private void getSystemPolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the system default policy rule.
        PolicyRule systemDefaultPolicyRule = request.getTaskAdapter().retrievePolicyRule(PolicyRule.TYPE.equalTo("System Default"));
        
        // Serialize the policy rule.
        response.putAll(serializationService.toJsonObject(systemDefaultPolicyRule, request.getParameter("include")));
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved system policy rule" + getOriginatorInfo(request));
        
        // Render the response.
        request.renderJson(
            200,
            response
        );
    }
    
    private void updateSystemPolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        
        // Get the request content.
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Get the requested system default rule name.
        String name = (String)content.get("name");
        
        // Reject names that are not system default rules.
        if (!PolicyRule.SystemDefault.getValues().contains(name)) {
            // Only names listed in PolicyRule.SystemDefault are accepted. The rejected value is
            // quoted in the message.
            throw new BadRequestException("Invalid value selected for system default policy rule \"" + name + "\".");
        }
        
        // Update the system default policy rule.
        PolicyRule policyRule = request.getTaskAdapter().retrievePolicyRule(PolicyRule.TYPE.equalTo("System Default"));
        policyRule.setName(name);
        policyRule.setRule(PolicyRule.SystemDefault.RULES.get(name));
        policyRule.setMessage(PolicyRule.SystemDefault.MESSAGES.get(name));
        request.getTaskAdapter().savePolicyRule(policyRule);
        LOGGER.info("{API v2} Updated system policy rule" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated the system policy rule.");
        request.renderJson(200, response);
    }
    
    private void getSessionProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the session properties.
        response.put("timeout", configService.getSessionTimeout());
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved session properties" + getOriginatorInfo(request));
               
        // Render the response.
        request.renderJson(200, response);
    }
    
    private void updateSessionProperties(TaskActionRequest request) throws Exception {
        // Get the request content.
        Map<String, Object> content = request.getBodyJsonContent();
        
        // Update the session timeout.
        configService.updateSessionTimeout(request.getIdentity(), (String)content.get("timeout"));

        // Log the action.
        LOGGER.info("{API v2} Updated session properties" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        response.put("message", "Updated the session timeout.");
        request.renderJson(200, response);
    }
    
    private void rotateEncryptionKeys(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Only the presence of the parameter matters, not its value. For example, ?simulate=false
        // still simulates.
        boolean simulate = request.getParameters().containsKey("simulate");
        
        if (simulate) {
            LOGGER.info("{API v2} Request received to simulate rotatating the encryption key");   
        }
        else {
            LOGGER.info("{API v2} Request received to rotate the encryption key");
        }
        
        // Rotate the encryption key (or, if simulating, report what would be
        // affected).
        EncryptionKeyRotationService service = request.getEncryptionKeyRotationService();
        Map<String,Object> results = service.rotateEncryptionKeys(request.getEncrypter(), simulate);
        
        // Render the response.
        response.putAll(results);
        request.renderJson(200, response);
        
        // This is logged for simulated runs as well, after the response has been rendered.
        LOGGER.info("{API v2} Encryption key rotation complete");
    }
}
