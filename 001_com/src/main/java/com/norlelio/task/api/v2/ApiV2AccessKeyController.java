/*
 * Serves the API v2 access-key resource: listing, creating, showing, updating and deleting keys.
 * process first takes the access-key and serialization services from the request, then checks
 * authorization for the access keys console and rejects the call with all denial reasons if any
 * exist. It then routes on method and path to one private handler. Each handler works through the
 * access-key service, writes its result into the shared response map, and renders that map as JSON
 * with status 200. Missing keys raise ResourceNotFoundException and unmatched routes raise
 * NotFoundException.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.services.AccessKeyService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2AccessKeyController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2CategoryController.class);
    public static final String RESOURCE_ROUTE = "/access-keys";
        
    /**
     * Assigned at the start of each process call, so handlers only work after process has run.
     */
    private AccessKeyService accessKeyService;
    private ApiV2SerializationService serializationService;

    /**
     * Created once per controller instance and filled by whichever handler runs; nothing in this
     * class clears it between calls.
     */
    private final Map<String,Object> response = new LinkedHashMap<>();
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        /****************************************************************************************
         * 1. Retrieve services.
         ****************************************************************************************/
        accessKeyService = request.getAccessKeyService();
        serializationService = request.getApiV2SerializationService();
        
        /****************************************************************************************
         * 2. Evaluate authorization and handle routing.
         ****************************************************************************************/
        List<String> reasonsForDenial = this.evaluateKsl(Consoles.ACCESS_KEYS, request);
        // Denial reasons are joined with newlines into one Forbidden message; authorization runs
        // before any route is matched.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        
        // Routes are tried in this order; the collection GET and POST use the bare route, while
        // delete, show and update take an identifier segment.
        if (request.routeMatches("GET " +RESOURCE_ROUTE)) {
            list(request);
        } else if (request.routeMatches("POST " +RESOURCE_ROUTE)) {
            create(request);
        } else if (request.routeMatches("DELETE " +RESOURCE_ROUTE+ "/{IDENTIFIER}")) {
            delete(request);
        } else if (request.routeMatches("GET " +RESOURCE_ROUTE+ "/{IDENTIFIER}")) {
            show(request);
        } else if (request.routeMatches("PUT " +RESOURCE_ROUTE+ "/{ORIGINAL_IDENTIFIER}")) {
            update(request);        
        } else {
            // Reports the actual method and URI so a caller can see which combination was
            // unrecognized.
            throw new NotFoundException("Unknown API call: " +request.getMethod()+ " " +request.getRequestUri());
        }
    }
    
    private void create(TaskActionRequest request) throws AdapterException, AuthenticatorException, ParseException, NotFoundException {
        /****************************************************************************************
         * 1. Build the access key and hydrate from json payload.
         ****************************************************************************************/
        AccessKey accessKey = new AccessKey();
        // A fresh key is filled entirely from the JSON body before being passed to the service.
        Map<String, Object> accessKeyObject = request.getBodyJsonContent();
        accessKeyService.jsonHydrate(accessKey, accessKeyObject);
       
        /****************************************************************************************
         * 2. Save access key in the accessKeyService.
         ****************************************************************************************/
        accessKeyService.create(accessKey);
        
        /****************************************************************************************
         * 3. Render the success response.
         ****************************************************************************************/
        LOGGER.info("{API v2} Created access key \""+accessKey.getIdentifier()+"\""+getOriginatorInfo(request));
        
        // The message uses the identifier as set from the payload.
        response.put("messageType","success");
        response.put("message", "Created access key \""+accessKey.getIdentifier()+"\".");
        request.renderJson(200, response);
    }
    
    private void delete(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        /****************************************************************************************
         * 1. Retrieve access key and return 404 if unable.
         ****************************************************************************************/
        String identifier = request.getRouteParameter("IDENTIFIER");
        // The key is looked up before deletion so an unknown identifier yields a 404 instead of
        // reaching the service.
        AccessKey accessKey = accessKeyService.retrieve(identifier);
        if (accessKey == null) {
            throw new ResourceNotFoundException("Unable to retrieve the access key with identifier \""+identifier+"\"");
        }
        
        /****************************************************************************************
         * 2. Delete access key from the accessKeyService.
         ****************************************************************************************/
        accessKeyService.delete(accessKey);
        
        /****************************************************************************************
         * 3. Render the success response.
         ****************************************************************************************/
        LOGGER.info("{API v2} Deleted access key \""+accessKey.getIdentifier()+"\""+getOriginatorInfo(request));
        
        response.put("messageType","success");
        response.put("message", "Deleted access key \""+accessKey.getIdentifier()+"\".");
        request.renderJson(200, response);
    }
    
    /**
     * With no parameters the query carries only limit(100) and the response reports offset 0;
     * "?limit=25&offset=50" adds limit(25) then offset(50).
     */
    private void list(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        /****************************************************************************************
         * 1. Handle limit and offset.
         ****************************************************************************************/
        Integer limit = 100;
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<>();
        
        if (request.getParameter("limit") != null) {
            try {
                // Non-numeric input such as "abc" becomes a BadRequestException.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
        }
        // The limit clause is always sent, using the default when no limit parameter was given.
        kqlClauses.add(Clause.limit(limit));

        // Add the offset to the request to the KQL query.  If the specified 
        // offset is not a number then throw an exception.
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            // An offset clause is only added when the parameter is present; otherwise the response
            // still reports the default 0.
            kqlClauses.add(Clause.offset(offset));
        }
        
        /****************************************************************************************
         * 2. Perform the query.
         ****************************************************************************************/
        RecordList<AccessKey> accessKeys = accessKeyService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        
        /****************************************************************************************
         * 3. Render the success response.
         ****************************************************************************************/
        LOGGER.info("{API v2} Listing access keys"+getOriginatorInfo(request));

        response.put("count", accessKeys.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The optional "include" parameter is passed through so the serializer can decide which
        // extra details to add.
        response.put("accessKeys", serializationService.toJsonObject(accessKeys, request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        /****************************************************************************************
         * 1. Retrieve access key and return 404 if unable.
         ****************************************************************************************/
        String identifier = request.getRouteParameter("IDENTIFIER");
        AccessKey accessKey = accessKeyService.retrieve(identifier);
        if (accessKey == null) {
            throw new ResourceNotFoundException("Unable to retrieve the access key with identifier \""+identifier+"\"");
        }
        
        /****************************************************************************************
         * 2. Render the success response.
         ****************************************************************************************/
        LOGGER.info("{API v2} Retrieved the \""+accessKey.getIdentifier()+"\" access key"+getOriginatorInfo(request));

        // The serialized key's fields are merged into the top level of the response rather than
        // nested under one key.
        response.putAll(serializationService.toJsonObject(accessKey, request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void update(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException, NotFoundException {
        /****************************************************************************************
         * 1. Retrieve access key and return 404 if unable.
         ****************************************************************************************/
        String originalIdentifier = request.getRouteParameter("ORIGINAL_IDENTIFIER");
        // The key is located by the identifier in the route, which is also handed to update
        // because the payload is applied to this same object.
        AccessKey accessKey = accessKeyService.retrieve(originalIdentifier);
        if(accessKey == null) {
            throw new ResourceNotFoundException("Access Key \"" +originalIdentifier+ "\" was not found");
        }
        
        /****************************************************************************************
         * 2. Hydrate access key from json payload.
         ****************************************************************************************/
        Map<String, Object> accessKeyObject = request.getBodyJsonContent();
        // Hydration applies the payload onto the stored key, so the log and message below report
        // the identifier after hydration.
        accessKeyService.jsonHydrate(accessKey, accessKeyObject);
        
        /****************************************************************************************
         * 3. Save the access key.
         ****************************************************************************************/
        accessKeyService.update(accessKey, originalIdentifier);
        
        /****************************************************************************************
         * 4. Render the success response.
         ****************************************************************************************/
        LOGGER.info("{API v2} Updated access key \""+accessKey.getIdentifier()+"\""+getOriginatorInfo(request));
        
        response.put("messageType","success");
        response.put("message", "Updated access key \""+accessKey.getIdentifier()+"\".");
        request.renderJson(200, response);
    }
}
