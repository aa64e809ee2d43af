package liquibase.logging.ext;

import liquibase.logging.Logger;
import liquibase.logging.core.AbstractLogService;

import org.slf4j.LoggerFactory;

/**
 * A LogService that provides a LiquibaseLog4jLogger which delegates logging
 * to slf4j.
 */
public class Log4j2LogService extends AbstractLogService {

    public int getPriority() {
        return 9;
    }

    /**
     * clazz is ignored; each call returns a new wrapper around the same named slf4j logger.
     */
    public Logger getLog(Class clazz) {
        // Every class logs to the same installer logger.
        return new LiquibaseLog4jLogger(LoggerFactory.getLogger("com.norlelio.task.loggers.installer"));
    }
}
