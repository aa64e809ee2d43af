package com.norlelio.task.workers;

import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.MDC;

/**
 * Writes a periodic heartbeat of this application instance (its id, the
 * engine status and the configuration poller status) to the heartbeat logger.
 * The configuration is read at each beat, so the poller may start before the
 * application is configured.
 */
public class HeartbeatPoller {
    private static final Logger LOGGER = LogManager.getLogger("com.norlelio.task.loggers.heartbeat");
    private static final long INTERVAL_IN_MILLISECONDS = 60000L;

    private final Object lock = new Object();
    private final String instanceId;
    private Thread thread;

    /**
     * Builds the poller of an application instance.
     * @param servletContext the context holding the instance id attribute
     */
    public HeartbeatPoller(ServletContext servletContext) {
        Object id = servletContext.getAttribute("com.norlelio.task.web#InstanceId");
        this.instanceId = id == null ? null : id.toString();
    }

    /**
     * Starts the heartbeat thread.
     */
    public void start() {
        synchronized (lock) {
            if (thread != null) {
                throw new RuntimeException("The heartbeat poller is already running.");
            }
            thread = new Thread(this::run, "HeartbeatPollerThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops the heartbeat thread and waits for it to end.
     * @throws InterruptedException if interrupted while waiting
     */
    public void stop() throws InterruptedException {
        synchronized (lock) {
            if (thread != null) {
                thread.interrupt();
                thread.join(30000);
                thread = null;
            }
        }
    }

    private void run() {
        if (instanceId != null) {
            MDC.put("app.instanceId", instanceId);
        }
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_IN_MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            try {
                LOGGER.info(beat());
            } catch (RuntimeException e) {
                LOGGER.warn("Unable to write the heartbeat.", e);
            }
        }
    }

    private String beat() {
        StringBuilder message = new StringBuilder("Heartbeat of instance ").append(instanceId);
        if (ConfigurationManager.isConfigured()) {
            Configuration configuration = ConfigurationManager.getConfiguration();
            message.append(": engine ")
                .append(configuration.getEngine() == null ? "none" : configuration.getEngine().getStatus())
                .append(", configuration poller ")
                .append(configuration.getEventPoller() == null ? "none" : configuration.getEventPoller().getStatus());
            if (configuration.getEventPoller() != null && configuration.getEventPoller().getActiveError() != null) {
                message.append(" (").append(configuration.getEventPoller().getActiveError().getMessage()).append(")");
            }
        } else {
            message.append(": not configured");
        }
        return message.toString();
    }
}
