/*
 * Base for groups of configurable properties, converting a ConfigurablePropertyMap to and from two
 * stored forms: saved application property records and a JSON object string. Both loaders flatten
 * their input into an ordered map of names to strings. ConfigurablePropertyManager then builds a
 * new map from the given map's definitions and encrypter.
 */
package com.norlelio.task.config;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.ApplicationProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;

public abstract class ConfigurationProperties {
    /**
     * Nothing in this class assigns it; the getter returns whatever a subclass stored.
     */
    protected ConfigurablePropertyMap configurablePropertyMap;

    public ConfigurablePropertyMap getConfigurablePropertyMap() {
        return configurablePropertyMap;
    }

    /**
     * Encrypted records are decrypted with the map's own encrypter before loading, so
     * loadProperties receives plaintext for every record.
     */
    protected ConfigurablePropertyMap fromApplicationProperties(
        ConfigurablePropertyMap configurablePropertyMap,
        RecordList<ApplicationProperty> applicationProperties
    ) {
        // Pull out the values of the properties.
        LinkedHashMap<String,String> preparedValues = applicationProperties.stream()
            .collect(CollectionUtils.toLinkedHashMap(
                (v) -> v.getName(),
                (v) -> v.isEncrypted()
                    // Get the database encrypted value and decrypt it,
                    // do not use the property value method.
                    ? configurablePropertyMap.getEncrypter().decrypt(v.getValue())
                    : v.getValue()));

        // Unencrypt the properties using the encryption class.
        ConfigurableProperty[] configurableProperties = new ConfigurableProperty[configurablePropertyMap.size()];
        // The array is sized from the map and filled with its definitions, which loadProperties
        // combines with the prepared values and the same encrypter.
        configurablePropertyMap.getConfigurableProperties().toArray(configurableProperties);
        ConfigurablePropertyMap unencryptedPropertiesMap = ConfigurablePropertyManager.loadProperties(
            configurableProperties,
            preparedValues,
            configurablePropertyMap.getEncrypter());

        return unencryptedPropertiesMap;
    }

    protected ConfigurablePropertyMap propertiesFromJson(
        ConfigurablePropertyMap configurablePropertyMap,
        String jsonValue
    ) {
        // JSON nulls become empty strings and other values pass through String.valueOf, so a
        // numeric 30 loads as "30".
        try {
            // Pull out the values of the properties.
            LinkedHashMap<String,String> parsedValues = JsonUtils.parse(jsonValue).entrySet().stream()
                .collect(CollectionUtils.toLinkedHashMap(
                    Map.Entry::getKey,
                    (v) -> v.getValue() == null ? "" : String.valueOf(v.getValue())));

            // Unencrypt the properties using the encryption class.
            ConfigurableProperty[] configurableProperties = new ConfigurableProperty[configurablePropertyMap.size()];
            configurablePropertyMap.getConfigurableProperties().toArray(configurableProperties);
            ConfigurablePropertyMap unencryptedPropertiesMap = ConfigurablePropertyManager.loadProperties(
                configurableProperties,
                parsedValues,
                configurablePropertyMap.getEncrypter());

            return unencryptedPropertiesMap;
        } catch (ParseException e) {
            // Malformed JSON is rethrown as an unchecked exception whose message includes the
            // offending text.
            throw new RuntimeException("Could not parse the configuration property string: "+jsonValue, e);
        }
    }

    protected String propertiesToJson(ConfigurablePropertyMap configurablePropertyMap) {
        // unloadProperties turns the map back into plain values, which are written as a single
        // JSON object string, the form propertiesFromJson reads.
        return JsonUtils.toJsonString(ConfigurablePropertyManager.unloadProperties(configurablePropertyMap));
    }
}
