package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.Clause;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that provides TaskAdapter translation for task handlers and their
 * packages.
 */
public class TaskHandlerService extends AbstractMultipartFormService {
    private static final Logger LOGGER = LogManager.getLogger(TaskHandlerService.class);

    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    /**
     * Creates the service using the task adapter of the request.
     * @param request the current request
     */
    public TaskHandlerService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        super(request);
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Deletes a handler.
     * @param taskHandler the handler
     * @throws AdapterException
     */
    public void delete(TaskHandler taskHandler) throws AdapterException {
        adapter.deleteTaskHandler(taskHandler.getId());
        LOGGER.info("The \"" + taskHandler.getName() + "\" handler was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Returns the durations of the last 100 closed tasks of a handler, with
     * their minimum, maximum and average.
     * @param adapter the task adapter
     * @param definitionId the handler definition id
     * @return taskDurations, taskMinDuration, taskMaxDuration and taskAverageDuration
     * @throws AdapterException
     */
    public Map<String,Object> generateDurations(TaskAdapter adapter, String definitionId) throws AdapterException {
        List<Task> tasks = adapter.retrieveTasks(
            Clause.and(
                Task.DEFINITION_ID.equalTo(definitionId),
                Task.STATUS.equalTo("Closed"),
                Task.DURATION.notEqualTo(null)
            ),
            Clause.orderBy(Task.UPDATED_AT.descending),
            Clause.limit(100)
        );
        List<Integer> taskDurations = new ArrayList<>();
        int taskMinDuration = Integer.MAX_VALUE;
        int taskMaxDuration = 0;
        float totalDuration = 0;
        for (Task task : tasks) {
            taskDurations.add(0, task.getDuration());
            taskMinDuration = Math.min(taskMinDuration, task.getDuration());
            taskMaxDuration = Math.max(taskMaxDuration, task.getDuration());
            totalDuration += task.getDuration();
        }
        Map<String,Object> results = new LinkedHashMap<>();
        results.put("taskDurations", taskDurations);
        results.put("taskMinDuration", taskDurations.isEmpty() ? 0 : taskMinDuration);
        results.put("taskMaxDuration", taskMaxDuration);
        results.put("taskAverageDuration", taskDurations.isEmpty() ? 0 : Math.round(totalDuration / taskDurations.size()));
        return results;
    }

    /**
     * Hydrates a handler from a set of JSON properties.
     * @param taskHandler the handler to hydrate
     * @param properties the JSON properties
     */
    public void jsonHydrate(TaskHandler taskHandler, Map<String,Object> properties) {
        adapter.jsonHydrate(taskHandler, properties);
    }

    /**
     * Lists the handlers that trees reference but that do not exist.
     * @param adapter the task adapter
     * @return one entry per missing definition id with its usage counts
     * @throws AdapterException
     */
    public List<Map<String,Object>> listMissing(TaskAdapter adapter) throws AdapterException {
        return adapter.retrieveMissingTreeXmlReferencesByType("Handler");
    }

    /**
     * Retrieves a handler by definition id.
     * @param definitionId the definition id
     * @return the handler, or null
     * @throws AdapterException
     */
    public TaskHandler retrieve(String definitionId) throws AdapterException {
        return adapter.retrieveTaskHandler(TaskHandler.DEFINITION_ID.equalTo(definitionId));
    }

    /**
     * Searches for handlers matching the given clauses.
     * @param clauses the query clauses
     * @return the matching handlers
     * @throws AdapterException
     */
    public RecordList<TaskHandler> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveTaskHandlers(clauses);
    }

    /**
     * Returns the trees and routines that use a handler, with summary counts
     * and the number of triggers paused on it.
     * @param adapter the task adapter
     * @param definitionId the handler definition id
     * @return handlerUsage, totalTrees, totalRoutines, totalNodes and pausedTriggersCount
     * @throws AdapterException
     */
    public Map<String,Object> showUsage(TaskAdapter adapter, String definitionId) throws AdapterException {
        List<Map<String,Object>> handlerUsage = adapter.retrieveTreeXmlReferenceUsage(definitionId);
        int totalTrees = 0;
        int totalRoutines = 0;
        int totalNodes = 0;
        for (Map<String,Object> usage : handlerUsage) {
            totalNodes += (Integer) usage.get("nodeCount");
            if ("Tree".equals(usage.get("type"))) { totalTrees++; }
            else { totalRoutines++; }
        }
        Integer pausedTriggersCount = adapter.countTriggers(
            Clause.and(
                Trigger.NODE_ID.startsWith(definitionId),
                Trigger.STATUS.equalTo("Paused"),
                Trigger.FLAGS.like("PausedHandler")
            )
        );
        Map<String,Object> results = new LinkedHashMap<>();
        results.put("handlerUsage", handlerUsage);
        results.put("totalTrees", totalTrees);
        results.put("totalRoutines", totalRoutines);
        results.put("totalNodes", totalNodes);
        results.put("pausedTriggersCount", pausedTriggersCount);
        return results;
    }

    /**
     * Writes the package (zip) of a handler to the response.
     * @param taskHandler the handler
     * @throws AdapterException
     */
    public void streamHandlerPackage(TaskHandler taskHandler) throws AdapterException {
        TaskHandlerPackage handlerPackage = adapter.retrieveTaskHandlerPackage(
            TaskHandler.DEFINITION_ID.equalTo(taskHandler.getDefinitionId()));
        HttpServletResponse response = request.getServletResponse();
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + handlerPackage.getPackageName() + "\"");
        response.setContentLength((int) handlerPackage.getPackageSize());
        try (OutputStream out = response.getOutputStream()) {
            out.write(handlerPackage.getPackageContent());
        } catch (IOException e) {
            throw new RuntimeException("Unable to write the package of the \"" + taskHandler.getDefinitionId() + "\" handler.", e);
        }
    }

