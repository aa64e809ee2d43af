/*
 * Records that a property applies only when another property, named by propertyName, holds one of
 * a list of values.
 */
package com.norlelio.core.v1.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigurablePropertyDependency implements Serializable {
    private String propertyName;
    private List<String> values;
    
    public ConfigurablePropertyDependency(String propertyName, String value) {
        this.propertyName = propertyName;
        // Arrays.asList gives a fixed-size list, so adding to the list returned by getValues
        // throws here and after the array-based constructor or setter.
        this.values = Arrays.asList(new String[] { value });
    }
    
    public ConfigurablePropertyDependency(String propertyName, List<String> values) {
        this.propertyName = propertyName;
        // Keeps the caller's list itself, so later changes to that list show through.
        this.values = values;
    }
    
    public ConfigurablePropertyDependency(String propertyName, String[] values) {
        this.propertyName = propertyName;
        this.values = Arrays.asList(values);
    }
    
    public String getPropertyName() {
        return propertyName;
    }
    
    public ConfigurablePropertyDependency setPropertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }
    
    public List<String> getValues() {
        return values;
    }
    
    /**
     * Uses exact, case-sensitive matching; a null argument matches only if the list contains null.
     */
    public boolean hasValue(String value) {
        return values.contains(value);
    }
    
    public ConfigurablePropertyDependency setValues(List<String> values) {
        this.values = values;
        return this;
    }
    
    public ConfigurablePropertyDependency setValues(String[] values) {
        this.values = Arrays.asList(values);
        return this;
    }
    
    /**
     * Builds a fresh ArrayList and turns a null list into an empty one, so in that case the copy's
     * hasValue returns false for every value.
     */
    public ConfigurablePropertyDependency copy() {
        List<String> values = new ArrayList<>();
        if (this.values != null) values.addAll(this.values);
        return new ConfigurablePropertyDependency(propertyName, values);
    }
}
