package com.norlelio.task.services;

import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.web.TaskActionRequest;

/**
 * The authorization helper bound as {@code @auth} when API v1 evaluates its
 * API Access policy rules.
 */
public class APIAuthService {

    /**
     * Creates the service.
     * @param request the current request
     * @param adapter the task adapter the policy rules are evaluated with
     */
    public APIAuthService(TaskActionRequest request, TaskAdapter adapter) {
    }
}
