package com.norlelio.task.api.v1.methods;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.api.v1.RestApiV1WebMethod;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API root resource handler.
 *
 */
public class ApiVersion extends RestApiV1WebMethod {
    /**
     * The logger is named after the Version class rather than this class, so its output falls
     * under that logger's level and appenders.
     */
    private static final Logger logger = LogManager.getLogger(Version.class);

    /**
     * No policy rules are attached to this root resource, unlike the source-based methods.
     */
    @Override
    public List<PolicyRule> getPolicyRules(TaskAdapter adapter, TaskActionRequest request) 
    throws AdapterException, BadRequestException {
        return Collections.EMPTY_LIST;
    }
    /**
     * Executes this web method. This is the heart of every web method.
     * @param adapter the adapter this web method should work with.
     * @param request the request this web method should respond to.
     * @return a response object describing the API.
     * @throws AdapterException if there is a problem with the task adapter.
     * @throws BadRequestException if there is a problem with the request.
     */
    @Override
    public RestApiResponse execute(TaskAdapter adapter, TaskActionRequest request)
    throws AdapterException, BadRequestException {
        // LinkedHashMap keeps message, api and version in this order in the JSON output.
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        result.put("message","Kinetic Task API v1");
        result.put("api","v1");
        result.put("version",Version.getFullVersionString());
        logger.info("{API v1} Retrieved API info" + getOriginatorInfo(adapter, request));
        return new RestApiResponse(JsonUtils.toJsonString(result),"application/json");
    }
}
