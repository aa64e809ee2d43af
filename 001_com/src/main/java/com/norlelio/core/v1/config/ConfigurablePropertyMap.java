package com.norlelio.core.v1.config;

import com.norlelio.core.v1.crypto.StringEncrypter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configurable properties of a class by name, in their order, with the
 * encrypter that their sensitive values are stored with. Values are held in
 * plain text; ConfigurablePropertyManager encrypts them when they are stored.
 */
public class ConfigurablePropertyMap extends LinkedHashMap<String,ConfigurableProperty> {
    private StringEncrypter encrypter;

    /**
     * Creates an empty map.
     * @param encrypter the encrypter for the sensitive values
     */
    public ConfigurablePropertyMap(StringEncrypter encrypter) {
        this.encrypter = encrypter;
    }

    /**
     * Returns the encrypter for the sensitive values.
     * @return the encrypter
     */
    public StringEncrypter getEncrypter() {
        return encrypter;
    }

    /**
     * Sets the encrypter for the sensitive values.
     * @param encrypter the encrypter
     */
    public void setEncrypter(StringEncrypter encrypter) {
        this.encrypter = encrypter;
    }

    /**
     * Adds the property under its name.
     * @param property the property
     */
    public void add(ConfigurableProperty property) {
        put(property.getName(), property);
    }

    /**
     * Adds the properties under their names.
     * @param properties the properties
     */
    public void addAll(Collection<ConfigurableProperty> properties) {
        for (ConfigurableProperty property : properties) {
            add(property);
        }
    }

    /**
     * Returns the properties in their order.
     * @return the properties
     */
    public List<ConfigurableProperty> getConfigurableProperties() {
        return new ArrayList<>(values());
    }

    /**
     * Returns the value of the named property.
     * @param name the property name
     * @return the value, or null if there is no such property
     */
    public String getValue(String name) {
        ConfigurableProperty property = get(name);
        return property == null ? null : property.getValue();
    }

    /**
     * Sets the value of the named property; unknown names are ignored.
     * @param name the property name
     * @param value the value
     */
    public void setValue(String name, String value) {
        ConfigurableProperty property = get(name);
        if (property != null) property.setValue(value);
    }

    /**
     * Returns the values by property name.
     * @return the values
     */
    public Map<String,String> getValueMap() {
        Map<String,String> result = new LinkedHashMap<>();
        for (ConfigurableProperty property : values()) {
            result.put(property.getName(), property.getValue());
        }
        return result;
    }

    /**
     * Sets the values of the properties named in the map; unknown names are ignored.
     * @param values the values by property name
     */
    public void setValues(Map<String,String> values) {
        for (Map.Entry<String,String> entry : values.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the JSON objects of the properties (sensitive values left out).
     * @return the list of property objects
     */
    public List<Map<String,Object>> toJsonObject() {
        List<Map<String,Object>> result = new ArrayList<>();
        for (ConfigurableProperty property : values()) {
            result.add(property.toJsonObject());
        }
        return result;
    }
}
