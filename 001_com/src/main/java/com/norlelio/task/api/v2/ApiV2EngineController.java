/*
 * Serves the engine endpoint by checking the caller against the engine console's KSL policy rules
 * and then routing to one of two handlers. GET returns the serialized engine, and POST sends it a
 * start or stop command. process copies the engine and serialization services from the request
 * into fields before routing, because both handlers read them. Each handler fills the shared
 * response map and then renders it as JSON with status 200.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.services.EngineService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2EngineController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2EngineController.class);

    public static final String RESOURCE_ROUTE = "/engine";
    private EngineService engineService;
    private ApiV2SerializationService serializationService;
    
    private final Map<String, Object> response = new LinkedHashMap<>();
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Assigned before routing because getEngine reads serializationService and both handlers
        // read engineService.
        serializationService = request.getApiV2SerializationService();
        engineService = request.getEngineService();

        // Determine if the current (logged in) user is allowed to view the
        // engine console.
        List<String> reasonsForDenial = evaluateKsl(Consoles.ENGINE, request);
        
        // If the user is not allowed to see the console throw an exception.
        if (reasonsForDenial.size() > 0) {
            // The policy check runs before route matching, so a denied caller gets 403 even for an
            // unknown path. With two denial reasons, the message has two lines.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        
        // GET /engine
        // Downloads the engine details.
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            // The optional "include" query parameter is passed to the serializer unchanged, so a
            // missing parameter reaches it as whatever getParameter returns.
            getEngine(request);
        }
        // POST /engine
        // Starts or stops the engine.
        else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            controlEngine(request);
        }
        
        // No matching routes.
        else {
            // Reached for any method other than GET or POST on /engine, and for any deeper path
            // under it.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    private void getEngine(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Retrieve the engine.
        Engine engine = engineService.getEngine();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved the task engine details" + getOriginatorInfo(request));
        
        // Render the response.
        response.putAll(serializationService.toJsonObject(engine, request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    /**
     * A missing or non-string "action" makes neither branch match, because equalsIgnoreCase
     * returns false for null. Such a request ends in BadRequestException, so action is non-null
     * whenever execution reaches the log and message lines.
     */
    private void controlEngine(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        
        // Get the request content.
        Map<String, Object> bodyContent = request.getBodyJsonContent();
        
        // Determine the target engine action.
        String action = (String)bodyContent.get("action");

        // Do the requested engine action.
        if ("start".equalsIgnoreCase(action)) {
            engineService.start();
        }
        else if ("stop".equalsIgnoreCase(action)) {
            // A missing "asynchronous" becomes the string "null", which Boolean.valueOf reads as
            // false. JSON true becomes "true", which gives true, and the string "TRUE" also gives
            // true, since the parse ignores case.
            Boolean asynchronous = Boolean.valueOf(String.valueOf(bodyContent.get("asynchronous")));
            engineService.stop(asynchronous);
        }
        else {
            // Thrown before logging, so rejected actions leave no info log entry.
            throw new BadRequestException("The \"action\" parameter must be either \"start\" or \"stop\"");
        }

        // Log the action.
        LOGGER.info("{API v2} Request to \"" + action + "\" the task engine" + getOriginatorInfo(request));
        
        // Render the response.
        response.put("messageType", "success");
        // The log line keeps the caller's spelling, but the message lowercases it. For example,
        // "Stop" is logged as "Stop" and reported as "stop".
        response.put("message", "The task engine was sent a command to " + action.toLowerCase());
        request.renderJson(200, response);
    }
}
