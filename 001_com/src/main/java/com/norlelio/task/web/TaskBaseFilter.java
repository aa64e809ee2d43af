package com.norlelio.task.web;

import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for filters that share one TaskActionRequest per HTTP request, stored as a request
 * attribute under the class name. It also blocks most routes while the database schema does not
 * match.
 */
public abstract class TaskBaseFilter implements Filter {
    private static final Logger logger = LogManager.getLogger(TaskBaseFilter.class);
    
    private FilterConfig config;
    
    
    
    /**
     * Subclass hook. It is only reached when a configuration exists and either the schema matches
     * or the path is on the allowed list below.
     */
    public abstract void doFilter(TaskActionRequest actionRequest, FilterChain chain) throws IOException, ServletException;
    
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
        throws IOException, ServletException
    {
        // Get the configuration; this is null if the application has not
        //  been configured.
        Configuration configuration = ConfigurationManager.getConfiguration();
        
        // Create a custom task action request if this is the first filter hit.  
        // Otherwise, retrieve the existing action request.
        TaskActionRequest actionRequest = 
            (TaskActionRequest) request.getAttribute(TaskActionRequest.class.getName());
        // Only the first filter builds the action request, so it carries the configuration read at
        // that point. Later filters and TaskBaseServlet reuse it.
        if (actionRequest == null) {
            actionRequest = new TaskActionRequest(
                (HttpServletRequest) request, 
                (HttpServletResponse) response,
                configuration);
            
            // Store this action request if we created it.
            request.setAttribute(TaskActionRequest.class.getName(), actionRequest);
        }
        
        // If this application has not been configured then throw an exception.
        if (configuration == null) {
            // The attribute is already stored by the time this is thrown.
            throw new RuntimeException("This application is not configured.");
        } 
        else {
            // A schema comparison of 0 means the schema matches. Below 0 redirects to the
            // older-version installer page and above 0 to the newer-version page.
            String servletPath = actionRequest.getServletPath();
            // route can be null. In the condition below, the null checks for /app/api/v2 come
            // before the startsWith tests, and short-circuiting keeps those tests from
            // dereferencing null. Keep that order.
            String route = actionRequest.getRoute();
            
            // If the database schema does not match then we only want to
            //  call the filter on a limited number of requests such as the
            //  login, static resources, logout, installer-related, and API 
            //  version check.
            if ((configuration.getSchemaComparison() == 0) ||
                (
                    (servletPath.startsWith("/app/resources")) ||
                    (servletPath.startsWith("/app/thirdparty")) ||
                    (servletPath.equals("/app/login")) ||
                    (servletPath.equals("/app/logout")) ||
                    (servletPath.equals("/app/installer")) ||
                    (servletPath.startsWith("/app/oauth")) ||
                    (servletPath.startsWith("/oauth")) ||
                    ("/app/api/v1".equals(servletPath) && route == null) ||
                    ("/app/api/v1".equals(servletPath) && "/".equals(route)) ||
                    ("/app/api/v1".equals(servletPath) && "/version".equals(route)) ||
                    ("/app/api/v2".equals(servletPath) && route == null) ||
                    ("/app/api/v2".equals(servletPath) && "/".equals(route)) ||
                    ("/app/api/v2".equals(servletPath) && "/version".equals(route)) ||
                    ("/app/api/v2".equals(servletPath) && route.startsWith("/setup")) ||
                    ("/app/api/v2".equals(servletPath) && route.startsWith("/config")) ||
                    ("/app/api/v2".equals(servletPath) && route.startsWith("/echo"))
                )
            ) {
                doFilter(actionRequest, chain);
            } else {
                // JSON clients get a 500 with this message, while browsers are redirected to the
                // installer.
                String msg = "Database does not have the correct schema. This task engine cannot accept any requests until this is resolved.";
                // If this is an API call then send back the error message in
                //  JSON along with a 500 status code.
                if (actionRequest.acceptsJson()) {
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    responseData.put("messageType", "error");
                    responseData.put("message", msg);
                    actionRequest.renderJson(500, responseData);
                } 
                // Else, redirect to the installer.
                else {
                    // The comparison is non-zero in this branch, so exactly one of the two
                    // redirects runs.
                    if (configuration.getSchemaComparison() < 0) {
                        actionRequest.redirectTo(Router.InstallerOlderVersion);
                    }
                    if (configuration.getSchemaComparison() > 0) {
                        actionRequest.redirectTo(Router.InstallerNewerVersion);
                    }
                }
            }
        } 
    }
    
    @Override
    public void init(FilterConfig config) throws ServletException {
        // Init parameters are enumerated only when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace("Initializing Filter: " + getClass().getName());
            Enumeration<String> parameterNames = config.getInitParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = parameterNames.nextElement();
                logger.trace("  " + parameterName + ": " + config.getInitParameter(parameterName));
            }
        }
        this.config = config;
    }
    
    @Override
    public void destroy() {
        logger.trace("Destroying Filter: " + getClass().getName());
    }
}