    /**
     * Updates a handler.
     * @param taskHandler the hydrated handler
     * @param updatedProperties the changed properties and their new (plaintext) values
     * @param addedCategories the categories the handler was added to
     * @param removedCategories the categories the handler was removed from
     * @throws AdapterException
     */
    public void update(TaskHandler taskHandler, Map<TaskHandlerProperty,String> updatedProperties,
            List<Category> addedCategories, List<Category> removedCategories) throws AdapterException {
        adapter.saveTaskHandler(taskHandler);
        LOGGER.info("The \"" + taskHandler.getName() + "\" handler was updated by " + adapter.getIdentityId() + ".");
        for (Category category : addedCategories) {
            LOGGER.info("The \"" + taskHandler.getName() + "\" handler was added to the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
        }
        for (Category category : removedCategories) {
            LOGGER.info("The \"" + taskHandler.getName() + "\" handler was removed from the \"" + category.getName() + "\" category by " + adapter.getIdentityId() + ".");
        }
        for (TaskHandlerProperty property : updatedProperties.keySet()) {
            if (property.isEncrypted()) {
                LOGGER.info("The \"" + taskHandler.getName() + "\" handler \"" + property.getName() + "\" property was changed by "
                    + adapter.getIdentityId() + ".  Value not displayed because it is a sensitive property.");
            } else {
                LOGGER.info("The \"" + taskHandler.getName() + "\" handler \"" + property.getName() + "\" property was changed to \""
                    + property.getValue() + "\" by " + adapter.getIdentityId() + ".");
            }
        }
    }

    /**
     * Creates or replaces a handler from the package uploaded in a form field.
     * @param fileFieldName the name of the file field
     * @param forceOverwrite true to replace an existing handler with the same definition id
     * @return the saved handler
     * @throws AdapterException
     * @throws IOException if the upload cannot be read
     * @throws TaskHandlerPackage.TaskHandlerValidationException if no valid package was uploaded
     * @throws TaskHandlerPackage.DuplicateTaskHandlerException if the handler exists and overwriting is not forced
     */
    public TaskHandler upload(String fileFieldName, boolean forceOverwrite) throws AdapterException, IOException,
            TaskHandlerPackage.TaskHandlerValidationException, TaskHandlerPackage.DuplicateTaskHandlerException {
        File packageFile = getFile(fileFieldName);
        if (packageFile == null) {
            throw new TaskHandlerPackage.TaskHandlerValidationException("No file was uploaded in the \"" + fileFieldName + "\" field.");
        }
        return upload(packageFile, forceOverwrite);
    }

    /**
     * Creates or replaces a handler from a package file, then deletes the file.
     * When a handler is replaced, its categories and the values of the info
     * properties that the new package still declares are kept.
     * @param packageFile the package file
     * @param forceOverwrite true to replace an existing handler with the same definition id
     * @return the saved handler
     * @throws AdapterException
     * @throws IOException if the file cannot be read
     * @throws TaskHandlerPackage.TaskHandlerValidationException if the file is not a valid package
     * @throws TaskHandlerPackage.DuplicateTaskHandlerException if the handler exists and overwriting is not forced
     */
    public TaskHandler upload(File packageFile, boolean forceOverwrite) throws AdapterException, IOException,
            TaskHandlerPackage.TaskHandlerValidationException, TaskHandlerPackage.DuplicateTaskHandlerException {
        StringEncrypter encrypter = request.getEncrypter();
        TaskHandlerPackage handlerPackage;
        try {
            handlerPackage = new TaskHandlerPackage(packageFile, encrypter);
        } finally {
            packageFile.delete();
        }
        TaskHandler handler = retrieve(handlerPackage.getDefinitionId());
        if (handler != null && !forceOverwrite) {
            throw new TaskHandlerPackage.DuplicateTaskHandlerException(
                "The \"" + handlerPackage.getDefinitionId() + "\" handler already exists.");
        }
        boolean update = handler != null;
        List<TaskHandlerProperty> properties = handlerPackage.getProperties();
        if (update) {
            // Keep the existing property records (and values) of the names the package still declares
            Map<String,TaskHandlerProperty> existingProperties = handler.getPropertiesMap();
            properties = new ArrayList<>();
            for (TaskHandlerProperty property : handlerPackage.getProperties()) {
                TaskHandlerProperty existingProperty = existingProperties.get(property.getName());
                if (existingProperty == null) {
                    properties.add(property);
                } else {
                    String value = existingProperty.isEncrypted() && existingProperty.getValue() != null
                        ? existingProperty.getValue(encrypter) : existingProperty.getValue();
                    existingProperty.setDescription(property.getDescription());
                    existingProperty.setIsRequired(property.getIsRequired());
                    existingProperty.setType(property.getType());
                    if (existingProperty.isEncrypted()) {
                        existingProperty.setValue(value, encrypter);
                    } else {
                        existingProperty.setValue(value);
                    }
                    properties.add(existingProperty);
                }
            }
            handler.setName(handlerPackage.getName());
            handler.setZipChangedAt(new Date());
        } else {
            handler = new TaskHandler(handlerPackage.getName(), handlerPackage.getDefinitionId(), new Date());
            handler.setStatus(handlerPackage.getStatus());
        }
        handler.setDescription(handlerPackage.getDescription());
        handler.setProperties(properties);
        handler.setXml(handlerPackage.getXml());
        handler.setZip(handlerPackage.getZip());
        handler.setIsImport(true);
        adapter.saveTaskHandler(handler);
        LOGGER.info("The \"" + handler.getName() + "\" handler was " + (update ? "updated" : "created") + " by uploading a package by " + adapter.getIdentityId() + ".");
        return handler;
    }
}
