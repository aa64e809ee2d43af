/*
 * Describes a PostgreSQL connection. It offers five configurable properties (host, port, database,
 * username and password), fixes the dialect and driver class, and builds the JDBC URL from the
 * configured values. The URL is built on first request and cached. setProperties clears the cache,
 * so a change of values is seen on the next call to getJDBCUrl.
 */
package com.norlelio.task.adapters.dbms;

import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PostgreSQL extends DBMS {
    private static final String DEFAULT_PORT = "5432";
    private static final String DIALECT = "org.hibernate.dialect.PostgreSQL82Dialect";
    public static final String DRIVER_CLASS = "org.postgresql.Driver";

    /**
     * One static list, built once in an instance initializer, is passed by every instance to
     * setConfigurableProperties.
     */
    private static final List<ConfigurableProperty> configurableProperties =
        new ArrayList<ConfigurableProperty>(){{
            add(new ConfigurableProperty("host")
                .setDescription("Database Server Host")
                .setIsRequired(true)
            );
            // The port defaults to 5432 here. getJDBCUrl also falls back to it when the configured
            // port is blank.
            add(new ConfigurableProperty("port")
                .setDescription("Database Server Port")
                .setValue(DEFAULT_PORT)
                .setIsRequired(true)
            );
            add(new ConfigurableProperty("database")
                .setDescription("Database Name")
                .setIsRequired(true)
            );
            add(new ConfigurableProperty("username")
                .setDescription("Database Username")
                .setIsRequired(true)
            );
            // Only the password is marked sensitive.
            add(new ConfigurableProperty("password")
                .setDescription("Database Password")
                .setIsRequired(true)
                .setIsSensitive(true)
            );
        }};

    public static String getName() {
        return "PostgreSQL";
    }
    
    public static String getInstructions() {
        StringBuilder instructions = new StringBuilder();
        instructions.append("<ul>");
        instructions.append("<li>The database and the user must exist; the user must be allowed to create tables and sequences in it.</li>");
        instructions.append("<li>The PostgreSQL JDBC driver (<tt>org.postgresql.Driver</tt>) must be on the class path.</li>");
        instructions.append("</ul>");
        
        return instructions.toString();
    }
    
    public PostgreSQL() {
        setConfigurableProperties(configurableProperties);
        setDialect(DIALECT);
        setDriverClass(DRIVER_CLASS);
    }

    /**
     * Sets the connection properties; the JDBC URL is built from them again.
     * @param configuredProperties the property values by name
     */
    @Override
    public void setProperties(Map<String, String> configuredProperties) {
        super.setProperties(configuredProperties);
        // The cached URL is reset after the new values are stored; without this, getJDBCUrl would
        // keep returning the URL for the old host or database.
        jdbcUrl = null;
    }

    @Override
    public String getJDBCUrl() {
        if (jdbcUrl == null) {
            Map <String,String> configuredProperties = getProperties();
            String host = configuredProperties.get("host");
            String port = StringUtils.defaultIfBlank(configuredProperties.get("port"), DEFAULT_PORT);
            String database = configuredProperties.get("database");

            // An IPv6 address must be enclosed in brackets
            if (isIPv6(host)) {
                // The brackets keep the colons of the address apart from the colon before the
                // port.
                host = "[" + host + "]";
            }

            jdbcUrl = "jdbc:postgresql://" + host + ":" + port + "/" + database;
        }

        return jdbcUrl;
    }
}
