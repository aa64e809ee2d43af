/*
 * Serves the setup endpoints that check and switch the application's database. POST /setup/db/test
 * tries a connection using settings from the JSON body. POST /setup/db/migrate stops the engine,
 * runs migrations against the described database, then writes its connection settings into the
 * configuration. Both routes first pass an access check for the setup console and build a DBMS
 * object from the body's "type" and "properties". Services are read from the request in process
 * and kept in fields, and both handlers write their reply into one response map.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.dbms.DBMS;
import com.norlelio.task.adapters.dbms.H2;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.services.ConfigService;
import com.norlelio.task.services.DbService;
import com.norlelio.task.services.EngineService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2SetupController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2EngineController.class);
    
    public static final String RESOURCE_ROUTE = "/setup";

    /**
     * Set at the start of process from the request, so the handler methods depend on process
     * having run first.
     */
    private ConfigService configService;
    private DbService dbService;
    private EngineService engineService;
    /**
     * Created once per controller instance and filled by whichever handler runs with messageType
     * and message before rendering.
     */
    private final Map<String,Object> response = new LinkedHashMap<>();

    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        this.dbService = request.getDbService();
        this.configService = request.getConfigService();
        this.engineService = request.getEngineService();
        // evaluateKsl returns the reasons the setup console is denied. Any reason rejects the
        // request with a 403 listing them one per line, before the route is examined.
        List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        // Only these two exact method and path pairs are served, and everything else under /setup
        // is a 404.
        if (request.routeMatches("POST /setup/db/migrate")) {
            migrateDatabase(request);
        } else if (request.routeMatches("POST /setup/db/test")) {
            testDatabase(request);
        }  else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());

        }
    }
    
    private void migrateDatabase(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        LOGGER.info("{API v2} Request to migrate the database" + getOriginatorInfo(request));
        request.getTaskAdapter();
        // The body is parsed and the DBMS is built before the engine is stopped, so an unsupported
        // type or a bad class fails without stopping it.
        Map<String, Object> bodyContent = request.getBodyJsonContent();
        // This will throw a RunTime exception if it fails to properly build the dbms
        final DBMS dbms = buildDbms(bodyContent);
        try {
            // The engine is stopped before migrations run, and this method does not start it
            // again.
            engineService.stop();
            // skipDataMigrations is read as a String, so only a string such as "true" (in any
            // case) turns it on. A missing value parses as false.
            dbService.runMigrations(dbms, Boolean.parseBoolean((String)bodyContent.get("skipDataMigrations")));
            
            // The configuration is updated only after runMigrations returns, so a failed migration
            // leaves the stored connection settings unchanged. A null username or password is
            // stored as an empty string.
            configService.updateDatabase(new HashMap<String, Object>(){
                { 
                    put("hibernate.connection.driver_class", dbms.getDriverClass());
                    put("hibernate.connection.url", dbms.getJDBCUrl());
                    put("hibernate.connection.username", 
                        dbms.getProperty("username") == null ? "" : dbms.getProperty("username"));
                    put("hibernate.connection.password", 
                        dbms.getProperty("password") == null ? "" : dbms.getProperty("password"));
                    put("hibernate.dialect", dbms.getDialect());
                }
            });
        } catch (Exception e) {
            // Any failure from stopping, migrating or saving is rethrown unchecked, and the API
            // servlet renders it as a 500 with this message.
            throw new RuntimeException(e.getMessage(), e);
        }
        // Return a message indicating that the migrations were processed.
        response.put("messageType", "success");
        response.put("message", "The database migrations were processed");
        request.renderJson(200, response);
    }
    
    private void testDatabase(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException {
        LOGGER.info("{API v2} Request to test the database connection" + getOriginatorInfo(request));
        Map<String, Object> bodyContent = request.getBodyJsonContent();
        // This will throw a RunTime exception if it fails to properly build the dbms
        final DBMS dbms = buildDbms(bodyContent);
        // connect reports the outcome as a boolean. A failed connection answers 400 with an error
        // message, and this method saves no settings either way.
        boolean result = dbService.connect(dbms);
        if (result) {
            response.put("messageType", "success");
            response.put("message", "The database connection was successful.");
            request.renderJson(200, response);
        } else {
            response.put("messageType", "error");
            response.put("message", "The database connection was not successful.");
            request.renderJson(400, response);

        }
    }

    /**
     * Looks up the body's "type" in DBMS.SUPPORTED_DATABASE_SYSTEMS to get a class name, creates
     * that class by reflection with its no-arg constructor, then applies the "properties" map. A
     * type that is not a key of that map is rejected with a RuntimeException before any class is
     * loaded.
     */
    private DBMS buildDbms(Map<String, Object> dbmsProperties) {
        DBMS dbms = null;
        String type = (String)dbmsProperties.get("type");
        // If the selected database isn't a supported type throw an exception
        if (!DBMS.SUPPORTED_DATABASE_SYSTEMS.containsKey(type)) {
            throw new RuntimeException("Unsupported database type: " + type);
        }
        Map<String, String> properties = (Map<String, String>)dbmsProperties.get("properties");
        try {
            Class dbmsClass = Class.forName(DBMS.SUPPORTED_DATABASE_SYSTEMS.get(type));
            LOGGER.info("The selected database class was " + dbmsClass.getSimpleName());
            dbms = (DBMS)dbmsClass.newInstance();
            
            dbms.setProperties(properties);
            // H2 is a special case: it needs the configured data directory
            if (dbms instanceof H2) {
                dbms.setDataDirectory(ConfigurationManager.getConfiguration().getDataDirectory());
                // When the body's "force" flag is the boolean true, the JDBC URL is rebuilt
                // without the IFEXISTS=TRUE parameter. A missing or false flag leaves the URL
                // unchanged.
                Boolean force = (Boolean)dbmsProperties.get("force");
                if (Boolean.TRUE.equals(force))  ((H2)dbms).setJDBCUrl(((H2)dbms).getJDBCUrlWithoutParameter("IFEXISTS=TRUE"));
            }
            
            return dbms;
        } catch (Exception e) {
            // A class loading, instantiation or property error becomes a RuntimeException that
            // keeps the original message and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
