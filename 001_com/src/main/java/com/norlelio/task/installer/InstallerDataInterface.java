package com.norlelio.task.installer;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.TaskAdapter;

/**
 * Interface for classes that are responsible for managing system data within the Task
 * application that can often change with each new code release.
 */
public interface InstallerDataInterface {
    /**
     * Called once per run by DataMigrator, each time inside a freshly opened or reset adapter
     * session.
     */
    void process(TaskAdapter taskAdapter, StringEncrypter stringEncrypter, boolean trialDb);

}
