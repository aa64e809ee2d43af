package com.norlelio.task.services;

import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.web.TaskActionRequest;

/**
 * The authorization helper bound as {@code @auth} when API v1 evaluates its
 * API Access policy rules. It carries the request and the (system) task
 * adapter the rules are evaluated with.
 */
public class APIAuthService {
    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    /**
     * Creates the service.
     * @param request the current request
     * @param adapter the task adapter the policy rules are evaluated with
     */
    public APIAuthService(TaskActionRequest request, TaskAdapter adapter) {
        this.request = request;
        this.adapter = adapter;
    }
}
