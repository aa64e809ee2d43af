package com.norlelio.task.config;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.authenticators.LoginAuthenticator;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.config.PropertyManager;
import com.norlelio.core.v1.crypto.CryptoException;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.environment.SystemInfo;
import com.norlelio.core.v1.environment.VersionInfo;
import com.norlelio.core.v1.logging.LoggingUtils;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.Engine;
import com.norlelio.task.EngineVersion;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.TaskEnv;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.adapters.TaskAdapterFactory;
import com.norlelio.task.adapters.dbms.DBMS;
import com.norlelio.task.adapters.dbms.H2;
import com.norlelio.task.adapters.dbms.Oracle;
import com.norlelio.task.adapters.dbms.PostgreSQL;
import com.norlelio.task.adapters.dbms.SQLServer;
import com.norlelio.task.authentication.LocalIdentityStore;
import com.norlelio.task.installer.DataMigrator;
import com.norlelio.task.installer.SchemaMigrator;
import com.norlelio.task.models.ApplicationProperty;
import com.norlelio.task.models.Changelog;
import com.norlelio.task.models.SourceRoot;
import com.mchange.v2.c3p0.cfg.C3P0Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.jws.WebService;
import javax.servlet.ServletContext;

import liquibase.exception.LiquibaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.jruby.Ruby;
import org.json.simple.parser.ParseException;
import org.slf4j.MDC;

public class Configuration {

    private static final Logger logger = LogManager.getLogger(Configuration.class);
    // Map used as context for all logging statements originating from here
    private static final HashMap<String,String> COMPONENT_CONTEXT = new HashMap<String, String>() {{
            // Single entry that tags log lines with the Install component; it is pushed only while
            // the embedded database is created and migrated in the constructor, and popped in a
            // finally block.
            put("Component","Install");
        }};
    /**
     * Classpath resource handed to TaskAdapterFactory together with adapterProperties when the
     * factory is built.
     */
    public static final String HIBERNATE_CONFIGURATION_FILE = "/hibernate.cfg.xml";
    
    // Name of the system property used to force a migration of the database
    public static final String JVM_FORCE_DB_MIGRATION = "com.norlelio.task.forceDbMigration";
    
    /**
     * Login name of the internal identity that obtains systemTaskAdapter and runs DataMigrator
     * during automatic migration.
     */
    private static final String SYSTEM_IDENTITY_NAME = "SYSTEM";
    
    /* ----------------------------------------------------------------------
     * Data Members
     * ---------------------------------------------------------------------- */
      
    private String dataDirectory;
    /**
     * Passed unchanged to every Engine this class creates.
     */
    private String webappDirectory;
    /**
     * Decrypts the stored database password, sensitive adapter properties and encrypted
     * application properties, and encrypts them before adapter.properties is written.
     */
    private StringEncrypter encrypter;
    /**
     * Replaced by applyEngineProperties whenever engine or identity store properties change; the
     * old instance is stopped first.
     */
    private Engine engine;
    private ConfigurationEventPoller eventPoller;
    /**
     * Returned by getIntegratedIdentity when the configurator login succeeds.
     */
    private Identity configuratorIdentity;
    private Identity systemIdentity;
    /**
     * Shared by the local identity store, the engine, schema verification and property loading;
     * each user opens a session and clears it in a finally block.
     */
    private TaskAdapter systemTaskAdapter;
    private TaskAdapterFactory taskAdapterFactory;
    /**
     * Hibernate connection settings held in memory with the password and sensitive values already
     * decrypted.
     */
    private Map<String,String> adapterProperties;

    /**
     * The current Application Properties by property name.
     */
    private Map<String,ApplicationProperty> appliedPropertiesMap;

    /**
     * The current key value pairs for Application Properties.
     */
    private Map<String,String> applicationProperties;
    
    /**
     * The current key value pairs for Authenticator definition.
     */
    private Map<String,String> authenticatorProperties;

    /**
     * The current key value pairs for Authenticator configurable properties.
     */
    private Map<String,String> authenticatorConfigurablePropertiesValueMap;

    /**
     * The current ConfigurablePropertyMap (ConfigurableProperties map)
     * for Authenticator configurable properties.
     */
    private ConfigurablePropertyMap authenticatorConfigurableProperties;

    /**
     * The current key value pairs for Engine properties.
     */
    private Map<String,String> engineProperties;

    /**
     * The current key value pairs for Engine State configurable properties.
     */
    private Map<String,String> engineStateProperties;
    
    /**
     * The current key value pairs for Identity Store definition.
     */
    private Map<String,String> identityStoreProperties;
    
    /**
     * The current key value pairs for Identity Store configurable properties.
     */
    private Map<String,String> identityStoreConfigurablePropertiesValueMap;

    /**
     * The current ConfigurablePropertyMap (ConfigurableProperties map)
     * for Identity Store configurable properties.
     */
    private ConfigurablePropertyMap identityStoreConfigurableProperties;
    
    /**
     * The current key value pairs for Server properties.
     */
    private Map<String,String> serverProperties;
    
    private Authenticator authenticator;
    private IdentityStore identityStore;
    /**
     * Result of the last schema check: 0 when the tags match or after a migration, -1 when the
     * database is older, 1 when newer, -2 when its release is unknown.
     */
    private int schemaComparison = 0;
    
    /**
     * Lock object so that automatic migrations on one instance run one at a time.
     */
    private Object dbsync = new Object();
    
    /* ----------------------------------------------------------------------
     * Clone
     * ---------------------------------------------------------------------- */
    
    @Override
    public Configuration clone() {
        // Shallow copy: maps, engine, adapters and identities are shared by reference, so mutating
        // a map through either instance is seen by both. The apply methods assign new maps,
        // however, so after an apply on one instance the other keeps the old map. schemaComparison
        // and dbsync are not copied; the clone starts at 0 with its own lock.
        Configuration clone = new Configuration();
        
        clone.dataDirectory = this.dataDirectory;
        clone.webappDirectory = this.webappDirectory;
        clone.encrypter = this.encrypter;
        clone.engine = this.engine;
        clone.eventPoller = this.eventPoller;
        clone.configuratorIdentity = this.configuratorIdentity;
        clone.systemIdentity = this.systemIdentity;
        clone.systemTaskAdapter = this.systemTaskAdapter;
        clone.taskAdapterFactory = this.taskAdapterFactory;
        clone.adapterProperties = this.adapterProperties;
        clone.appliedPropertiesMap = this.appliedPropertiesMap;
        clone.applicationProperties = this.applicationProperties;
        clone.authenticatorProperties = this.authenticatorProperties;
        clone.authenticatorConfigurableProperties = this.authenticatorConfigurableProperties;
        clone.authenticatorConfigurablePropertiesValueMap = this.authenticatorConfigurablePropertiesValueMap;
        clone.engineProperties = this.engineProperties;
        clone.engineStateProperties = this.engineStateProperties;
        clone.identityStoreProperties = this.identityStoreProperties;
        clone.identityStoreConfigurableProperties = this.identityStoreConfigurableProperties;
        clone.identityStoreConfigurablePropertiesValueMap = this.identityStoreConfigurablePropertiesValueMap;
        clone.serverProperties = this.serverProperties;
        clone.authenticator = this.authenticator;
        clone.identityStore = this.identityStore;
        
        return clone;
    }
    
    /**
     * Used only by clone; it skips all file, database and engine setup.
     */
    private Configuration() { }

    /* ----------------------------------------------------------------------
     * Constructors
     * ---------------------------------------------------------------------- */
    
