/*
 * Configures H2 as a file database under "<data directory>/db/<database>". It declares one
 * required "database" property, defaulting to KineticTask, and fixes the H2 dialect and driver.
 * The JDBC URL is built on first request from the configured database name and cached until
 * resetJDBCUrl clears it. getJDBCUrlWithoutParameter returns that cached URL with chosen
 * parameters removed.
 */
package com.norlelio.task.adapters.dbms;

import com.norlelio.core.v1.config.ConfigurableProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class H2 extends DBMS {
    private static final Logger logger = LogManager.getLogger(H2.class);
    /**
     * Used both as the declared default for "database" and as the fallback when the configured
     * value is blank.
     */
    private static final String DEFAULT_DATABASE = "KineticTask";
    private static final String DIALECT = "org.hibernate.dialect.H2Dialect";
    public static final String DRIVER_CLASS = "org.h2.Driver";

    /**
     * This static list is shared by every H2 instance.
     */
    private static final List<ConfigurableProperty> configurableProperties =
        new ArrayList<ConfigurableProperty>(){{
            add(new ConfigurableProperty("database")
                .setDescription("Database Filename")
                .setValue(DEFAULT_DATABASE)
                .setIsRequired(true)
            );
        }};

    public static String getName() {
        return "H2";
    }
    
    public static String getInstructions() {
        StringBuilder instructions = new StringBuilder();
        instructions.append("<h5><strong>This database is NOT suitable for production use.</strong><h5>");
        instructions.append("<ul>");
        instructions.append("<li>H2 databases can <strong>not</strong> be shared between multiple web application instances.</li>");
        instructions.append("<li>If an H2 database is necessary, it is highly recommended to set the <tt>com.norlelio.task.dataDirectory</tt> environment variable so that the database file will exist outside of the web application.  This ensures any work done will be retained through application upgrades.</li>");
        instructions.append("</ul>");
        
        return instructions.toString();
    }
    
    public H2() {
        // Without an argument, the data directory is ".", the process's working directory.
        this(".");
    }

    public H2(String dataDirectoryPath) {
        setDataDirectory(dataDirectoryPath);
        setConfigurableProperties(configurableProperties);
        setDialect(DIALECT);
        setDriverClass(DRIVER_CLASS);
    }

    @Override
    public String getJDBCUrl() {
        // The URL is built once and cached, so call resetJDBCUrl after changing properties or the
        // data directory. With data directory "/data" and database "tasks" on a Unix system, the
        // result is
        // "jdbc:h2:/data/db/tasks;IFEXISTS=TRUE;MULTI_THREADED=1;MV_STORE=FALSE;MVCC=FALSE;".
        if (jdbcUrl == null) {
            // getProperties fills in the default, so "database" is only blank here when it was
            // explicitly set blank.
            Map <String,String> configuredProperties = getProperties();
            String database = configuredProperties.get("database");

            if (StringUtils.isBlank(database)) {
                database = DEFAULT_DATABASE;
            }

            database = getDataDirectory() + File.separator + "db" + File.separator + database;

            jdbcUrl = "jdbc:h2:"+database+";";

            // With IFEXISTS=TRUE, H2 opens only an existing database file and does not create a
            // new one.
            jdbcUrl += "IFEXISTS=TRUE;";

            jdbcUrl += "MULTI_THREADED=1;";

            jdbcUrl += "MV_STORE=FALSE;";

            jdbcUrl += "MVCC=FALSE;";
        }

        return jdbcUrl;
    }
    
    public void resetJDBCUrl() {
        jdbcUrl = null;
    }
    
    /**
     * Splits the URL on ';' and drops parts that exactly equal one of the arguments, such as
     * "IFEXISTS=TRUE". Because split drops trailing empty strings, the rebuilt URL has no trailing
     * ';'.
     */
    public String getJDBCUrlWithoutParameter(String... parametersToRemove) {
        StringBuilder result = new StringBuilder();

        List<String> urlParts = Arrays.asList(getJDBCUrl().split(";"));
        List<String> parameters = Arrays.asList(parametersToRemove);

        //Rebuild the URL from the remaining parts, separated by ';'
        urlParts.stream().filter((urlPart) -> !parameters.contains(urlPart)).forEachOrdered((urlPart) -> {
            // The first part holds "jdbc:h2:", so the separator is only added from the second kept
            // part on; this avoids a leading ';'.
            if (result.indexOf("jdbc:h2:") > -1) {
                result.append(";");
            }

            result.append(urlPart);
        });
                
        return result.toString();
    }
}
