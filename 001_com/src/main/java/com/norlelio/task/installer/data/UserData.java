/*
 * Installer step that creates local users from the records buildRecords returns, skipping any
 * whose login id already exists. Each user is looked up and saved on its own. An adapter failure
 * is logged and does not stop the remaining users.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the bundled local users. No user is bundled: the configurator
 * signs in with its own credentials (Configuration) and creates the users,
 * so no account with a known password ships with the application.
 */
public class UserData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        // buildRecords returns an empty list, so as written this loop body does not run.
        for (User user : buildRecords(trialDb)) {
            logger.debug("Data migrations processing the \"" + user.getLoginId() + "\" user.");
            
            try {
                // Users are matched only by login id, so a record whose login id exists is skipped
                // even if its other fields differ.
                User existingUser = adapter.retrieveUser(User.LOGIN_ID.equalTo(user.getLoginId()));
                
                if (existingUser == null) {
                    adapter.saveUser(user);
                    logger.info("Automatically created the \"" + user.getLoginId() + "\" user during data migrations.");
                } else {
                    logger.debug("Skipped creating the \"" + user.getLoginId() + "\" user during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                // The error is logged and not rethrown, so process completes normally even when a
                // save fails.
                String message = "Failed to process the \"" + user.getLoginId() + "\" user during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    /**
     * A new, empty list is returned on every call, whatever the trialDb flag.
     */
    private List<User> buildRecords(boolean trialDb) {
        return new ArrayList<User>();
    }
    
}
