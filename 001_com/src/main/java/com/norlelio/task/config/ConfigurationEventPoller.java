/*
 * Keeps at most one ConfigurationEventPollerThread at a time and gives it the adapter, polling
 * intervals, instance id and loaded properties when it starts. start and stop run under a private
 * lock; start refuses while a thread is held, and stop interrupts, waits, then clears the
 * reference so start can run again. The status and error queries do not take the lock and read the
 * field through a local snapshot.
 */
package com.norlelio.task.config;

import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.ApplicationProperty;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationEventPoller {

    private static final Logger LOGGER
        = LogManager.getLogger(ConfigurationEventPoller.class);

    public static class Status {
        public static final String RUNNING = "Running";
        public static final String STOPPED = "Stopped";
        public static final String STOPPING = "Stopping";
    }

    private final Object lock = new Object();
    private final TaskAdapter adapter;
    private final List<Integer> pollingIntervalsInMilliseconds;
    private final String appInstanceId;
    private final Collection<ApplicationProperty> loadedProperties;
    private ConfigurationEventPollerThread pollerThread;

    public ConfigurationEventPoller(
        TaskAdapter adapter, List<Integer> pollingIntervalsInMilliseconds, String appInstanceId, Collection<ApplicationProperty> loadedProperties
    ) {
        this.adapter = adapter;
        this.pollingIntervalsInMilliseconds = pollingIntervalsInMilliseconds;
        this.appInstanceId = appInstanceId;
        this.loadedProperties = loadedProperties;
    }

    public Exception getActiveError() {
        // Reading the field once means a concurrent stop that nulls it between the check and the
        // call cannot cause a NullPointerException.
        ConfigurationEventPollerThread pollerThreadSnapshot = pollerThread;
        return pollerThreadSnapshot == null ? null : pollerThreadSnapshot.getError();
    }

    public ConfigurationEventPollerThread getPollerThread() {
        return pollerThread;
    }

    /**
     * Because stop holds the lock only while joining, callers here can see Stopping during that
     * wait and Stopped once the field is cleared.
     */
    public String getStatus() {
        ConfigurationEventPollerThread pollerThreadSnapshot = pollerThread;
        String result;
        if (pollerThreadSnapshot == null) {
            result = Status.STOPPED;
        } else if (pollerThreadSnapshot.isInterrupted()) {
            result = Status.STOPPING;
        } else {
            result = Status.RUNNING;
        }
        return result;
    }

    public void start() {
        synchronized(lock) {
            if (pollerThread != null) {
                // A thread that is stopping also blocks start, giving for example "Unable to start
                // a Stopping thread."
                throw new RuntimeException("Unable to start a " + getStatus() + " thread.");
            }
            pollerThread = new ConfigurationEventPollerThread(adapter, pollingIntervalsInMilliseconds, appInstanceId, loadedProperties);
            pollerThread.setName("ConfigPollerThread");
            LOGGER.info("Starting the configuration poller.");
            pollerThread.start();
        }
    }

    public void stop() throws InterruptedException {
        synchronized(lock) {
            if (pollerThread != null && ! pollerThread.isInterrupted()) {
                LOGGER.info("Shutting down the configuration poller.");
                pollerThread.interrupt();
                // The wait is capped at 30 seconds, and the reference is cleared after it whether
                // or not the thread has finished.
                pollerThread.join(30000);
                pollerThread = null;
            } else {
                LOGGER.warn("Unable to shut down pollerThread, it was null, or already interrupted.");
            }
        }
    }
}
