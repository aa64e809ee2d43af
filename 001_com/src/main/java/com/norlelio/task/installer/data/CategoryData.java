/*
 * Seeds the category records an install expects. buildRecords produces the fixed list, and process
 * saves each one only when no stored category has the same name, so running it again leaves
 * existing rows alone. A failed lookup or save for one category is logged and the loop moves on to
 * the next.
 */
package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.Category;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CategoryData implements InstallerDataInterface {
    /**
     * Shares its logger name with the other installer data classes here, so all their migration
     * messages land in one log stream.
     */
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
    
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        
        for (Category category : buildRecords(trialDb)) {
            logger.debug("Data migrations processing the \"" + category.getName() + "\" category.");
            
            try {
                // Name is the only key checked, so a stored category with this name but a
                // different description or type is kept as it is and not updated.
                Category existingCategory = adapter.retrieveCategory(Category.NAME.equalTo(category.getName()));
                
                if (existingCategory == null) {
                    adapter.saveCategory(category);
                    logger.info("Automatically created the \"" + category.getName() + "\" category during data migrations.");
                } else {
                    logger.debug("Skipped creating the \"" + category.getName() + "\" category during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                String message = "Failed to process the \"" + category.getName() + "\" category during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    /**
     * Builds fresh, unsaved Category objects on each call; only the trialDb flag changes the
     * result.
     */
    private List<Category> buildRecords(boolean trialDb) {
        List<Category> results = new ArrayList<Category>();
        
        // Create the categories
        
        /*----------------------------------------------------------------------------------------------
         * Messaging
         *--------------------------------------------------------------------------------------------*/
        Category category = new Category();
        category.setName("Messaging");
        category.setDescription("Handlers used for messaging: Email, SMS, etc...");
        category.setType("Stored");
        results.add(category);
        
        // A trial database gets a second category, so the list holds two records instead of one.
        if (trialDb) {
            /*----------------------------------------------------------------------------------------------
             * Playground
             *--------------------------------------------------------------------------------------------*/
            category = new Category();
            category.setName("Playground");
            category.setDescription("");
            category.setType("Stored");
            results.add(category);
        }
        
        return results;
    }
    
}
