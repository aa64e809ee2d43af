/*
 * Serves a read-only environment endpoint. It first evaluates the environment console's KSL policy
 * rules and rejects the request with 403 if any denial reasons come back. The only accepted route
 * is GET /environment, which fetches the Environment from the environment service and returns it
 * serialized as JSON. Both services are read from the request into fields at the start of process
 * so that getEnvironment can use them.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.config.Environment;
import com.norlelio.task.services.EnvironmentService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class ApiV2EnvironmentController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2EnvironmentController.class);

    public static final String RESOURCE_ROUTE = "/environment";
    private EnvironmentService environmentService;
    private ApiV2SerializationService serializationService;
    
    private final Map<String, Object> response = new LinkedHashMap<>();
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        serializationService = request.getApiV2SerializationService();
        // These must be set before getEnvironment runs, since it reads both fields.
        environmentService = request.getEnvironmentService();

        // Evaluate the KSL policy rules using the Environment console.
        List<String> reasonsForDenial = evaluateKsl(Consoles.ENVIRONMENT, request);
        
        // If the request is not allowed, report an HTTP 403 Forbidden error.
        if (reasonsForDenial.size() > 0) {
            // Denial reasons are joined with newlines into a single error message.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        
        // GET /environment
        // Downloads the immutable environment details.
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            // Only an exact GET on the resource route matches here.
            getEnvironment(request);
        }
        
        // No matching routes.
        else {
            // Every other method or subpath gets 404, after the policy check has already passed.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    private void getEnvironment(TaskActionRequest request) throws AdapterException, AuthenticatorException, Exception {
        // Retrieve the environment.
        Environment environment = environmentService.show();
        
        // Log the action.
        LOGGER.info("{API v2} Retrieved the environment information" + getOriginatorInfo(request));
        
        // Render the response.
        response.putAll(serializationService.toJsonObject(environment, request.getParameter("include")));
        // The serializer's entries are added to the shared response map before rendering, so the
        // JSON body is exactly that map.
        request.renderJson(200, response);
    }
}
