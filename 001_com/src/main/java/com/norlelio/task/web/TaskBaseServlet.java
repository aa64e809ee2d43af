package com.norlelio.task.web;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.web.AuthenticationException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.TaskAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base servlet. GET, POST, PUT and DELETE all pass through process, which maps exceptions to HTTP
 * status codes and answers with JSON, XML, a redirect or the container error page.
 */
public abstract class TaskBaseServlet extends HttpServlet {
    private static final Logger logger = LogManager.getLogger(TaskBaseServlet.class);

    /**
     * Child servlets should place their logic for handling the request
     * in the process(TaskActionRequest) method.
     *
     * @param actionRequest
     * @throws Exception
     */
    public abstract void process(TaskActionRequest actionRequest) throws Exception;

    /**
     * Final so that subclasses cannot bypass the exception-to-status mapping. The filter's
     * attribute is null unless a filter stored it on this request.
     */
    public final void process(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Get the action request from the request attribute.  This attribute is
        //  set in each filter if it is not already present.
        TaskActionRequest originatingActionRequest =
            (TaskActionRequest) request.getAttribute(TaskActionRequest.class.getName());
        // A fresh wrapper is built for each servlet call from the filter's action request.
        TaskActionRequest actionRequest =
            new TaskActionRequest(request, response, originatingActionRequest);
        try {
            // Log the incoming request along with the anonymous or
            //  authenticated identity.
            if (logger.isTraceEnabled()) {
                // The X-Requested-With header only changes the wording of the log line.
                String requestType = "XMLHttpRequest".equals(
                    request.getHeader("X-Requested-With")) ? " asynchronous request" : " request";
                Identity identity = actionRequest.getIdentity();
                if (identity == null) {
                    logger.trace("{WEB} Incoming anonymous " + request.getMethod() +
                        requestType + " for " + getClass().getName() + ":");
                } else {
                    logger.trace("{WEB} Incoming " + request.getMethod() + requestType +
                        " by " + identity.getId() + " for " + getClass().getName() + ":");
                }
                logger.trace("  Request URI:  " + request.getRequestURI());
                logger.trace("  Servlet Path: " + request.getServletPath());
                logger.trace("  Context Path: " + request.getContextPath());
            }

            // Pass the action request to the child servlet to process its
            //  inner business logic
            process(actionRequest);

            // Process all servlet requests for which an action did not get
            //  executed in the child.
            if (!response.isCommitted()) {
                // The child must commit the response by rendering, redirecting or sending an
                // error. Otherwise the request is treated as an unknown route and answered with
                // 404.
                if (actionRequest.acceptsJson()) {
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    responseData.put("messageType", "error");
                    responseData.put("message", "Not Found");
                    actionRequest.renderJson(404, responseData);
                } else {
                    actionRequest.setSessionAttribute("messageType", "error");
                    actionRequest.setSessionAttribute("message", "Not Found");
                    // The "error" attribute and the session message are for the container's error
                    // page, which sendError hands control to.
                    request.setAttribute("error",
                        new RuntimeException("Unknown route: (" + request.getMethod()
                        + ") " + actionRequest.getContextRelativeUri()));
                    try {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    } catch (IOException ioe) {
                        // IOException from sendError is rethrown unchecked. The same happens in
                        // each branch below.
                        throw new RuntimeException(ioe);
                    }
                }
            }
        }

        // 401: Unauthorized -- Error when a user is not authenticated
        catch (AuthenticationException e) {
            // The full stack trace is logged only at debug level.
            if (logger.isDebugEnabled()) {
                logger.error("There was an authorization problem with this HTTP request", e);
            } else {
                logger.error("There was an authorization problem with this HTTP request: "+e.getMessage());
            }
            if (actionRequest.acceptsJson()) {
                Map<String,Object> responseData = new LinkedHashMap<>();
                responseData.put("messageType", "error");
                responseData.put("message", e.getMessage());
                actionRequest.renderJson(401, responseData);
            } else {
                actionRequest.renderError(401, e);
            }
        }
        // 400: Bad Request -- Error from the client, such as a malformed URL
        catch (BadRequestException e) {
            // We want to send the full stack trace if in debug mode or the cause was specified;
            //  otherwise just send the error message and first stack trace line
            if (logger.isDebugEnabled() || e.getCause() != null) {
                logger.warn(e.getMessage(), e);
            } else {
                logger.warn(e.getMessage());
                // Without a cause and below debug level, only the message and the throwing frame
                // are logged.
                logger.warn(e.getStackTrace()[0].toString());
            }
            if (actionRequest.acceptsJson()) {
                Map<String,Object> responseData = new LinkedHashMap<>();
                responseData.put("messageType", "error");
                responseData.put("message", e.getMessage());
                actionRequest.renderJson(400, responseData);
            } else {
                actionRequest.setSessionAttribute("messageType", "error");
                actionRequest.setSessionAttribute("message", e.getMessage());
                request.setAttribute("error", e);
                try {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
        // 400: Bad Request -- Error returned by the data adapter, if it is a
        //      RecordValidationException then send back a 400 along with the
        //      map of the error messages, otherwise send back a 400 with the
        //      error message.
        catch (AdapterException e) {
            // We want to send the full stack trace if in trace mode or the cause was specified;
            //  otherwise just send the error message and first stack trace line
            if (logger.isTraceEnabled() || e.getCause() != null) {
                logger.warn(e.getMessage(), e);
            } else {
                logger.warn(e.getMessage());
                logger.warn(e.getStackTrace()[0].toString());
            }
            // Validation failures also send the violations and the exception's simple message.
            if (e instanceof RecordValidationException) {
                RecordValidationException exception = (RecordValidationException)e;
                if (actionRequest.acceptsJson()) {
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    responseData.put("messageType", "error");
                    responseData.put("message", exception.getSimpleMessage());
                    responseData.put("errorType", exception.getClass().getSimpleName());
                    responseData.put("errors", exception.getViolations());
                    actionRequest.renderJson(400, responseData);
                } else {
                    actionRequest.setSessionAttribute("messageType", "error");
                    actionRequest.setSessionAttribute("message", exception.getSimpleMessage());
                    actionRequest.setSessionAttribute("errorType", exception.getClass().getSimpleName());
                    actionRequest.setSessionAttribute("errors", exception.getViolations());
                    // The error is kept in the session and the client is sent back to the same
                    // URI, so the next page load can show it.
                    actionRequest.redirectTo(actionRequest.getContextRelativeUri());
                }
            } else {
                if (actionRequest.acceptsJson()) {
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    responseData.put("messageType", "error");
                    responseData.put("message", e.getMessage());
                    responseData.put("errorType", e.getClass().getSimpleName());
                    actionRequest.renderJson(400, responseData);
                } else if (actionRequest.acceptsXml()) {
                    String responseData = "<result>" +
                                              "<messageType>error</messageType>" +
                                              "<message>"+StringEscapeUtils.escapeXml10(e.getMessage())+"</message>" +
                                              "<errorType>"+e.getClass().getSimpleName()+"</errorType>" +
                                          "</result>";
                    actionRequest.renderXml(400, responseData);
                } else {
                    actionRequest.setSessionAttribute("messageType", "error");
                    actionRequest.setSessionAttribute("message", e.getMessage());
                    actionRequest.setSessionAttribute("errorType", e.getClass().getSimpleName());
                    actionRequest.redirectTo(actionRequest.getContextRelativeUri());
                }
            }
        }
        // 404: Not Found -- Error returned when the resource could not be found
        catch (ResourceNotFoundException e) {
            // We want to send the full stack trace if in debug mode or the cause was specified;
            //  otherwise just send the error message and first stack trace line
            if (logger.isDebugEnabled() || e.getCause() != null) {
                logger.warn(e.getMessage(), e);
            } else {
                logger.warn(e.getMessage());
                logger.warn(e.getStackTrace()[0].toString());
            }
            if (actionRequest.acceptsJson()) {
                Map<String,Object> responseData = new LinkedHashMap<>();
                responseData.put("messageType", "error");
                responseData.put("message", e.getMessage());
                actionRequest.renderJson(404, responseData);
            } else {
                actionRequest.setSessionAttribute("messageType", "error");
                actionRequest.setSessionAttribute("message", e.getMessage());
                request.setAttribute("error", e);
                try {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
        // 500: Error -- Catch-all for any other unexpected errors
        catch (Exception e) {
            // Catch-all for everything not caught above, including runtime exceptions from the
            // child. getMessage may be null, and then the "message" value is null.
            logger.error("There was a problem processing the HTTP request.", e);
            if (actionRequest.acceptsJson()) {
                Map<String,Object> responseData = new LinkedHashMap<>();
                responseData.put("messageType", "error");
                responseData.put("message", e.getMessage());
                actionRequest.renderJson(500, responseData);
            } else {
                actionRequest.setSessionAttribute("messageType", "error");
                actionRequest.setSessionAttribute("message", e.getMessage());
                request.setAttribute("error", e);
                try {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
    }

    /**
     * HEAD requests also end up here, through HttpServlet's default doHead.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        process(request, response);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        process(request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        process(request, response);
    }

    
    
    /**
     * Converts a Date to a string formatted as ISO 8601 date with a UTC offset.
     * @param date The Date to format
     * @return An ISO 8601 formatted String for the date
     */
    public static String formatDate(Date date) {
        // A null date yields an empty string, not null.
        String result = "";
        if (date != null) {
            // Construct an ISO 8601 date formatter
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.GMT_ZONE);
            result = format.format(date);
        }
        return result;
    }
    
    /**
     * Validates that the parameterMap contains a value for each of the required
     * parameters. If any of the required parameters does not have a value,
     * then a BadRequestException is thrown listing the parameters that are
     * missing.
     * @param parameterMap The map of the request parameters
     * @param requiredParameters The list of parameter names that are required
     * @throws BadRequestException If any of the values in requiredParameters
     *  has no non-blank value in the parameterMap
     */
    public static void validateParameters(Map<String,String[]> parameterMap, 
            String ... requiredParameters) throws BadRequestException 
    {
        // A parameter counts as present if any one of its values is non-blank. For example,
        // {"name": ["", " ", "x"]} passes and {"name": [" "]} fails. Missing names are reported in
        // the given order, a name repeated in requiredParameters is listed twice, and no required
        // names means no check.
        List<String> missingParameters = new ArrayList<>();
        for (String requiredParameter : requiredParameters) {
            boolean isBlank = true;
            if (parameterMap.get(requiredParameter) != null) {
                for (String parameterValue : parameterMap.get(requiredParameter)) {
                    if (StringUtils.isBlank(parameterValue) == false) {
                        isBlank = false;
                        break;
                    }
                }
                if (isBlank) {
                    missingParameters.add(requiredParameter);
                }
            } else {
                missingParameters.add(requiredParameter);
            }
        }
        if (missingParameters.size() > 0) {
            throw new BadRequestException("Missing required parameters: " +
                StringUtils.join(missingParameters, ", "));
        }
    }
    
    /**
     * ["1", "42"] gives [1, 42], and an empty list gives an empty array. A non-numeric or null
     * entry throws NumberFormatException. That is not a BadRequestException, so during process it
     * reaches the catch-all and yields 500.
     */
    public Long[] buildIdArray(List<String> ids) {
        Long[] results = new Long[ids.size()];
        for (int i=0;i<results.length;i++) {
            results[i] = Long.parseLong(ids.get(i));
        }
        return results;
    }
    
    /**
     * Evaluates KSL for a given console.
     * @param console the console to evaluating the policy rules for.
     * @return a List strings representing a reason for denial (if any)
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    public List<String> evaluateKsl(Console console, TaskActionRequest request) 
            throws AdapterException, 
            AuthenticatorException
    {
        List<String> reasonsForDenial = request.evaluateKsl(console);
        return reasonsForDenial;
    }

    
    /**
     * Returns a formatted string in the form: " by <username> from <ip-address>",
     * where the " by <username>" part is omitted for integrated identities.
     * @param request The request being processed
     * @return The originator information string
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    protected String getOriginatorInfo(TaskActionRequest request)
            throws AdapterException, AuthenticatorException
    {
        return getOriginatorInfo(request, request.getTaskAdapter());
    }

    protected String getOriginatorInfo(TaskActionRequest request, TaskAdapter adapter) 
            throws AdapterException, AuthenticatorException
    {
        String originator = "";
        if (!(adapter.getIdentity() instanceof IntegratedIdentity)) {
            originator = originator.concat(" by " + adapter.getIdentity().getId());
        }
        originator = originator.concat(" from " + request.getRemoteAddress());
        return originator;
    }
}
