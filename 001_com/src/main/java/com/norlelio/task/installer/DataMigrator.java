/*
 * Runs a fixed, ordered set of data-setup classes against the database through one task adapter.
 * The constructor builds that adapter from an identity and DBMS properties. processData creates
 * each listed class by reflection, casts it to InstallerDataInterface and hands it the adapter,
 * encrypter and trial flag. Before each class the adapter's session is reset if open, or opened
 * otherwise. The session is closed once, after the loop.
 */
package com.norlelio.task.installer;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.adapters.TaskAdapterFactory;
import com.norlelio.task.installer.data.CategoryData;
import com.norlelio.task.installer.data.ConsolePolicyRuleData;
import com.norlelio.task.installer.data.GroupData;
import com.norlelio.task.installer.data.PolicyRuleData;
import com.norlelio.task.installer.data.SourceRootData;
import com.norlelio.task.installer.data.TaskHandlerData;
import com.norlelio.task.installer.data.TreeData;
import com.norlelio.task.installer.data.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataMigrator {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");

    private TaskAdapter taskAdapter;
    /**
     * The entries run in this order. Each needs an accessible no-argument constructor and must
     * implement InstallerDataInterface, or the reflective step in processData fails for that
     * entry.
     */
    public static final List<Class> DATA_MIGRATION_CLASSES = new ArrayList<Class>() {{
        add(CategoryData.class);
        add(GroupData.class);
        add(PolicyRuleData.class);
        add(ConsolePolicyRuleData.class);
        add(SourceRootData.class);
        add(TaskHandlerData.class);
        add(TreeData.class);
        add(UserData.class);
    }};

    /**
     * A null identity is rejected before any factory or adapter is created, so no session is ever
     * touched.
     */
    public DataMigrator(Identity identity, Map<String, String> dbmsProperties) throws AdapterException {
        if (identity == null) {
            throw new AdapterException("The data migration process cannot continue without an Identity");
        }

        TaskAdapterFactory taskAdapterFactory = new TaskAdapterFactory("/hibernate.cfg.xml", dbmsProperties);

        this.taskAdapter = taskAdapterFactory.getAdapter(identity);
    }

    public void processData(StringEncrypter stringEncrypter, boolean trialDb) {
        // Delegates with the default class list, so callers can pass a subset or a different order
        // to the overload instead.
        processData(DATA_MIGRATION_CLASSES, stringEncrypter, trialDb);
    }

    public void processData(List<Class> migrationDataClasses, StringEncrypter stringEncrypter, boolean trialDb) {
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("  Kinetic Task v" + Version.getVersion() + " released on " + Version.getReleaseDate());
        logger.info("  Processing data migrations for schema tag: " + Version.getDatabaseTag());
        logger.info("");
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("");

        // With an empty list only the banners are logged before closeSession is reached.
        for (Class migrationDataClass : migrationDataClasses) {
            // Each migration class runs in a fresh session
            if (taskAdapter.hasSession() && taskAdapter.getSession().isOpen()) {
                taskAdapter.resetSession();
            } else {
                // Taken on the first pass, and whenever the adapter has no open session.
                taskAdapter.openSession();
            }
            try {
                logger.info("Processing data migration for " + migrationDataClass.getSimpleName());
                // A class that does not implement InstallerDataInterface throws ClassCastException
                // here, which neither catch block handles.
                InstallerDataInterface setupData = (InstallerDataInterface) migrationDataClass.newInstance();
                setupData.process(taskAdapter, stringEncrypter, trialDb);
            } catch (InstantiationException e) {
                // Instantiation failures are logged only, and the loop continues with the next
                // class.
                logger.error("Failed to load " + migrationDataClass.getSimpleName() + " because the Java class could not be instantiated.", e);
            } catch (IllegalAccessException e) {
                logger.error("Failed to load " + migrationDataClass.getSimpleName() + " because there was illegal access to the Java class.", e);
            }
        }

        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("  Data migrations for schema tag: " + Version.getDatabaseTag() + " is complete!");
        logger.info("");
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("");
        // Runs once after all classes, so every class shares the adapter's session handling until
        // here.
        taskAdapter.closeSession();
    }
}