    public Configuration(String dataDirectory, StringEncrypter encrypter, String webappDirectory) {
        // dataDirectory must hold, or be able to hold, a config subdirectory for
        // adapter.properties.
        this.dataDirectory = dataDirectory;
        this.encrypter = encrypter;
        this.webappDirectory = webappDirectory;
        // Created first because both the H2 migration below and the adapter factory later obtain
        // adapters and data migrators with this identity.
        this.systemIdentity = new IntegratedIdentity(SYSTEM_IDENTITY_NAME);
        
        // If the file 'adapter.properties' doesn't exist, assume we need to
        // create an embedded h2 database and create the adapter.properties file
        DBMS dbms = null;
        // For a data directory of /data this resolves to /data/config/adapter.properties, the same
        // file written later through a string path.
        File adapterPropertiesFile = Paths.get(dataDirectory,"config","adapter.properties").toFile();
        // A missing file is the only trigger for creating the embedded database; an existing file
        // is always trusted for the driver and URL.
        if (!adapterPropertiesFile.exists()) {
            logger.warn("The adapter properties file does not exist, using default property values " +
                    "for the embedded H2 database.");
            
            // Pushed before the try so the finally can pop it even when migration throws, keeping
            // the Install tag off unrelated log lines.
            LoggingUtils.setContext(COMPONENT_CONTEXT);
            try {
                // Create the adapter properties for the embedded H2 database
                dbms = new H2(dataDirectory);
                // The cast always succeeds because dbms was assigned a new H2 on the previous
                // line.
                H2 trialDb = (H2) dbms;
                // Starts from the H2 defaults, including its plaintext password, which stays
                // plaintext in memory.
                adapterProperties = trialDb.getHibernateAdapterProperties();
                // Removes the IFEXISTS=TRUE parameter, with which H2 refuses to open a database
                // that does not exist yet, so the migration can create the database file.
                trialDb.setJDBCUrl(trialDb.getJDBCUrlWithoutParameter("IFEXISTS=TRUE"));
                // Keeps adapterProperties in step with the URL used for migration, since
                // autoMigrateDb hands adapterProperties to DataMigrator.
                adapterProperties.put("hibernate.connection.url", trialDb.getJDBCUrl());
                
                // Auto migrate the H2 database
                autoMigrateDb(trialDb, true);

                // reset the JDBC URL after migrating
                trialDb.resetJDBCUrl();
                // After migration the URL goes back to its normal form, and that form is the one
                // persisted to the file.
                adapterProperties.put("hibernate.connection.url", trialDb.getJDBCUrl());
                
                // Initialize a Map to contain a copy of the adapterProperties but 
                // with any sensitive properties encrypted.  The adapterProperties 
                // are encrypted before they are persisted to the adapter.properties 
                // file to prevent non hibernate specific properties from being 
                // persisted in an unencrypted state.
                Map<String, String> persistedAdapterProperties = new LinkedHashMap<>();
                // A separate copy so that the in-memory map keeps plaintext values while only the
                // persisted copy gets encrypted values; insertion order is kept for the written
                // file.
                persistedAdapterProperties.putAll(adapterProperties);
                
                // Encrypt the hibernate property override for the database password.
                String encryptedPassword = encrypter.encrypt(adapterProperties.get("hibernate.connection.password")); 
                // The password is always encrypted before writing, independent of whether H2 marks
                // it sensitive.
                persistedAdapterProperties.put("hibernate.connection.password", encryptedPassword);

                // Find any specific adapter properties that are sensitive and 
                // write their encrypted values to persistedAdapterProperties
                trialDb.getSpecificAdapterProperties().forEach((name, value) -> {
                    // Only properties that the H2 adapter declares as sensitive
                    // ConfigurableProperties are replaced; unknown names and non-sensitive ones
                    // are written as they are.
                    ConfigurableProperty cp = trialDb.getConfigurableProperty(name);
                    if(cp != null && cp.isSensitive()) {
                        String encryptedValue = encrypter.encrypt(value);
                        persistedAdapterProperties.put(name,encryptedValue);
                    }
                });
                
                // Add the database adapter properties to the 'adapter.properties' 
                // file now that completed migration all the database.
                try {
                    logger.info("Creating the adapter properties file for the embedded H2 database.");
                    // The file is written only after migration has finished, so a failed migration
                    // leaves no adapter.properties and the next start tries the embedded setup
                    // again. The connection pools are then closed, so the factory built below
                    // opens fresh connections.
                    PropertyManager.writeProperties(
                        dataDirectory + "/config/adapter.properties",
                        persistedAdapterProperties
                    );
                    // Shutdown the DB immediately after adding the H2 adapter properties
                    TaskAdapter.closeConnectionPools();
                    
                } catch (IOException e) {
                    // This and any migration failure are thrown out of the constructor, because
                    // this branch sits outside the logging try block further down.
                    throw new RuntimeException("Unable to write the adapter properties file", e);
                }
            } finally {
                // Runs whether the setup succeeded or threw.
                LoggingUtils.popContext();
            }
        } else {
            try {
                // Values in the file are expected to be encrypted where the embedded branch
                // encrypted them, and are decrypted below.
                adapterProperties = PropertyManager.loadProperties(adapterPropertiesFile.toString());
                try { 
                    // Retrieve the Adapter Password from the environment or from
                    // adapterProperties; Decrypt it; And apply it back to adapterProperties
                    String adapterPassword = TaskEnv.DATABASE_PASSWORD.getValue();
                    // A value from the environment takes precedence over the file. Either way it
                    // goes through decrypt next, so an environment value must be encrypted with
                    // the same key.
                    if (adapterPassword != null) {
                        logger.debug("The database connection password is configured from the environment.");
                    } else {
                        adapterPassword = adapterProperties.get("hibernate.connection.password");
                    }
                    
                    // The plaintext replaces the stored value so that Hibernate receives a usable
                    // password.
                    String decryptedPassword = encrypter.decrypt(adapterPassword);
                    adapterProperties.put("hibernate.connection.password", decryptedPassword);

                    // Determine the database type from the driver class
                    String driverClass = adapterProperties.get("hibernate.connection.driver_class");
                    // The driver class picks the DBMS type. A file without a driver_class entry
                    // makes this switch throw NullPointerException, which leaves the constructor
                    // because only CryptoException and IOException are caught here.
                    switch (driverClass) {
                            case "org.postgresql.Driver": dbms = new PostgreSQL(); break;
                            case "oracle.jdbc.OracleDriver": dbms = new Oracle(); break;
                            case "org.h2.Driver": dbms = new H2(dataDirectory); break;
                            case "com.microsoft.sqlserver.jdbc.SQLServerDriver": dbms = new SQLServer(); break;
                            // For an unrecognised driver no database-specific values are decrypted
                            // and verifyDbSchema receives null.
                            default: dbms = null;
                    }
                    
                    if(dbms != null) {
                        // Decrypt any sensitive database specific properties
                        for(Map.Entry<String, String> entry : adapterProperties.entrySet()) {
                            // Replaces values of existing keys while iterating; the set of keys
                            // does not change during the loop.
                            ConfigurableProperty cp = dbms.getConfigurableProperty(entry.getKey());
                            if(cp != null && cp.isSensitive()) {
                                String decryptedValue = encrypter.decrypt(entry.getValue());
                                adapterProperties.put(entry.getKey(), decryptedValue);
                            }
                        }
                        // Passes a copy, so later changes to adapterProperties are not seen by the
                        // DBMS object.
                        dbms.setPropertiesFromHibernate(new HashMap<>(adapterProperties));
                    }
                    
                    
                } catch (CryptoException e) {
                    // The check relies on the exception message starting with the class name of an
                    // authentication tag failure, which is reported as a key mismatch; any other
                    // crypto failure gets the generic message.
                    if (e.getMessage().startsWith("javax.crypto.AEADBadTagException")) {
                        throw new IllegalStateException("The adapter properties could not be decrypted " +
                                "because the values were encrypted with a different key", e);
                    } else {
                        throw new IllegalStateException("The adapter properties could not be decrypted", e);
                    }
                }
            }
            catch (IOException e) {
                // Reached when the file exists but cannot be read; like the errors above it leaves
                // the constructor.
                throw new RuntimeException("Unable to initialize application because the adapter properties " + 
                        "file can not be read.", e);
            }
        }
        
        // From here on any exception is caught at the bottom and only logged, leaving the fields
        // set so far.
        try {

            // The factory applies adapterProperties on top of the Hibernate resource file, so the
            // decrypted password must already be in the map.
            this.taskAdapterFactory = new TaskAdapterFactory(HIBERNATE_CONFIGURATION_FILE, adapterProperties);
            // Every later database use in this class goes through this adapter unless it asks the
            // factory for a new one.
            this.systemTaskAdapter = this.taskAdapterFactory.getAdapter(systemIdentity);
            
            
            // Obtain the Configurator's username and Password
            String configuratorUsername = TaskEnv.CONFIGURATOR_USERNAME.getValue();
            // If either value is unset, both fall back to admin. Only the username is used here;
            // the password is checked in getIntegratedIdentity.
            String configuratorPassword = TaskEnv.CONFIGURATOR_PASSWORD.getValue();
            if (configuratorUsername == null || configuratorPassword == null) {
                logger.warn("Configurator username and password have not been set, using defaults.");
                configuratorUsername = "admin";
                configuratorPassword = "admin";
            }
            // Create an instance of the Configurator's Identity
            this.configuratorIdentity = new IntegratedIdentity(configuratorUsername);

            // Initialize the current configurable properties values
            this.applicationProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(ApplicationProperties.class, encrypter).getValueMap();
            // Each value map starts from the defaults declared on its class, and these three maps
            // are overwritten by persisted values in applyProperties.
            this.engineProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(EngineProperties.class, encrypter).getValueMap();
            this.serverProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(ServerProperties.class, encrypter).getValueMap();
            // Starts empty, so any persisted Engine State counts as a change in hasChanges. The
            // start check further down treats a missing state as Running.
            this.engineStateProperties = new LinkedHashMap<>();
            
            // Ensure the identity store and authenticator have been created
            // before the engine.  They are initially created using the default
            // values specified in their classes ConfigurableProperty annotations.
            // These properties are replaced with persisted values later in this
            // method.
            if (identityStore == null) {
                // Always true in the constructor, since nothing has set identityStore yet.
                identityStoreProperties = new LinkedHashMap<>();
                // An empty JSON object stands in for identity store options so that
                // engineIdentityStore can always parse the value.
                identityStoreProperties.put("Identity Store Properties", JsonUtils.toJsonString(Collections.EMPTY_MAP));
                identityStoreConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(LocalIdentityStore.class, encrypter);
                identityStoreConfigurablePropertiesValueMap = identityStoreConfigurableProperties.getValueMap();

                // The local store reads its identities through the shared system adapter.
                identityStore = new LocalIdentityStore(systemTaskAdapter);
                identityStore.initialize(identityStoreConfigurablePropertiesValueMap);
            }
            // Always true here for the same reason as the identity store check.
            if (authenticator == null) {
                authenticatorProperties = new LinkedHashMap<>();
                authenticatorProperties.put("Authenticator Properties", JsonUtils.toJsonString(Collections.EMPTY_MAP));
                authenticatorConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(LoginAuthenticator.class, encrypter);
                authenticatorConfigurablePropertiesValueMap = authenticatorConfigurableProperties.getValueMap();

                authenticator = new LoginAuthenticator();
                // The authenticator is bound to the identity store, so the store must exist first.
                authenticator.initialize(authenticatorConfigurablePropertiesValueMap, identityStore);
            }

            // Stays false when the schema mismatches or is missing and forced migration is off;
            // the engine is then created but kept from starting.
            boolean dbVerified = false;
            try {
                // Confirm the database schema matches the application's expectations
                dbVerified = verifyDbSchema(dbms);
            } catch (Exception e) {
                // Rethrow the exception after ensuring that the configurator
                // identity has been created so that fixes can be made to
                // correct the situation.
                configuratorIdentity = new IntegratedIdentity("admin");
                // Control goes on to the outer catch, so the error is logged and construction ends
                // with the configurator identity set to the username admin.
                throw e;
            }
            
            
            // Retrieve Application Properties from the database
            this.systemTaskAdapter.openSession();
            // The session opened just before is cleared in the finally block even if retrieval
            // fails.
            try {
                // Keyed by property name in the order the adapter returns them. This same map is
                // later passed to applyProperties as both the new and the applied values.
                this.appliedPropertiesMap = this.systemTaskAdapter.retrieveApplicationProperties()
                    .stream()
                    .collect(CollectionUtils.toLinkedHashMap(ApplicationProperty::getName));
            } finally {
                this.systemTaskAdapter.clearSession();
            }

            // Apply the retrieved Application Properties to the internal 
            // configuration properties structures
            this.applyProperties(appliedPropertiesMap.values());
            
            // If the database wasn't verified then the sleep delay must be set
            // to zero to ensure that the engine won't start.
            if (!dbVerified) {
                // If persisted engine or identity store properties differed from the defaults,
                // applyProperties has already created and possibly started an engine, and the
                // creation block below is skipped.
                logger.warn("Database was not verified, setting sleep delay to 0.");
                // The start condition below requires a delay above zero, so a value of 0 keeps a
                // newly created engine stopped.
                this.engineProperties.put("Sleep Delay","0");
            }
            
            // Create the engine if it does not exist
            if (this.engine == null) {
                // Receives a snapshot of the identity store class and options from
                // engineIdentityStore, so identityStore must be set by now.
                this.engine = new Engine(
                    this.engineProperties, 
                    dataDirectory, 
                    webappDirectory, 
                    encrypter,
                    this.systemTaskAdapter,
                    engineIdentityStore()
                );
                // Starts only when Sleep Delay parses above 0 and the state is Running or absent.
                // For example 30 with no Engine State starts the engine, while 30 with Stopped, or
                // 0, does not. A missing or non-numeric delay throws NumberFormatException here,
                // which the outer catch logs.
                if (Integer.valueOf(this.engineProperties.get("Sleep Delay")) > 0 && 
                        Objects.equals("Running", engineStateProperties.getOrDefault("Engine State", "Running"))) {
                    // After this the poller below is still built, as long as start returns
                    // normally.
                    this.engine.start();
                }
            }

            // Start the Configuration event poller
            this.eventPoller = new ConfigurationEventPoller(
                this.systemTaskAdapter, 
                Arrays.asList(new Integer[] {1000,5000,15000,30000}), 
                MDC.get("app.instanceId"),
                appliedPropertiesMap.values()
            );
            
            // Remove any old config files from data/config 
            Files.deleteIfExists(Paths.get(dataDirectory,"config","authenticator.properties"));
            // deleteIfExists makes these calls do nothing when the files are already gone; an I/O
            // failure is logged by the catch below like any other error.
            Files.deleteIfExists(Paths.get(dataDirectory,"config","engine.properties"));
            Files.deleteIfExists(Paths.get(dataDirectory,"config","identitystore.properties"));
            Files.deleteIfExists(Paths.get(dataDirectory,"config","server.properties"));
        } catch (Exception e) {
            // Walks the cause chain to its end so the log line shows the innermost message, while
            // the full exception is still passed to the logger.
            Throwable t = e;
            while (t.getCause() != null) {
                t = t.getCause();
            }
            // Construction ends normally after this. Fields set later in the try stay null; for
            // example, if schema verification failed, appliedPropertiesMap is null and the
            // property getters throw NullPointerException.
            logger.error("Configuration error: " + t.getMessage(), e);
        }
    }
    
