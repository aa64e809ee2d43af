package com.norlelio.task.installer.web.servlets;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.PropertyManager;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.logging.LoggingUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.adapters.TaskAdapterFactory;
import com.norlelio.task.adapters.dbms.DBMS;
import com.norlelio.task.adapters.dbms.H2;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.installer.DataMigrator;
import com.norlelio.task.installer.SchemaMigrator;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.LiquibaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives the install wizard. Each step is a route "/{ACTION}": GET serves the welcome page, the
 * version notices and the SQL download, and POST moves between steps using the "confirmedAction"
 * button value. The DBMS the user picks and fills in is carried between requests in the "dbms"
 * session attribute. It is dropped once a step finishes the install or the user leaves the wizard.
 */
public class InstallerServlet extends TaskBaseServlet {
    
    private final static Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    /**
     * Pushed onto the logging context around every database step and popped in a finally block.
     * Log lines from the migrators then carry the install component, and the context does not stay
     * behind for later work on the same thread.
     */
    private final static HashMap<String, String> COMPONENT_CONTEXT = new HashMap<String,String>(){{put("Component", "Install");}};

    @Override
    public void process(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        Identity identity = request.getIdentity();
        // Only the configurator identity gets into the wizard. A null identity or any other user
        // is asked to authenticate instead.
        if (identity != null && identity.equals(request.getConfiguration().getConfiguratorIdentity())) {

            /*----------------------------------------------------------------------------------------------
             * SETUP
             *--------------------------------------------------------------------------------------------*/
            String action = null;

            // When the route has no action segment, action stays null. A GET then redirects to the
            // welcome step, and a POST ends in BadRequestException.
            if (request.routeMatches("/{ACTION}")) {
                action = request.getRouteParameter("ACTION");
            }
            /*----------------------------------------------------------------------------------------------
             * PROCESS
             *--------------------------------------------------------------------------------------------*/
            if (request.isGet()) {
                // Displays the welcome form.
                if ("welcome".equals(action)) {
                    request.renderJsp("/WEB-INF/app/installer/wizardWelcome.jsp");
                }
                // Adds the installed version so that the newer version message can be displayed.
                else if ("newer-version".equals(action)) {
                    request.setAttributes(ConfigurationManager.getConfiguration().getInstalledVersion());
                    request.renderJsp("/WEB-INF/app/installer/wizardNewerVersion.jsp");
                }
                // Adds the installed version so that the older version message can be displayed.
                else if ("older-version".equals(action)) {
                    request.setAttributes(ConfigurationManager.getConfiguration().getInstalledVersion());
                    request.renderJsp("/WEB-INF/app/installer/wizardOlderVersion.jsp");
                }
                // Generates the installation SQL script output based on the checked database.
                else if ("generate-sql".equals(action)) {
                    request.getParameters();
                    DBMS dbms = (DBMS) request.getSessionAttribute("dbms");

                    // The encoding has to be set before getWriter is called, because the servlet
                    // API ignores a character encoding set after the writer has been obtained.
                    request.getServletResponse().setCharacterEncoding("UTF-8");
                    // Needs a DBMS in the session from an earlier step. The download name joins
                    // the application version and the DBMS class name, so an H2 selection gives a
                    // name ending in "-H2.sql".
                    request.getServletResponse().setHeader("Content-Disposition", "attachment; filename=kinetic-task-v"+com.norlelio.task.Version.getVersion()+"-"+dbms.getClass().getSimpleName()+".sql;");
                    
                    LoggingUtils.setContext(COMPONENT_CONTEXT);
                    // The headers are already set, so if generation fails the user still receives
                    // the file with whatever was written before the failure. The cause only
                    // appears in the log.
                    try {
                        doGenerateInstallationSQL(dbms, request.getServletResponse().getWriter());
                    }
                    catch (IOException e) {
                        logger.warn("Failed to generate the installation SQL script",e);
                    }
                    finally {
                        LoggingUtils.popContext();
                    }
                } else {
                    request.redirectTo("/app/installer/welcome");
                }
            } else if (request.isPost()) {
                String navigation = request.getParameter("confirmedAction");
                // Lets the user choose what Database system is going to be used
                if ("db-type".equals(action)) {
                    // Displays the list of Database systems.
                    if (StringUtils.equals(navigation, "Continue")) {
                        // Adds the DB types that the adapter can support to the request
                        request.setAttribute("dbTypes",DBMS.SUPPORTED_DATABASE_SYSTEMS);

                        request.renderJsp("/WEB-INF/app/installer/wizardDbType.jsp");
                    }
                    // Returns the user to the task app.
                    else if (StringUtils.equals(navigation, "Cancel")) {
                        request.redirectTo("/app");
                    } else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                }
                // Selects the Database system and asks for its information.
                else if ("db-info".equals(action)) {
                    // Instantiates the selected DBMS and stores it in the session.
                    if (StringUtils.equals(navigation, "Continue")) {
                        // Grabs the user's input from the request.
                        Map<String,String[]> requestParameters = request.getParameters();
                        DBMS dbms = null;

                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            // The DBMS already in the session is passed in so that choosing the
                            // same type again keeps the values typed earlier.
                            dbms = getDBMS(request.getConfiguration().getDataDirectory(), requestParameters,
                                    (DBMS) request.getSessionAttribute("dbms"));
                        } finally {
                            LoggingUtils.popContext();
                        }

                        // Null means the posted type is not supported or its class could not be
                        // created, so the type list is shown again.
                        if (dbms != null) {
                            request.setSessionAttribute("dbms", dbms);
                            request.renderJsp("/WEB-INF/app/installer/wizardDbInfo.jsp");
                        } else {
                            // Adds the DB types that the adapter can support to the request
                            request.setAttribute("dbTypes",DBMS.SUPPORTED_DATABASE_SYSTEMS);

                            request.renderJsp("/WEB-INF/app/installer/wizardDbType.jsp");
                        }
                    }
                    // Returns to the initial welcome page.
                    else if (StringUtils.equals(navigation, "Previous")) {
                        // Adds the DB types that the adapter can support to the request
                        request.setAttribute("dbTypes",DBMS.SUPPORTED_DATABASE_SYSTEMS);

                        request.renderJsp("/WEB-INF/app/installer/wizardWelcome.jsp");
                    } else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                } else if ("test-jdbc".equals(action)) {
                    if (StringUtils.equals(navigation, "Continue")) {
                        DBMS dbms = (DBMS) request.getSessionAttribute("dbms");
                        Map<String,String[]> requestParameters = request.getParameters();
                        // Throws when the session holds no DBMS.
                        dbms = setDbmsProperties(dbms, requestParameters);
                        Map<String,Object> results = null;

                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            results = doConnectWithJdbcUrl(dbms);
                        } finally {
                            LoggingUtils.popContext();
                        }

                        /*
                         * Redirect the user based on whether the JDBC URL was
                         * successful.
                         *
                         * If Successful: redirect to the database check
                         * If not: Render the page with the Db info again
                         */
                        request.setSessionAttribute("dbms", dbms);
                        // The DBMS is saved to the session before this line so that a failed test
                        // re-renders the info form with the values just entered. The entries of
                        // the result map become request attributes for either page.
                        request.setAttributes(results);
                        // A missing "result" entry counts as a failed test.
                        if(Boolean.TRUE.equals((Boolean)results.get("result"))) {
                            request.renderJsp("/WEB-INF/app/installer/wizardDbTest.jsp");
                        }
                        else {
                            request.renderJsp("/WEB-INF/app/installer/wizardDbInfo.jsp");
                        }
                    }
                    else if (StringUtils.equals(navigation, "Previous")) {
                        // Adds the DB types that the adapter can support to the request
                        request.setAttribute("dbTypes",DBMS.SUPPORTED_DATABASE_SYSTEMS);

                        request.renderJsp("/WEB-INF/app/installer/wizardDbType.jsp");
                    }
                    else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                } else if ("check-db-version".equals(action)) {
                    if (StringUtils.equals(navigation, "Continue")) {
                        request.getParameters();
                        DBMS dbms = (DBMS) request.getSessionAttribute("dbms");
                        
                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            // Detection errors are logged and swallowed inside
                            // doCheckExistingVersion, which may then return an empty map. With no
                            // "tag" entry, that case lands on the install page.
                            Map<String,Object> results = doCheckExistingVersion(dbms, identity);
                            request.setAttributes(results);
                            request.setSessionAttribute("dbms", dbms);

                            /*
                             * If the install is new:
                             * 
                             * Display the install page.
                             * 
                             * If the existing install's tag value matches the current
                             * version tag:
                             * 
                             * Display the reload page.
                             * 
                             * If the release-date of the database is known:
                             * 
                             * Display the upgrade page if it is older than that of the
                             * application, the reload page if it is the same, or the
                             * cannot proceed page if it is newer.
                             * 
                             * If the release-date of the database cannot be
                             * determined:
                             * 
                             * Display the unknown version page.
                             */
                            String installedReleaseDate = (String)results.get("release-date");
                            String installedDatabaseTag = (String)results.get("tag");
                            // A null tag means no installed version was found in the database.
                            if (installedDatabaseTag != null) {
                                // The existing database is the same version as the application.
                                if (installedDatabaseTag.equals(com.norlelio.task.Version.getDatabaseTag())) {
                                    request.renderJsp("/WEB-INF/app/installer/wizardReload.jsp");
                                } else {
                                    // "Unknown" marks a release date that could not be read. It
                                    // and null both lead to the unknown-version page.
                                    if (installedReleaseDate != null && !"Unknown".equals(installedReleaseDate)) {

                                        // Compares the release date of the database with the
                                        // release date of the application to choose the next
                                        // step of the wizard.
                                        int compare = installedReleaseDate.compareTo(com.norlelio.task.Version.getReleaseDate());
                                        // compareTo is a plain string comparison. It orders
                                        // release dates correctly only while both use the same
                                        // zero-padded, most-significant-first layout, such as
                                        // year-month-day. A date in any other layout would pick
                                        // the wrong page.
                                        if (compare < 0) {
                                            request.renderJsp("/WEB-INF/app/installer/wizardUpgrade.jsp");
                                        } else if (compare == 0) {
                                            request.renderJsp("/WEB-INF/app/installer/wizardReload.jsp");
                                        } else {
                                            request.renderJsp("/WEB-INF/app/installer/wizardCannotProceed.jsp");
                                        }
                                    } else {
                                        request.renderJsp("/WEB-INF/app/installer/wizardUnknownVersion.jsp");
                                    }
                                }
                            } else {
                                request.renderJsp("/WEB-INF/app/installer/wizardInstall.jsp");
                            }
                        } finally {
                            LoggingUtils.popContext();
                        }
                    }
                    else if (StringUtils.equals(navigation, "Previous")) {
                        request.renderJsp("/WEB-INF/app/installer/wizardDbInfo.jsp");
                    }
                    else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                } else if ("migrate".equals(action)) {
                    // Builds the database or if already present, migrates the database,
                    // then writes the adapter properties.
                    if (StringUtils.equals(navigation, "Automatic Install")) {                        
                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            // Gets the DBMS and Configuration.
                            DBMS dbms = (DBMS) request.getSessionAttribute("dbms");
                            request.getParameters();
                            Configuration configuration = request.getConfiguration();
                            String dataDirectory = configuration.getDataDirectory();
                            StringEncrypter encrypter = request.getEncrypter();
                            
                            // Processes the database
                            migrateDatabase(dbms,encrypter);
                            // migrateDatabase throws RuntimeException on any failure, so nothing
                            // below runs and no adapter properties are written. The H2 URL reset
                            // comes after migration and before the adapter properties are read, so
                            // the URL written to the file is the reset one rather than the one
                            // used while migrating.
                            if (dbms instanceof H2) {
                                ((H2)dbms).resetJDBCUrl();
                            }
                            // The password is encrypted in this map just before writing. The
                            // migration above already ran with the plain value.
                            Map<String,String> properties = dbms.getHibernateAdapterProperties();
                            String encryptedPassword = encrypter.encrypt(properties.get("hibernate.connection.password"));
                            properties.put("hibernate.connection.password", encryptedPassword);
                            // Only specific properties declared sensitive are added here,
                            // encrypted, and they replace any entry with the same name. Names with
                            // no ConfigurableProperty, and non-sensitive ones, are not added by
                            // this loop.
                            dbms.getSpecificAdapterProperties().forEach((name, value) -> {
                                ConfigurableProperty cp = dbms.getConfigurableProperty(name);
                                if (cp != null && cp.isSensitive()) {
                                    String encryptedValue = encrypter.encrypt(value);
                                    properties.put(name, encryptedValue);
                                }                                
                            });
                            try {
                                // The order matters. The file is written first, the existing
                                // connection pools are closed so nothing keeps using the previous
                                // settings, and only then is the application reloaded from the
                                // data directory. The session identity is then set to the reloaded
                                // configurator identity so later requests still pass the identity
                                // check at the top of process.
                                PropertyManager.writeProperties(dataDirectory + "/config/adapter.properties", properties);
                                TaskAdapter.closeConnectionPools();
                                ConfigurationManager.loadApplication(dataDirectory, encrypter, getServletContext());
                                request.setSessionAttribute("Identity",ConfigurationManager.getConfiguration().getConfiguratorIdentity());
                            }
                            catch(IOException e) {
                                logger.error("Failed to write the adapter properties", e);
                                // The IOException is logged here with its cause because the thrown
                                // AdapterException carries only the message.
                                throw new AdapterException("Failed to write the adapter properties");
                            }
                        } finally {
                            LoggingUtils.popContext();
                        }                        
                        
                        // Removes the objects from the session and returns the user to
                        // the finish page.
                        request.removeSessionAttribute("dbms");
                        // This point, and the session cleanup just above, is reached only when
                        // every step succeeded. On an exception the DBMS stays in the session, so
                        // the user can try again.
                        request.renderJsp("/WEB-INF/app/installer/wizardFinish.jsp");
                    } else if (StringUtils.equals(navigation, "Continue Manual Install")) {
                        // Gets the selected DBMS from the session.
                        DBMS dbms = (DBMS) request.getSessionAttribute("dbms");
                        
                        // Checks the existing version to see if it is outdated or not
                        
                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            // Uses the same detection as the check-db-version step. Here, however,
                            // a matching tag or an equal release date finishes the install
                            // directly by migrating data only, and the schema is left as it is.
                            Map<String,Object> results = doCheckExistingVersion(dbms, identity);
                            String installedReleaseDate = (String)results.get("release-date");
                            String installedDatabaseTag = (String)results.get("tag");
                            
                            /*
                             * If the install is new:
                             * 
                             * Display the install page.
                             * 
                             * If the existing install's tag value matches the current version
                             * tag:
                             * 
                             * Migrate the existing data, write the adapter properties and
                             * display the finish page.
                             * 
                             * If the release-date of the database is known:
                             * 
                             * Display the upgrade page if it is older than that of the
                             * application, migrate the data and finish if it is the same,
                             * or display the cannot proceed page if it is newer.
                             * 
                             * If the release-date of the database cannot be determined:
                             * 
                             * Display the unknown version page.
                             */
                            if (installedDatabaseTag != null) {
                                // The existing database is the same version as the application.
                                if (installedDatabaseTag.equals(com.norlelio.task.Version.getDatabaseTag())) {
                                    Configuration configuration = request.getConfiguration();
                                    String dataDirectory = configuration.getDataDirectory();
                                    StringEncrypter encrypter = request.getEncrypter();
                                    
                                    // Migrates the existing data
                                    try {
                                        // The schema already matches, so only DataMigrator runs,
                                        // under the "System" identity rather than the user's.
                                        DataMigrator dataMigrator = new DataMigrator(new IntegratedIdentity("System"),dbms.getHibernateAdapterProperties());
                                        dataMigrator.processData(encrypter, (dbms instanceof H2));           
                                    }
                                    catch(AdapterException e) {
                                        // Rethrown unchecked, so nothing below runs and the
                                        // session keeps its DBMS.
                                        throw new RuntimeException("Unable to migrate data to the database",e);
                                    }
                                    
                                    // Write the adapter properties to the config directory
                                    Map<String,String> properties = dbms.getHibernateAdapterProperties();
                                    String encryptedPassword = encrypter.encrypt(properties.get("hibernate.connection.password"));
                                    properties.put("hibernate.connection.password", encryptedPassword);
                                    dbms.getSpecificAdapterProperties().forEach((name, value) -> {
                                        ConfigurableProperty cp = dbms.getConfigurableProperty(name);
                                        if (cp != null && cp.isSensitive()) {
                                            String encryptedValue = encrypter.encrypt(value);
                                            properties.put(name, encryptedValue);
                                        }                                
                                    });
                                    try {
                                        PropertyManager.writeProperties(dataDirectory + "/config/adapter.properties", properties);
                                        TaskAdapter.closeConnectionPools();
                                        ConfigurationManager.loadApplication(dataDirectory, encrypter, getServletContext());
                                        request.setSessionAttribute("Identity",ConfigurationManager.getConfiguration().getConfiguratorIdentity());
                                    }
                                    catch(IOException e) {
                                        logger.error("Failed to write the adapter properties", e);
                                        throw new AdapterException("Failed to write the adapter properties");
                                    }
                                    
                                    // Removes the objects from the session and returns the user
                                    // to the finish page.
                                    request.removeSessionAttribute("dbms");
                                    request.renderJsp("/WEB-INF/app/installer/wizardFinish.jsp");
                                } else {
                                    if (installedReleaseDate != null && !"Unknown".equals(installedReleaseDate)) {

                                        // Compares the release date of the database with the
                                        // release date of the application to choose the next
                                        // step of the wizard.
                                        int compare = installedReleaseDate.compareTo(com.norlelio.task.Version.getReleaseDate());
                                        if (compare < 0) {
                                            request.renderJsp("/WEB-INF/app/installer/wizardUpgrade.jsp");
                                        } else if (compare == 0) {

                                            // An equal release date with a different tag is
                                            // handled like a matching tag: the data is migrated
                                            // and the properties are written. The check-db-version
                                            // step shows the reload page for this same case.
                                            Configuration configuration = request.getConfiguration();
                                            String dataDirectory = configuration.getDataDirectory();
                                            StringEncrypter encrypter = request.getEncrypter();

                                            // Migrates the existing data
                                            try {
                                                DataMigrator dataMigrator = new DataMigrator(new IntegratedIdentity("System"),dbms.getHibernateAdapterProperties());
                                                dataMigrator.processData(encrypter, (dbms instanceof H2));           
                                            }
                                            catch(AdapterException e) {
                                                throw new RuntimeException("Unable to migrate data to the database",e);
                                            }

                                            // Write the adapter properties to the config directory
                                            Map<String,String> properties = dbms.getHibernateAdapterProperties();
                                            String encryptedPassword = encrypter.encrypt(properties.get("hibernate.connection.password"));
                                            properties.put("hibernate.connection.password", encryptedPassword);
                                            dbms.getSpecificAdapterProperties().forEach((name, value) -> {
                                                ConfigurableProperty cp = dbms.getConfigurableProperty(name);
                                                if (cp != null && cp.isSensitive()) {
                                                    String encryptedValue = encrypter.encrypt(value);
                                                    properties.put(name, encryptedValue);
                                                }                                
                                            });
                                            try {
                                                PropertyManager.writeProperties(dataDirectory + "/config/adapter.properties", properties);
                                                TaskAdapter.closeConnectionPools();
                                                ConfigurationManager.loadApplication(dataDirectory, encrypter, getServletContext());
                                                request.setSessionAttribute("Identity",ConfigurationManager.getConfiguration().getConfiguratorIdentity());
                                            }
                                            catch(IOException e) {
                                                logger.error("Failed to write the adapter properties", e);
                                                throw new AdapterException("Failed to write the adapter properties");
                                            }

                                            // Removes the objects from the session and returns the user
                                            // to the finish page.
                                            request.removeSessionAttribute("dbms");
                                            request.renderJsp("/WEB-INF/app/installer/wizardFinish.jsp");
                                        } else {
                                            request.renderJsp("/WEB-INF/app/installer/wizardCannotProceed.jsp");
                                        }
                                    } else {
                                        request.renderJsp("/WEB-INF/app/installer/wizardUnknownVersion.jsp");
                                    }
                                }
                            } else {
                                request.renderJsp("/WEB-INF/app/installer/wizardInstall.jsp");
                            }
                        }
                        finally {
                            LoggingUtils.popContext();
                        }
                    }
                    // Writes the adapter properties without changing the database
                    else if (StringUtils.equals(navigation, "No Database Changes Required")) {
                        // Writes adapter properties for the stored DBMS without touching the
                        // schema or the data. Needs a DBMS in the session.
                        DBMS dbms = (DBMS) request.getSessionAttribute("dbms");

                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            Configuration configuration = request.getConfiguration();
                            String dataDirectory = configuration.getDataDirectory();
                            StringEncrypter encrypter = request.getEncrypter();
                    
                            // Write the adapter properties to the config directory
                            Map<String,String> properties = dbms.getHibernateAdapterProperties();
                            String encryptedPassword = encrypter.encrypt(properties.get("hibernate.connection.password"));
                            properties.put("hibernate.connection.password", encryptedPassword);
                            dbms.getSpecificAdapterProperties().forEach((name, value) -> {
                                ConfigurableProperty cp = dbms.getConfigurableProperty(name);
                                if (cp != null && cp.isSensitive()) {
                                    String encryptedValue = encrypter.encrypt(value);
                                    properties.put(name, encryptedValue);
                                }                                
                            });
                            try {
                                PropertyManager.writeProperties(dataDirectory + "/config/adapter.properties", properties);
                                TaskAdapter.closeConnectionPools();
                                ConfigurationManager.loadApplication(dataDirectory, encrypter, getServletContext());
                                request.setSessionAttribute("Identity",ConfigurationManager.getConfiguration().getConfiguratorIdentity());
                            }
                            catch(IOException e) {
                                logger.error("Failed to write the adapter properties", e);
                                throw new AdapterException("Failed to write the adapter properties");
                            }

                            // Removes the objects from the session and returns the user to
                            // the finish page.
                            request.removeSessionAttribute("dbms");
                            request.renderJsp("/WEB-INF/app/installer/wizardFinish.jsp");
                        } finally {
                            LoggingUtils.popContext();
                        }
                    } else if (StringUtils.equals(navigation, "Previous")) {
                        request.renderJsp("/WEB-INF/app/installer/wizardDbInfo.jsp");
                    } else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                } else if ("reload".equals(action)) {
                    // Writes the adapter properties for the existing database and
                    // reloads the application.
                    if (StringUtils.equals(navigation, "Continue")) {
                        request.getParameters();
                        DBMS dbms = (DBMS) request.getSessionAttribute("dbms");
                        
                        LoggingUtils.setContext(COMPONENT_CONTEXT);
                        try {
                            Configuration configuration = request.getConfiguration();
                            String dataDirectory = configuration.getDataDirectory();
                            StringEncrypter encrypter = configuration.getEncrypter();
                            
                            // Write the adapter properties to the config directory
                            Map<String,String> properties = dbms.getHibernateAdapterProperties();
                            String encryptedPassword = encrypter.encrypt(properties.get("hibernate.connection.password"));
                            properties.put("hibernate.connection.password", encryptedPassword);
                            dbms.getSpecificAdapterProperties().forEach((name, value) -> {
                                ConfigurableProperty cp = dbms.getConfigurableProperty(name);
                                if (cp != null && cp.isSensitive()) {
                                    String encryptedValue = encrypter.encrypt(value);
                                    properties.put(name, encryptedValue);
                                }                                
                            });
                            try {
                                PropertyManager.writeProperties(dataDirectory + "/config/adapter.properties", properties);
                                TaskAdapter.closeConnectionPools();
                                ConfigurationManager.loadApplication(dataDirectory, encrypter, getServletContext());
                                request.setSessionAttribute("Identity",ConfigurationManager.getConfiguration().getConfiguratorIdentity());
                            }
                            catch(IOException e) {
                                logger.error("Failed to write the adapter properties", e);
                                throw new AdapterException("Failed to write the adapter properties");
                            }
                            
                        } finally {
                            LoggingUtils.popContext();
                        }     
                        
                        // Removes the objects from the session and returns the user to
                        // the finish page.
                        request.removeSessionAttribute("dbms");
                        request.renderJsp("/WEB-INF/app/installer/wizardFinish.jsp");
                    } else if (StringUtils.equals(navigation, "Previous")) {
                        request.renderJsp("/WEB-INF/app/installer/wizardDbInfo.jsp");
                    } else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                } else if ("cannot-proceed".equals(action)) {
                    if (StringUtils.equals(navigation, "Continue")) {
                        // Discards the selection and leaves the wizard.
                        request.removeSessionAttribute("dbms");
                        request.redirectTo("/app");
                    } else if (StringUtils.equals(navigation, "Previous")) {
                        request.renderJsp("/WEB-INF/app/installer/wizardDbInfo.jsp");
                    } else {
                        request.renderText("Invalid navigation parameter: " + navigation);
                    }
                } else if ("finish".equals(action)) {
                    // Any navigation value finishes here. The session DBMS is cleared before
                    // moving on to system setup.
                    request.removeSessionAttribute("dbms");
                    request.redirectTo("/app/setup/system");
                } else {
                    // Also reached when the action is null.
                    throw new BadRequestException("Unexpected action: \"" + action + "\".");
                }
            } else {
                // Only GET and POST are handled.
                throw new UnsupportedOperationException("Not implemented.");
            }
        } else {
            // If it isn't configurator only allow the user to authenticate as the configurator
            request.authenticate("Only the Configurator User has access to this page.");
        }
    }
    
    /*---------------------------------------------------------------------------------------------
     * SUPPORT METHODS
     *-------------------------------------------------------------------------------------------*/
    /**
     * Builds a SQL installation script based on the supplied database management system instance.
     * @param dbms the selected database management system
     * @param writer the PrintWriter object to write the SQL to
     */
    public void doGenerateInstallationSQL(DBMS dbms, PrintWriter writer) {
        // Failures are logged, never thrown, so the response the caller already started is not
        // aborted. The script may then be empty or cut short.
        try {
            SchemaMigrator migrator = new SchemaMigrator(dbms.getConnection());
            logger.info("Generating migration SQL for database: \"" + dbms.getClass().getSimpleName() + "\" using dialect \"" + dbms.getDialect() + "\"");
            logger.info("Generating migration SQL using changelog file: com/norlelio/task/installer/changelog/db.changelog-master.xml");
            migrator.generateUpdateSql("com/norlelio/task/installer/changelog/db.changelog-master.xml", dbms, writer);
        }
        catch(ClassNotFoundException e) {
            // The stack trace is logged only when trace logging is on. Otherwise only the message
            // is logged.
            if (logger.isTraceEnabled()) {
                logger.error("The JDBC driver class could not be found on the classpath",e);
            } else {
                logger.error("The JDBC driver class could not be found on the classpath");
            }
        }
        catch(SQLException e) {
            logger.error("Failed to generate the SQL script to update the database",e);
        }
        catch(LiquibaseException e) {
            logger.error("Failed to generate the SQL script to update the database",e);
        }
    }
    
    /**
     * Creates a new database and migrates the built-in classes to the database.
     * @param dbms the selected database management system
     * @param stringEncrypter the initialized StringEncrypter
     */
    public void migrateDatabase(DBMS dbms, StringEncrypter stringEncrypter) {
        // The schema update runs before data migration because the data migrator works through
        // Hibernate on the tables the schema step puts in place. Every checked failure is rethrown
        // as RuntimeException with its cause kept.
        try {
            SchemaMigrator dbMigrator = new SchemaMigrator(dbms.getConnection());
            dbMigrator.update();
            
            DataMigrator dataMigrator = new DataMigrator(new IntegratedIdentity("System"),dbms.getHibernateAdapterProperties());
            dataMigrator.processData(stringEncrypter, (dbms instanceof H2));           
        }
        catch(SQLException e) {
            throw new RuntimeException("Unable to create the database",e);
        }
        catch(LiquibaseException e) {
            throw new RuntimeException("Unable to migrate schema changes to the database", e);
        }
        catch(AdapterException e) {
            throw new RuntimeException("Unable to migrate data to the database",e);
        }
        catch(ClassNotFoundException e) {
            throw new RuntimeException("The JDBC driver could not be found for the database",e);
        }
    }
    
    /**
     * Parses the parameters provided and instantiates an instance of the selected database
     * management system.
     * @param dataDirectory the data directory to set on an instance of H2
     * @param requestParameters Map containing the parameters from the request object.
     * @param previouslySelectedDBMS the previously selected database management system
     * @return an instance of the selected database management system
     */
    public DBMS getDBMS(String dataDirectory, Map<String,String[]> requestParameters, DBMS previouslySelectedDBMS) {
        // Returns null when "selectedDb" is missing or is not a key of SUPPORTED_DATABASE_SYSTEMS,
        // or when its class cannot be loaded or created. Those failures are logged, not thrown.
        DBMS dbms = null;
        ParameterMap parameterMap = ParameterObjectBuilder.build(requestParameters);
        String selectedDbType = parameterMap.getString("selectedDb");
        String selectedDbClassName = null;

        if (DBMS.SUPPORTED_DATABASE_SYSTEMS.containsKey(selectedDbType)) {
            selectedDbClassName = DBMS.SUPPORTED_DATABASE_SYSTEMS.get(selectedDbType);
            // The values of that map are fully qualified class names. The previous instance, with
            // the values entered for it, is kept only when it is exactly the selected class.
            if(previouslySelectedDBMS != null && previouslySelectedDBMS.getClass().getName().equals(selectedDbClassName)) {
                dbms = previouslySelectedDBMS;
            }
            else {
                try {
                    @SuppressWarnings("rawtypes")
                    Class dbmsClass = Class.forName(DBMS.SUPPORTED_DATABASE_SYSTEMS.get(selectedDbType));
                    logger.info("The selected database class was " + dbmsClass.getSimpleName());
                    // Needs an accessible no-argument constructor. InstantiationException and
                    // IllegalAccessException cover the cases where it is missing or not
                    // accessible.
                    dbms = (DBMS) dbmsClass.newInstance();
                    // Only a newly created H2 receives the data directory. A reused instance keeps
                    // the one it already had.
                    if (dbms instanceof H2) {
                        dbms.setDataDirectory(dataDirectory);
                    }
                }
                catch(ClassNotFoundException e) {
                    logger.error("The selected database class does not exist in the classpath: " + selectedDbType,e);
                }
                catch(InstantiationException e) {
                    logger.error("The selected database cannot be instantiated: " + selectedDbType,e);
                }
                catch(IllegalAccessException e) {
                    logger.error("The selected database cannot be accessed: " + selectedDbType,e);
                }
            }
        }
        
        return dbms;
    }
    
    /**
     * Carries over the values from the request into the database management system instance.
     * @param dbms the selected database management system
     * @param requestParameters Map containing the parameters from the request object
     * @return the database management system instance
     */
    public DBMS setDbProperties(DBMS dbms, Map<String,String[]> requestParameters) {
        // Unlike setDbmsProperties, this passes the map to setProperties even when it is empty,
        // and it leaves the JDBC URL as it is.
        if (dbms == null) {
            throw new RuntimeException("No database management system was selected");
        }
        ParameterMap parameterMap = ParameterObjectBuilder.build(requestParameters);
        Map<String,String> parameters = new HashMap<String,String>();
        for (Map.Entry<String,Object> mapEntry : parameterMap.entrySet()) {
            // Every request value must be a String here. Any other value type fails the cast.
            parameters.put(mapEntry.getKey(),(String)mapEntry.getValue());
        }
        dbms.setProperties(parameters);

        return dbms;
    }

    /**
     * Carries over the values from the request into the specified database management system,
     * and resets the JDBC URL depending on the DBMS.
     * @param dbms the selected database management system
     * @param requestParameters Map containing the parameters from the request object
     * @return the database management system instance
     */
    public DBMS setDbmsProperties(DBMS dbms, Map<String,String[]> requestParameters) {
        if (dbms == null) {
            throw new RuntimeException("No database management system was selected");
        }
        
        ParameterMap parameterMap = ParameterObjectBuilder.build(requestParameters);
        Map<String,String> parameters = new HashMap<String,String>();
        for (Map.Entry<String,Object> mapEntry : parameterMap.entrySet()) {
            parameters.put(mapEntry.getKey(),(String)mapEntry.getValue());
        }
        // A request with no parameters leaves the values already on the DBMS unchanged.
        if (!parameters.isEmpty()) {
            dbms.setProperties(parameters);
        }

        // The URL is reset first so the parameter is always removed from the reset URL, not from
        // whatever URL an earlier step left. With "IFEXISTS=TRUE", H2 refuses to open a database
        // that does not exist yet. Removing it lets the connection test work against a database
        // still to be created.
        if (dbms instanceof H2) {
            // For the H2 databases, remove the IFEXISTS parameter from the JDBC URL.
            ((H2)dbms).resetJDBCUrl();
            ((H2)dbms).setJDBCUrl(((H2)dbms).getJDBCUrlWithoutParameter("IFEXISTS=TRUE"));
        }

        return dbms;
    }
    
    /**
     * Verifies that all the required values in the database management system are set and if they are,
     * tests the JDBC URL by making a connection to the specified database, otherwise it generates
     * an error message indicating which properties are missing.
     * @param dbms the selected database management system.
     * @return a Map containing any error message or connection exception if the connection failed.
     */
    public Map<String,Object> doConnectWithJdbcUrl(DBMS dbms) {
        // Throws only for a null DBMS. Missing values are reported in the result map instead.
        if(dbms == null) {
            throw new RuntimeException("No database management system was selected");
        }
        
        // Stores the descriptions of any required values that are not set for presentation to 
        // the user as necessary
        List<String> unconfiguredRequiredProperties = new ArrayList<String>();
        // Only required properties are checked. isBlank treats null, empty and whitespace-only
        // values as missing.
        for (ConfigurableProperty configurableProperty : dbms.getConfigurableProperties()) {
            if (configurableProperty.isRequired()) {
                if (StringUtils.isBlank(dbms.getProperty(configurableProperty.getName()))) {
                    unconfiguredRequiredProperties.add(configurableProperty.getDescription());
                }
            }
        }
        
        // For any required values that were not provided, generate an error along with the
        // names of the values. if there were not blank values found, test the JDBC URL.
        Map<String,Object> results = new HashMap<String,Object>();
        if (unconfiguredRequiredProperties.isEmpty()) {            
            results = dbms.doTestJdbcUrl();
        } else {
            // For example, required properties described as "Host" and "Port" left blank give "The
            // following properties may not be blank<ul><li>Host</li><li>Port</li></ul>". The
            // descriptions go into the HTML markup as they are.
            StringBuilder errorMessage = new StringBuilder().append("The following properties may not be blank").append("<ul>");
            for (String property : unconfiguredRequiredProperties) {
                errorMessage.append("<li>").append(property).append("</li>");
            }
            errorMessage.append("</ul>");
           
            // A false "result" sends the test-jdbc step back to the info form.
            results.put("result",false);
            results.put("message",errorMessage.toString());
            results.put("connectException",null);
        }
        
        return results;
    }
    
    /**
     * Detects the version and release-date of any existing version of the application built into
     * the database found at the supplied configuration parameters.
     * @param dbms the selected database management system
     * @param identity the identity used to get an adapter from the TaskAdapterFactory
     * @return a Map containing any relevant version data on the version installed
     */
    public Map<String,Object> doCheckExistingVersion(DBMS dbms, Identity identity) {
        // Every checked error is logged and swallowed, so a failed detection returns an empty map.
        // Callers then see no "tag" and treat the database as a new install.
        if(dbms == null) {
            throw new RuntimeException("No database management system was selected");
        }
        Map<String,Object> results = new HashMap<String,Object>();
        try {
            SchemaMigrator migrator = new SchemaMigrator(dbms.getConnection());
            
            logger.info("Checking the Kinetic Task version stored in the database.");
            Map<String,Object> existingVersion = migrator.checkInstalledVersion();
            // The direct JDBC check comes first. Only when it finds no tag, or "Unknown", is a
            // Hibernate adapter session opened as the given identity to check again, and that
            // second answer replaces the first.
            if(existingVersion.get("tag") == null || "Unknown".equals(existingVersion.get("tag"))) {
                TaskAdapterFactory factory = new TaskAdapterFactory("/hibernate.cfg.xml",dbms.getHibernateAdapterProperties());
                TaskAdapter adapter = factory.getAdapter(identity);
                adapter.openSession();
                existingVersion = migrator.checkInstalledVersion(adapter);
                adapter.closeSession();
            }
            results.putAll(existingVersion);
            
            String installedVersion = (String)results.get("version");
            String installedReleaseDate = (String)results.get("release-date");
            String installedDatabaseTag = (String)results.get("tag");
            
            // A null tag here is what callers treat as a database the application was never
            // installed on.
            if (installedDatabaseTag == null) { 
                logger.info("The application has never been installed on this database.");
            } else {
                logger.info("The database schema tag is currently at: " + installedDatabaseTag);
            }
        }
        catch(AdapterException e) {
            logger.error("Failed to detect the existing version in the database",e);
        }
        catch(ClassNotFoundException e) {
            if (logger.isTraceEnabled()) {
                logger.error("The JDBC driver class could not be found on the classpath",e);
            } else {
                logger.error("The JDBC driver class could not be found on the classpath");
            }
        }
        catch(SQLException e) {
            logger.error("Failed to detect the existing version in the database",e);
        }
        catch(LiquibaseException e) {
            logger.error("Failed to detect the exiting version in the database",e);
        }
        
        return results;
    }
}
