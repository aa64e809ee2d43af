/*
 * Handles every v1 REST API request: it picks a web-method object by matching the HTTP method and
 * route, authorizes the caller against that method's policy rules, runs it, and writes its
 * response. The system TaskAdapter's session is opened at the start and cleared in the outer
 * finally block. A per-identity adapter is opened only when authorization yields an identity, and
 * it is cleared right after the method runs. Known request exceptions become JSON error bodies
 * with status 400, 401, 403 or 404, and anything else ends as a 500.
 */
package com.norlelio.task.api.v1;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.AuthenticationException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.api.v1.methods.ApiVersion;
import com.norlelio.task.api.v1.methods.ArchiveTrees;
import com.norlelio.task.api.v1.methods.CloneTrees;
import com.norlelio.task.api.v1.methods.CompleteDeferredTask;
import com.norlelio.task.api.v1.methods.ExportTrees;
import com.norlelio.task.api.v1.methods.ImportTree;
import com.norlelio.task.api.v1.methods.ListRuns;
import com.norlelio.task.api.v1.methods.ListTrees;
import com.norlelio.task.api.v1.methods.MoveTrees;
import com.norlelio.task.api.v1.methods.RestoreTrees;
import com.norlelio.task.api.v1.methods.RunTree;
import com.norlelio.task.api.v1.methods.ShowRun;
import com.norlelio.task.api.v1.methods.UpdateDeferredTask;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestApiV1Servlet extends TaskBaseServlet {
    private final static Logger logger = LogManager.getLogger(RestApiV1Servlet.class);
    
    public final static int MAX_PAGE_SIZE = 1000;
    
    /**
     * The system adapter session is opened before route matching because the web-method
     * constructors receive that adapter; every exit path, including the early returns, passes
     * through the outer finally that clears it.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Retrieve the configuration from the request.
        Configuration configuration = request.getConfiguration();
        // Retrieve the System TaskAdapter from the Configuration.
        final TaskAdapter systemAdapter = configuration.getSystemTaskAdapter();
        // Open a session for the System TaskAdapter.
        systemAdapter.openSession();

        // Start time for the request duration written to the trace log in the outer finally block.
        Long start = System.currentTimeMillis();
        logger.info("{API v1} " + request.getMethod().toUpperCase() + " " + 
            request.getRoute() + getOriginatorInfo(request, systemAdapter));
            
        try {
            RestApiV1WebMethod webMethod = null;
            try {
                // Routes are tested in order and the first match wins; a request that matches none
                // leaves webMethod null.
                if (request.routeMatches("GET /") || request.routeMatches("GET /version")) { 
                    webMethod = new ApiVersion();
                  
                } else if (request.routeMatches("POST /archive-trees")) { 
                    webMethod = new ArchiveTrees(systemAdapter, request);

                } else if (request.routeMatches("POST /clone-trees")) { 
                    webMethod = new CloneTrees(systemAdapter, request);

                } else if (request.routeMatches("POST /complete-deferred-task/{SOURCE}")) { 
                    webMethod = new CompleteDeferredTask(systemAdapter, request);

                } else if (request.routeMatches("GET /export-trees")) { 
                    webMethod = new ExportTrees(systemAdapter, request);

                } else if (request.routeMatches("POST /import-tree")) { 
                    webMethod = new ImportTree(systemAdapter, request);

                } else if (request.routeMatches("POST /move-trees")) { 
                    webMethod = new MoveTrees(systemAdapter, request);

                } else if (request.routeMatches("POST /restore-trees")) { 
                    webMethod = new RestoreTrees(systemAdapter, request);

                } else if (request.routeMatches("POST /run-tree/{SOURCE}/{GROUP}/{TREE}")) { 
                    webMethod = new RunTree(systemAdapter, request);

                } else if (request.routeMatches("GET /sources/{SOURCE}/runs")) { 
                    webMethod = new ListRuns(systemAdapter, request);

                } else if (request.routeMatches("GET /sources/{SOURCE}/runs/{RUN_ID}")) { 
                    webMethod = new ShowRun(systemAdapter, request);

                } else if (request.routeMatches("GET /trees")) { 
                    webMethod = new ListTrees(systemAdapter, request);

                } else if (request.routeMatches("POST /update-deferred-task/{SOURCE}")) { 
                    webMethod = new UpdateDeferredTask(systemAdapter, request);

                }
            } catch (BadRequestException bre) {
                // A web-method constructor can reject the request before any authorization runs;
                // the rejection is logged and returned as a 400 with the exception message.
                logger.error("Bad Request: ", bre);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", bre.getMessage());
                request.renderJson(400, response);
                return;
            } catch (NotFoundException nfe) {
                // A NotFoundException from a constructor becomes a 404; unlike the 400 case, it is
                // not logged.
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", nfe.getMessage());
                request.renderJson(404, response);
                return;
            }
            
            // No route matched, so the reply is a 404 naming the method and request URI, and no
            // authorization or policy evaluation takes place.
            if (webMethod == null) {
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", "Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
                request.renderJson(404, response);
                return;
            } else {
                // Authorize the Identity as a TaskAdapter from the Configuration.
                // If the Identity is null, use the System TaskAdapter.  If the 
                // authorization fails, return an HTTP Response and exit.
                TaskAdapter adapter = null;
                // Left unassigned here; every catch below returns, so it is always set once
                // control reaches the response-writing code.
                RestApiResponse apiResponse;
                try {
                    // The policy rules come from the chosen web method, so each endpoint supplies
                    // its own access checks; authorize throws on rejected credentials or on any
                    // denial.
                    Identity identity = authorize(systemAdapter, request, webMethod.getPolicyRules(systemAdapter, request));
                    if (identity != null) {
                        // An authenticated caller gets its own adapter from the configuration; an
                        // anonymous caller (null identity) runs the method on the system adapter
                        // instead.
                        adapter = configuration.getTaskAdapter(identity);
                        adapter.openSession();
                    }
                    apiResponse = webMethod.execute(adapter != null ? adapter : systemAdapter, request);
                } catch (AuthenticationException re) {
                    // Rejected Basic credentials map to 401.
                    Map<String,Object> response = new LinkedHashMap<>();
                    response.put("message", re.getMessage());
                    request.renderJson(401, response);
                    return;
                } catch (BadRequestException bre) {
                    // A BadRequestException here can come from getPolicyRules or from execute; it
                    // is logged and returned as a 400.
                    logger.error("Bad Request: ", bre);
                    Map<String,Object> response = new LinkedHashMap<>();
                    response.put("message", bre.getMessage());
                    request.renderJson(400, response);
                    return;
                } catch (ForbiddenException fe) {
                    // A policy denial maps to 403, with the joined denial reasons as the message.
                    Map<String,Object> response = new LinkedHashMap<>();
                    response.put("message", fe.getMessage());
                    request.renderJson(403, response);
                    return;
                } catch (NotFoundException nfe) {
                    Map<String,Object> response = new LinkedHashMap<>();
                    response.put("message", nfe.getMessage());
                    request.renderJson(404, response);
                    return;
                } finally {
                    // Runs after execute or after any catch's error reply, so the identity
                    // adapter's session is cleared on every path; the system adapter is left for
                    // the outer finally.
                    if (adapter != null) {
                      adapter.clearSession();
                    }
                }

                // Get the HttpServletResponse from the TaskActionRequest.
                HttpServletResponse response = request.getServletResponse();
                // Set the status to 200 (success).
                response.setStatus(200);
                // Set the character set.
                response.setCharacterEncoding("UTF-8");
                // Set the response content type.
                response.setContentType(apiResponse.getContentType());
                // Set the response content type.
                response.setContentType(apiResponse.getContentType());
                // Add any response headers that were defined during the API call.
                for (Map.Entry<String,String> header : apiResponse.getHeaders().entrySet()) {
                    // Each header the web method recorded is copied with setHeader, which replaces
                    // any value already set under that name.
                    response.setHeader(header.getKey(), header.getValue());
                }
                // Print out the response body.
                PrintWriter out = response.getWriter();
                // println appends a line separator after the body.
                out.println(apiResponse.getBody());
                // Flush the response.
                response.flushBuffer();
            }
        } catch (Exception e) {
            // Catches anything not mapped above, including AdapterException and
            // AuthenticatorException from authorization or execution and errors while writing the
            // response, and replies with a 500 carrying the exception message.
            logger.warn("{API v1} Unexpected API Error", e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(500, response);
        } finally {
            // Clears the system adapter session on every path, including the early returns above,
            // then traces the total request time.
            systemAdapter.clearSession();
            logger.trace("{API v1} Completed request from " + request.getRemoteAddress() + 
                " (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
   
    /**
     * Returns the caller's identity, or null for an anonymous caller, once the policy rules pass.
     * It throws AuthenticationException for rejected Basic credentials and ForbiddenException when
     * any rule denies the request.
     */
    private Identity authorize(TaskAdapter systemAdapter, TaskActionRequest request, 
        List<PolicyRule> policyRules)
        throws AdapterException, AuthenticatorException, AuthenticationException,
        ForbiddenException {
        
        Long start = System.currentTimeMillis();
        
        Identity identity = null;
        
        // Passing false means no new session is created; without an existing session, no identity
        // can be cached in one or read from one.
        final HttpSession session = request.getServletRequest().getSession(false);
        
        // Basic credentials take priority over any identity already stored in the session.
        if (StringUtils.startsWith(request.getHeader("Authorization"), "Basic ")) {
            String base64Credentials = request.getHeader("Authorization").
                substring("Basic".length()).trim();
            String credentials = new String(Base64.decodeBase64(base64Credentials));
            // A limit of two parts keeps any colons in the password: "login:pa:ss" gives login
            // "login" and password "pa:ss".
            String[] values = credentials.split(":",2);
            String login = values[0];
            String password = values[1];

            identity = request.getIdentity(login, password);

            if (identity == null) {
                throw new AuthenticationException("Authentication credentials were missing or incorrect.");
            } else if (session != null) {
                // Caches the authenticated identity in the existing session, so later requests
                // without an Authorization header can reuse it.
                session.setAttribute("Identity", identity);
            }
        } else if (session != null) {
            // Falls back to a previously cached identity; it stays null when nothing is cached,
            // and the policies below then see an anonymous caller.
            identity = (Identity)session.getAttribute("Identity");
        }
        
        // Evaluate the policy rules against the identity.
        List<String> paths = new ArrayList<>();
        // Policy evaluation is given one search path: the ksl directory under the configured data
        // directory.
        paths.add(request.getConfiguration().getDataDirectory() + File.separator + "ksl");

        // Named variables passed to policy evaluation: the identity (possibly null), the servlet
        // request, the API auth service and the raw request body.
        Map<String,Object> variables = new LinkedHashMap<>();
        variables.put("@identity", identity);
        variables.put("@request", request.getServletRequest());
        variables.put("@auth", request.getApiAuthService(systemAdapter));
        variables.put("@payload", request.getBodyStringContent());

        List<String> reasonsForDenial = systemAdapter.getReasonsForDenial(
            policyRules, paths, variables);
        
        // An empty list means every rule allowed the request; otherwise the reasons are joined
        // with ", ", so two reasons A and B give the message "A, B".
        if (!reasonsForDenial.isEmpty()) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, ", "));
        }
        
        // Guarded so the log strings are only built when trace logging is on.
        if (logger.isTraceEnabled()) {
          if (identity == null) {
              logger.trace("{API v1} Completed authorization for anonymous identity from " 
                  + request.getRemoteAddress() + " (" + (System.currentTimeMillis() - start) + "ms).");
          } else {
              logger.trace("{API v1} Completed authorization for " + identity.getName() 
                  + " from " + request.getRemoteAddress() + " (" + (System.currentTimeMillis() - start) + "ms).");
          }
        }
        
        // Return the successfully authorized identity.
        return identity;
    }

}
