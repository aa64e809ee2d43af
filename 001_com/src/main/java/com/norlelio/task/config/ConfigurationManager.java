/*
 * Holds the single process-wide Configuration in a static field and serializes loading, unloading
 * and every update through one shared lock object. loadApplication builds a fresh Configuration
 * from a data directory. On a reload it first stops the running event poller and engine, and it
 * starts the heartbeat poller only once. unloadApplication stops the pollers, the engine, any
 * embedded H2 database, the adapter pools and optionally the JDBC drivers, then shuts down Log4j.
 * The update methods clone the current configuration and fill a property map for one group of
 * settings, then call updateProperties, which validates, saves changed records through the system
 * task adapter and publishes the clone.
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.ConfigurationValidationException;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.authentication.LocalIdentityStore;
import com.norlelio.task.models.ApplicationProperty;
import com.norlelio.task.models.support.TreeExportFormatter;
import com.norlelio.task.workers.HeartbeatPoller;
import com.mchange.v2.resourcepool.CannotAcquireResourceException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will manage the state of the web application and contain
 * references to the main objects/classes it will need to process requests.
 */
public class ConfigurationManager {
    private static final Logger LOGGER =  LogManager.getLogger(ConfigurationManager.class);
    /**
     * Shared monitor held by setConfiguration, loadApplication, unloadApplication,
     * withConfigurationLock and each public update method; getConfiguration and isConfigured read
     * the field without taking it.
     */
    private static final Object LOCK = new Object();
    /**
     * Null until loadApplication constructs a Configuration or setConfiguration assigns one;
     * unloadApplication does not clear it, so isConfigured stays true after shutdown.
     */
    private static Configuration configuration;
    /**
     * Assigned only by the catch block in loadApplication and kept after a later successful load;
     * getConfiguration attaches it as the cause of NotConfiguredException.
     */
    private static Exception loadException;
    /**
     * Created on the first load that has a ServletContext and reused across reloads;
     * unloadApplication stops it but leaves the field set, so a later load does not create
     * another.
     */
    private static HeartbeatPoller heartbeatPoller;

    public static void setConfiguration(Configuration configuration) {
        synchronized (LOCK) {
            ConfigurationManager.configuration = configuration;
        }
    }

    /**
     * Runs the callback while holding LOCK so it cannot interleave with a load, unload or update;
     * any exception from the callback propagates once the monitor is released.
     */
    public static void withConfigurationLock(UnsafeRunnable runnable) throws Exception {
        synchronized (LOCK) {
            runnable.run();
        }
    }

    /**
     * Passing a null ServletContext means the web application directory comes from the current
     * configuration, no instance id is logged and no heartbeat poller is started.
     */
    public static void loadApplication(String dataDirectory, StringEncrypter stringEncrypter) {
        loadApplication(dataDirectory, stringEncrypter, null);
    }