    /**
     * Returns the live map that applyProperties writes into, not a copy.
     */
    public Map<String, ApplicationProperty> getAppliedPropertiesMap() {
        return appliedPropertiesMap;
    }
    
    public ApplicationProperty getAppliedProperty(String name) {
        // Returns null for a name that was never persisted.
        return appliedPropertiesMap.get(name);
    }
    
    // TODO Implement a mechanism to ensure that the applied values and the
    // persisted values are the same
    public String getAppliedPropertyValue(String name) {
        // Encrypted properties are decrypted with the current encrypter; an unknown name yields
        // null rather than an error.
        ApplicationProperty property = appliedPropertiesMap.get(name);
        String value;
        if (property == null) {
            value = null;
        } else {
            if (property.isEncrypted()) {
                value = property.getValue(encrypter);
            } else {
                value = property.getValue();
            }
        }
        return value;
    }
    
    /**
     * This method applies the persisted property values to the class.  The
     * addition or update of a property will result in the addition or update
     * of the value.
     *
     * @param persistedProperties the persisted application properties to apply
     * @throws Exception if the identity store or authenticator can not be applied
     */
    public void applyProperties(Collection<ApplicationProperty> persistedProperties) throws Exception {
        
        // If server properties changed then it is possible that the authenticator and
        // identity store have also changed.  Different servers could result in different
        // implementations of the identity store and authenticator
        if (hasChanges(ServerProperties.getNames(), persistedProperties, serverProperties)) {
            // Server values are merged first because they name the identity store and
            // authenticator classes that the steps below instantiate.
            applyServerProperties(persistedProperties);
            // If identity store properties changed then authenticator properties may have changed
            // to meet the new identity store.  The following handles identifying what has
            // changed and applying those changes while ensuring the correct relationship 
            // is maintained between these fields
            if (hasChanges(IdentityStoreProperties.getNames(), persistedProperties, identityStoreProperties)) {
                // Rebuilding the identity store also recreates the engine, so the engine picks up
                // the new store before the authenticator is rebuilt against it.
                applyIdentityStoreProperties(persistedProperties);
                // pass the new identity store into the authenticator properties because
                // the authenticator properties may have changed to be appropriate for
                // the new identity store.
                applyAuthenticatorProperties(persistedProperties, identityStore);
            } else {
                // Only the authenticator properties changed, so apply them
                // using the existing identity store
                if (hasChanges(AuthenticatorProperties.getNames(), persistedProperties, authenticatorProperties)) {
                    // The authenticator is rebuilt against the unchanged identity store.
                    applyAuthenticatorProperties(persistedProperties, identityStore);
                }
            }
        } else {
            // Same cascade as in the branch above, without merging server values.
            if (hasChanges(IdentityStoreProperties.getNames(), persistedProperties, identityStoreProperties)) {
                applyIdentityStoreProperties(persistedProperties);
                
                // pass the new identity store into the authenticator properties because
                // the authenticator properties may have changed to be appropriate for
                // the new identity store.
                applyAuthenticatorProperties(persistedProperties, identityStore);
            } else {
                // Only the authenticator properties changed, so apply them
                // using the existing identity store
                if (hasChanges(AuthenticatorProperties.getNames(), persistedProperties, authenticatorProperties)) {
                    applyAuthenticatorProperties(persistedProperties, identityStore);
                }
            }
        }
        // Engine property changes are checked after the identity store step; when both groups
        // changed, the engine is recreated twice.
        if (hasChanges(ApplicationProperties.getNames(), persistedProperties, applicationProperties)) {
            applyApplicationProperties(persistedProperties);
        }
        // The merge uses the engineProperties map that the identity store step may already have
        // replaced.
        if (hasChanges(EngineProperties.getNames(), persistedProperties, engineProperties)) {
            applyEngineProperties(persistedProperties);
        }
        if (hasChanges(EngineState.getNames(), persistedProperties, engineStateProperties)) {
            // appliedPropertiesMap still holds the previous properties here because it is updated
            // only at the end, so commit indexes are compared old against new. That final update
            // must stay last. During construction both arguments are the same collection, so the
            // indexes match and no restart thread is started.
            applyEngineState(persistedProperties, appliedPropertiesMap.values());
        }
        
        // Store the current properties internally in their raw form
        persistedProperties.forEach(property -> appliedPropertiesMap.put(property.getName(), property));
    }
    
