/*
 * Read-only /meta endpoints that describe the server. One returns the fixed mapping of error types
 * to allowed actions from Trigger. The other lists each configurable source adapter with its
 * configurable properties. process matches only these two GET routes and reports anything else as
 * not found. Each adapter is wrapped in the nested SourceAdapter class, which turns a name and a
 * property list into an ordered map ready for JSON rendering.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * /meta resource.  Provides meta level information about the server.
 */
public class ApiV2MetaController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2MetaController.class);
    /**
     * Base path for both meta routes.
     */
    public static final String RESOURCE_ROUTE = "/meta";

    /* ----------------------------------------------------------------------
     * Class Members
     * ---------------------------------------------------------------------- */

    private final Map<String,Object> response = new LinkedHashMap();


    /* ----------------------------------------------------------------------
     * Public Methods
     * ---------------------------------------------------------------------- */

    @Override
    public void process(TaskActionRequest request) throws Exception {
        if (request.routeMatches("GET " + RESOURCE_ROUTE
                        + "/availableErrorActions")) {
            availableErrorActions(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE
                        + "/sourceAdapters")) {
            listSourceAdapters(request);
        } else {
            throw new NotFoundException("Unknown API call: "
                    + request.getMethod()
                    + " " + request.getRequestUri());
        }
    }

    private void availableErrorActions(TaskActionRequest request)
        throws AdapterException, AuthenticatorException
    {
        LOGGER.info("{API v2} Meta Controller listing available error actions"
            + getOriginatorInfo(request));

        // Trigger.ERROR_TYPE_TO_ACTIONS is put into the response as it is and serialized by
        // renderJson.
        response.put("availableErrorActions", Trigger.ERROR_TYPE_TO_ACTIONS);
        request.renderJson(200, response);
    }

    private void listSourceAdapters(TaskActionRequest request)
        throws AdapterException, AuthenticatorException
    {
        LOGGER.info("{API v2} Meta Controller listing source adapters"
                + getOriginatorInfo(request));

        List<Object> sourceAdapters = new ArrayList();
        // For each root name the engine reports, its configurable properties are fetched and
        // wrapped. The result list follows the order the engine returns.
        request.getEngine().getConfigurableSourceRootNames().forEach((adapterName) ->
            sourceAdapters.add(new SourceAdapter(
                adapterName,
                request.getEngine().getSourceConsumerConfigurableProperties(adapterName)
            ).toJsonObject())
        );

        response.put("sourceAdapters", sourceAdapters);
        request.renderJson(200, response);
    }


    /* ----------------------------------------------------------------------
     * SourceAdapter - Internal Class to represent a source adapter
     * ---------------------------------------------------------------------- */

    protected class SourceAdapter {
        private final String name;
        private final List<ConfigurableProperty> properties;

        /**
         * Pairs an adapter name with its properties for serialization.
         */
        public SourceAdapter(String name, List<ConfigurableProperty> properties) {
            this.name = name;
            // A null property list becomes an empty one, so toJsonObject can stream it without a
            // check. Such an adapter renders as {"name": ..., "properties": []}.
            if (properties == null) {
                this.properties = Collections.EMPTY_LIST;
            } else {
                this.properties = properties;
            }
        }

        public String getName() {
            return name;
        }

        public List<ConfigurableProperty> getProperties() {
            return properties;
        }

        public Map<String,Object> toJsonObject() {
            // Each property is converted through its own toJsonObject, keeping the list order.
            List<Map<String,Object>> propertiesList = properties.stream()
                .map((property) -> property.toJsonObject())
                .collect(Collectors.toCollection(ArrayList::new));

            // Insertion order puts name before properties in the output.
            Map<String,Object> jsonObject = new LinkedHashMap();
            jsonObject.put("name", name);
            jsonObject.put("properties", propertiesList);
            return jsonObject;
        }

        public String toJson() {
            // Same content as toJsonObject, rendered to a string with JsonUtils.
            return JsonUtils.toJsonString(toJsonObject());
        }
    }
}
