/*
 * Describes one setting of a configurable component: its name, label and description, a default or
 * current value, and whether it is required or sensitive. It can also carry an optional list of
 * allowed options and an optional dependency that ties its relevance to another setting's value.
 * Every setter returns the same instance, so a definition can be written as one chained
 * expression, as the authenticators' CONFIGURABLE_PROPERTIES arrays do. The class is Serializable,
 * which lets ConfigurablePropertyManager deep-clone definitions. toJsonObject renders a definition
 * as nested maps and lists and leaves out sensitive values.
 */
package com.norlelio.core.v1.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigurableProperty implements Serializable {
    /**
     * Null when the property applies regardless of other settings; the dependency getters then
     * return null or false.
     */
    private ConfigurablePropertyDependency dependency;
    private String description;
    private boolean isRequired = false;
    private boolean isSensitive = false;
    private String label;
    private String name;
    /**
     * Maps each option label to its value in insertion order; the map stays null until an option
     * is added or set, which is what hasPossibleValues checks.
     */
    private LinkedHashMap<String,String> possibleValues;
    /**
     * Holds the default in a declared definition, and the loaded or entered value in a copy made
     * by ConfigurablePropertyManager.
     */
    private String value;

    public ConfigurableProperty(String name) {
        this.name = name;
    }

    public ConfigurablePropertyDependency getDependency() {
        return dependency;
    }
    
    public String getDependencyPropertyName() {
        return dependency == null ? null : dependency.getPropertyName();
    }

    public List<String> getDependencyValues() {
        return dependency == null ? null : dependency.getValues();
    }

    public boolean hasDependency() {
        return dependency != null;
    }
    
    /**
     * Returns false whenever there is no dependency, so on its own it cannot tell "no dependency"
     * from "dependency not met".
     */
    public boolean hasDependencyValue(String value) {
        return dependency == null ? false : dependency.hasValue(value);
    }
    
    /**
     * Replaces any earlier dependency rather than adding to it.
     */
    public ConfigurableProperty setDependency(String name, String value) {
        this.dependency = new ConfigurablePropertyDependency(name, value);
        return this;
    }
    
    public ConfigurableProperty setDependency(String name, String[] values) {
        this.dependency = new ConfigurablePropertyDependency(name, values);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ConfigurableProperty setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public ConfigurableProperty setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }
    
    public boolean isSensitive() {
        return isSensitive;
    }

    public ConfigurableProperty setIsSensitive(boolean isSensitive) {
        this.isSensitive = isSensitive;
        return this;
    }
    
    public String getLabel() {
        return label;
    }

    public ConfigurableProperty setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getName() {
        return name;
    }

    public ConfigurableProperty setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns the live map, so changes made through it alter this property; the result is null
     * when no options exist.
     */
    public LinkedHashMap<String,String> getPossibleValues() {
        return possibleValues;
    }

    /**
     * The value doubles as its own label; adding an existing label again overwrites its value but
     * keeps its original position in the order.
     */
    public ConfigurableProperty addPossibleValue(String possibleValue) {
        if (possibleValues == null) {
            possibleValues = new LinkedHashMap<>();
        } possibleValues.put(possibleValue,possibleValue);
        return this;
    }

    /**
     * Lets the shown label differ from the stored value, for example label Yes mapped to value
     * true.
     */
    public ConfigurableProperty addPossibleValue(String label, String possibleValue) {
        if (possibleValues == null) {
            possibleValues = new LinkedHashMap<>();
        } possibleValues.put(label, possibleValue);
        return this;
    }

    /**
     * Appends to any existing options; with no arguments it still creates an empty map, after
     * which hasPossibleValues reports true.
     */
    public ConfigurableProperty addPossibleValues(String... possibleValues) {
        if (this.possibleValues == null) {
            this.possibleValues = new LinkedHashMap<>();
        } for (String possibleValue : possibleValues) {
            this.possibleValues.put(possibleValue,possibleValue);
        } return this;
    }
    
    public ConfigurableProperty addPossibleValues(Collection<String> values) {
        if (possibleValues == null) {
            possibleValues = new LinkedHashMap<>();
        } for (String possibleValue : values) {
            possibleValues.put(possibleValue, possibleValue);
        } return this;
    }
    
    /**
     * Copies every entry of the given map, and existing labels are overwritten with the new
     * values.
     */
    public ConfigurableProperty addPossibleValues(Map<String,String> possibleValues) {
        if (this.possibleValues == null) {
            this.possibleValues = new LinkedHashMap<>();
        } this.possibleValues.putAll(possibleValues);
        return this;
    }

    public boolean hasPossibleValues() {
        return possibleValues != null;
    }

    /**
     * Discards any earlier options, unlike the add methods.
     */
    public ConfigurableProperty setPossibleValues(String... possibleValues) {
        this.possibleValues = new LinkedHashMap<>();
        for (String possibleValue : possibleValues) {
            this.possibleValues.put(possibleValue,possibleValue);
        } return this;
    }

    public ConfigurableProperty setPossibleValues(Map<String,String> possibleValues) {
        this.possibleValues = new LinkedHashMap<>(possibleValues);
        return this;
    }

    public String getValue() {
        return value;
    }

    public ConfigurableProperty setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Copies the option map and the dependency so the copy can be changed without touching this
     * instance; the immutable strings themselves are shared.
     */
    public ConfigurableProperty copy() {
        LinkedHashMap<String,String> possibleValues = null;
        if (this.possibleValues != null) {
            possibleValues = new LinkedHashMap<>();
            possibleValues.putAll(this.possibleValues);
        }
        ConfigurableProperty copy = new ConfigurableProperty(name);
        copy.dependency = dependency == null ? null : dependency.copy();
        copy.description = description;
        copy.isRequired = isRequired;
        copy.isSensitive = isSensitive;
        copy.label = label;
        copy.value = value;
        copy.possibleValues = possibleValues;
        return copy;
    }
    
    /**
     * name, description and label are always present, even when null; the remaining keys appear
     * only when they carry something.
     */
    public Map<String,Object> toJsonObject() {
        Map<String,Object> jsonObject = new LinkedHashMap<>();

        jsonObject.put("name", getName());
        jsonObject.put("description", getDescription());
        jsonObject.put("label", getLabel());

        // Dependency
        if (hasDependency()) {
            Map<String,Object> dependencyObject = new LinkedHashMap<>();
            dependencyObject.put("name", getDependencyPropertyName());
            dependencyObject.put("values", getDependencyValues());
            jsonObject.put("dependency", dependencyObject);
        }

        // Options
        if (hasPossibleValues()) {
            List<Map<String,String>> options = new ArrayList<>();
            for (Map.Entry<String,String> entry : getPossibleValues().entrySet()) {
                Map<String,String> option = new LinkedHashMap<>();
                option.put("label", entry.getKey());
                option.put("value", entry.getValue());
                options.add(option);
            }
            jsonObject.put("options", options);
        }

        // When the property is not required the key is absent rather than false, so a missing key
        // means false.
        if (isRequired()) {
            jsonObject.put("required", true);
        }

        // Sensitive
        if (isSensitive()) {
            jsonObject.put("sensitive", true);
        }

        // Set Value
        if (StringUtils.isNotBlank(getValue()) && !isSensitive()) {
            jsonObject.put("value", getValue());
        }

        return jsonObject;
    }
}