    /**
     * Returns true when at least one persisted property whose name belongs to the group has a
     * value different from the current map value; null arguments count as empty. For example, the
     * group Sleep Delay with persisted 30 and current 0 gives true. Properties that are missing
     * from the persisted collection never count as changes. The persisted side uses getValue
     * without the encrypter.
     */
    protected boolean hasChanges(
            Collection<String> propertyNames, 
            Collection<ApplicationProperty> persistedProperties, 
            Map<String, String> appliedPropertyValues) {
        // Raw empty collections from Collections keep the stream below free of null checks.
        Collection<String> finalPropertyNames = propertyNames == null ? Collections.EMPTY_LIST : propertyNames;
        Collection<ApplicationProperty> finalPersistedProperties = persistedProperties == null ? Collections.EMPTY_LIST : persistedProperties;
        Map<String, String> finalAppliedPropertyValues = appliedPropertyValues == null ? Collections.EMPTY_MAP : appliedPropertyValues;
        
        return finalPersistedProperties.stream()
            .filter(persistedProperty -> finalPropertyNames.contains(persistedProperty.getName()))
            .anyMatch(persistedProperty -> !Objects.equals(finalAppliedPropertyValues.get(persistedProperty.getName()), persistedProperty.getValue()));
    }
    
    /**
     * Starts from the current values and overwrites only the names in this group that were
     * persisted, so absent names keep their previous values. The map field is replaced rather than
     * changed in place, so callers holding the old map keep an unchanged snapshot.
     */
    protected void applyApplicationProperties(Collection<ApplicationProperty> persistedProperties) {
        Map<String, String> propertyValues = new LinkedHashMap<>();
        // Ensure properties are properly updated with current values
        propertyValues.putAll(applicationProperties);
        
        // Apply the values that are the application properties
        persistedProperties.stream()
            .filter(property -> ApplicationProperties.getNames().contains(property.getName()))
            .forEach(property -> 
                propertyValues.put(
                    property.getName(),
                    property.isEncrypted() ? property.getValue(encrypter) : property.getValue()
                )
            );
        this.applicationProperties = propertyValues;
    }
    
