/*
 * Wraps a DBMS adapter for installation work: it reads the schema version recorded in the
 * database, checks required connection settings and tests the JDBC URL, renders pending schema
 * changes as SQL text, and applies schema and then optional data migrations. The methods share no
 * mutable state. Each one that touches the schema builds its own SchemaMigrator from the
 * connection of the DBMS passed in. runMigrations always updates the schema before it starts any
 * data migration.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.dbms.DBMS;
import com.norlelio.task.adapters.dbms.H2;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.installer.DataMigrator;
import com.norlelio.task.installer.SchemaMigrator;
import com.norlelio.task.web.TaskActionRequest;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.LiquibaseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbService {
    private static final Logger LOGGER = LogManager.getLogger(DbService.class);

    private final TaskActionRequest request;

    public DbService(TaskActionRequest request) {
        this.request = request;
    }

    /**
     * Copies the map from checkInstalledVersion into a new HashMap and returns it. Its "tag" entry
     * is only logged here: a missing tag is reported as a database that was never installed. A
     * null dbms raises RuntimeException before any connection is opened.
     */
    public Map<String, Object> getExistingVersion(DBMS dbms) throws ClassNotFoundException, LiquibaseException, SQLException {
        Map<String, Object> results = new HashMap<>();

        if (dbms == null) {
            throw new RuntimeException("No database management system was selected");
        }

        SchemaMigrator migrator = new SchemaMigrator(dbms.getConnection());

        LOGGER.info("Checking the Kinetic Task version stored in the database.");

        results.putAll(migrator.checkInstalledVersion());

        String installedDatabaseTag = (String)results.get("tag");
        if (installedDatabaseTag == null) {
            LOGGER.info("The application has never been installed on this database.");
        } else {
            LOGGER.info("The database schema tag is currently at: " + installedDatabaseTag);
        }

        return results;
    }

    /**
     * Returns the "result" flag from doTestJdbcUrl, or false when that method returns null.
     */
    public boolean connect(DBMS dbms) {
        boolean result = false;
        if (dbms == null) {
            throw new RuntimeException("No database management system was selected");
        }
        
        // Verify that all required properties contain values
        List<String> unconfiguredRequiredProperties = new ArrayList<>();
        // Every required property whose value is null, empty or whitespace is collected by
        // description. All of them are reported in one error, joined by a comma with no space (for
        // example "Host,Port"), so the caller sees every gap at once rather than one at a time.
        for (ConfigurableProperty configurableProperty : dbms.getConfigurableProperties()) {
            if (configurableProperty.isRequired() && StringUtils.isBlank(dbms.getProperty(configurableProperty.getName()))) {
                unconfiguredRequiredProperties.add(configurableProperty.getDescription());
            }
        }
        if (!unconfiguredRequiredProperties.isEmpty()) {
            throw new RuntimeException("The following properties may not be blank: " + 
                    StringUtils.join(unconfiguredRequiredProperties, ","));
        }
        
        Map<String,Object> testResults = dbms.doTestJdbcUrl();
        if (testResults != null) {
            // A connect exception is rethrown wrapped in RuntimeException, keeping its message and
            // cause, rather than being reported as a false result.
            if (testResults.get("connectException") != null) {
                Exception e = (Exception)testResults.get("connectException");
                throw new RuntimeException(e.getMessage(), e);
            } else {
                result = (Boolean)testResults.get("result");
            }
        }
        return result;
    }

    /**
     * Builds the SQL that updating from the master changelog resource would run, collects it in an
     * in-memory StringWriter and returns it as one string. The dialect is only logged here.
     */
    public String generateSqlDump(DBMS dbms) throws ClassNotFoundException, LiquibaseException, SQLException {
        SchemaMigrator migrator = new SchemaMigrator(dbms.getConnection());
        LOGGER.info("Generating migration SQL for database: \"" + dbms.getClass().getSimpleName() + "\" using dialect \"" + dbms.getDialect() + "\"");
        LOGGER.info("Generating migration SQL using changelog file: com/norlelio/task/installer/changelog/db.changelog-master.xml");
        Writer writer = new StringWriter();
        migrator.generateUpdateSql("com/norlelio/task/installer/changelog/db.changelog-master.xml", dbms, writer);
        return writer.toString();
    }

    /**
     * The schema update runs first, so data migrations work against the updated schema.
     */
    public void runMigrations(DBMS dbms, boolean skipDataMigrations)
        throws ClassNotFoundException, SQLException, LiquibaseException, AdapterException
    {
        SchemaMigrator dbMigrator = new SchemaMigrator(dbms.getConnection());
        dbMigrator.update();

        if (skipDataMigrations) {
            LOGGER.info("Skipping data migrations");
        } else {
            LOGGER.info("Running data migrations");
            // The data step runs as a "System" identity with the DBMS's Hibernate adapter
            // properties and the configured encrypter, and it is told whether the database is H2.
            DataMigrator dataMigrator = new DataMigrator(new IntegratedIdentity("System"), dbms.getHibernateAdapterProperties());
            dataMigrator.processData(ConfigurationManager.getConfiguration().getEncrypter(), dbms instanceof H2);
        }
    }
}
