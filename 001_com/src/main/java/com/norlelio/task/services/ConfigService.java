package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.config.PropertyManager;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.ApplicationProperties;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.config.ServerProperties;
import com.norlelio.task.web.TaskActionRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that reads and updates the configuration of the application: the
 * authenticator, identity store, server, engine and session properties and the
 * database connection.
 */
public class ConfigService {
    private static final Logger LOGGER = LogManager.getLogger(ConfigService.class);
    private static final String PASSWORD = "hibernate.connection.password";

    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public ConfigService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }

    /**
     * @return the authenticator class ("authenticator") and its configurable properties ("properties")
     */
    public Map<String,Object> getAuthentication() {
        Configuration configuration = request.getConfiguration();
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("authenticator", configuration.getServerProperty(ServerProperties.AUTHENTICATOR));
        result.put("properties", configuration.getAuthenticatorConfigurableProperties().toJsonObject());
        return result;
    }

    /**
     * @return the database connection properties, without the password
     */
    public Map<String,Object> getDatabase() {
        Map<String,Object> result = new LinkedHashMap<>(request.getConfiguration().getAdapterProperties());
        result.remove(PASSWORD);
        return result;
    }

    /**
     * @return the engine property values by name
     */
    public Map<String,Object> getEngine() {
        return new LinkedHashMap<>(request.getConfiguration().getEngineProperties());
    }

    /**
     * @return the identity store class ("Identity Store") and its configurable properties ("properties")
     */
    public Map<String,Object> getIdentityStore() {
        Configuration configuration = request.getConfiguration();
        Map<String,Object> result = new LinkedHashMap<>();
        result.put(ServerProperties.IDENTITY_STORE, configuration.getServerProperty(ServerProperties.IDENTITY_STORE));
        result.put("properties", configuration.getIdentityStoreConfigurableProperties().toJsonObject());
        return result;
    }

    /**
     * @return the server property values by name
     */
    public Map<String,String> getServer() {
        return request.getConfiguration().getServerProperties();
    }

    /**
     * @return the session timeout in minutes
     */
    public String getSessionTimeout() {
        return request.getConfiguration().getApplicationProperties().get(ApplicationProperties.SESSION_TIMEOUT);
    }

    /**
     * Sets the authenticator and its property values.
     * @param identity the identity making the change
     * @param authenticatorClass the authenticator class name
     * @param properties the authenticator property values
     * @throws AdapterException if the change is invalid or cannot be saved
     * @throws BadRequestException if the authenticator class is unknown
     */
    public void updateAuthentication(Identity identity, String authenticatorClass, Map<String,String> properties)
            throws AdapterException, BadRequestException {
        Map<String,String> serverProperties = Collections.singletonMap(ServerProperties.AUTHENTICATOR, authenticatorClass);
        update(() -> ConfigurationManager.updateAuthenticationProperties(
            identity, serverProperties, valuesOrEmpty(properties), Collections.emptyMap()));
    }

    /**
     * Sets the engine property values.
     * @param identity the identity making the change
     * @param properties the engine property values
     * @throws AdapterException if the change is invalid or cannot be saved
     * @throws BadRequestException never thrown for engine properties
     */
    public void updateEngine(Identity identity, Map<String,String> properties) throws AdapterException, BadRequestException {
        update(() -> ConfigurationManager.updateEngineProperties(identity, properties));
    }

    /**
     * Sets the identity store and its property values.
     * @param identity the identity making the change
     * @param identityStore the identity store class name
     * @param properties the identity store property values
     * @throws AdapterException if the change is invalid or cannot be saved
     * @throws BadRequestException if the identity store class is unknown
     */
    public void updateIdentityStore(Identity identity, String identityStore, Map<String,String> properties)
            throws AdapterException, BadRequestException {
        Map<String,String> serverProperties = Collections.singletonMap(ServerProperties.IDENTITY_STORE, identityStore);
        update(() -> ConfigurationManager.updateAuthenticationProperties(
            identity, serverProperties, Collections.emptyMap(), valuesOrEmpty(properties)));
    }

    /**
     * Sets server property values.
     * @param identity the identity making the change
     * @param serverPropertyValues the server property values
     * @throws AdapterException if the change is invalid or cannot be saved
     * @throws BadRequestException if a class named by a value is unknown
     */
    public void updateServer(Identity identity, Map<String,String> serverPropertyValues) throws AdapterException, BadRequestException {
        update(() -> ConfigurationManager.updateServerProperties(identity, serverPropertyValues));
    }

    /**
     * Sets the session timeout.
     * @param identity the identity making the change
     * @param value the timeout in minutes
     * @throws AdapterException if the value is invalid or cannot be saved
     * @throws BadRequestException never thrown for the session timeout
     */
    public void updateSessionTimeout(Identity identity, String value) throws AdapterException, BadRequestException {
        update(() -> ConfigurationManager.updateApplicationProperties(
            identity, Collections.singletonMap(ApplicationProperties.SESSION_TIMEOUT, value)));
    }

    /**
     * Writes new database connection properties to config/adapter.properties
     * (the password encrypted) and reloads the application with them.
     * @param databaseProperties the hibernate connection properties
     * @throws AdapterException if the properties file cannot be written
     */
    public void updateDatabase(Map<String,Object> databaseProperties) throws AdapterException {
        Configuration configuration = request.getConfiguration();
        String dataDirectory = configuration.getDataDirectory();
        StringEncrypter encrypter = configuration.getEncrypter();
        Map<String,String> properties = new LinkedHashMap<>();
        databaseProperties.forEach((name, value) -> properties.put(name, value == null ? "" : value.toString()));
        properties.put(PASSWORD, encrypter.encrypt(properties.getOrDefault(PASSWORD, "")));
        try {
            PropertyManager.writeProperties(dataDirectory + "/config/adapter.properties", properties);
        } catch (IOException e) {
            throw new AdapterException("Failed to write the adapter properties", e);
        }
        LOGGER.info("The database properties were updated by " + adapter.getIdentityId() + ", reloading the application.");
        TaskAdapter.closeConnectionPools();
        ConfigurationManager.loadApplication(dataDirectory, encrypter, request.getServletRequest().getServletContext());
    }

    private static Map<String,String> valuesOrEmpty(Map<String,String> values) {
        return values == null ? Collections.emptyMap() : values;
    }

    private static void update(ConfigurationManager.UnsafeRunnable change) throws AdapterException, BadRequestException {
        try {
            change.run();
        } catch (AdapterException e) {
            throw e;
        } catch (IllegalArgumentException | ReflectiveOperationException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (Exception e) {
            throw new AdapterException("Unable to update the configuration: " + e.getMessage(), e);
        }
    }
}
