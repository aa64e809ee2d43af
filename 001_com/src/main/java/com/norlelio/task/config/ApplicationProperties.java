/*
 * Defines the web application's single configurable property, the session timeout in minutes,
 * which defaults to 30. getNames and CONFIGURABLE_PROPERTIES both refer to this one name.
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The configurable properties of the web application itself.
 */
public class ApplicationProperties {
    public static final String SESSION_TIMEOUT = "Session Timeout";
    public static final String DEFAULT_SESSION_TIMEOUT = "30";

    /**
     * @return the names of the application properties
     */
    public static List<String> getNames() {
        // A new list is returned on each call, so a caller may change it without affecting other
        // callers.
        return new ArrayList<String>() {{ add(SESSION_TIMEOUT); }};
    }

    /**
     * The default value also appears in the description text, so both always show the same number.
     */
    public static final ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
        new ConfigurableProperty(SESSION_TIMEOUT)
            .setDescription("The number of minutes a user session stays valid without activity (default is " + DEFAULT_SESSION_TIMEOUT + ").")
            .setValue(DEFAULT_SESSION_TIMEOUT)
    };
}
