/*
 * Seeds the source records: two always, plus a Playground source on a trial database. process
 * saves each one unless a source with the same type and name is already stored, and it logs and
 * skips any that fail.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.SourceRoot;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SourceRootData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        for (SourceRoot sourceRoot : buildRecords(trialDb)) {
            logger.debug("Data migrations processing the \"" + sourceRoot.getName() + "\" source.");
            
            try {
                // Type and name together form the key, so the trial Playground source and the
                // dash-named source can share the Adhoc type without clashing.
                SourceRoot existingSourceRoot = adapter.retrieveSourceRoot(Clause.and(
                    SourceRoot.TYPE.equalTo(sourceRoot.getType()),
                    SourceRoot.NAME.equalTo(sourceRoot.getName())));
                
                if (existingSourceRoot == null) {
                    adapter.saveSourceRoot(sourceRoot);
                    logger.info("Automatically created the \"" + sourceRoot.getName() + "\" source during data migrations.");
                } else {
                    logger.debug("Skipped creating the \"" + sourceRoot.getName() + "\" source during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                String message = "Failed to process the \"" + sourceRoot.getName() + "\" source during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    private List<SourceRoot> buildRecords(boolean trialDb) {
        List<SourceRoot> results = new ArrayList<SourceRoot>();
        
        // Add the sources
        
            SourceRoot sourceRoot = new SourceRoot();
            // Name and type are the same string here, and both take part in the lookup key.
            sourceRoot.setName("Kinetic Task");
            sourceRoot.setStatus("Active");
            sourceRoot.setType("Kinetic Task");
            results.add(sourceRoot);
            
            sourceRoot = new SourceRoot();
            // The name is a single dash that the existence check above matches exactly, so
            // changing it would give an existing database a second Adhoc source on the next run.
            sourceRoot.setName("-");
            sourceRoot.setStatus("Active");
            sourceRoot.setType("Adhoc");
            results.add(sourceRoot);
        
        // With trialDb set, the list grows from two records to three.
        if (trialDb) {
            sourceRoot = new SourceRoot();
            sourceRoot.setName("Playground");
            sourceRoot.setStatus("Active");
            sourceRoot.setType("Adhoc");
            results.add(sourceRoot);
        }
        
        return results;
    }
    
}
