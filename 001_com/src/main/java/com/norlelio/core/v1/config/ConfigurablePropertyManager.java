/*
 * Turns a class's static CONFIGURABLE_PROPERTIES declarations into a ConfigurablePropertyMap of
 * per-name copies, holding either the declared defaults or values read from a properties file or
 * map. It also turns such a map back into flat name-value pairs for writing. Overloads taking a
 * class name or a class resolve down to the array form, where the logic lives. Values of sensitive
 * properties pass through the supplied StringEncrypter: they are decrypted on load and encrypted
 * on unload. Whether a dependent property keeps its default on load, or is written on unload,
 * depends on the value of the property it depends on.
 */
package com.norlelio.core.v1.config;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.ReflectionUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.SerializationUtils;

public class ConfigurablePropertyManager {
    
    public static ConfigurablePropertyMap buildConfigurablePropertyMap(String targetClassName,
        String propertyFilePath, StringEncrypter encrypter)
        throws FileNotFoundException, IOException {
        
        // Attempt to load the requested class.
        Class targetClass;
        try {
            // Any failure to load the class, a missing class included, is reported as an
            // IllegalArgumentException carrying the original cause.
            targetClass = Class.forName(targetClassName);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load class: " + targetClassName, e);
        }
        return buildConfigurablePropertyMap(targetClass, encrypter);
    }
    
    public static ConfigurablePropertyMap buildConfigurablePropertyMap(Class targetClass,
        StringEncrypter encrypter) {
        
        return buildConfigurablePropertyMap(getConfigurableProperties(targetClass), encrypter);
    }
    
    public static ConfigurablePropertyMap buildConfigurablePropertyMap(ConfigurableProperty[] configurableProperties,
        StringEncrypter encrypter) {
        
        ConfigurablePropertyMap result = new ConfigurablePropertyMap(encrypter);
        
        for (ConfigurableProperty property : configurableProperties) {
            // Each definition is deep-cloned through serialization, so values later set on the
            // map's entries never alter the shared static array.
            result.put(property.getName(), SerializationUtils.clone(property));
        }
        
        return result;
    }
    
    public static ConfigurableProperty[] getConfigurableProperties(Class targetClass) {
        // Reads the static field by its fixed name, so a class exposes its settings just by
        // declaring a CONFIGURABLE_PROPERTIES array.
        return ReflectionUtils.getStaticField(
            "CONFIGURABLE_PROPERTIES", targetClass, ConfigurableProperty[].class);
    }

    public static ConfigurablePropertyMap loadProperties(String targetClassName,
        String propertyFilePath, StringEncrypter encrypter)
        throws FileNotFoundException, IOException {
        
        // Attempt to load the requested class.
        Class targetClass;
        try {
            targetClass = Class.forName(targetClassName);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load class: " + targetClassName, e);
        }
        return loadProperties(targetClass, propertyFilePath, encrypter);
    }
    
    public static ConfigurablePropertyMap loadProperties(Class targetClass,
        String propertyFilePath, StringEncrypter encrypter)
        throws FileNotFoundException, IOException {
        
        return loadProperties(getConfigurableProperties(targetClass), propertyFilePath, encrypter);
    }
    
    public static ConfigurablePropertyMap loadProperties(ConfigurableProperty[] configurableProperties,
        String propertyFilePath, StringEncrypter encrypter)
        throws FileNotFoundException, IOException {
        
        LinkedHashMap<String,String> loadedProperties =
            PropertyManager.loadProperties(propertyFilePath);
        return loadProperties(configurableProperties, loadedProperties, encrypter);
    }
    
    public static ConfigurablePropertyMap loadProperties(ConfigurableProperty[] configurableProperties,
        LinkedHashMap<String,String> propertiesMap, StringEncrypter encrypter) {
        ConfigurablePropertyMap result = new ConfigurablePropertyMap(encrypter);
        
        for (ConfigurableProperty property : configurableProperties) {
            String value;
            
            // Only sensitive values that are present get decrypted; a missing one stays null
            // instead of being passed to the encrypter.
            if (property.isSensitive() && propertiesMap.get(property.getName()) != null) {
                value = encrypter.decrypt(propertiesMap.get(property.getName()));
            } else {
                value = propertiesMap.get(property.getName());
            }
            
            if (property.hasDependency()) {
                String dependencyValue = propertiesMap.get(property.getDependencyPropertyName());
                // Falls back to the declared default only when the value is missing and the
                // dependency is not met. With the proxy settings, a file with strategy Cookie and
                // no Header Name gives X-Login, while strategy Http Header with no Header Name
                // leaves null.
                if (!property.hasDependencyValue(dependencyValue) && value == null) {
                    value = property.getValue();
                }
            }

            // Properties with no dependency and no loaded value end up null, not their declared
            // default, because setValue replaces the default.
            result.put(property.getName(), SerializationUtils
                .clone(property).setValue(value));
        }
        
        return result;
    }
    
    public static LinkedHashMap<String,String> unloadProperties(ConfigurablePropertyMap configurablePropertyMap) {
        LinkedHashMap<String,String> preparedProperties = new LinkedHashMap<>();
        StringEncrypter encrypter = configurablePropertyMap.getEncrypter();
        
        for (ConfigurableProperty property : configurablePropertyMap.values()) {
            String dependencyValue = configurablePropertyMap
                .getValue(property.getDependencyPropertyName());
            
            // A property is written when the controlling value is null or matches its dependency;
            // under strategy Cookie, Cookie Name is written and Header Name is left out.
            if (dependencyValue == null || property.hasDependencyValue(dependencyValue)) {
                if (property.isSensitive()) {
                    // Sensitive values are encrypted before they are written, mirroring the
                    // decryption in loadProperties.
                    preparedProperties.put(property.getName(), encrypter.encrypt(property.getValue()));
                } else {
                    preparedProperties.put(property.getName(), property.getValue());
                }
            }
        }

        return preparedProperties;
    }

    public static void writeProperties(ConfigurablePropertyMap configurablePropertyMap,
        String propertyFilePath) throws FileNotFoundException, IOException {
        // Writing goes through unloadProperties, so the file gets the same dependency filtering
        // and encryption.
        LinkedHashMap<String,String> preparedProperties = unloadProperties(configurablePropertyMap);
        
        PropertyManager.writeProperties(propertyFilePath, preparedProperties);
    }
}
