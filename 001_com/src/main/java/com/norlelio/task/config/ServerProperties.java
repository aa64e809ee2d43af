/*
 * Describes the two server-wide settings, the authenticator class and the identity store class.
 * Each is chosen from the class names registered for its interface and defaults to the login
 * authenticator or the local identity store. Stored application properties are filtered to these
 * two names and loaded into a map built for this class, while the second constructor wraps a map
 * that already exists.
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.authenticators.LoginAuthenticator;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.RegistrationUtils;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.authentication.LocalIdentityStore;
import com.norlelio.task.models.ApplicationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerProperties extends ConfigurationProperties {
    public static final Logger LOGGER = LogManager.getLogger(ServerProperties.class);
    
    public static final String LEGACY_PROPERTY_FILE_NAME = "server.properties";
    public static final String AUTHENTICATOR = "Authenticator";
    public static final String IDENTITY_STORE = "Identity Store";
    public static List<String> getNames() {
        return new ArrayList<String>() {{ add(AUTHENTICATOR); add(IDENTITY_STORE); }};
    }
    
    /**
     * Both entries are required, and their possible values are looked up once, when this static
     * array is initialized.
     */
    public static final ConfigurableProperty[] CONFIGURABLE_PROPERTIES = {
        new ConfigurableProperty(AUTHENTICATOR)
            .setIsRequired(true)
            .addPossibleValues(RegistrationUtils.getRegisteredClassNames(Authenticator.class.getName()))
            .setValue(LoginAuthenticator.class.getName()),
            new ConfigurableProperty(IDENTITY_STORE)
                .setIsRequired(true)
                .addPossibleValues(RegistrationUtils.getRegisteredClassNames(IdentityStore.class.getName()))
                .setValue(LocalIdentityStore.class.getName())
    };
    
    /**
     * Uses the same exact-name filter as the engine settings, but also logs at info level. With
     * ten stored properties that include both server names, it logs "Filtering 10 …" and then
     * "Filtered server properties: 2 - …" along with the kept records.
     */
    public static RecordList<ApplicationProperty> filteredProperties(RecordList<ApplicationProperty> properties) {
        ServerProperties.LOGGER.info("Filtering {} application properties to server properties.", properties.size());
        RecordList<ApplicationProperty> filteredProperties = properties.stream()
            .filter(property -> getNames().contains(property.getName()))
            .collect(Collectors.toCollection(RecordList::new));
        ServerProperties.LOGGER.info("Filtered server properties: {} - {}", filteredProperties.size(), filteredProperties);
        return filteredProperties;
    }
    
    public ServerProperties(RecordList<ApplicationProperty> applicationProperties, StringEncrypter encrypter) {
        ConfigurablePropertyMap uninitializedConfigurablePropertyMap = ConfigurablePropertyManager.buildConfigurablePropertyMap(ServerProperties.class, encrypter);
        // Only the authenticator and identity store records reach fromApplicationProperties; any
        // other stored record is ignored.
        this.configurablePropertyMap = this.fromApplicationProperties(uninitializedConfigurablePropertyMap, filteredProperties(applicationProperties));
    }
    
    public ServerProperties(ConfigurablePropertyMap configurablePropertyMap)
    {
        this.configurablePropertyMap = configurablePropertyMap;
    }
}
