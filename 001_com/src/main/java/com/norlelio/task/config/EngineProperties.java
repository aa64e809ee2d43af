/*
 * Describes the task engine's three tunable settings (sleep delay, worker thread count and trigger
 * query) with their defaults, and builds a property map from stored application properties. Stored
 * records are first narrowed to the names from getNames, then the inherited
 * fromApplicationProperties fills the map built for this class. The second constructor instead
 * wraps a map that is already populated.
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.ApplicationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EngineProperties extends ConfigurationProperties {
    public static final String LEGACY_PROPERTY_FILE_NAME = "engine.properties";
    public static final String MAX_THREADS = "Max Threads";
    /**
     * Returns a new list on every call, so callers may change it freely; filteredProperties calls
     * it once for each record it tests.
     */
    public static List<String> getNames() {
        return new ArrayList<String>() {{
            add(MAX_THREADS);
            add(SLEEP_DELAY);
            add(TRIGGER_QUERY);
        }};
    }
    
    public static final String SLEEP_DELAY = "Sleep Delay";
    public static final String TRIGGER_QUERY = "Trigger Query";
    public static final String DEFAULT_MAX_THREADS = "1";
    public static final String DEFAULT_SLEEP_DELAY = "1";
    public static final String DEFAULT_TRIGGER_QUERY = "'Selection Criterion'=null";
    /**
     * Every entry is required and starts with its default as its value; the description notes that
     * a sleep delay of 0 turns the engine off.
     */
    public static final ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
        new ConfigurableProperty(SLEEP_DELAY)
            .setDescription("The number of seconds the task engine waits between querying for work (default is 1).  Set to 0 to disable the task engine.")
            .setIsRequired(true)
            .setValue(DEFAULT_SLEEP_DELAY),
        new ConfigurableProperty(MAX_THREADS)
            .setDescription("The number of worker threads enabled for processing (default is 1).")
            .setIsRequired(true)
            .setValue(DEFAULT_MAX_THREADS),
        new ConfigurableProperty(TRIGGER_QUERY)
            .setDescription("The qualification to use when querying for triggers (default is " + DEFAULT_TRIGGER_QUERY + ").")
            .setIsRequired(true)
            .setValue(DEFAULT_TRIGGER_QUERY)
    };
    
    /**
     * Keeps only records whose name exactly matches one of the three engine names, so a record
     * named "Identity Store" is dropped; the matches are collected into a new RecordList.
     */
    public static RecordList<ApplicationProperty> filteredProperties(RecordList<ApplicationProperty> properties) {
        return properties.stream()
            .filter(property -> getNames().contains(property.getName()))
            .collect(Collectors.toCollection(RecordList::new));
    }
    
    public EngineProperties(RecordList<ApplicationProperty> applicationProperties, StringEncrypter encrypter) {
        ConfigurablePropertyMap uninitializedConfigurablePropertyMap = ConfigurablePropertyManager.buildConfigurablePropertyMap(EngineProperties.class, encrypter);
     
        // Because only the filtered records are loaded, properties that belong to other settings
        // groups never reach this map.
        this.configurablePropertyMap = this.fromApplicationProperties(uninitializedConfigurablePropertyMap, filteredProperties(applicationProperties));
    }
    
    public EngineProperties(ConfigurablePropertyMap configurablePropertyMap) {
        this.configurablePropertyMap = configurablePropertyMap; 
    }
}
