package com.norlelio.task.installer.data;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.installer.InstallerDataInterface;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.TaskHandler;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Installs handlers bundled as zip resources on the classpath. Categories are only linked here,
 * never created, so a mapped category is attached only if it exists before this runs.
 */
public class TaskHandlerData implements InstallerDataInterface {
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");
        
    @Override
    public void process(TaskAdapter adapter, StringEncrypter stringEncrypter, boolean trialDb) {
        // Key is the classpath path of a bundled handler zip, value the category names to attach.
        // Adding a handler takes an entry here plus the zip at that path.
        Map<String,List<String>> handlerCategoryMap = new HashMap();
        handlerCategoryMap.put("com/norlelio/task/installer/data/smtp_email_send_v1.zip", new ArrayList<String>(){{add("Messaging");}});        
        Map<String,Category> existingCategoryMap = new HashMap();
        
        logger.debug("Data migrations processing handlers, retrieving existing categories");
        
        // Getting a list of all existing categories
        try {
            RecordList<Category> existingCategories = adapter.retrieveCategories();
            StringBuilder foundCategoryMessage = new StringBuilder()
                .append("  Found ")
                .append(existingCategories.count())
                .append(" existing ")
                .append(existingCategories.count().equals(1) ? "category" : "categories");
            logger.debug(foundCategoryMessage.toString());
            for (Category category : existingCategories) {
                logger.debug("    Existing category \"" + category.getName() + "\"");
                existingCategoryMap.put(category.getName(), category);
            }
            
        } catch (AdapterException ae) {
            // On failure the map stays empty. Handlers are still created, but with no categories
            // attached.
            logger.error("Failed to retrieve existing categories: " + ae);
        }
            
        // Create each bundled handler that doesn't already exist
        for (TaskHandler taskHandler : buildRecords(handlerCategoryMap, existingCategoryMap, stringEncrypter, trialDb)) {
            logger.debug("Data migrations processing the \"" + taskHandler.getName() + "\" handler.");
            
            try {
                // Duplicates are found by the definition id read from the package, not by name. A
                // handler already saved with that definition id is skipped even if its name
                // differs.
                TaskHandler existingTaskHandler = adapter.retrieveTaskHandler(TaskHandler.DEFINITION_ID.equalTo(taskHandler.getDefinitionId()));
                
                if (existingTaskHandler == null) {
                    adapter.saveTaskHandler(taskHandler);
                    logger.info("Automatically created the \"" + taskHandler.getName() + "\" handler during data migrations.");
                } else {
                    logger.debug("Skipped creating the \"" + taskHandler.getName() + "\" handler during data migrations because it already exists.");
                }
            } catch (AdapterException e) {
                String message = "Failed to process the \"" + taskHandler.getName() + "\" handler during data migrations.";
                logger.error(message, e);
            }
        }
        
    }
    
    /**
     * Used to retrieve the task handlers and build TaskHandler records
     *
     * @return a List of TaskHandler records
     */
    private List<TaskHandler> buildRecords(Map<String,List<String>> 
        handlerCategoryMap, Map<String,Category> existingCategoryMap, StringEncrypter stringEncrypter, boolean trialDb) {
        
        List<TaskHandler> results = new ArrayList<TaskHandler>();
        
        // HashMap iteration has no fixed order, so handlers are built and saved in no particular
        // order.
        for (Map.Entry<String, List<String>> handlerCategoryMapping : handlerCategoryMap.entrySet()) {
            final String handlerFileName = handlerCategoryMapping.getKey();
            final List<String> categoryNames = handlerCategoryMapping.getValue();
            
            // A file handle to track the temp file so it can be deleted in the finally clause
            File tempfile = null;
            // The file name to use when storing the zipped handler file
            String zipName = handlerFileName.substring(handlerFileName.lastIndexOf("/"));
            // The full name and path of the temporary handler file
            String tempFileName = FileUtils.getTempDirectoryPath() + File.separator + zipName;
            
            // Any exception while building, including a resource that cannot be read, skips only
            // this handler. The others are still built and saved.
            try {
                // Point at the temporary file (removed in the finally clause)
                tempfile = new File(tempFileName);
                
                // Extract the file from the jar
                FileUtils.copyInputStreamToFile(getClass().getClassLoader().getResourceAsStream(handlerFileName), tempfile);
                
                // Define the Task Handler Package using the local file
                TaskHandlerPackage taskHandlerPackage = new TaskHandlerPackage(tempfile, stringEncrypter);

                // Define the new taskHandler using the package
                final TaskHandler handler = new TaskHandler(
                    taskHandlerPackage.getName(), 
                    taskHandlerPackage.getDefinitionId(), 
                    new Date()
                );
                handler.setDescription(taskHandlerPackage.getDescription());
                handler.setProperties(taskHandlerPackage.getProperties());
                // Every bundled handler is saved as an active, stored handler flagged as an
                // import.
                handler.setStatus("Active");
                handler.setType("Stored");
                handler.setXml(taskHandlerPackage.getXml());
                handler.setZip(taskHandlerPackage.getZip());
                
                // Set the task handers categories by inspecting the handlerCategoryMapping
                // retrieving categories from our map of existing categories
                List<Category> handlerCategories = new ArrayList<Category>();
                for (String categoryName: categoryNames) {
                    // If a categories with the given name is found in our Existing Category Map
                    // then we will relate it to the Task Handler
                    if (existingCategoryMap.containsKey(categoryName)) {
                        // A name with no existing category is dropped without a log line. The
                        // handler is then saved with fewer categories instead of failing.
                        handlerCategories.add(existingCategoryMap.get(categoryName));
                    }
                }

                // Set the found categories
                handler.setCategories(handlerCategories);
                
                // Setting the handler to an import type
                handler.setIsImport(true);
                
                results.add(handler);
            } catch (Exception ex) {
                // The full stack trace is logged only when trace logging is on. Otherwise just the
                // exception message is kept.
                if (logger.isTraceEnabled()) {
                    logger.error("Failed to build the task handler record for file \"" + handlerFileName + "\"", ex);
                } else {
                    logger.error("Failed to build the task handler record for file \"" + handlerFileName + "\": " + ex.getMessage());
                }
            } finally {
                // If the temp file handle is not null (it was identified) then delete it
                try {
                    // Runs whether or not the build succeeded, so the extracted copy is removed
                    // after each handler. File.delete reports failure by returning false, which is
                    // not checked. The catch only covers thrown exceptions.
                    if (tempfile != null) {
                        tempfile.delete();
                    }
                } catch (Exception fex) {
                    if (logger.isTraceEnabled()) {
                        logger.warn("Failed to remove the temporary task handler file \"" + tempFileName + "\"", fex);
                    } else {
                        logger.warn("Failed to remove the temporary task handler file \"" + tempFileName + "\"");
                    }
                }
            }
            
        }
            
        return results;
    }
    
    /**
     * Helper method to get the file path from a specified file name.
     */
    private String getFilePath(String fileName) {
        URL classUrl = TaskHandlerData.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = classUrl.getPath().substring(0, classUrl.getPath().indexOf("TaskHandlerData.class")) + fileName;
        return filePath;
    }
}