    // If the ServletContext is null then the web application directory of
    // the current configuration is reused.
    public static void loadApplication(String dataDirectory, StringEncrypter stringEncrypter, ServletContext servletContext) {
        // This is synchronized to ensure that the application is not loaded
        // in multiple threads at the same time.
        synchronized (LOCK) {
            // Failures are not rethrown to the caller; the catch block below records them in
            // loadException and logs them, except that an IllegalStateException ends the JVM.
            try {
                LOGGER.info("------------------------------------------------------------------------");
                if (configuration == null) {
                    LOGGER.info("Starting Kinetic Task v" + Version.getVersion());
                } else {
                    LOGGER.info("Reloading Kinetic Task v" + Version.getVersion());
                    // Stop the event poller thread.
                    if (configuration != null && configuration.getEventPoller() != null) {
                        // On a reload the old event poller is stopped before the engine, and both
                        // before the new Configuration is built; if either stop call throws, the
                        // catch block handles it and no new configuration is built.
                        configuration.getEventPoller().stop();
                    }
                    // Stop the engine.
                    if (configuration != null && configuration.getEngine() != null) {
                        configuration.getEngine().stop();
                    }
                }
                if (servletContext != null) {
                    LOGGER.info("  Application Instance Id: " + servletContext.getAttribute("com.norlelio.task.web#InstanceId"));
                }
                LOGGER.info("  Data Directory: " + dataDirectory);
                LOGGER.info("  Logger Configuration File: " + LoggerConfiguration.getInstance().getLogPropertyFile());
                LOGGER.info("------------------------------------------------------------------------");

                // Check to see if the heartbeat poller is not running yet.
                if (heartbeatPoller == null && servletContext != null) {
                    LOGGER.info("Starting heartbeat poller.");
                    heartbeatPoller = new HeartbeatPoller(servletContext);
                    heartbeatPoller.start();
                }

                String webappDirectory;
                if (servletContext == null) {
                    // Get the web application directory from the existing configuration.
                    // If the configuration value was null, pass it to the Configuration
                    // constructor and the directory will get detected.
                    webappDirectory = configuration != null ? configuration.getWebAppDirectory() : null;
                } else {
                    // Per the servlet API, getRealPath returns the file system path of the web
                    // application root, or null when the container cannot translate it.
                    webappDirectory = servletContext.getRealPath("/");
                }
                LOGGER.info("Loading application using data directory: "+dataDirectory);
                // The new instance replaces the shared field immediately, before environment info
                // is logged and the event poller is started; if a later step throws, this instance
                // stays published.
                configuration = new Configuration(dataDirectory, stringEncrypter, webappDirectory);

                // Logs each environment group name, then each of its entries indented by two
                // spaces; the map step exists only for its logging side effect, and forEachOrdered
                // keeps the map's iteration order.
                Map<String, Map<String, String>> environmentInfo = configuration.getEnvironmentInfo(servletContext);
                environmentInfo.keySet().stream()
                    .map(environment -> {
                        LOGGER.info(environment);
                        return environment;
                    })
                    .forEachOrdered(environment -> {
                        environmentInfo.get(environment).entrySet()
                            .forEach(environmentInfoMap -> LOGGER.info("  "+environmentInfoMap.getKey()+": "+environmentInfoMap.getValue()));
                    });

                // The new event poller is started only after the configuration has been
                // constructed and published.
                if (configuration.getEventPoller() != null) {
                    configuration.getEventPoller().start();
                }
            } catch (Exception e) {
                loadException = e;

                // During execution if an exception occurs it wraps it in lots
                // of exceptions.  Loop through and find the root cause
                Throwable t = e;
                // For a chain in which A is caused by B, and B by C, t ends at C; only the
                // outermost exception e is stored in loadException.
                while (t.getCause() != null) {
                    t = t.getCause();
                }

                // The root cause class is compared exactly, so a subclass of
                // CannotAcquireResourceException falls through to the other branches.
                if (t.getClass() == CannotAcquireResourceException.class) {
                    LOGGER.error("Unable to load the application.  Cannnot connect to the database. If you are using the H2 database and moved the location of the web application, update the WEB-INF/adapter.properties file with the correct database location.", e);
                } else if (e instanceof IllegalStateException) {
                    LOGGER.error("An illegal state has been detected, shutting down the application.", e);
                    unloadApplication(true);
                    System.exit(1);
                } else {
                    // For other failures, only the root cause's message and stack trace are
                    // logged.
                    LOGGER.error("Unable to load the application: "+t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Shuts down the application, each adapter, and deregisters the JDBC
     * drivers that have been loaded.
     * @param deregisterJdbcDrivers true if the JDBC drivers should also
     * be deregistered.
     */
    public static void unloadApplication(boolean deregisterJdbcDrivers) {
        synchronized (LOCK) {
            // The whole shutdown runs under LOCK. The order is: event poller, engine teardown,
            // tree export formatter, embedded H2, adapter pools, JDBC drivers and heartbeat
            // poller, with Log4j last.
            LOGGER.info("------------------------------------------------------------------------");
            LOGGER.info("Shutting down Kinetic Task v" + Version.getVersion());

            if (configuration != null) {
                // Shutdown the event poller.
                if (configuration.getEventPoller() != null) {
                    // An interrupted wait for the event poller is logged as a warning and the
                    // shutdown continues.
                    try {
                        configuration.getEventPoller().stop();
                    } catch (InterruptedException e) {
                        LOGGER.warn("Timeout waiting for the event poller to shut down.");
                    }
                }

                if (configuration.getEngine() != null) {
                    configuration.getEngine().teardown();
                }

                TreeExportFormatter.teardown();

                // Shutdown the embedded H2 database.
                if (configuration.getAdapterProperties() != null) {
                    String connectionUrl = configuration.getAdapterProperties().get("hibernate.connection.url");
                    // StringUtils.startsWith is null-safe, so a missing connection URL skips this
                    // block; only URLs beginning with jdbc:h2 get the shutdown command.
                    if (StringUtils.startsWith(connectionUrl, "jdbc:h2")) {
                        Connection connection;
                        try {
                            // A new connection is opened just to send H2's SHUTDOWN command; this
                            // must happen before the drivers are deregistered below, or the URL
                            // would find no driver.
                            connection = DriverManager.getConnection(connectionUrl);
                            connection.createStatement().execute("SHUTDOWN");
                            connection.close();
                        } catch (SQLException e) {
                            LOGGER.error("Failed to shutdown embedded H2 database.", e);
                        }
                    }
                }
            }

            // Shutdown the base task adapter connection pools.
            TaskAdapter.closeConnectionPools();
            TaskAdapter.terminate();

            // Deregister the JDBC driver classes.
            if (deregisterJdbcDrivers) {
                // DriverManager reports only the drivers visible to this class's loader; a failure
                // on one driver is logged and the loop moves on to the next.
                Enumeration<Driver> drivers = DriverManager.getDrivers();
                while (drivers.hasMoreElements()) {
                    Driver driver = drivers.nextElement();
                    try {
                        DriverManager.deregisterDriver(driver);
                        LOGGER.debug("Deregistered JDBC driver: " + driver.toString());
                    } catch (SQLException e) {
                        LOGGER.error("Failed to deregister the JDBC driver: " + driver.toString(), e);
                    }
                }
            }

            // Check if the heartbeat poller is running.
            if (heartbeatPoller != null) {
                LOGGER.info("Shutting down heartbeat poller.");
                try {
                    // The heartbeat poller is stopped after the databases and drivers have been
                    // released.
                    heartbeatPoller.stop();
                } catch (InterruptedException e) {
                    LOGGER.error("Interrupted while shutting down heartbeat poller.");
                }
            }

            LOGGER.info("Kinetic Task shut down.");
            LOGGER.info("------------------------------------------------------------------------");

            // Log4j is shut down last so that every earlier step can still write to the log.
            LogManager.shutdown();
        }
    }

    /**
     * Final step of every update method. Each caller in this class holds LOCK and passes a clone
     * of the current configuration, plus a property map already filled with the current values.
     * Only submitted names present in that map are processed; others are ignored. Records are
     * saved and the clone is published only when at least one submitted value differs from the
     * stored one.
     */
    protected static void updateProperties(
            Identity identity,
            Configuration configurationClone,
            ConfigurablePropertyMap existingConfigurableProperties,
            Map<String, String> propertyValues
    ) throws AdapterException, Exception {
        // A null map means nothing was submitted, so only the required-value checks against
        // current values run and nothing is saved.
        if (propertyValues == null) {
            propertyValues = Collections.EMPTY_MAP;
        }

        // Check for validation errors.
        List<String> constraintViolations = new ArrayList<>();
        for (ConfigurableProperty configurableProperty : existingConfigurableProperties.getConfigurableProperties()) {
            String name = configurableProperty.getName();
            // Using containsKey rather than get means an explicit null submission counts as blank,
            // while an absent key falls back to the current value.
            String value = propertyValues.containsKey(name)
                ? propertyValues.get(name)
                : configurableProperty.getValue();
            // For example, a required property currently set to a value but submitted as two
            // spaces adds the violation "<name> is required".
            if (configurableProperty.isRequired() && StringUtils.isBlank(value)) {
                constraintViolations.add(name + " is required");
            }
        }
        if (constraintViolations.size() > 0) {
            // All violations are collected first and thrown together, before anything is written.
            throw new ConfigurationValidationException(constraintViolations);
        }

        StringEncrypter encrypter = configurationClone.getEncrypter();
        TaskAdapter systemTaskAdapter = configurationClone.getSystemTaskAdapter();
        // Stored records keyed by name; a missing entry means the property has never been saved,
        // so a new record is created for it.
        Map<String, ApplicationProperty> configuredPropertiesMap = configurationClone.getAppliedPropertiesMap();
        List<ApplicationProperty> changedProperties = new ArrayList<>();
        
        // Build a list of Application Properties that need to be updated
        propertyValues.entrySet().stream()
            // Only process properties with the expected names
            .filter((entry) -> existingConfigurableProperties.keySet().contains(entry.getKey()))
            .forEach((entry) -> {
                // Look up the configurable property and the existing
                // applied property.
                ConfigurableProperty existingConfigurableProperty = existingConfigurableProperties.get(entry.getKey());
                ApplicationProperty existingProperty = configuredPropertiesMap.get(entry.getKey());

                // The type of a new record follows the property's sensitivity: sensitive values
                // are encrypted with the clone's encrypter, and all others are stored as
                // plaintext.
                if (existingProperty == null) {
                    ApplicationProperty newProperty = new ApplicationProperty();
                    newProperty.setName(entry.getKey());
                    if (existingConfigurableProperty.isSensitive()) {
                        newProperty.setType("Encrypted");
                        newProperty.setValue(entry.getValue(), encrypter);
                    } else {
                        newProperty.setType("Plaintext");
                        newProperty.setValue(entry.getValue());
                    }
                    changedProperties.add(newProperty);
                } else {
                    // Sensitive stored values are decrypted first so that plaintext is compared
                    // with plaintext; an equal value produces no change record.
                    String existingValue = existingConfigurableProperty.isSensitive()
                        ? existingProperty.getValue(encrypter)
                        : existingProperty.getValue();
                    
                    if (!Objects.equals(existingValue, entry.getValue())) {
                        // Duplicate the app property so that the prior state
                        // of the app property is retained.
                        ApplicationProperty duplicatedProperty = existingProperty.copy();
                        // The type is reassigned on every change, so a plaintext record becomes
                        // Encrypted once its property is marked sensitive, and the reverse.
                        if (existingConfigurableProperty.isSensitive()) {
                            duplicatedProperty.setType("Encrypted");
                            duplicatedProperty.setValue(entry.getValue(), encrypter);
                        } else {
                            duplicatedProperty.setType("Plaintext");
                            duplicatedProperty.setValue(entry.getValue());
                        }
                        changedProperties.add(duplicatedProperty);
                    }
                }
            });

        // Only persist changes to the database if there is something to
        // change.
        if (changedProperties.size() > 0) {
            // Set the identity information on the task adapter.
            systemTaskAdapter.openSession();
            // The caller's identity is set on the adapter only for the save; the finally block
            // restores the previous identity and clears the session even when saving throws.
            Identity originalIdentity = systemTaskAdapter.getIdentity();
            try {
                systemTaskAdapter.setIdentity(identity);
                systemTaskAdapter.saveApplicationProperties(changedProperties);
            } finally {
                // Reset the identity of the task adapter.
                systemTaskAdapter.setIdentity(originalIdentity);
                systemTaskAdapter.clearSession();
            }

            // Set the new properties in the configuration object.
            configurationClone.applyProperties(changedProperties);
            configuration = configurationClone;

            // The map still holds the values from before this update, so the log shows old against
            // new.
            logPropertyChanges(identity, existingConfigurableProperties, changedProperties);
        }
    }

    public static void updateApplicationProperties(Identity identity, Map<String, String> propertyValues) throws Exception {
        // Check for validation errors.
        List<String> constraintViolations = new ArrayList<>();
        for (Map.Entry<String, String> entry : propertyValues.entrySet()) {
            // The pattern ^\d*$ allows only digits and also accepts an empty string; for example
            // "30" passes, while "-5" and "3.5" fail. This check runs before the lock is taken.
            if ("Session Timeout".equals(entry.getKey()) && !entry.getValue().matches("^\\d*$")) {
                constraintViolations.add(entry.getKey()+" must be a positive integer");
            }
        }
        if (constraintViolations.size() > 0) {
            throw new ConfigurationValidationException(constraintViolations);
        }

        synchronized(LOCK) {
            // The update works on a clone so that the live configuration is replaced only after a
            // successful save.
            Configuration configurationClone = getConfiguration().clone();
            StringEncrypter encrypter = configurationClone.getEncrypter();
            // Definitions come from ApplicationProperties and are filled with the current values,
            // which updateProperties uses both as the validation fallback and as the "From" side
            // of the change log.
            ConfigurablePropertyMap existingConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(ApplicationProperties.class, encrypter);
            existingConfigurableProperties.setValues(configurationClone.getApplicationProperties());
            updateProperties(identity, configurationClone, existingConfigurableProperties, propertyValues);
        }
    }

    /**
     * Saves server, authenticator and identity store settings in one call. The two
     * sub-configurations are serialized to JSON and stored as the "Authenticator Properties" and
     * "Identity Store Properties" entries, next to the server properties.
     */
    public static void updateAuthenticationProperties(
            Identity identity,
            Map<String,String> serverPropertyValues,
            Map<String,String> authenticatorPropertyValues,
            Map<String,String> identityStorePropertyValues)
            throws Exception {
        synchronized(LOCK) {
            Configuration configurationClone = getConfiguration().clone();
            StringEncrypter encrypter = configurationClone.getEncrypter();
            ConfigurablePropertyMap serverPropertyMap = ConfigurablePropertyManager.buildConfigurablePropertyMap(ServerProperties.class, encrypter);
            serverPropertyMap.setValues(configurationClone.getServerProperties());

            // Determine the authenticator class name
            String authenticatorClassName = (serverPropertyValues != null && serverPropertyValues.containsKey("Authenticator"))
                ? serverPropertyValues.get("Authenticator")
                : configurationClone.getServerProperties().get("Authenticator");

            // Determine the authenticator configurable properties
            ConfigurablePropertyMap authenticatorProperties;
            // If the authenticator class is unchanged, the submitted values are merged over its
            // current map, so omitted keys keep their values. If the class changes, a fresh map is
            // built from the new class's definitions and only the submitted values are set.
            if (Objects.equals(configurationClone.getServerProperty("Authenticator"), authenticatorClassName)) {
                authenticatorProperties = configurationClone.getAuthenticatorConfigurableProperties();
                authenticatorPropertyValues.entrySet()
                    .forEach(entry -> authenticatorProperties.setValue(entry.getKey(), entry.getValue()));
            } else {
                Class authenticatorClass;
                try {
                    // The class is loaded only to read its configurable property definitions and
                    // is not instantiated here; a missing class is reported as
                    // IllegalArgumentException.
                    authenticatorClass = Class.forName(authenticatorClassName);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("The "+authenticatorClassName+" authenticator class was not found");
                }
                authenticatorProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(authenticatorClass, encrypter);
                authenticatorProperties.setValues(authenticatorPropertyValues);
            }

            // Determine the string content of the current authenticator properties
            String currentAuthenticatorPropertyContent = new AuthenticatorProperties(configurationClone.getAuthenticatorConfigurableProperties()).toJsonString();

            // Determine the string content of the new authenticator properties
            String authenticatorPropertyContent = new AuthenticatorProperties(authenticatorProperties).toJsonString();

            // Determine the identity store class name
            String identityStoreClassName = (serverPropertyValues != null && serverPropertyValues.containsKey("Identity Store"))
                ? serverPropertyValues.get("Identity Store")
                : configurationClone.getServerProperties().get("Identity Store");

            // Determine the identity store configurable properties
            ConfigurablePropertyMap identityStoreProperties;
            // Same merge-or-rebuild rule as for the authenticator, keyed on the "Identity Store"
            // server property.
            if (Objects.equals(configurationClone.getServerProperty("Identity Store"), identityStoreClassName)) {
                identityStoreProperties = configurationClone.getIdentityStoreConfigurableProperties();
                identityStorePropertyValues.entrySet()
                    .forEach(entry -> identityStoreProperties.setValue(entry.getKey(), entry.getValue()));
            } else {
                Class identityStoreClass;
                try {
                    identityStoreClass = Class.forName(identityStoreClassName);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("The "+identityStoreClassName+" identity store class was not found");
                }
                identityStoreProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(identityStoreClass, encrypter);
                identityStoreProperties.setValues(identityStorePropertyValues);
            }

            // Determine the string content of the current identity store properties
            String currentIdentityStorePropertyContent = new IdentityStoreProperties(configurationClone.getIdentityStoreConfigurableProperties()).toJsonString();

            // Determine the string content of the new identity store properties
            String identityStorePropertyContent = new IdentityStoreProperties(identityStoreProperties).toJsonString();

            // Build an aggregate properties map
            ConfigurablePropertyMap aggregatePropertyMap = new ConfigurablePropertyMap(encrypter);
            // The aggregate map holds the current server properties plus the two current JSON
            // strings, so updateProperties compares the submitted JSON text with the stored text
            // and saves only the entries that differ.
            aggregatePropertyMap.addAll(serverPropertyMap.getConfigurableProperties());
            aggregatePropertyMap.add(
                    new ConfigurableProperty("Authenticator Properties")
                    .setValue(currentAuthenticatorPropertyContent));
            aggregatePropertyMap.add(
                    new ConfigurableProperty("Identity Store Properties")
                    .setValue(currentIdentityStorePropertyContent));

            // Copy the property values into a new object
            Map<String,String> propertyValues = new LinkedHashMap<>();
            // Submitted server values are copied first and the two JSON entries are put last, so
            // they replace any same-named keys in serverPropertyValues.
            if (serverPropertyValues != null) {
                propertyValues.putAll(serverPropertyValues);
            }
            propertyValues.put("Authenticator Properties", authenticatorPropertyContent);
            propertyValues.put("Identity Store Properties", identityStorePropertyContent);

            updateProperties(identity, configurationClone, aggregatePropertyMap, propertyValues);
        }
    }

    public static void updateEngineProperties(Identity identity, Map<String, String> propertyValues) throws Exception {
        // Check for validation errors.
        List<String> constraintViolations = new ArrayList<>();
        for (Map.Entry<String, String> entry : propertyValues.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Max Threads and Sleep Delay must be non-null strings of digits, and an empty string
            // also passes; for example "10" passes, while "10ms" yields "Sleep Delay must be a
            // positive integer".
            if (name.equals("Max Threads") || name.equals("Sleep Delay")) {
                if (value == null || !value.matches("^\\d*$")) {
                    constraintViolations.add(name+" must be a positive integer");
                }
            }
        }
        if (constraintViolations.size() > 0) {
            throw new ConfigurationValidationException(constraintViolations);
        }

        synchronized(LOCK) {
            Configuration configurationClone = getConfiguration().clone();
            StringEncrypter encrypter = configurationClone.getEncrypter();
            ConfigurablePropertyMap existingConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(EngineProperties.class, encrypter);
            existingConfigurableProperties.setValues(configurationClone.getEngineProperties());
            updateProperties(identity, configurationClone, existingConfigurableProperties, propertyValues);
        }
    }

    /**
     * Server properties get only the required-value check in updateProperties; no format
     * validation happens here.
     */
    public static void updateServerProperties(Identity identity, Map<String, String> propertyValues) throws Exception {
        synchronized(LOCK) {
            Configuration configurationClone = getConfiguration().clone();
            StringEncrypter encrypter = configurationClone.getEncrypter();
            ConfigurablePropertyMap existingConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(ServerProperties.class, encrypter);
            existingConfigurableProperties.setValues(configurationClone.getServerProperties());
            updateProperties(identity, configurationClone, existingConfigurableProperties, propertyValues);
        }
    }

    /**
     * Get the current configuration instance.
     *
     * @return a Configuration instance
     */
    public static Configuration getConfiguration() throws NotConfiguredException {
        // Reads the field without LOCK; when nothing is set, the thrown exception carries the last
        // load failure as its cause, which is null if no load has failed.
        if (configuration == null) {
            throw new NotConfiguredException("Configuration has not been loaded.", getLoadException());
        }
        return configuration;
    }

    public static Exception getLoadException() {
        return loadException;
    }

    public static boolean isConfigured() {
      return configuration != null;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ConfigurationManager() {}

    /**
     * Builds an instance of the Authenticator by instantiating it from the
     * class name and configuring it with the property values from the
     * configuration.
     */
    private static Authenticator buildAuthenticator(String authenticatorClassName, ConfigurablePropertyMap properties, IdentityStore identityStore) {
        // Returns null for a blank class name. Otherwise it instantiates the class through its
        // public no-argument constructor and initializes it with the plain value map and the
        // identity store. Any failure, including a failed cast, is wrapped in a RuntimeException.
        Authenticator authenticator = null;
        if (StringUtils.isNotBlank(authenticatorClassName)) {
            try {
                Class authenticatorClass = Class.forName(authenticatorClassName);
                authenticator = (Authenticator)authenticatorClass.newInstance();
                authenticator.initialize(properties.getValueMap(), identityStore);
            } catch (Exception e) {
                throw new RuntimeException("Unable to initialize authenticator.", e);
            }
        }
        return authenticator;
    }

    private static IdentityStore buildIdentityStore(String identityStoreClassName, ConfigurablePropertyMap properties) {
        IdentityStore identityStore = null;
        if (StringUtils.isNotBlank(identityStoreClassName)) {
            // The LocalIdentityStore is treated as a special case because it
            // is constructed with the system task adapter.
            if (LocalIdentityStore.class.getName().equals(identityStoreClassName)) {
                // This branch reads the shared configuration field for the system task adapter, so
                // configuration must already be set.
                identityStore = new LocalIdentityStore(configuration.getSystemTaskAdapter());
                identityStore.initialize(properties.getValueMap());
            } else {
                try {
                    // Other stores need a public no-argument constructor; any failure while
                    // creating or initializing them is wrapped in a RuntimeException.
                    Class identityStoreClass = Class.forName(identityStoreClassName);
                    identityStore = (IdentityStore)identityStoreClass.newInstance();
                    identityStore.initialize(properties.getValueMap());
                } catch (Exception e) {
                    throw new RuntimeException("Unable to initialize identity store.", e);
                }
            }
        }
        return identityStore;
    }

    private static void logPropertyChanges(Identity identity, ConfigurablePropertyMap existingPropertyMap, List<ApplicationProperty> changedProperties) {
        for (ApplicationProperty changedProperty : changedProperties) {
            String propertyName = changedProperty.getName();
            String updatedValue = changedProperty.getValue();
            // Old values come from the map filled before the update; get below finds a definition
            // for each name, because updateProperties records only names present in that map.
            String existingValue = existingPropertyMap.getValue(propertyName);

            // Only log the changes when the existing value doesn't match the updated value.
            if (!StringUtils.equals(existingValue, updatedValue)) {
                // If the existing property was marked as sensitive or the new property is encrypted
                // then do not display either the old or new values.
                if (existingPropertyMap.get(propertyName).isSensitive() || changedProperty.isEncrypted()) {
                    LOGGER.info("Property \"{}\" was changed by {}. Value not displayed because it is a sensitive property.", propertyName, identity.getId());
                } else if ("Identity Store Properties".equals(propertyName) || "Authenticator Properties".equals(propertyName)) {
                    LOGGER.info("Property \"{}\" was changed by {}. Value not displayed because it may contain sensitive properties.", propertyName, identity.getId());
                } else {
                    LOGGER.info("Property \"{}\" was changed by {}\n    From: {}\n    To: {}", propertyName, identity.getId(), existingValue, updatedValue);
                }
            }
        }
    }

    /**
     * Unchecked, so callers of getConfiguration need not declare it.
     */
    public static class NotConfiguredException extends RuntimeException {
        public NotConfiguredException(String message) {
            super(message);
        }
        public NotConfiguredException(String message, Exception e) {
            super(message, e);
        }
    }
    
    @FunctionalInterface
    public interface UnsafeRunnable {
        /**
         * Like Runnable but allowed to throw checked exceptions, which withConfigurationLock
         * passes through to its caller.
         */
        void run() throws Exception;
    }
}