    /**
     * The class comes from the server Authenticator value: blank, None or the LoginAuthenticator
     * class name gives a LoginAuthenticator, and any other value is loaded by reflection. The
     * identityStore parameter shadows the field, and every caller passes the field.
     */
    protected void applyAuthenticatorProperties(Collection<ApplicationProperty> persistedProperties, IdentityStore identityStore) throws Exception {
        // Configure the Authenticator
        String authenticatorClassName = serverProperties.get("Authenticator");
        // If the authenticator name is Blank, None, or Login, then use the LoginAuthenticator.
        // Otherwise utilize reflection to get the specified authenticator.
        if (!StringUtils.isBlank(authenticatorClassName) && 
                !"None".equals(authenticatorClassName) && 
                !LoginAuthenticator.class.getName().equals(authenticatorClassName)) {
            // The named class must be on the classpath and have a public no-argument constructor;
            // loading and instantiation errors propagate to applyProperties' caller.
            Class authenticatorClass = Class.forName(authenticatorClassName);
            authenticator = (Authenticator) authenticatorClass.newInstance();
        } else {
            authenticator = new LoginAuthenticator();
        }
        
        // Obtain the authenticator configuration properties
        ApplicationProperty authenticatorPropertiesApplicationProperty = persistedProperties.stream()
            .filter(property -> Objects.equals("Authenticator Properties", property.getName()))
            .findFirst()
            .orElse(null);
        // With no persisted Authenticator Properties, the maps are reset to an empty JSON object
        // and to the defaults that AuthenticatorProperties fills in.
        if (authenticatorPropertiesApplicationProperty == null) {
            // A new map replaces the old one, so the group compares as empty on the next change
            // check.
            authenticatorProperties = new LinkedHashMap<>();
            authenticatorProperties.put("Authenticator Properties", JsonUtils.toJsonString(Collections.EMPTY_MAP));
            authenticatorConfigurableProperties = new ConfigurablePropertyMap(encrypter);
            authenticatorConfigurablePropertiesValueMap = authenticatorConfigurableProperties.getValueMap();
            // Using the generated ConfigurablePropertyMap this call will update 
            // authenticatorConfigurableProperties with all default values
            new AuthenticatorProperties(authenticatorConfigurableProperties);
        } else {
            // Ensure internal properties map is up to date
            authenticatorProperties.put("Authenticator Properties", authenticatorPropertiesApplicationProperty.getValue());
            
            // Create a ConfigurablePropertyMap for the current authenticator 
            // using the current encrypter
            authenticatorConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(authenticator.getClass(), encrypter);
            
            // Create a copy of the persisted AuthenticatorProperties
            AuthenticatorProperties updatedAuthenticatorProperties = new AuthenticatorProperties(
                authenticator.getClass(), 
                authenticatorPropertiesApplicationProperty,
                encrypter
            );
            
            // Apply the values found on the persisted properties.
            authenticatorConfigurableProperties.setValues(updatedAuthenticatorProperties.getProperties());
            
            // Rebuilt from the configurable properties after setValues, so the map holds the
            // merged defaults and persisted values for the selected class.
            authenticatorConfigurablePropertiesValueMap = authenticatorConfigurableProperties
                .getConfigurableProperties()
                .stream()
                .collect(CollectionUtils.toLinkedHashMap(ConfigurableProperty::getName,ConfigurableProperty::getValue));
        }
        
        // Initialisation comes last so the authenticator sees the final values and the store
        // passed in.
        authenticator.initialize(authenticatorConfigurablePropertiesValueMap, identityStore);
    }
    
    /**
     * Merges the engine group like the other groups, then always replaces the engine, even if only
     * a value the engine ignores changed. engineIdentityStore is read at this point, so
     * identityStore must already hold the intended store.
     */
    private void applyEngineProperties(Collection<ApplicationProperty> persistedProperties) {
        
        Map<String, String> propertyValues = new LinkedHashMap<>();
        // Ensure properties are properly updated with current values
        propertyValues.putAll(engineProperties);
        // Apply the values that are the application properties
        persistedProperties.stream()
            .filter(property -> EngineProperties.getNames().contains(property.getName()))
            .forEach(property -> 
                propertyValues.put(
                    property.getName(),
                    property.isEncrypted() ? property.getValue(encrypter) : property.getValue()
                )
            );
        this.engineProperties = propertyValues;
        
        // stop the existing Engine before replacing it
        if (engine != null) {
            engine.stop();
        }
        engine = new Engine(
            this.engineProperties,
            dataDirectory,
            webappDirectory,
            encrypter,
            systemTaskAdapter,
            engineIdentityStore()
        );
        
        // A blank or missing Sleep Delay counts as 0 and leaves the new engine stopped. A
        // non-numeric value throws NumberFormatException to the caller after the engine has
        // already been replaced.
        Integer sleepDelay = 0;
        if (StringUtils.isNotBlank(propertyValues.get("Sleep Delay"))) {
            sleepDelay = Integer.parseInt(propertyValues.get("Sleep Delay"));
        }
        // For example, a delay of 60 with a persisted Engine State of Stopped builds the engine
        // but does not start it, while 60 with no Engine State starts it.
        if (sleepDelay > 0) {
            logger.info("Applying engine properties, the engine sleep delay is " + sleepDelay);
            
            // This method will only be called when engine properties have changed.
            // If the sleep delay was set as the only change then the persisted value 
            // will need to be used here.
            String persistedEngineState = persistedProperties.stream()
                .filter(property -> "Engine State".equals(property.getName()))
                .map(ApplicationProperty::getValue)
                .findFirst()
                .orElse(null);
            // The state logged and tested here is read from persistedProperties, not from
            // engineStateProperties.
            logger.info("Applying engine properties, the engine state is " + persistedEngineState);
            
            // If no state is persisted or the state is "Running" then the
            // engine should be started.
            if (persistedEngineState == null || "Running".equals(persistedEngineState)) {
                // Reached when the delay is above 0 and the persisted state is absent or exactly
                // Running.
                logger.info("Starting the engine.");
                engine.start();
            }
        }
    }
    
    /**
     * Decides by commit index, not by value. If the applied Engine State has index 5 and the
     * persisted one has 6, the engine is stopped and, when the value is Running, restarted, even
     * if the value itself did not change. A missing property counts as index -1, so when both are
     * missing nothing happens.
     */
    private void applyEngineState(Collection<ApplicationProperty> persistedProperties, 
            Collection<ApplicationProperty> appliedProperties) {
        
        Optional<ApplicationProperty> appliedEngineState = appliedProperties.stream()
            .filter(property -> "Engine State".equals(property.getName()))
            .findFirst();
        
        // -1 is the index used when no Engine State has been applied yet.
        Long appliedEngineStateCommitIndex = appliedEngineState.map(ApplicationProperty::getCommitIndex).orElse(-1l);
        
        Optional<ApplicationProperty> persistedEngineState = persistedProperties.stream()
            .filter(property -> "Engine State".equals(property.getName()))
            .findFirst();
        
        Long persistedEngineStateCommitIndex = persistedEngineState.map(ApplicationProperty::getCommitIndex).orElse(-1l);
        // Null when no Engine State was persisted; that null is still stored in the map below.
        String persistedEngineStateValue = persistedEngineState.map(ApplicationProperty::getValue).orElse(null);
        
        // This local map shadows the field of the same name until it is assigned to the field.
        Map<String, String> engineStateProperties = new LinkedHashMap<>();
        engineStateProperties.put("Engine State", persistedEngineStateValue);
        this.engineStateProperties = engineStateProperties;
        
        // If engine state has changed then apply the new state.
        if (!Objects.equals(appliedEngineStateCommitIndex, persistedEngineStateCommitIndex)) {
            // Runs on a separate thread, so applyProperties returns before stop and start finish
            // and any failure is only logged. The lambda reads the engine field when it runs, so
            // it acts on whichever engine is current then.
            new Thread(() -> {
                try {
                    // Always stop the engine even if state isn't "Running".
                    engine.stop();
                    
                    // State is "Running" then the engine should be started.
                    if ("Running".equals(persistedEngineStateValue)) {
                        engine.start();
                    }
                } catch(Exception e) {
                    logger.warn("Unable to automatically restart the engine.", e);
                }
            }).start();
        }
    }
    
