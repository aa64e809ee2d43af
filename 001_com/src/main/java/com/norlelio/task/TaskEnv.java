/*
 * Describes settings that can be supplied as JVM system properties under a fixed prefix or as
 * environment variables. Each Property reads a value by checking the system property, then the
 * environment variable, then its default. Runtime changes are stored only as system properties,
 * because the process environment cannot be changed from Java.
 */
package com.norlelio.task;

import java.util.Objects;

public class TaskEnv {
    public static final String JAVA_OPTS_PREFIX = "com.norlelio.task.env.";

    public static final Property CONFIGURATOR_USERNAME = 
        new Property("CONFIGURATOR_USERNAME", null, true);
    
    public static final Property CONFIGURATOR_PASSWORD = 
        new Property("CONFIGURATOR_PASSWORD", null, true);
    
    public static final Property DATABASE_PASSWORD = 
        new Property("DATABASE_PASSWORD", null, true);
    
    public static final Property CSRF_DISABLED = 
        new Property("CSRF_DISABLED", null, true);
    
    public static final Property ENCRYPTION_KEYS = 
        new Property("ENCRYPTION_KEYS", "ENCRYPTION_KEY_PLACEHOLDER", false);

    /**
     * Represents the metadata of a kinetic task configuration property.
     */
    public static class Property {
        private final String defaultValue;
        private final boolean immutable;
        private final String key;
            
        protected Property(String key, String defaultValue, boolean immutable) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.immutable = immutable;
        }
        
        /**
         * True whenever the variable exists, even with an empty value.
         */
        public boolean isLoadedByEnv() {
            return System.getenv().containsKey(key);
        }
        
        public boolean isLoadedByProperty() {
            return System.getProperties().containsKey(JAVA_OPTS_PREFIX+key);
        }
        
        public String getKey() {
            return key;
        }
        
        public String getDefaultValue() {
            return defaultValue;
        }
        
        public String getValue() {
            // For DATABASE_PASSWORD, this checks the property
            // com.norlelio.task.env.DATABASE_PASSWORD before the DATABASE_PASSWORD variable.
            String value = System.getProperty(JAVA_OPTS_PREFIX+key);
            if (value == null) {
                value = System.getenv(key);
            }
            if (value == null) {
                value = defaultValue;
            }
            
            return value;
        }

        public void setValue(String value) {
            // An immutable property refuses any change once either source holds the key, including
            // a system property set earlier by this method.
            if (immutable && (
                System.getProperties().containsKey(JAVA_OPTS_PREFIX+key) ||
                System.getenv().containsKey(key)
            )) {
                throw new RuntimeException(
                    "Unable to change the \""+key+"\" environment variable once it is set.");
            }
            // A value matching the environment drops the override so that reads fall through to
            // it. Null with no such variable also lands here, which removes the property and
            // reverts reads to the default.
            if (Objects.equals(value, System.getenv(key))) {
                System.getProperties().remove("com.norlelio.task.env."+key);
            } else {
                // Reached with null only when the environment holds a value.
                if (value == null) {
                    throw new RuntimeException(
                        "Unable to set the \""+key+"\" environment variable to null at runtime.");
                }
                System.setProperty("com.norlelio.task.env."+key,value);
            }
        }
    }

}
