/*
 * Installer step that adds one tree for each system tree type to a named source root. The source
 * root is looked up first; if the lookup fails or finds nothing, the step logs an error and
 * returns without creating anything. Each tree is then looked up by source root name, source group
 * and tree name, and saved only when absent. This makes repeated runs leave existing trees
 * untouched.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.Clause;
import com.norlelio.task.SystemTree;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the system trees of the "Kinetic Task" source: one tree for each
 * system tree type, started by TaskAdapter.callSystemTree.
 */
public class TreeData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        SourceRoot sourceRoot;
        try {
            // An adapter error here stops the whole step, since no tree can be built without its
            // source root.
            sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo("Kinetic Task"));
        } catch (AdapterException e) {
            logger.error("Failed to retrieve the \"Kinetic Task\" source during data migrations.", e);
            return;
        }
        if (sourceRoot == null) {
            logger.error("Skipped creating the system trees during data migrations because the \"Kinetic Task\" source does not exist.");
            return;
        }
        
        // Each tree is handled on its own; an adapter failure for one tree is logged and the loop
        // moves on to the next.
        for (Tree tree : buildRecords(sourceRoot, trialDb)) {
            logger.debug("Data migrations processing the \"" + tree.getTitle() + "\" tree.");
            
            try {
                // The lookup uses the same three fields that identify a tree, so a second run
                // finds each tree made by the first and skips it.
                Tree existingTree = adapter.retrieveTree(Clause.and(
                    Tree.SOURCE_ROOT_NAME.equalTo(sourceRoot.getName()),
                    Tree.SOURCE_GROUP.equalTo(tree.getSourceGroup()),
                    Tree.NAME.equalTo(tree.getName())));
                
                if (existingTree == null) {
                    adapter.saveTree(tree);
                    logger.info("Automatically created the \"" + tree.getTitle() + "\" tree during data migrations.");
                } else {
                    logger.debug("Skipped creating the \"" + tree.getTitle() + "\" tree during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                String message = "Failed to process the \"" + tree.getTitle() + "\" tree during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    /**
     * The trialDb flag does not change the records built here.
     */
    private List<Tree> buildRecords(SourceRoot sourceRoot, boolean trialDb) {
        List<Tree> results = new ArrayList<Tree>();
        
        for (String type : SystemTree.Type.getValues()) {
            // The type name is passed as both the second and third constructor arguments.
            Tree tree = new Tree(sourceRoot, type, type);
            tree.setType(Tree.Type.TREE);
            tree.setStatus(Tree.Status.ACTIVE);
            // Each tree gets the default XML for its own type.
            tree.setXml(Tree.getDefaultXml(type));
            results.add(tree);
        }
        
        return results;
    }
    
}
