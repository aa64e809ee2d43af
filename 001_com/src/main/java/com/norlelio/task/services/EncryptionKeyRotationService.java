/*
 * Re-encrypts stored sensitive settings with the supplied encrypter. The identity store and
 * authenticator property maps are serialized back into their application properties, and each
 * "Encrypted" task handler and source root property is read and written again through the
 * encrypter. In simulate mode the same values are computed and logged, but nothing is saved. A
 * failure on one handler or source property is caught and recorded so the loop goes on, while a
 * failure in the two application-property sections propagates to the caller. The result map
 * reports the simulation flag, the errors and the sorted names of what was updated.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.AuthenticatorProperties;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.IdentityStoreProperties;
import com.norlelio.task.models.ApplicationProperty;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EncryptionKeyRotationService {
    private static final Logger LOGGER = LogManager.getLogger(EncryptionKeyRotationService.class);

    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    private final Configuration configuration;

    public EncryptionKeyRotationService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this(request, request.getTaskAdapter());
    }

    /**
     * A null adapter falls back to the request's own adapter. The configuration is always taken
     * from the request.
     */
    public EncryptionKeyRotationService(TaskActionRequest request, TaskAdapter adapter) throws AdapterException, AuthenticatorException {
        this.request = request;
        if (adapter == null) {
            adapter = request.getTaskAdapter();
        }
        this.adapter = adapter;
        this.configuration = request.getConfiguration();
    }

    /**
     * The results keep insertion order (simulation, errors, authenticatorProperties,
     * identityStoreProperties, handlers, sources) because they are stored in a LinkedHashMap.
     */
    public Map<String, Object> rotateEncryptionKeys(StringEncrypter encrypter, boolean simulate)
        throws AdapterException, AuthenticatorException
    {
        Map<String,Object> results = new LinkedHashMap<>();

        // The TreeMap and TreeSets keep error keys and names sorted. They also ensure that a
        // handler or source with several encrypted properties is listed only once.
        Map<String, String> errors = new TreeMap<>();
        Set<String> updatedAuthenticatorProperties = new TreeSet<>();
        Set<String> updatedIdentityStoreProperties = new TreeSet<>();
        Set<String> updatedSources = new TreeSet<>();
        Set<String> updatedHandlers = new TreeSet<>();

        // The log templates use log4j {} placeholders. failed_result_template uses String.format
        // %s because it builds the text stored in the errors map.
        String simulated_log_template = "Simulated updating {} {} with the active encryption key";
        String successful_log_template = "Updated {} {} with the active encryption key";
        String failed_log_template = "Failed to update {} {} with the active encryption key";
        String failed_result_template = "Failed to update %s %s with the active encryption key: %s";

        // Update properties of the selected identity store
        final ConfigurablePropertyMap identityStorePropertiesMap = configuration.getIdentityStoreConfigurableProperties();
        // This section is skipped when the configuration has no identity store properties, whether
        // the map is null or empty.
        if (identityStorePropertiesMap != null && !identityStorePropertiesMap.isEmpty()) {
            // The encrypter is attached to the map before the map is wrapped and turned into JSON
            // below.
            identityStorePropertiesMap.setEncrypter(encrypter);
            ApplicationProperty identityStorePropertiesApplicationProperty = adapter.retrieveApplicationProperty(ApplicationProperty.NAME.equalTo("Identity Store Properties"));
            // Only the names of sensitive properties are recorded as updated, although the new
            // value is built from the whole map object.
            identityStorePropertiesMap.getConfigurableProperties().stream()
                .filter(ConfigurableProperty::isSensitive)
                .forEach(property -> updatedIdentityStoreProperties.add(property.getName()));
            identityStorePropertiesApplicationProperty.setValue(
                new IdentityStoreProperties(identityStorePropertiesMap).toJsonString()
            );
            // In simulate mode the new JSON is set only on the retrieved object and is never
            // saved.
            if (simulate) {
                LOGGER.info(simulated_log_template, identityStorePropertiesApplicationProperty.getName(), "application property");
                updatedIdentityStoreProperties.forEach(propertyName -> LOGGER.info(simulated_log_template, propertyName, "identity store property"));
            } else {
                adapter.saveApplicationProperty(identityStorePropertiesApplicationProperty);
                LOGGER.info(successful_log_template, identityStorePropertiesApplicationProperty.getName(), "application property");
                updatedIdentityStoreProperties.forEach(propertyName -> LOGGER.info(successful_log_template, propertyName, "identity store property"));
            }
        }

        // Update properties of the selected authenticator
        final ConfigurablePropertyMap authenticatorPropertiesMap = configuration.getAuthenticatorConfigurableProperties();
        // The same flow as the identity store section, applied to the authenticator map and its
        // "Authenticator Properties" application property.
        if (authenticatorPropertiesMap != null && !authenticatorPropertiesMap.isEmpty()) {
            authenticatorPropertiesMap.setEncrypter(encrypter);
            ApplicationProperty authenticatorPropertiesApplicationProperty = adapter.retrieveApplicationProperty(ApplicationProperty.NAME.equalTo("Authenticator Properties"));
            authenticatorPropertiesMap.getConfigurableProperties().stream()
                .filter(ConfigurableProperty::isSensitive)
                .forEach(property -> updatedAuthenticatorProperties.add(property.getName()));
            authenticatorPropertiesApplicationProperty.setValue(
                new AuthenticatorProperties(authenticatorPropertiesMap).toJsonString()
            );
            if (simulate) {
                LOGGER.info(simulated_log_template, authenticatorPropertiesApplicationProperty.getName(), "application property");
                updatedAuthenticatorProperties.forEach(propertyName -> LOGGER.info(simulated_log_template, propertyName, "authenticator property"));
            } else {
                adapter.saveApplicationProperty(authenticatorPropertiesApplicationProperty);
                LOGGER.info(successful_log_template, authenticatorPropertiesApplicationProperty.getName(), "application property");
                updatedAuthenticatorProperties.forEach(propertyName -> LOGGER.info(successful_log_template, propertyName, "authenticator property"));
            }
        }

        // Handler properties
        adapter.retrieveTaskHandlerProperties(TaskHandlerProperty.TYPE.equalTo("Encrypted")).stream()
            .forEach(property -> {
                String handler = property.getTaskHandler().getName();
                String name = handler + " : " + property.getName();
                try {
                    property.setValue(property.getValue(encrypter), encrypter);
                    if (simulate) {
                        LOGGER.info(simulated_log_template, name, "handler property");
                    } else {
                        adapter.saveTaskHandlerProperty(property);
                        LOGGER.info(successful_log_template, name, "handler property");
                    }
                    // The handler is recorded only after success, so a handler whose every
                    // property failed shows up in errors but not in "handlers".
                    updatedHandlers.add(handler);
                } catch (Exception e) {
                    LOGGER.warn(failed_log_template, name, "handler property", e);
                    // Error keys carry a type prefix. For example, handler "Mail" with property
                    // "Password" gives "HANDLER PROPERTY|Mail : Password", so the prefix keeps
                    // handler and source entries with equal names apart.
                    errors.put("HANDLER PROPERTY|" + name, String.format(failed_result_template, name, "handler property", e.getMessage()));
                }
            }
        );

        // Source properties
        adapter.retrieveSourceRootProperties(SourceRootProperty.TYPE.equalTo("Encrypted")).stream()
            .forEach(property -> {
                String source = property.getSourceRoot().getName();
                String name = source + " : " + property.getName();
                try {
                    property.setValue(property.getValue(encrypter), encrypter);
                    if (simulate) {
                        LOGGER.info(simulated_log_template, name, "source property");
                    } else {
                        adapter.saveSourceRootProperty(property);
                        LOGGER.info(successful_log_template, name, "source property");
                    }
                    updatedSources.add(source);
                } catch (Exception e) {
                    LOGGER.warn(failed_log_template, name, "source property", e);
                    errors.put("SOURCE PROPERTY|" + name, String.format(failed_result_template, name, "source property", e.getMessage()));
                }
            }
        );

        results.put("simulation", simulate);
        results.put("errors", errors);
        // The sorted sets are copied into ArrayLists, so callers get plain lists in alphabetical
        // order.
        results.put("authenticatorProperties", new ArrayList<String>(updatedAuthenticatorProperties));
        results.put("identityStoreProperties", new ArrayList<String>(updatedIdentityStoreProperties));
        results.put("handlers", new ArrayList<String>(updatedHandlers));
        results.put("sources", new ArrayList<String>(updatedSources));

        return results;
    }
}
