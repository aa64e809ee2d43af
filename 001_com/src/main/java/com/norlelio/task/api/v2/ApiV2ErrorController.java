/*
 * Shared handlers that subclasses call to delete or resolve stored task errors. Each handler ends
 * by filling the inherited response map and rendering it as JSON with status 200. Both paths load
 * the error through findTaskException, which turns a textual id into a number and then fetches the
 * record. A parse failure becomes a bad request and a missing record becomes a not-found error.
 * Resolving takes a list of ids from the JSON body and, for each error, runs the trigger action,
 * marks it Handled, saves it and stores the resolution text as a new message. The
 * taskExceptionService field must be set by the subclass before any of these methods run.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.services.TaskExceptionService;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/*
 * Base class for controllers that need to handle task errors
 */
public abstract class ApiV2ErrorController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2ErrorController.class);

    /* ----------------------------------------------------------------------
     * Class Members
     * ---------------------------------------------------------------------- */

    protected TaskExceptionService taskExceptionService;

    /**
     * Response body built up by the handlers. A LinkedHashMap keeps keys in the order they are
     * put, so messageType comes before message.
     */
    protected final Map<String, Object> response = new LinkedHashMap();

    /* ----------------------------------------------------------------------
     * Protected Methods
     * ---------------------------------------------------------------------- */

    protected void delete(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
            ResourceNotFoundException
    {
        // The lookup uses the ID route parameter and fails with a bad request or not found before
        // anything is deleted.
        TaskException taskException = findTaskException(request);
        taskExceptionService.delete(taskException);

        LOGGER.info("{API v2} The task error id \"" + taskException.getId()
            + "\" was deleted" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Deleted "
            + taskException.getId()
            + ".");
        request.renderJson(200, response);
    }

    /**
     * Expects a body like {"ids": [3, 7], "action": "...", "resolution": "..."}. Each id goes
     * through toString, so JSON numbers and numeric strings both work.
     */
    protected void resolve(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
            ResourceNotFoundException
    {
        Map<String, Object> content;
        try {
            content = request.getBodyJsonContent();
        } catch (ParseException e) {
            throw new BadRequestException("Could not parse the request body as JSON", e);
        }
        List<Object> ids = (List<Object>) content.get("ids");
        String action = (String) content.get("action");
        String resolution = (String) content.get("resolution");

        // A missing ids key and an empty array are both rejected before any error is touched.
        if (ids == null || ids.isEmpty()) {
            throw new BadRequestException("An array of Ids must be provided");
        }

        // Errors are resolved one at a time. If id 3 is handled and id 7 then turns out missing, 3
        // stays resolved and the request ends with not found.
        for(Object id : ids) {
            resolveTaskException(findTaskException(id.toString()), action, resolution);
        }

        LOGGER.info("{API v2} Resolved task errors " + ArrayUtils.toString(ids)
            + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Resolved task errors "
            + ArrayUtils.toString(ids));
        request.renderJson(200, response);
    }

    protected TaskException findTaskException(final TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        return findTaskException(request.getRouteParameter("ID"));
    }

    protected TaskException findTaskException(final String taskExceptionId)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        Long id;
        try {
            // Long.parseLong throws for null, empty or non-numeric text such as "abc" or "1.5",
            // and each of these becomes a bad request.
            id = Long.parseLong(taskExceptionId);
        } catch (NumberFormatException e) {
            throw new BadRequestException("The id must be a positive whole number", e);
        }

        TaskException taskException = taskExceptionService.retrieve(id);
        if (taskException == null) {
            throw new ResourceNotFoundException("Unable to retrieve the error "
                + "with id \"" + id + "\"");
        }

        return taskException;
    }

    protected void resolveTaskException(TaskException taskException,
                                        String action,
                                        String resolution)
        throws AdapterException, BadRequestException
    {
        // The resolution is checked first, so a blank one fails before the trigger step or any
        // status change happens.
        if (StringUtils.isBlank(resolution)) {
            throw new BadRequestException("A resolution must be provided "
                + "when resolving an error.");
        }

        try {
            // An IllegalArgumentException from the trigger step is returned to the client as a bad
            // request carrying the same message.
            taskExceptionService.manageTrigger(taskException, action);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }

        // The status is changed only after the trigger step has succeeded.
        taskException.setStatus("Handled");
        taskExceptionService.update(taskException);

        // The resolution text is stored as a separate message linked to the resolved error.
        TaskExceptionMessage message = new TaskExceptionMessage();
        message.setTaskException(taskException);
        message.setText(resolution);
        taskExceptionService.createTaskExceptionMessage(message);
    }
}
