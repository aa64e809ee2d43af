package com.norlelio.task.config;

import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.ApplicationProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.MDC;

/**
 * Polls the persisted application properties and applies the ones that
 * changed since they were loaded (for example by another instance of the
 * application sharing the database) to the current configuration.
 *
 * Polling waits the first interval between polls; after each failed poll it
 * waits the next (longer) interval, and returns to the first after a success.
 */
public class ConfigurationEventPollerThread extends Thread {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationEventPollerThread.class);

    private final TaskAdapter adapter;
    private final List<Integer> pollingIntervalsInMilliseconds;
    private final String appInstanceId;
    private final Collection<ApplicationProperty> loadedProperties;
    private volatile Exception error;

    /**
     * Builds the poller thread.
     * @param adapter the system task adapter
     * @param pollingIntervalsInMilliseconds the wait between polls, then after 1, 2, ... failures
     * @param appInstanceId the id of this application instance
     * @param loadedProperties the applied application properties (a live view)
     */
    public ConfigurationEventPollerThread(TaskAdapter adapter, List<Integer> pollingIntervalsInMilliseconds,
            String appInstanceId, Collection<ApplicationProperty> loadedProperties) {
        this.adapter = adapter;
        this.pollingIntervalsInMilliseconds = pollingIntervalsInMilliseconds;
        this.appInstanceId = appInstanceId;
        this.loadedProperties = loadedProperties;
        this.setDaemon(true);
    }

    /**
     * @return the exception of the last poll, or null when it succeeded
     */
    public Exception getError() {
        return error;
    }

    @Override
    public void run() {
        if (appInstanceId != null) {
            MDC.put("app.instanceId", appInstanceId);
        }
        int failures = 0;
        while (!isInterrupted()) {
            try {
                Thread.sleep(pollingIntervalsInMilliseconds.get(
                    Math.min(failures, pollingIntervalsInMilliseconds.size() - 1)));
            } catch (InterruptedException e) {
                break;
            }
            try {
                poll();
                error = null;
                failures = 0;
            } catch (Exception e) {
                if (error == null) {
                    LOGGER.error("Unable to poll the application properties.", e);
                }
                error = e;
                failures++;
            }
        }
        LOGGER.info("The configuration poller stopped.");
    }

    private void poll() throws Exception {
        // Holding the configuration lock keeps a change made by this instance
        // from being seen half applied.
        ConfigurationManager.withConfigurationLock(() -> {
            if (isInterrupted()) {
                return;
            }
            List<ApplicationProperty> changedProperties = new ArrayList<>();
            Map<String, Long> loadedCommitIndexes = new HashMap<>();
            for (ApplicationProperty property : loadedProperties) {
                loadedCommitIndexes.put(property.getName(), property.getCommitIndex());
            }
            adapter.openSession();
            try {
                for (ApplicationProperty property : adapter.retrieveApplicationProperties()) {
                    if (!Objects.equals(loadedCommitIndexes.get(property.getName()), property.getCommitIndex())) {
                        changedProperties.add(property);
                    }
                }
            } finally {
                adapter.clearSession();
            }
            if (!changedProperties.isEmpty()) {
                LOGGER.info("Applying " + changedProperties.size() + " changed application properties.");
                ConfigurationManager.getConfiguration().applyProperties(changedProperties);
            }
        });
    }
}
