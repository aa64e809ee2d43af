/*
 * Keeps an identity store's settings in two forms: as a property map built for the given store
 * class, and as one application property named "Identity Store Properties" whose value is that map
 * serialized to JSON. Either form can seed the object. The first constructor parses the stored
 * JSON into the map, and the second serializes a given map into a new property.
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.models.ApplicationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IdentityStoreProperties extends ConfigurationProperties  {
    public static final String PROPERTY_NAME = "Identity Store Properties";
    public static List<String> getNames() {
        return new ArrayList<String>() {{add(PROPERTY_NAME);}};
    }
    public static final String LEGACY_PROPERTY_FILE_NAME = "identitystore.properties";
    
    private final ApplicationProperty applicationProperty;
    
    public IdentityStoreProperties(Class identityStoreClass, ApplicationProperty applicationProperty, StringEncrypter encrypter) {
        // Kept as given so that setProperties can rewrite the value of this same record.
        this.applicationProperty = applicationProperty;
        
        ConfigurablePropertyMap uninitializedConfigurablePropertyMap = ConfigurablePropertyManager.buildConfigurablePropertyMap(identityStoreClass, encrypter);
        this.configurablePropertyMap = this.propertiesFromJson(uninitializedConfigurablePropertyMap, applicationProperty.getValue());
    }
    
    public IdentityStoreProperties(ConfigurablePropertyMap configurablePropertyMap)
    {
        this.configurablePropertyMap = configurablePropertyMap;
        this.applicationProperty = new ApplicationProperty(PROPERTY_NAME, this.propertiesToJson(configurablePropertyMap));
    }
    
    public ApplicationProperty getApplicationProperty() {
        return applicationProperty;
    }
    
    public Map<String, String> getProperties() {
        return this.configurablePropertyMap.getValueMap();
    }
    
    /**
     * Values go into the map first, and the whole map is then serialized again into the held
     * application property, which keeps the two forms in step after each update.
     */
    public void setProperties(Map<String, String> identityStorePropertyValues) {
        this.configurablePropertyMap.setValues(identityStorePropertyValues);
        this.applicationProperty.setValue(this.propertiesToJson(this.configurablePropertyMap));
    }
    
    public String toJsonString() {
        return this.propertiesToJson(this.configurablePropertyMap);
    }
}
