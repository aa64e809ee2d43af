package com.norlelio.task.web.filters;

import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskApplicationListener;
import com.norlelio.task.web.TaskBaseFilter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONValue;
import org.slf4j.MDC;

/**
 * The filter every request goes through: it answers 503 while the application
 * is not configured, builds the request's TaskActionRequest (TaskBaseFilter)
 * and closes the request's database session at the end.
 */
public class TaskApplicationFilter extends TaskBaseFilter {

    /**
     * Prepares the request and hands it to the TaskBaseFilter.
     * @param request the request
     * @param response the response
     * @param chain the filter chain
     * @throws IOException if the response cannot be written
     * @throws ServletException if a later filter or servlet fails
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        MDC.put("app.instanceId", (String) httpRequest.getServletContext()
            .getAttribute(TaskApplicationListener.INSTANCE_ID_ATTRIBUTE));
        try {
            if (ConfigurationManager.isConfigured()) {
                super.doFilter(request, response, chain);
            } else if (httpRequest.getServletPath().startsWith("/app/resources/")
                || httpRequest.getServletPath().startsWith("/app/thirdparty/")) {
                chain.doFilter(request, response);
            } else {
                notConfigured(httpRequest, (HttpServletResponse) response);
            }
        } finally {
            TaskAdapter adapter = (TaskAdapter) request.getAttribute(TaskAdapter.class.getName());
            if (adapter != null && adapter.hasSession()) {
                adapter.clearSession();
            }
            MDC.remove("app.user");
            MDC.remove("app.instanceId");
        }
    }

    /**
     * Passes the request on along the chain.
     * @param actionRequest the action request built by TaskBaseFilter
     * @param chain the filter chain
     * @throws IOException if the response cannot be written
     * @throws ServletException if a later filter or servlet fails
     */
    @Override
    public void doFilter(TaskActionRequest actionRequest, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(actionRequest.getServletRequest(), actionRequest.getServletResponse());
    }

    private void notConfigured(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String message = "This application is not configured.";
        Exception cause = ConfigurationManager.getLoadException();
        if (StringUtils.containsIgnoreCase(request.getHeader("Accept"), "application/json")) {
            Map<String,Object> result = new LinkedHashMap<>();
            result.put("messageType", "error");
            result.put("message", message);
            result.put("cause", cause == null ? null : cause.getMessage());
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().println(JSONValue.toJSONString(result));
        } else {
            request.setAttribute("error", cause == null ? new RuntimeException(message) : cause);
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
    }
}
