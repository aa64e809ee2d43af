package liquibase.logging.ext;

import com.norlelio.core.v1.logging.LoggingUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import liquibase.logging.core.AbstractLogger;

import org.slf4j.Logger;

/**
 * An implementation of the liquibase Logger that delegates logging to an
 * slf4j Logger, tagging messages with the "Install" component context.
 */
public class LiquibaseLog4jLogger extends AbstractLogger {
    /**
     * java.util.logging level values rise with severity: FINEST 300, FINE 500, INFO 800, WARNING
     * 900.
     */
    private static final int TRACE_THRESHOLD = Level.FINEST.intValue();
    private static final int DEBUG_THRESHOLD = Level.FINE.intValue();
    private static final int INFO_THRESHOLD  = Level.INFO.intValue();
    private static final int WARN_THRESHOLD  = Level.WARNING.intValue();

    /**
     * One map is shared by every instance and every call, and nothing here changes it after this
     * initializer.
     */
    private static final Map<String,String> COMPONENT_CONTEXT = new HashMap<String,String>() {{
        put("Component", "Install");
    }};

    private final Logger logger;

    /**
     * Package-private; Log4j2LogService builds the instances.
     */
    LiquibaseLog4jLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs a string message to the slf4j logger at the level appropriate for
     * the Level of the message.
     */
    @Override
    public void log(Level level, String message, Throwable e) {
        // A null level throws NullPointerException here.
        int levelValue = level.intValue();

        // The checks must stay in ascending order because the first bound met wins. Levels between
        // bounds round up, so FINER (400) logs at debug and CONFIG (700) at info. ALL goes to
        // trace. Anything above WARNING, including SEVERE and OFF, goes to error.
        if (levelValue <= TRACE_THRESHOLD) {
            logger.trace(message, e);
        } else if (levelValue <= DEBUG_THRESHOLD) {
            logger.debug(message, e);
        } else if (levelValue <= INFO_THRESHOLD) {
            logger.info(message, e);
        } else if (levelValue <= WARN_THRESHOLD) {
            logger.warn(message, e);
        } else {
            logger.error(message, e);
        }
    }

    /**
     * Logs a string message at the slf4j error level.
     */
    @Override
    public void severe(String message) {
        // The context is only set when the level is enabled, so suppressed messages skip the
        // set/pop pair.
        if (logger.isErrorEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.error(message);
            } finally {
                // This sits in finally so the context is removed even when the slf4j call throws,
                // keeping set and pop paired.
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message and a Throwable at the slf4j error level.
     */
    @Override
    public void severe(String message, Throwable throwable) {
        if (logger.isErrorEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.error(message, throwable);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message at the slf4j warn level.
     */
    @Override
    public void warning(String message) {
        if (logger.isWarnEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.warn(message);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message and a Throwable at the slf4j warn level.
     */
    @Override
    public void warning(String message, Throwable throwable) {
        if (logger.isWarnEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.warn(message, throwable);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message at the slf4j info level.
     */
    @Override
    public void info(String message) {
        if (logger.isInfoEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.info(message);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message and a Throwable at the slf4j info level.
     */
    @Override
    public void info(String message, Throwable throwable) {
        if (logger.isInfoEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.info(message, throwable);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message at the slf4j debug level.
     */
    @Override
    public void debug(String message) {
        if (logger.isDebugEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.debug(message);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }

    /**
     * Logs a string message and a Throwable at the slf4j debug level.
     */
    @Override
    public void debug(String message, Throwable throwable) {
        if (logger.isDebugEnabled()) {
            try {
                LoggingUtils.setContext(COMPONENT_CONTEXT);
                logger.debug(message, throwable);
            } finally {
                LoggingUtils.popContext();
            }
        }
    }
}
