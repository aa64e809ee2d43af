/*
 * Builds the list of administrator notices by checking configuration values, the request and the
 * configuration event poller. getNotices adds a notice only for each condition that currently
 * holds, always in the same order, while getSimulatedNotices returns all four kinds
 * unconditionally. Each notice comes from a private factory that pairs a fixed key with a message.
 * Only the poller notice carries a detail value, which is the poller's error message.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.task.TaskEnv;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.config.ConfigurationEventPoller;
import com.norlelio.task.models.Notice;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds the notices shown to administrators about the state of the
 * application: default credentials or encryption keys in use, the trial
 * database, and a failing configuration poller.
 */
public class NoticeService {
    /**
     * Fixed keys, one per notice kind, passed as the first Notice argument so each notice can be
     * identified apart from its message text.
     */
    private static final String DEFAULT_CONFIGURATOR_CREDENTIALS = "defaultConfiguratorCredentials";
    private static final String DEFAULT_ENCRYPTION_KEYS = "defaultEncryptionKeys";
    private static final String TRIAL_DATABASE = "trialDatabase";
    private static final String CONFIGURATION_POLLER_ERROR = "configurationPollerError";

    private final TaskActionRequest request;

    /**
     * Creates the service for a request.
     * @param request the current request
     */
    public NoticeService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
    }

    /**
     * @return the notices that apply now
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    public List<Notice> getNotices() throws AdapterException, AuthenticatorException {
        List<Notice> notices = new ArrayList<>();
        // Either value being unset raises the notice, so setting only the username or only the
        // password still reports default credentials.
        if (TaskEnv.CONFIGURATOR_USERNAME.getValue() == null || TaskEnv.CONFIGURATOR_PASSWORD.getValue() == null) {
            notices.add(defaultConfiguratorCredentials());
        }
        // Objects.equals treats two nulls as equal, so the notice is also raised when both the
        // default and the current key are null.
        if (Objects.equals(TaskEnv.ENCRYPTION_KEYS.getDefaultValue(), TaskEnv.ENCRYPTION_KEYS.getValue())) {
            notices.add(defaultEncryptionKeys());
        }
        if (request.isTrialDb()) {
            notices.add(trialDatabase());
        }
        ConfigurationEventPoller eventPoller = request.getConfiguration().getEventPoller();
        // The poller may be absent, so it is checked for null before asking it for an active
        // error.
        if (eventPoller != null && eventPoller.getActiveError() != null) {
            notices.add(configurationPollerError(eventPoller.getActiveError().getMessage()));
        }
        // Returns an empty list, never null, when no condition holds.
        return notices;
    }

    /**
     * @return every kind of notice, with sample data (to preview how notices are shown)
     */
    public List<Notice> getSimulatedNotices() {
        List<Notice> notices = new ArrayList<>();
        notices.add(defaultConfiguratorCredentials());
        notices.add(defaultEncryptionKeys());
        notices.add(trialDatabase());
        // Uses a fixed message because no poller is consulted when simulating.
        notices.add(configurationPollerError("Simulated error"));
        return notices;
    }

    private Notice defaultConfiguratorCredentials() {
        // The variable names in the text come from the TaskEnv keys, so renaming a key changes the
        // message without editing this string.
        return new Notice(DEFAULT_CONFIGURATOR_CREDENTIALS,
            "The configurator uses the default username and password. Set the "
            + TaskEnv.CONFIGURATOR_USERNAME.getKey() + " and " + TaskEnv.CONFIGURATOR_PASSWORD.getKey()
            + " environment variables.", null);
    }

    private Notice defaultEncryptionKeys() {
        return new Notice(DEFAULT_ENCRYPTION_KEYS,
            "Sensitive values are encrypted with the default encryption key. Set the "
            + TaskEnv.ENCRYPTION_KEYS.getKey() + " environment variable.", null);
    }

    private Notice trialDatabase() {
        return new Notice(TRIAL_DATABASE,
            "The application uses the embedded trial database inside the web application.", null);
    }

    private Notice configurationPollerError(String error) {
        // The error text becomes the notice's third argument, which the other factories leave
        // null.
        return new Notice(CONFIGURATION_POLLER_ERROR,
            "Configuration changes made by other instances cannot be applied.", error);
    }
}
