package com.norlelio.task.web.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The authentication events of one HTTP request, written to the log as they
 * are added.
 */
public class HttpRequestAuthenticationEventLog {
    private static final Logger LOGGER = LogManager.getLogger(HttpRequestAuthenticationEventLog.class);

    private final HttpServletRequest request;

    /**
     * Builds the event log of a request.
     * @param request the request
     */
    public HttpRequestAuthenticationEventLog(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Adds an event and logs it.
     * @param event the event
     */
    public void addEvent(AuthenticationEvent event) {
        String message = "Authentication " + event.getType() + ": principal \"" + event.getPrincipal()
            + "\", strategy \"" + event.getStrategy() + "\", from " + request.getRemoteAddr()
            + " (" + request.getMethod() + " " + request.getRequestURI() + ").";
        if (AuthenticationEvent.Types.LOGIN_FAILURE.equals(event.getType())) {
            LOGGER.warn(message);
        } else {
            LOGGER.info(message);
        }
    }
}