    /**
     * The class comes from the server Identity Store value: blank, None or the LocalIdentityStore
     * class name gives a store backed by the system adapter, and any other value is loaded by
     * reflection and needs a public no-argument constructor. The method ends by recreating the
     * engine, so the new store's class and options reach it.
     */
    private void applyIdentityStoreProperties(Collection<ApplicationProperty> persistedProperties) throws Exception {
        // Configure the IdentityStore
        String identityStoreClassName = serverProperties.get("Identity Store");
        // If the identity store name is Blank, None, or Local, then use the LocalIdentityStore.
        // Otherwise utilize reflection to get the specified identity store.
        if (!StringUtils.isBlank(identityStoreClassName) && 
                !"None".equals(identityStoreClassName) && 
                !LocalIdentityStore.class.getName().equals(identityStoreClassName)) {
            // Loading and instantiation errors propagate to applyProperties' caller, leaving the
            // previous store in the field.
            Class identityStoreClass = Class.forName(identityStoreClassName);
            identityStore = (IdentityStore) identityStoreClass.newInstance();
        } else {
            // The local store needs the system adapter, unlike stores created by reflection.
            identityStore = new LocalIdentityStore(systemTaskAdapter);
        }
        
        // Obtain the identity store configuration properties
        ApplicationProperty identityStorePropertiesApplicationProperty = persistedProperties.stream()
            .filter(property -> Objects.equals("Identity Store Properties", property.getName()))
            .findFirst()
            .orElse(null);
        // With no persisted Identity Store Properties, the options reset to an empty JSON object
        // and the defaults that IdentityStoreProperties fills in.
        if (identityStorePropertiesApplicationProperty == null) {
            identityStoreProperties = new LinkedHashMap<>();
            identityStoreProperties.put("Identity Store Properties", JsonUtils.toJsonString(Collections.EMPTY_MAP));
            identityStoreConfigurableProperties = new ConfigurablePropertyMap(encrypter);
            identityStoreConfigurablePropertiesValueMap = identityStoreConfigurableProperties.getValueMap();
            // Using the generated ConfigurablePropertyMap this call will update 
            // identityStoreConfigurableProperties with all default values
            new IdentityStoreProperties(identityStoreConfigurableProperties);
        } else {
            // Ensure internal property map is up to date with what the identity store is now using
            identityStoreProperties.put("Identity Store Properties", identityStorePropertiesApplicationProperty.getValue());
            
            // Create a ConfigurablePropertyMap for the current identity store using
            // the current encrypter
            identityStoreConfigurableProperties = ConfigurablePropertyManager.buildConfigurablePropertyMap(identityStore.getClass(), encrypter);
            
            // Parses the persisted property for the chosen store class, decrypting any values
            // marked as encrypted through encrypter.
            IdentityStoreProperties updatedIdentityStoreProperties = new IdentityStoreProperties(
                identityStore.getClass(),
                identityStorePropertiesApplicationProperty,
                encrypter
            );
            
            // Apply the values found on the persisted properties.
            identityStoreConfigurableProperties.setValues(updatedIdentityStoreProperties.getProperties());
            
            // The value map is rebuilt from the merged configurable properties, in their order.
            identityStoreConfigurablePropertiesValueMap = identityStoreConfigurableProperties
                .getConfigurableProperties()
                .stream()
                .collect(CollectionUtils.toLinkedHashMap(ConfigurableProperty::getName,ConfigurableProperty::getValue));
        }
        // Initialisation must come before applyEngineProperties, which reads identityStore and
        // identityStoreProperties.
        identityStore.initialize(identityStoreConfigurablePropertiesValueMap);
        
        // The identity store property map has changed so the engine must be 
        // recreated to have the new identity store registered.
        applyEngineProperties(persistedProperties);
    }
    
    /**
     * Same merge rule as the other groups: current values first, then the persisted values for
     * names in the server group.
     */
    private void applyServerProperties(Collection<ApplicationProperty> persistedProperties) {
        Map<String, String> propertyValues = new LinkedHashMap<>();
        // Ensure properties are properly updated with current values
        propertyValues.putAll(serverProperties);
        // Apply the values that are the server properties
        persistedProperties.stream()
            .filter(property -> ServerProperties.getNames().contains(property.getName()))
            .forEach(property -> 
                propertyValues.put(
                    property.getName(),
                    property.isEncrypted() ? property.getValue(encrypter) : property.getValue()
                )
            );
        this.serverProperties = propertyValues;
    }
    
    /**
     * Builds what the engine receives about identity: the store's class name and, when present,
     * the stored options parsed from JSON into a map. For example {} becomes an empty map.
     * identityStore must not be null.
     */
    private Map<String,Object> engineIdentityStore() {
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("Identity Store", identityStore.getClass().getName());
        if (identityStoreProperties != null) {
            Object props = identityStoreProperties.get("Identity Store Properties");
            if (props != null) {
                Map<String,Object> propertiesMap;
                try {
                    // A parse failure is rethrown as a RuntimeException without the cause
                    // attached.
                    propertiesMap = JsonUtils.parse((String)props);
                } catch (ParseException e) {
                    throw new RuntimeException("Invalid identity store properties");
                }
                result.put("Identity Store Properties", propertiesMap);
            }
        }
        return result;
    }

