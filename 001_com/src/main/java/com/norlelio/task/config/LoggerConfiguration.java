/*
 * Sets up Log4j 2 from the first XML file found among three locations, and can later change the
 * level of the application's own loggers at runtime. getInstance hands out one shared instance.
 * configure must run before getLogPropertyFile returns anything other than null.
 */
package com.norlelio.task.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.LoggerFactory;

public class LoggerConfiguration {
    private static LoggerConfiguration instance;
    
    private String logPropertyFile = null;
    // Unmanaged loggers
    private final List<String> UNMANAGED_LOGGERS = new ArrayList<String>() {{
        add("com.norlelio.task.loggers");
        add("com.norlelio.task.loggers.heartbeat");
    }};
    
    private LoggerConfiguration() {
        
    }
    
    public static LoggerConfiguration getInstance() {
        if (instance == null) {
            instance = new LoggerConfiguration();
        }
        
        return instance;
    }
    
    /**
     * Creates the logs directory under the data directory if it is absent. It then tries
     * data/config/log4j2.xml, log4j2-development.xml and log4j2-default.xml in that order and
     * stops at the first one that exists.
     */
    public void configure(String dataDirectoryPath, String webInfClassesPath) {
        // Initialize the log file directory
        File logDirectory = Paths.get(dataDirectoryPath, "logs").toFile();
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        // The location of the properties file used to manage file based aspects of
        // logging
        this.logPropertyFile = Paths.get(webInfClassesPath, "log4j2.xml").toString();
        
        // Configure the logger with log4j2.xml file if it exists
        Path log4jConfigurationPath = Paths.get(dataDirectoryPath, "config", "log4j2.xml");
        if (!configuredFromXML(log4jConfigurationPath.toString())) {
            // Use development properties if available
            log4jConfigurationPath = Paths.get(webInfClassesPath,"log4j2-development.xml");
            if (!configuredFromXML(log4jConfigurationPath.toString())) {
                // Use default properties if available
                log4jConfigurationPath = Paths.get(webInfClassesPath,"log4j2-default.xml");
                if (!configuredFromXML(log4jConfigurationPath.toString())) {
                    // Something has gone wrong if we get here...
                    System.out.println("Data Directory: "+ dataDirectoryPath);
                    System.out.println("   - Configuration File directory: "+Paths.get(dataDirectoryPath, "config").toString());
                    System.out.println("   - Log File directory: "+Paths.get(dataDirectoryPath, "logs").toString());
                    System.out.println("FAILED to configure loggers using "+log4jConfigurationPath+"");
                }
            }
        }
    }
    
    public String getLogPropertyFile() {
        return logPropertyFile;
    }
    
    public void setLevel(String logLevel) {
        // Log4j returns DEBUG for a name it does not recognise, so a misspelled level such as
        // "WARNNG" sets DEBUG.
        Level level = Level.toLevel(logLevel);
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();
        
        Map<String, LoggerConfig> currentLoggers = config.getLoggers();
        
        for (LoggerConfig logConfig : currentLoggers.values()) {
            // Only configured loggers whose names start with "com.norlelio" are changed; the root
            // logger and third-party loggers keep their levels.
            if (logConfig != null  && !UNMANAGED_LOGGERS.contains(logConfig.getName()) && logConfig.getName().startsWith("com.norlelio")) {
                logConfig.setLevel(level);
            }
        }
        
        // Pushes the changed configurations to the live loggers; without this call they would keep
        // their old levels.
        ctx.updateLoggers();
    }
    
    
    /**
     * Log4j is initialized from the path only when it is a regular file; for a directory or a
     * missing path the method returns false, and the caller moves on to the next location.
     */
    private boolean configuredFromXML(String xmlPath) {
        Path xmlFile = Paths.get(xmlPath);
        boolean fileExists = Files.isRegularFile(xmlFile);
        if (fileExists) {
            Configurator.initialize(null, xmlPath);
            
            org.slf4j.Logger logger = LoggerFactory.getLogger("com.norlelio.task.loggers.access");
            logger.info("Test");
            System.out.println("Testing configuredFromXML");
        }
        return fileExists;
    }
}
