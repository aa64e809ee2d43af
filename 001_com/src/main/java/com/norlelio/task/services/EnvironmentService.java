/*
 * Builds a new Environment from the request's configuration and task adapter each time show is
 * called. Nothing is cached between calls.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.config.Environment;
import com.norlelio.task.web.TaskActionRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentService {
    private static final Logger logger = LogManager.getLogger(EnvironmentService.class);

    private final TaskActionRequest request;

    public EnvironmentService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
    }

    public Environment show() throws AdapterException, AuthenticatorException {
        return new Environment(request.getConfiguration(), request.getTaskAdapter());
    }
}