    /**
     * Returns true when the installed tag matches, or when forced migration ran. It returns false
     * when the changelog table is missing or the schema mismatches and forcing is off. Other
     * failures propagate. The session is cleared in every case.
     */
    private boolean verifyDbSchema(DBMS dbms) throws Exception  {
        boolean result = false;
        logger.debug("Verifying the database is at the expected tag.");
        try {
            // Establish a session
            this.systemTaskAdapter.openSession();
            // A database without the changelog table is treated as uninstalled.
            if (!this.systemTaskAdapter.retrieveChangelogTable()) {
                logger.debug("    The changelog table doesn't exist.");
                // Forcing is on only when the JVM system property is exactly the string true.
                if ("true".equals(System.getProperty(JVM_FORCE_DB_MIGRATION))) {
                    logger.warn("Automatically installing the database schema because " +
                                "the " + JVM_FORCE_DB_MIGRATION + " environment variable is enabled.");
                    // An empty database gets both schema and data migration, while the mismatch
                    // case below migrates only the schema.
                    autoMigrateDb(dbms, true);
                    result = true;
                }
            } else {
                logger.debug("    Retrieving the changelog tags.");
                try {

                    // getInstalledVersion reuses the session opened above because it only opens
                    // one when none exists.
                    Map<String,Object> installedDb = getInstalledVersion();
                    compareDatabaseToChangelog(installedDb);
                    result = true;
                    logger.info("Database schema version "+installedDb.get("tag")+" was validated.");
                    
                } catch (SchemaMigrator.SchemaMismatchException e) {
                    // Only schema mismatches are handled here; any other exception, including date
                    // parse errors, goes to the caller.
                    logger.debug("    Schema mismatch: "+e.getMessage());
                    if ("true".equals(System.getProperty(JVM_FORCE_DB_MIGRATION))) {
                        logger.warn("Automatically migrating the database schema because " +
                                    "the " + JVM_FORCE_DB_MIGRATION + " environment variable is enabled.");
                        // Passing false skips DataMigrator, so existing rows are left to the
                        // schema changes alone.
                        autoMigrateDb(dbms, false);
                        result = true;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } finally {
            // Runs after a successful migration or an exception alike.
            this.systemTaskAdapter.clearSession();
        }
        return result;
    }

    /* ----------------------------------------------------------------------
     * Getters/Setters
     * ---------------------------------------------------------------------- */
    
    public Map<String,String> getApplicationProperties() {
        // This and the other map getters return the live field maps, which the apply methods
        // replace rather than modify.
        return this.applicationProperties;
    }
    
    public Map<String,String> getAuthenticatorProperties() {
        return this.authenticatorProperties;
    }
    
    public ConfigurablePropertyMap getAuthenticatorConfigurableProperties() {
        return this.authenticatorConfigurableProperties;
    }
    
    public Map<String,String> getEngineProperties() {
        return this.engineProperties;
    }
    
    public Map<String,String> getIdentityStoreProperties() {
        return this.identityStoreProperties;
    }
    
    public ConfigurablePropertyMap getIdentityStoreConfigurableProperties() {
        return this.identityStoreConfigurableProperties;
    }
    
    public Map<String,String> getServerProperties() {
        return this.serverProperties;
    }
    
    public Authenticator getAuthenticator() {
        return this.authenticator;
    }
    
    public IdentityStore getIdentityStore() {
        return this.identityStore;
    }
    
    public String getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Affects only later reads; adapter.properties has already been read from the old path.
     */
    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public String getWebAppDirectory() {
        return webappDirectory;
    }

    public StringEncrypter getEncrypter() {
        return encrypter;
    }

    /**
     * Affects later encryption and decryption in this class; an existing engine keeps the
     * encrypter it was created with.
     */
    public void setEncrypter(StringEncrypter encrypter) {
        this.encrypter = encrypter;
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * Replaces the reference without stopping the previous engine.
     */
    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public ConfigurationEventPoller getEventPoller() {
        return eventPoller;
    }

    public void setEventPoller(ConfigurationEventPoller eventPoller) {
        this.eventPoller = eventPoller;
    }

    public Identity getConfiguratorIdentity() {
        return configuratorIdentity;
    }

    public void setConfiguratorIdentity(Identity configuratorIdentity) {
        this.configuratorIdentity = configuratorIdentity;
    }

    public Identity getSystemIdentity() {
        return systemIdentity;
    }

    public void setSystemIdentity(Identity systemIdentity) {
        this.systemIdentity = systemIdentity;
    }

    public TaskAdapter getSystemTaskAdapter() {
        return systemTaskAdapter;
    }

    public void setSystemTaskAdapter(TaskAdapter systemTaskAdapter) {
        this.systemTaskAdapter = systemTaskAdapter;
    }

    public TaskAdapterFactory getTaskAdapterFactory() {
        return taskAdapterFactory;
    }

    public void setTaskAdapterFactory(TaskAdapterFactory taskAdapterFactory) {
        this.taskAdapterFactory = taskAdapterFactory;
    }

    public Map<String, String> getAdapterProperties() {
        return adapterProperties;
    }

    public void setAdapterProperties(Map<String, String> adapterProperties) {
        this.adapterProperties = adapterProperties;
    }

    /**
     * See the field for the meaning of each value; it is 0 until a check or migration sets it.
     */
    public int getSchemaComparison() {
        return schemaComparison;
    }
        
    /* ----------------------------------------------------------------------
     * Utility Methods
     * ---------------------------------------------------------------------- */
    
    public Map<String,Object> getInstalledVersion() {
        // Opens a session only if none is active and clears only a session it opened, so it can
        // run inside verifyDbSchema's session or on its own. It keeps changelog rows described as
        // tagDatabase, ignoring case, and lets Changelog pick the latest tag. The result map
        // provides tag, version and release-date to compareDatabaseToChangelog.
        Map<String,Object> versionMap = new LinkedHashMap<>();
        boolean createdNewSession = false;
        try {
            if(!this.systemTaskAdapter.hasSession()) {
                createdNewSession = true;
                systemTaskAdapter.openSession();
            }
            versionMap = Changelog.getLatestTag(
                this.systemTaskAdapter.retrieveChangelogs().stream()
                    .filter(t -> t.getDescription().equalsIgnoreCase("tagDatabase"))
                    .map(t -> t.getTag())
                    .collect(Collectors.toList())
            );
        } catch (AdapterException e) {
            // The adapter's checked exception is wrapped, so callers see only unchecked
            // exceptions.
            throw new RuntimeException(e);
        } finally {
            if (createdNewSession) {
                systemTaskAdapter.clearSession();
            }
        }
        return versionMap;
    }
    
    public Map<String, String> getAdapterInfo() {
        Map<String,String> results = null;

        // Uses a separate adapter from the factory rather than systemTaskAdapter, so the system
        // adapter's session is untouched.
        TaskAdapter adapter = getTaskAdapter(getSystemIdentity());
        adapter.openSession();
        try {
            results = adapter.getEnvironmentInfo();
        } finally {
            // Cleared even when getEnvironmentInfo throws.
            adapter.clearSession();
        }

        return results;
    }

    public Map<String,VersionInfo> getDependencyInfo() {
        // Returns the static shared map itself.
        return DEPENDENCIES;
    }

    public Map<String,String> getEngineInfo() {
        // Empty when no engine exists, for example when construction failed before the engine was
        // created.
        Map<String,String> results = new LinkedHashMap<String,String>();
        if (getEngine() != null) {
            results.put("Version", getEngine().getVersion());
            results.put("Host Info", getEngine().getHostInfo());
            results.put("Application Directory", getEngine().getApplicationDirectory());
            results.put("Working Directory", getEngine().getWorkingDirectory());
            results.put("Load Path", getEngine().getLoadPath());
        }
        return results;
    }

    public Map<String,String> getApplicationInfo() {
        // Although these values come from Version, they are reported only when an engine exists.
        Map<String,String> results = new LinkedHashMap<String,String>();
        if (getEngine() != null) {
            results.put("Version", Version.getVersion());
            results.put("Release Date", Version.getReleaseDate());
            results.put("Database Tag", Version.getDatabaseTag());
        }
        return results;
    }

    public Map<String,Map<String,String>> getEnvironmentInfo() {
        // Without a servlet context, the application directory and web server entries are left
        // out, and no prefix is removed from dependency locations.
        return getEnvironmentInfo(null);
    }

    public Map<String,Map<String,String>> getEnvironmentInfo(ServletContext servletContext) {
        Map<String,Map<String,String>> result = new LinkedHashMap<String,Map<String,String>>();
        // Entries are shown in insertion order because the outer map is a LinkedHashMap.
        result.put("System Information", SystemInfo.getEnvironmentInfo());

        // Get server information
        Map<String,String> serverInformation = new TreeMap<String,String>();
        // serverInformation is a TreeMap, so its keys come out in sorted order.
        String applicationDirectory = null;
        // The data directory comes from ConfigurationManager's current configuration, not from
        // this instance.
        serverInformation.put("Data Directory", ConfigurationManager.getConfiguration().getDataDirectory());
        if (servletContext != null) {
            applicationDirectory = servletContext.getRealPath("/");
            // The expression removes one trailing slash or backslash, so /opt/app/ is shown as
            // /opt/app.
            serverInformation.put("Application Directory", applicationDirectory.replaceAll("[\\/\\\\]$", ""));
            serverInformation.put("Web Server", servletContext.getServerInfo());
        }
        TimeZone timeZone = TimeZone.getDefault();
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        // Date and time with a zone designator; the same formatter is reused for UTC below after
        // its zone is switched.
        dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ssz");
        dateFormat.setTimeZone(timeZone);
        // Both formatted times come from the single instant captured when this calendar was
        // created; only the zone changes between them.
        Calendar cal = new GregorianCalendar(timeZone);
        serverInformation.put("Server Local Time", dateFormat.format(cal.getTime()));
        serverInformation.put("Server Timezone", timeZone.getDisplayName()+" ("+timeZone.getID()+")");
        // Switching both the calendar and the formatter to GMT makes the second line show the same
        // instant in UTC.
        timeZone = TimeZone.GMT_ZONE;
        cal.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);
        serverInformation.put("Server UTC Time", dateFormat.format(cal.getTime()));
        result.put("Server Information", serverInformation);

        // Get adapter information
        result.put("Adapter Information", getAdapterInfo());
        // Get application information
        result.put("Application Information", getApplicationInfo());
        // Get engine information
        result.put("Engine Information", getEngineInfo());

        // Get dependency information
        Map<String,String> dependencyInformation = new LinkedHashMap<String,String>();
        // Each key is the dependency name followed by its version, or by Unknown when none is
        // found, for example C3P0 (Unknown). A null location is shown as the Java runtime.
        // Otherwise the raw real path is removed from the front, so /opt/app/lib/x.jar under
        // /opt/app/ becomes lib/x.jar.
        for (Map.Entry<String,VersionInfo> entry : DEPENDENCIES.entrySet()) {
            VersionInfo info = entry.getValue();
            String key = entry.getKey()+" ("+(info.getVersion() == null ? "Unknown" : info.getVersion())+")";
            String value = info.getLocation() == null ? "Java Runtime Environment" : StringUtils.removeStart(info.getLocation(), applicationDirectory);
            dependencyInformation.put(key, value);
        }
        result.put("Dependency Information", dependencyInformation);

        return result;
    }

    /**
     * Unlike the constructor, this decrypts the environment password, so it must be stored
     * encrypted. If either variable is unset, both fall back to admin. Only an exact match on both
     * values returns configuratorIdentity, otherwise null.
     */
    public Identity getIntegratedIdentity(String loginId, String password) {
        Identity result = null;
        String configuratorLoginId = TaskEnv.CONFIGURATOR_USERNAME.getValue();
        String configuratorPassword = TaskEnv.CONFIGURATOR_PASSWORD.getValue();
        if (configuratorPassword != null) {
            // Any decryption failure propagates to the caller.
            configuratorPassword = encrypter.decrypt(configuratorPassword);
        }
        if (configuratorLoginId == null || configuratorPassword == null) {
            logger.warn("Configurator username and password have not been set, using defaults.");
            configuratorLoginId = "admin";
            configuratorPassword = "admin";
        }
        // Comparison is case-sensitive; a null loginId or password never matches.
        if (configuratorLoginId.equals(loginId) &&
                configuratorPassword.equals(password)) {
            result = this.getConfiguratorIdentity();
        }
        return result;
    }

    public String getServerProperty(String name) {
        // Returns null for a name not in the server group.
        return serverProperties.get(name);
    }

    public SourceConsumer getSourceConsumer(SourceRoot sourceRoot) {
        // Requires the engine to have been created.
        return engine.getSourceConsumer(sourceRoot);
    }

    public TaskAdapter getTaskAdapter(Identity identity) {
        // The adapter is obtained from the factory for the given identity.
        return this.taskAdapterFactory.getAdapter(identity);
    }

    /**
     * Sets schemaComparison and throws a mismatch exception unless the tags match. A missing
     * release date gives -2, an earlier release than the application's gives -1, and a later one
     * gives 1. When the tags differ but both release dates fall on the same day, no exception is
     * thrown and schemaComparison keeps its previous value.
     */
    private void compareDatabaseToChangelog(Map<String,Object> databaseTag) throws Exception {
        String errorMessage = null;
        String dbTag = (String)databaseTag.get("tag");
        String dbVersion = (String)databaseTag.get("version");
        String dbRelease = (String)databaseTag.get("release-date");
        
        // A null database tag takes the mismatch path.
        if (Version.getDatabaseTag().equals(dbTag)) {
            schemaComparison = 0;
        } else {
            if (dbRelease == null) {
                schemaComparison = -2;
                errorMessage = "Database Schema Mismatch! "+
                    "The existing database schema is at an unknown version.";
                logger.error(errorMessage);
                throw new SchemaMigrator.SchemaMismatchUnknownVersionException(errorMessage);
            } else {
                // Dates are compared at day precision; a database release one day before the
                // application's release gives -1.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dbReleaseDate = dateFormat.parse(dbRelease);
                Date appReleaseDate = dateFormat.parse(Version.getReleaseDate());
                if (dbReleaseDate.before(appReleaseDate)) {
                    schemaComparison = -1;
                    errorMessage = "Database Schema Mismatch!  "+
                        "The existing database schema ("+dbTag+") "+
                        "is older than what this web application expects ("+Version.getDatabaseTag()+").";
                    logger.error(errorMessage);
                    throw new SchemaMigrator.SchemaMismatchOlderVersionException(errorMessage);
                } else if (dbReleaseDate.after(appReleaseDate)) {
                    schemaComparison = 1;
                    errorMessage = "Database Schema Mismatch!  "+
                        "The existing database schema ("+dbTag+") "+
                        "is newer than what this web application expects ("+Version.getDatabaseTag()+").";
                    logger.error(errorMessage);
                    throw new SchemaMigrator.SchemaMismatchNewerVersionException(errorMessage);
                }
            }
        }
    }
    
    /**
     * Holds the lock for the whole migration. It updates the schema over the DBMS connection, then
     * optionally runs DataMigrator with the system identity and the current adapterProperties, and
     * resets schemaComparison to 0. Checked failures are wrapped in RuntimeException, and dbms
     * must not be null.
     */
    private void autoMigrateDb(DBMS dbms, boolean includeData) {
        synchronized(dbsync) {
            try {
                logger.warn("Starting automatic database migrations.");
                SchemaMigrator dbMigrator = new SchemaMigrator(dbms.getConnection());
                dbMigrator.update();
                
                if(includeData) {
                    // In the embedded H2 setup these adapterProperties still carry the URL without
                    // IFEXISTS=TRUE.
                    DataMigrator dataMigrator = new DataMigrator(systemIdentity,adapterProperties);
                    dataMigrator.processData(encrypter, true);
                }
                
                // Reset only after every step succeeded; a failure leaves the previous comparison
                // value.
                schemaComparison = 0;
                logger.warn("Completed automatic database migrations.");
            } catch(ClassNotFoundException e) {
                throw new RuntimeException("The JDBC driver could not be found", e);
            } catch(AdapterException | SQLException | LiquibaseException e) {
                throw new RuntimeException("Unable to auto migrate the database", e);
            }
        }
    }
    
    
    /* ----------------------------------------------------------------------
     * Dependencies
     * ---------------------------------------------------------------------- */
    
    private static final Map<String,VersionInfo> DEPENDENCIES;
    static {
        // Built once when the class loads, in display order; each entry reads version and location
        // from a class in the named library, and getDependencyInfo hands out this same map.
        Map<String,VersionInfo> d = new LinkedHashMap<String,VersionInfo>();
        d.put("Kinetic Task Engine", VersionInfo.getVersionInfo(EngineVersion.class));
        d.put("Kinetic Task Web Application", VersionInfo.getVersionInfo(Version.class));
        d.put("Kinetic Commons", VersionInfo.getVersionInfo(VersionInfo.class));
        d.put("C3P0", VersionInfo.getVersionInfo(C3P0Config.class));
        d.put("Hibernate", VersionInfo.getVersionInfo(org.hibernate.Version.class));
        d.put("JRuby", VersionInfo.getVersionInfo(Ruby.class));
        d.put("Log4j", VersionInfo.getVersionInfo(Appender.class));
        d.put("Web Services API", VersionInfo.getVersionInfo(WebService.class));
        DEPENDENCIES = d;
    }
}
