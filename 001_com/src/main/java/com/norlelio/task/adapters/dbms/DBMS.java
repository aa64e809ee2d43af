/*
 * Holds the connection settings for one database system and turns them into Hibernate properties
 * and plain JDBC connections. Subclasses supply the dialect, the driver class, the declared
 * configurable properties, and the JDBC URL; static getName and getInstructions are hidden per
 * subclass rather than overridden. Configured values live in a name-to-value map that
 * setProperties filters against the declared properties, and getProperties fills in defaults.
 * setPropertiesFromHibernate splits an existing Hibernate map back into these settings, and
 * getHibernateAdapterProperties joins them again. doTestJdbcUrl and getConnection open a real
 * connection using the same username, password, URL and extra settings.
 */
package com.norlelio.task.adapters.dbms;

import com.google.common.net.InetAddresses;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.config.ConfigurationManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DBMS {
    private static final Logger logger = LogManager.getLogger(DBMS.class);

    /**
     * Maps each display name to the implementing class name, in insertion order. Each subclass's
     * static getName is called when this class initializes.
     */
    public static Map<String, String> SUPPORTED_DATABASE_SYSTEMS = 
        new LinkedHashMap<String, String>(){{
        put(H2.getName(), H2.class.getName());
        put(SQLServer.getName(), SQLServer.class.getName());
        put(Oracle.getName(), Oracle.class.getName());
        put(PostgreSQL.getName(), PostgreSQL.class.getName());
    }};
    
    /**
     * Empty until a subclass replaces it through setConfigurableProperties.
     */
    private List<ConfigurableProperty> configurableProperties = new ArrayList<ConfigurableProperty>(){};
    /**
     * Configured values keyed by property name. It is kept final so the clear-and-refill in
     * setProperties acts on the same map that getProperties returns.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private String dialect;
    private String driverClass;
    private String dataDirectory;
    private List<ConfigurableProperty> adapterSpecificProperties = new ArrayList<>();
    /**
     * Either set directly by setJDBCUrl or, in H2, built lazily by getJDBCUrl and cached here.
     */
    protected String jdbcUrl = null;
    
    /**
     * Extra Hibernate settings beyond the five common ones; getConnection also forwards some of
     * them to the driver.
     */
    protected Map<String, String> specificAdapterProperties;

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public String getDataDirectory() {
        return dataDirectory;
    }
    
    protected void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getDriverClass() {
        return driverClass;
    }

    protected void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getDialect() {
        return dialect;
    }
    
    protected void setConfigurableProperties(
        List<ConfigurableProperty> configurableProperties)
    {
        this.configurableProperties = configurableProperties;
    }

    public List<ConfigurableProperty> getConfigurableProperties() {
        return configurableProperties;
    }
    
    public ConfigurableProperty getConfigurableProperty(String name) {
        // Returns the first declared property with this exact name, or null when none matches.
        return getConfigurableProperties().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
    
    /**
     * Sensitive properties are masked. Other values are read straight from the stored map, so a
     * property that was never set, and has not yet been defaulted by getProperties, maps to null.
     */
    public Map<String, String> getConfiguredPropertyDisplayValues() {
        Map<String, String> configuredPropertyDisplayValues = new LinkedHashMap<>();
        for(ConfigurableProperty configurableProperty : getConfigurableProperties()) {
            String name = configurableProperty.getName();
            String displayValue =  configurableProperty.isSensitive() ? "[Sensitive Value]" : getProperty(name);
            configuredPropertyDisplayValues.put(name, displayValue);
        }
        return configuredPropertyDisplayValues;
    } 
    
    public void setProperties(Map<String, String> configuredProperties) {
        // The map is cleared first, so keys missing from the new input are removed. Keys that
        // match no declared property are dropped; for example, H2 given {"database":"x","foo":"y"}
        // keeps only "database".
        properties.clear();
        for (Map.Entry<String, String> property : configuredProperties.entrySet()) {
            /* 
            Only set properties that belong to configurableProperties.
            */
            for(ConfigurableProperty configurableProperty : getConfigurableProperties()) {
                if(configurableProperty.getName().equals(property.getKey())) {
                    properties.put(property.getKey(),property.getValue());
                }
            }
        }
    }
    
    /**
     * Unlike setProperties, this stores any key. setPropertiesFromHibernate relies on that to keep
     * username and password even when they are not declared.
     */
    public void setProperty(String key, String value) {
        properties.put(key,value);
    }
    
    public Map<String, String> getProperties() {
        // Missing keys are filled with their declared defaults inside the stored map itself, so
        // later getProperty calls see them too. The live map is returned, not a copy.
        for (ConfigurableProperty configurableProperty : configurableProperties) {
            if (properties.containsKey(configurableProperty.getName()) == false) {
                properties.put(configurableProperty.getName(), configurableProperty.getValue());
            }
        }
        
        return properties;
    }

    public String getProperty(String propertyName) {
        return properties.get(propertyName);
    }
    
    public String getConfigurablePropertyJson() {
        Map configuredPropertiesObject = new LinkedHashMap<>();

        // Needs the global configuration's encrypter to be available when called.
        ConfigurablePropertyMap configurablePropertyMap =
            new ConfigurablePropertyMap(ConfigurationManager.getConfiguration().getEncrypter());
        for (ConfigurableProperty configurableProperty : getConfigurableProperties()) {
            String value = getProperty(configurableProperty.getName());
            if (value != null) {
                // Copies the configured value onto the ConfigurableProperty object before adding
                // it. Declared properties without a configured value keep their own value.
                configurableProperty.setValue(value);
            }
            configurablePropertyMap.add(configurableProperty);
        }
        return JsonUtils.toJsonString(configurablePropertyMap.toJsonObject());
    }
    
    protected String getUsername() {
        String username = getProperty("username");
        // Blank or missing becomes an empty string, because Properties.setProperty in
        // getConnection cannot store a null value.
        if (StringUtils.isBlank(username)) {
            username = "";
        }
        
        return username;
    }
    
    protected String getPassword() {
        String password = getProperty("password");
        if (StringUtils.isBlank(password)) {
            password = "";
        }
        
        return password;
    }

    public Map<String,String> getCommonAdapterProperties() {
        // Values are read when this is called, so the base class's getJDBCUrl throws here unless a
        // subclass overrides it.
        return new LinkedHashMap<String,String>() {{
            put("hibernate.connection.driver_class", DBMS.this.getDriverClass());
            put("hibernate.connection.url", DBMS.this.getJDBCUrl());
            put("hibernate.connection.username", DBMS.this.getUsername());
            put("hibernate.connection.password", DBMS.this.getPassword());
            put("hibernate.dialect", DBMS.this.getDialect());
        }};
    }

    public Map<String,String> getSpecificAdapterProperties() {
        if (specificAdapterProperties == null) {
            // A null value is replaced with the shared immutable empty map, so callers must not
            // add to the returned map when nothing was set.
            specificAdapterProperties = Collections.EMPTY_MAP;
        }
        return specificAdapterProperties;
    }

    public void setJDBCUrl(String newJdbcUrl) {
        jdbcUrl = newJdbcUrl;
    }

    public void setSpecificAdapterProperties(
        Map<String, String> specificAdapterProperties) {
        this.specificAdapterProperties = specificAdapterProperties;
    }
    
    // Takes the connection settings out of the map; the remaining entries become the specific adapter properties
    public void setPropertiesFromHibernate(Map<String,String> hibernateProperties) {
        // Dialect and driver class are taken only when non-blank, so blank entries keep the
        // subclass defaults. URL, username and password are always removed and stored, as null
        // when absent. The caller's map is changed in place and then kept as the specific
        // properties.
        if (StringUtils.isNotBlank(hibernateProperties.get("hibernate.dialect"))) {
            setDialect(hibernateProperties.remove("hibernate.dialect"));
        }
        if (StringUtils.isNotBlank(hibernateProperties.get("hibernate.connection.driver_class"))) {
            setDriverClass(hibernateProperties.remove("hibernate.connection.driver_class"));
        }
        setJDBCUrl(hibernateProperties.remove("hibernate.connection.url"));
        setProperty("username", hibernateProperties.remove("hibernate.connection.username"));
        setProperty("password", hibernateProperties.remove("hibernate.connection.password"));
        setSpecificAdapterProperties(hibernateProperties);
    }
    
    public Map<String, String> getHibernateAdapterProperties() {
        //Linked map keeps the insertion order.
        Map<String, String> hibernateProperties = new LinkedHashMap<>();
        hibernateProperties.putAll(getCommonAdapterProperties());
        // Specific properties go in second, so an entry with the same key as a common one replaces
        // it.
        hibernateProperties.putAll(getSpecificAdapterProperties());
        
        return hibernateProperties;
    }
    
    /**
     * Tries one connection and reports it as a map with "result" (Boolean), "message" and
     * "connectException" (null on success). Only a missing driver class and SQL errors are caught.
     * Other exceptions propagate, though the finally block still restores the login timeout.
     */
    public Map<String, Object> doTestJdbcUrl() {
        Map<String, Object> results = new HashMap<>();
        Exception connectException = null;
        Boolean connectResult;
        String resultMessage;
        Connection conn = null;
        // The DriverManager login timeout is shared by the whole JVM, so the old value is saved
        // here and restored in finally after the 3-second test.
        int defaultLoginTimeout = DriverManager.getLoginTimeout();

        try {
            DriverManager.setLoginTimeout(3);
            logger.info("Testing the JDBC connection URL: "+getJDBCUrl());
            conn = getConnection();
            connectResult = Boolean.TRUE;
            resultMessage = "The database connection was successful";
            logger.info(resultMessage);
            conn.close();
        } catch (ClassNotFoundException e) {
            connectResult = Boolean.FALSE;
            resultMessage = "The JDBC driver class could not be found: "+getDriverClass();
            connectException = e;
            logger.error(resultMessage);
        } catch (SQLException e) {
            connectResult = Boolean.FALSE;
            resultMessage = "An error occurred connecting to the database with the provided properties";
            logger.error(resultMessage+": "+getJDBCUrl(), e);
            connectException = e;
        } finally {
            DriverManager.setLoginTimeout(defaultLoginTimeout);
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.warn("An exception occurred while trying to close the database connection.", e);
            }
        }
        results.put("result", connectResult);
        results.put("message", resultMessage);
        results.put("connectException", connectException);
        
        return results;
    }
    
	public Connection getConnection() throws SQLException, ClassNotFoundException {
		// Loading the driver class by name is what raises ClassNotFoundException when the driver
		// is not on the classpath.
		Class.forName(driverClass);
		Properties props = new Properties();
		props.setProperty("user", getUsername());
		props.setProperty("password", getPassword());
		
		for(Map.Entry<String, String> property : getSpecificAdapterProperties().entrySet()) {
		    // Only non-blank specific properties whose keys start with "hibernate" are passed to
		    // the driver, with the prefix stripped; for example, "hibernate.connection.ssl"
		    // becomes "ssl".
		    if (property.getKey().startsWith("hibernate") && StringUtils.isNotBlank(property.getValue())) {
	            String propertyKey = property.getKey().replaceAll("hibernate.connection.", "")
	                    .replaceAll("hibernate.", "");
	            props.setProperty(propertyKey, property.getValue());
		    }
		}

		return DriverManager.getConnection(getJDBCUrl(), props);
	}
    
    /**
     * Static methods cannot be overridden, so each subclass declares its own, and calling it
     * through DBMS itself throws. For example, H2.getName() returns "H2".
     */
    public static String getName() {
        throw new UnsupportedOperationException("Must be implemented in subclass");
    }

    public static String getInstructions() {
        throw new UnsupportedOperationException("Must be implemented in subclass");
    }
    
    /**
     * Subclasses must override this to build or return their URL.
     */
    public String getJDBCUrl() {
        throw new UnsupportedOperationException("Must be implemented in subclass");
    }
    
    /**
     * This method will verify if the host IP address is an IPv6 address.
     * @param hostIP IP address as a string
     * @return true if the IP address is an IPv6 address.
     */
    protected boolean isIPv6(String hostIP) {
        String host = StringUtils.defaultIfBlank(hostIP, "");
        if (InetAddresses.isInetAddress(host)) {
            InetAddress ip = InetAddresses.forString(host);
            if (ip instanceof Inet6Address) {
                return true;
            }
        }
        return false;
    }
}
