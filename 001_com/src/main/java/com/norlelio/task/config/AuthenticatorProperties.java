package com.norlelio.task.config;

import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.models.ApplicationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configurable properties of the configured authenticator, persisted as one
 * JSON valued application property.
 */
public class AuthenticatorProperties extends ConfigurationProperties {
    public static final String PROPERTY_NAME = "Authenticator Properties";
    public static List<String> getNames() {
        return new ArrayList<String>() {{add(PROPERTY_NAME);}};
    }

    /**
     * Builds the properties of an authenticator class from a persisted application property.
     * @param authenticatorClass the authenticator class
     * @param applicationProperty the persisted "Authenticator Properties" property
     * @param encrypter the encrypter of sensitive values
     */
    public AuthenticatorProperties(Class authenticatorClass, ApplicationProperty applicationProperty, StringEncrypter encrypter) {
        ConfigurablePropertyMap uninitializedConfigurablePropertyMap = ConfigurablePropertyManager.buildConfigurablePropertyMap(authenticatorClass, encrypter);
        this.configurablePropertyMap = this.propertiesFromJson(uninitializedConfigurablePropertyMap, applicationProperty.getValue());
    }

    /**
     * Builds the properties from a configurable property map.
     * @param configurablePropertyMap the authenticator's configurable properties
     */
    public AuthenticatorProperties(ConfigurablePropertyMap configurablePropertyMap)
    {
        this.configurablePropertyMap = configurablePropertyMap;
    }

    /** @return the property values by name */
    public Map<String, String> getProperties() {
        return this.configurablePropertyMap.getValueMap();
    }

    /** @return the properties as a JSON string */
    public String toJsonString() {
        return this.propertiesToJson(this.configurablePropertyMap);
    }
}
