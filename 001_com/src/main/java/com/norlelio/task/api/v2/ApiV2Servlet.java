/*
 * Handles API requests. A GET for the root or "/version" returns the build version without login,
 * and "/echo" routes go straight to their controller. Every other route needs an identity, taken
 * from HTTP Basic credentials or from the request, after which that identity's task adapter
 * session is opened and the route's prefix picks a controller. Exceptions of known types are
 * turned into JSON bodies with a message and a matching status (400, 401, 403, 404 or 500). The
 * system adapter session is opened before any work and cleared on both exit paths, together with
 * the identity's adapter if one was made, and the request's latency is logged.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.AuthenticationException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2Servlet extends TaskBaseServlet {

    private static final Logger LOGGER = LogManager.getLogger(ApiV2Servlet.class);
    
    public static final String API_ROUTE = "/app/api/v2";
    public static final int MAX_PAGE_SIZE = 1000;
    
    /**
     * The system adapter session is opened before the route is even looked at, and start is taken
     * here, so the logged latency covers authentication, routing and the rendering of any error.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        final Configuration configuration = request.getConfiguration();
        final TaskAdapter systemAdapter = configuration.getSystemTaskAdapter();
        TaskAdapter adapter = null;
        systemAdapter.openSession();
        Long start = System.currentTimeMillis();
        try {
            try {
                // getSession(true) creates an HTTP session when none exists, so an identity found
                // from Basic credentials always has a session to be stored on below.
                HttpSession session = request.getServletRequest().getSession(true);
                
                Identity identity = null;
                // Version and echo routes are checked before any authentication, so they answer
                // without credentials and no identity adapter is opened for them.
                if (isVersionRoute(request))
                    version(request);
                else if (request.getRoute().startsWith("/echo"))
                    ( new ApiV2EchoController() ).process(request);
                else {
                    // StringUtils.startsWith returns false for a missing header, so a request
                    // without an Authorization header falls to the else branch and relies on
                    // request.getIdentity().
                    if (StringUtils.startsWith(request.getHeader("Authorization"), "Basic ")) {
                        // The String "Basic " is 6 characters in length.  Extract the base64 
                        // encoded portion of the "Authorization" header.
                        String base64Credentials = request.getHeader("Authorization").substring("Basic".length()).trim();
                        // Decode the bytes from base64.
                        String[] credentials = new String(Base64.decodeBase64(base64Credentials)).split(":", 2);
                        // credentials = username:password
                        if (credentials != null && credentials.length == 2) {
                            // Splitting with a limit of 2 keeps any further colons in the
                            // password, so "user:a:b" gives login "user" and password "a:b". A
                            // decoded value with no colon yields one element and leaves identity
                            // null.
                            String login = credentials[0];
                            String password = credentials[1];
                            identity = request.getIdentity(login, password);
                        }
                        // Basic credentials that are malformed or rejected end here with a 401,
                        // rather than falling back to an identity already on the request.
                        if (identity == null) {
                            throw new AuthenticationException("Authentication credentials were missing or incorrect.");
                        } else {
                            session.setAttribute("Identity", identity);
                        }
                    } else {
                        identity = request.getIdentity();
                    }

                    // If we don't have a identity throw an error.
                    if (identity == null) {
                        // Unlike the Basic path, a request with no identity at all raises
                        // AuthenticatorException, and the handler below also renders it as 401.
                        throw new AuthenticatorException("Authentication required.");
                    }

                    // Otherwise get the adapter for the identity to process the request
                    adapter = configuration.getTaskAdapter(identity);
                    // The identity's adapter is opened only after authentication succeeds, which
                    // is why both cleanup paths check adapter for null.
                    adapter.openSession();

                    // Only authenticated calls reach this log line. Version, echo and rejected
                    // requests are not logged here.
                    LOGGER.info("{API v2} " + request.getMethod().toUpperCase() + " " + request.getRoute() + getOriginatorInfo(request));

                    // Routes are matched by prefix in this order, and the first match wins.
                    // "/systemErrors" is not taken by "/errors", because startsWith checks from
                    // the start. Any route that begins with a listed prefix is still routed to it,
                    // so "/setupx" goes to the setup controller.
                    if (request.getRoute().startsWith("/meta")) {
                        ( new ApiV2MetaController() ).process(request);
                    } else if (request.getRoute().startsWith("/access-keys")) {
                        ( new ApiV2AccessKeyController() ).process(request);
                    } else if (request.getRoute().startsWith("/categories")) {
                        ( new ApiV2CategoryController() ).process(request);
                    } else if (request.getRoute().startsWith("/config")) {
                        ( new ApiV2ConfigController() ).process(request);
                    } else if (request.getRoute().startsWith("/engine")) {
                        ( new ApiV2EngineController() ).process(request);
                    } else if (request.getRoute().startsWith("/environment")) {
                        ( new ApiV2EnvironmentController() ).process(request);
                    } else if (request.getRoute().startsWith("/errors")) {
                        ( new ApiV2RunErrorController() ).process(request);
                    } else if (request.getRoute().startsWith("/groups")) {
                        ( new ApiV2GroupController() ).process(request);
                    } else if (request.getRoute().startsWith("/handlers")) {
                        ( new ApiV2TaskHandlerController() ).process(request);
                    } else if (request.getRoute().startsWith("/notices")) {
                        ( new ApiV2NoticeController() ).process(request);
                    } else if (request.getRoute().startsWith("/policyRules")) {
                        ( new ApiV2PolicyRuleController() ).process(request);
                    } else if (request.getRoute().startsWith("/runs")) {
                        ( new ApiV2RunsController() ).process(request);
                    } else if (request.getRoute().startsWith("/setup")) {
                        ( new ApiV2SetupController() ).process(request);
                    } else if (request.getRoute().startsWith("/sources")) {
                        ( new ApiV2SourceRootController() ).process(request);
                    } else if (request.getRoute().startsWith("/systemErrors")) {
                        ( new ApiV2SystemErrorController() ).process(request);
                    } else if (request.getRoute().startsWith("/trees")) {
                        ( new ApiV2TreeController() ).process(request);
                    } else if (request.getRoute().startsWith("/triggers")) {
                        ( new ApiV2TriggerController() ).process(request);
                    } else if (request.getRoute().startsWith("/users")) {
                        ( new ApiV2UserController() ).process(request);
                    } else {
                        // An authenticated route with no known prefix ends as a 404 through the
                        // NotFoundException handler.
                        throw new NotFoundException("Unknown API call: " 
                                + request.getMethod() + " " + request.getRequestUri());
                    }
                }
            } catch (AdapterException e) {
                // RecordValidationException is handled inside the AdapterException catch rather
                // than in a catch of its own. Its body uses the short message instead of
                // getMessage() and adds the violations under "errors".
                if (e instanceof RecordValidationException) {
                    LOGGER.error("{API v2} Record Validation Exception: ", e);
                    RecordValidationException exception = (RecordValidationException)e;
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    responseData.put("message", exception.getSimpleMessage());
                    responseData.put("errors", exception.getViolations());
                    // errorKey and errorData are added only when set, so clients see those keys
                    // only for errors that carry them.
                    if (e.getErrorKey() != null) {
                        responseData.put("errorKey", e.getErrorKey());
                    }
                    if (e.getErrorData() != null) {
                        responseData.put("errorData", e.getErrorData());
                    }
                    request.renderJson(400, responseData);
                } else {
                    LOGGER.error("{API v2} Adapter Exception: ", e);
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    // Everything but Record Validation Exceptions should render
                    // with a message that is just the exception message.
                    responseData.put("message", e.getMessage());
                    if (e.getErrorKey() != null) {
                        responseData.put("errorKey", e.getErrorKey());
                    }
                    if (e.getErrorData() != null) {
                        responseData.put("errorData", e.getErrorData());
                    }
                    // Both adapter branches answer 400, so an adapter failure is reported as a
                    // client error and not as a 500.
                    request.renderJson(400, responseData);
                }
            } catch (AuthenticationException e) {
                // Rejected Basic credentials (AuthenticationException) and a missing identity
                // (AuthenticatorException) both answer 401 with only the message.
                LOGGER.error("{API v2} Authentication Exception: ", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                request.renderJson(401, response);
            } catch (AuthenticatorException e) {
                LOGGER.error("{API v2} Authenticator Exception: ", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                request.renderJson(401, response);
            } catch (BadRequestException e) {
                LOGGER.error("{API v2} Bad Request Exception: ", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                // A bad request carries errorKey when it is set, but never errorData, unlike
                // adapter errors.
                if (e.getErrorKey() != null) {
                    response.put("errorKey", e.getErrorKey());
                }
                request.renderJson(400, response);
            } catch (ForbiddenException e) {
                LOGGER.error("{API v2} Forbidden Exception: ", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                request.renderJson(403, response);
            } catch (NotFoundException e) {
                LOGGER.error("{API v2} Not Found Exception: ", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                request.renderJson(404, response);
            } catch (ParseException e) {
                // A JSON parse failure from org.json.simple is treated as a client error, hence
                // 400.
                LOGGER.error("{API v2} Parse Exception: ", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                request.renderJson(400, response);
            } catch (Exception e) {
                // Any other Exception is logged at warn rather than error and becomes a 500 whose
                // message is the exception text, which may be null.
                LOGGER.warn("{API v2} Unexpected API Error", e);
                Map<String,Object> response = new LinkedHashMap<>();
                response.put("message", e.getMessage());
                request.renderJson(500, response);
            }
        } catch (Throwable e) {
            // Reached only when a Throwable escapes the inner handlers, such as an Error or an
            // exception raised while rendering an error response. The same cleanup and latency
            // logging run before it is rethrown.
            if (adapter != null) adapter.clearSession();
            // Close the connection to the system adapter
            systemAdapter.clearSession();
            long latency = System.currentTimeMillis()-start;
            // A request taking one second or more is logged at debug as slow, and a quicker one at
            // trace. For example, 1200 ms logs the slow message and 999 ms the trace one.
            if (latency >= 1000L) {
                LOGGER.debug(String.format("{API v2} Completed SLOW API REQUEST from %s (%d ms).", request.getRemoteAddress(), latency));
                
            } else {
                LOGGER.trace(String.format("{API v2} Completed request from %s (%d ms).", request.getRemoteAddress(), latency));
            }
            throw e;
        }
        // Normal exit path. Every caught exception has already been rendered, so cleanup runs here
        // exactly once.
        if (adapter != null) adapter.clearSession();
        // Close the connection to the system adapter
        systemAdapter.clearSession();
        long latency = System.currentTimeMillis()-start;
        if (latency >= 1000L) {
            LOGGER.debug(String.format("{API v2} Completed SLOW API REQUEST from %s (%d ms).", request.getRemoteAddress(), latency));
        } else {
            LOGGER.trace(String.format("{API v2} Completed request from %s (%d ms).", request.getRemoteAddress(), latency));
        }
    }
    
    /**
     * A GET with a null, empty, "/" or "/version" route counts as a version request. Other methods
     * on those routes go on to the echo check and authentication.
     */
    private boolean isVersionRoute(TaskActionRequest request) {
        return request.getMethod().equalsIgnoreCase("GET") && (request.getRoute() == null || "".equals(request.getRoute()) || "/".equals(request.getRoute()) || "/version".equals(request.getRoute()));
    }
    
    /**
     * Does no adapter work and answers 200 with "api" set to "v2" and "version" set to the full
     * version string.
     */
    private void version(TaskActionRequest request) {
        LOGGER.info("{API v2} " + request.getMethod().toUpperCase() + " " + request.getRoute());
        Map<String,Object> responseData = new LinkedHashMap<>();
        responseData.put("api", "v2");
        responseData.put("version", Version.getFullVersionString());
        request.renderJson(200, responseData);
    }
    
}
