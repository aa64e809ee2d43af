package com.norlelio.task.api.v2;

import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Echoes the request back for testing API and proxy setup. No console policy check is made, and
 * every method and sub-route reaches the same handler.
 */
public class ApiV2EchoController  extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2EchoController.class);

    public static final String RESOURCE_ROUTE = "/echo";
    
    /**
    * Constructor.
     */
    public ApiV2EchoController() {
    }

    /**
     * The echo route attempts to mirror a request it is sent as a means for testing general API and proxy setup.  
     * 
     * <pre>
     * {
     *     "method":"{request method}",
     *     "headers":{
     *         "{header}":["{value}", ... ],
     *         ...
     *     },
     *     "path":"{request path}",
     *     "parameters":{
     *         "{parameter}":["{value}", ... ],
     *         ...
     *     },
     *     "body":"{body}"
     * }
     * </pre>
     * 
     * @param request task action request
     * @param body request body content
     * @return echo information includes request details
     */
    private Map<String,Object> echo(TaskActionRequest request, String body) {
        
        // Each parameter maps to the list of its values.
        Map<String,List<String>> parameters = request.getParameters().entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> Arrays.asList(entry.getValue())));
        
        // Each header maps to the list of its values.
        // Only "host", "origin", headers that start with "x-forwarded" and
        // headers that start with "x-kinetic" should be included 
        // in the response.  All others should be treated as private.
        Map<String,List<String>> headers = Collections.list(request.getServletRequest().getHeaderNames()).stream()
            .sorted()
            .filter(name -> "host".equalsIgnoreCase(name) || "origin".equalsIgnoreCase(name) || name.regionMatches(true, 0, "x-forwarded", 0, 11) || name.regionMatches(true, 0, "x-kinetic", 0, 9))
            .collect(Collectors.toMap(Function.identity(), name -> Collections.list(request.getServletRequest().getHeaders(name))));
        
        // Generate the echo output.
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("method", request.getMethod());
        result.put("headers", headers);
        result.put("path", request.getServletPath() + request.getRoute());
        result.put("parameters", parameters);
        result.put("body", body);
        
        return result;
    }
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // The body is read as a raw string, so a non-JSON body is echoed unchanged.
        request.renderJson(200, echo(request, request.getBodyStringContent()));
    }
}
