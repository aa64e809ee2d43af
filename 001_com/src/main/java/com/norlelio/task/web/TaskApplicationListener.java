package com.norlelio.task.web;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.TaskEnv;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.config.LoggerConfiguration;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.slf4j.MDC;

/**
 * Starts the application when the web application is deployed and stops it
 * when it is undeployed.  No static logger is kept: the loggers are configured
 * here, from the data directory, before the first one is created.
 */
public class TaskApplicationListener implements ServletContextListener {

    /** Servlet context attribute holding the id of this application instance. */
    public static final String INSTANCE_ID_ATTRIBUTE = "com.norlelio.task.web#InstanceId";
    /** System property, context parameter or environment variable naming the data directory. */
    public static final String DATA_DIRECTORY = "com.norlelio.task.dataDirectory";
    /** System property the default logger configuration reads the logs directory from. */
    public static final String LOG_DIRECTORY = "com.norlelio.task.logDirectory";

    /**
     * Resolves the data directory, configures the loggers and loads the
     * application.  Load errors are kept by the ConfigurationManager.
     * @param event the event of the starting servlet context
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String instanceId = UUID.randomUUID().toString();
        context.setAttribute(INSTANCE_ID_ATTRIBUTE, instanceId);
        MDC.put("app.instanceId", instanceId);

        String dataDirectory = System.getProperty(DATA_DIRECTORY);
        if (dataDirectory == null) { dataDirectory = context.getInitParameter(DATA_DIRECTORY); }
        if (dataDirectory == null) { dataDirectory = System.getenv(DATA_DIRECTORY); }
        if (dataDirectory == null) { dataDirectory = context.getRealPath("/WEB-INF"); }
        if (dataDirectory == null) {
            context.log("Unable to load the application: the " + DATA_DIRECTORY + " is not set.");
            return;
        }
        for (String directory : new String[] {"config", "logs", "work", "ksl"}) {
            new File(dataDirectory, directory).mkdirs();
        }

        System.setProperty(LOG_DIRECTORY, new File(dataDirectory, "logs").getAbsolutePath());
        LoggerConfiguration.getInstance().configure(dataDirectory, getClassesDirectory(context));

        String encryptionKeys = TaskEnv.ENCRYPTION_KEYS.getValue();
        if (encryptionKeys.equals(TaskEnv.ENCRYPTION_KEYS.getDefaultValue())) {
            LogManager.getLogger(TaskApplicationListener.class).warn("The ENCRYPTION_KEYS are not set, "
                + "the default placeholder key is used.");
        }
        ConfigurationManager.loadApplication(dataDirectory, new StringEncrypter(encryptionKeys), context);
    }

    /**
     * Unloads the application.
     * @param event the event of the stopping servlet context
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ConfigurationManager.unloadApplication(true);
        MDC.remove("app.instanceId");
    }

    /**
     * Returns the directory holding the logger configurations: WEB-INF/classes,
     * or the directory they are loaded from when the classes are elsewhere.
     */
    private static String getClassesDirectory(ServletContext context) {
        String result = context.getRealPath("/WEB-INF/classes");
        URL defaults = TaskApplicationListener.class.getResource("/log4j2-default.xml");
        if ((result == null || !new File(result, "log4j2-default.xml").isFile())
            && defaults != null && "file".equals(defaults.getProtocol())) {
            try {
                result = new File(defaults.toURI()).getParent();
            } catch (URISyntaxException e) {
                context.log("Unable to locate the logger configurations.", e);
            }
        }
        return result;
    }
}
