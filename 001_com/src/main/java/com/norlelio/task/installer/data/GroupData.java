/*
 * Creates the two default groups, Administrators and Managers, when no group with the same name is
 * stored yet. Existing groups are left untouched, and a failure for one group is logged without
 * stopping the other.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.Group;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        for (Group group : buildRecords(trialDb)) {
            logger.debug("Data migrations processing the \"" + group.getName() + "\" group.");
            
            try {
                // Groups are matched by name only, and these names must agree with the group names
                // tested by the console access rule expressions in PolicyRuleData.
                Group existingGroup = adapter.retrieveGroup(Group.NAME.equalTo(group.getName()));
                
                if (existingGroup == null) {
                    adapter.saveGroup(group);
                    logger.info("Automatically created the \"" + group.getName() + "\" group during data migrations.");
                } else {
                    logger.debug("Skipped creating the \"" + group.getName() + "\" group during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                String message = "Failed to process the \"" + group.getName() + "\" group during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    /**
     * Returns the same two records whether or not trialDb is set.
     */
    private List<Group> buildRecords(boolean trialDb) {
        List<Group> results = new ArrayList<Group>();
        
        Group group = new Group();
        // Only the name is set; every other group field keeps whatever a new Group holds.
        group.setName("Administrators");
        results.add(group);
        
        group = new Group();
        group.setName("Managers");
        results.add(group);
        
        return results;
    }
    
}
