/*
 * Serves the task-handler REST resource under /handlers, dispatching each call by HTTP method and
 * path to listing, searching, showing, usage and duration reports, zip download, delete, update,
 * and upload from either a multipart file or a URL. process must run first on each call: it copies
 * the category, handler and serialization services from the request into fields and checks console
 * permissions before any route method runs. Each route method fills the shared response map and
 * renders it as JSON with status 200. Failures leave as the web exception types (not found, bad
 * request, forbidden). Listing builds its ordering, filter, limit and offset clauses through
 * buildSearchOptions before querying the handler service.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.TaskHandlerService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Servlet handler whose service fields are reassigned from the incoming request on every process
 * call, so route methods read whatever the latest call stored.
 */
public class ApiV2TaskHandlerController extends TaskBaseServlet {
    
    /**
     * Every message logged here starts with the "{API v2}" tag, which makes this controller's
     * entries easy to filter.
     */
    public static final Logger LOGGER = LogManager.getLogger(ApiV2TaskHandlerController.class);

    /**
     * Base path that is joined onto every route pattern in process, for example "GET " +
     * "/handlers" + "/{DEFINITION_ID}/usage".
     */
    public static final String RESOURCE_ROUTE = "/handlers";
    /**
     * These three services are null until process assigns them, so the private route methods
     * depend on being reached only through process.
     */
    private CategoryService categoryService;
    private TaskHandlerService handlerService;
    private ApiV2SerializationService serializationService;
    /**
     * Collects the JSON body for a route method; LinkedHashMap keeps insertion order, so keys
     * render in the order they were put. The field is final and nothing in this class clears it,
     * so entries stay on this instance after a response is rendered.
     */
    private final Map<String,Object> response = new LinkedHashMap();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Initialize the services
        this.categoryService = request.getCategoryService();
        // The handler and serialization services are taken from the request rather than created
        // here, so all of them share the request's context.
        this.handlerService = request.getTaskHandlerService();
        this.serializationService = request.getApiV2SerializationService();

        // Check API permissions
        List<String> reasonsForDenial = evaluateKsl(Consoles.HANDLERS, request);
        // Any non-empty list of denial reasons rejects the call before routing; the reasons are
        // joined with newlines to form the forbidden message.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Patterns are tried in order and the first match wins. The literal GET /handlers/missing
        // is tested before GET /handlers/{DEFINITION_ID}, so the missing listing is reached first
        // even if the parameter pattern would also accept "missing".
        if (request.routeMatches("GET "+this.RESOURCE_ROUTE)) {
            this.list(request);
        }
        else if (request.routeMatches("GET "+this.RESOURCE_ROUTE+"/missing")) {
            this.listMissing(request);
        }
        else if (request.routeMatches("POST "+this.RESOURCE_ROUTE)) {
            this.upload(request);
        }
        else if (request.routeMatches("DELETE "+this.RESOURCE_ROUTE+"/{DEFINITION_ID}")) {
            this.delete(request);
        }
        else if (request.routeMatches("GET "+this.RESOURCE_ROUTE+"/{DEFINITION_ID}")) {
            this.show(request);
        }
        else if (request.routeMatches("GET "+this.RESOURCE_ROUTE+"/{DEFINITION_ID}/durations")) {
            this.showDurations(request);
        }
        else if (request.routeMatches("GET "+this.RESOURCE_ROUTE+"/{DEFINITION_ID}/usage")) {
            this.showUsage(request);
        }
        else if (request.routeMatches("GET "+this.RESOURCE_ROUTE+"/{DEFINITION_ID}/zip")) {
            this.download(request);
        }
        else if (request.routeMatches("PUT "+this.RESOURCE_ROUTE+"/{DEFINITION_ID}")) {
            this.update(request);
        }
        else {
            // Reached for any method and path pair not listed above, for example PATCH /handlers,
            // and the message echoes both.
            throw new NotFoundException("Unknown API call: "+request.getMethod()+" "+request.getRequestUri());
        }
    }

    // DELETE /handlers/{DEFINITION_ID}
    private void delete(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, ResourceNotFoundException 
    {
        // Start time for the elapsed milliseconds written to the debug log after the delete.
        long start = System.currentTimeMillis();
        // The identifier comes from the path segment, not from a query parameter or the body.
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        LOGGER.info("{API v2} Delete handler \"{}\"{}", definitionId, this.getOriginatorInfo(request));

        // Retrieve the indicated handler
        TaskHandler handler = this.handlerService.retrieve(definitionId);

        // Confirm that the handler was able to be retrieved
        if (handler == null) {
            // retrieve returns null for an unknown definitionId. That case becomes a not-found
            // error before delete is called, so the service never receives a null handler.
            throw new ResourceNotFoundException(
                "Unable to retrieve the task handler with definitionId \""+
                definitionId+"\""
            );
        }

        // Delete the handler
        this.handlerService.delete(handler);

        // The success message is built from the stored handler's definitionId rather than the raw
        // path value.
        this.response.put("messageType", "success");
        this.response.put("message", "Deleted task handler " +
            "\""+handler.getDefinitionId()+"\".");

        // Covers both the lookup and the delete, measured from the start taken above.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Deleted handler \""+handler.getName()+"\" ({}ms)", elapsed);

        // Renders the accumulated response map with status 200; failures never reach this line
        // because they throw earlier.
        request.renderJson(200, response);
    }

    // GET /handlers/{DEFINITION_ID}/zip
    private void download(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, ResourceNotFoundException
    {
        // Same lookup as delete: the path identifier is resolved through the handler service, and
        // a null result means not found.
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        LOGGER.info("{API v2} Download handler \"{}\"{}", definitionId, this.getOriginatorInfo(request));

        // Retrieve the indicated handler
        TaskHandler handler = this.handlerService.retrieve(definitionId);

        // Confirm that the handler was able to be retrieved
        if (handler == null) {
            // Thrown before anything is streamed, so the client gets a not-found error instead of
            // a partial download.
            throw new ResourceNotFoundException(
                "Unable to retrieve the task handler with definitionId \""+
                definitionId+"\""
            );
        }

        // A second info line names the handler, following the one above that logged only the
        // requested identifier.
        LOGGER.info("{API v2} Downloading the \"" + handler.getName() + 
            "\" handler" + this.getOriginatorInfo(request));

        // The service writes the package itself; this method renders no JSON and leaves the
        // response map untouched.
        this.handlerService.streamHandlerPackage(handler);
    }

    // GET /handlers
    // GET /handlers?system
    private void list(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, BadRequestException 
    {
        // Start time for the total of querying and serializing, logged at the end.
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Retrieving handlers{}", this.getOriginatorInfo(request));
        // Defaults that are reported as-is for the system listing, which does no paging; the
        // search branch replaces them with parsed values.
        Integer limit = 100;
        Integer offset = 0;
        RecordList<TaskHandler> handlers;

        // Only the presence of the "system" key matters, so both ?system and ?system=false take
        // this branch.
        if (request.getParameters().containsKey("system")) {
            // The raw cast expects the engine to hand back its integrated tasks as an ArrayList
            // instance.
            ArrayList<TaskHandler> systemHandlers = (ArrayList) request.getEngine().getIntegratedTasks();
            handlers = new RecordList<TaskHandler>();
            handlers.addAll(systemHandlers);
            // The count is the full size of the integrated list because no limit or offset is
            // applied to it.
            handlers.setCount(systemHandlers.size());
        }
        else {
            long queryStart = System.currentTimeMillis();
            // An empty map, so only request parameters shape the search and buildSearchOptions
            // uses its own built-in fallbacks.
            Map<String,String> defaults = new HashMap<String,String>() {};
            Map<String,Object> searchOptions = this.buildSearchOptions(request.getParameters(), defaults);
            // buildSearchOptions returns an Object-valued map, so each entry is cast back to the
            // type stored under its key.
            List<Clause> kqlClauses = (List) searchOptions.get("kqlClauses");
            limit = (Integer) searchOptions.get("limit");
            offset = (Integer) searchOptions.get("offset");

            // The clause list is handed over as an array in build order: orderBy first, then the
            // optional AND filter, then limit and offset.
            handlers = this.handlerService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
            long queryElapsed = System.currentTimeMillis() - queryStart;
            LOGGER.debug("{API v2} Retrieved handlers ({}ms)", queryElapsed);
        }

        // limit and offset echo the values actually used, so a client can page by adding limit to
        // offset.
        this.response.put("count", handlers.count());
        this.response.put("limit", limit);
        this.response.put("offset", offset);

        // The optional "include" parameter is passed straight to the serializer, which decides
        // what extra data to nest under "handlers".
        this.response.put("handlers", this.serializationService.toJsonObject(handlers, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized handlers ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    // GET /handlers/missing
    private void listMissing(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException 
    {
        // Start time for the single service call below.
        long start = System.currentTimeMillis();
        // Built with string concatenation instead of a placeholder; the result is the same line
        // either way.
        LOGGER.info("{API v2} Listing missing handlers" + this.getOriginatorInfo(request));

        // The service receives the request's task adapter and supplies the whole value stored
        // under "missingHandlers".
        this.response.put("missingHandlers", this.handlerService.listMissing(request.getTaskAdapter()));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved missing handlers ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    // GET /handlers/{DEFINITION_ID}
    private void show(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, ResourceNotFoundException 
    {
        // Start time for the whole show call; a separate start below times only the lookup.
        long start = System.currentTimeMillis();
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        // Logs the requested identifier before any lookup is tried.
        LOGGER.info("{API v2} Retrieve handler \"{}\"", definitionId, this.getOriginatorInfo(request));

        long queryStart = System.currentTimeMillis();
        // Retrieve the indicated handler
        TaskHandler handler = this.handlerService.retrieve(definitionId);
        // A handler missing from the datastore is looked up among the engine's integrated tasks.
        // Only when both return null is not-found thrown, so show also works for definitionIds
        // that are never stored.
        if (handler == null) {
            // After failing to retrieve the TaskHandler from the database, check the integrated tasks list
            handler = request.getEngine().getIntegratedTask(definitionId);
            if (handler == null) {
                // If the task was not found as an integrated task, throw a ResourceNotFoundException
                throw new ResourceNotFoundException(
                    "Unable to retrieve the task handler with definitionId \"" +
                    definitionId + "\""
                );
            }
        }
        long queryElapsed = System.currentTimeMillis() - queryStart;
        LOGGER.debug("{API v2} Retrieved handler ({}ms)", queryElapsed);

        // putAll merges the serialized handler's fields into the top level of the response instead
        // of nesting them under a key.
        this.response.putAll(this.serializationService.toJsonObject(
            handler, request.getParameter("include")));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized handler ({}ms)", elapsed);
        request.renderJson(200, response);
    }

    // GET /handlers/{DEFINITION_ID}/durations
    private void showDurations(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, BadRequestException
    {
        // Unlike show, no retrieval happens first; whatever the service returns for the identifier
        // is merged and rendered.
        long start = System.currentTimeMillis();
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        LOGGER.info("{API v2} Showing durations for task handler \"" +
            definitionId + "\"" + this.getOriginatorInfo(request));

        // The service computes the duration data from the task adapter and definitionId; its keys
        // become top-level response keys.
        this.response.putAll(this.handlerService.generateDurations(request.getTaskAdapter(),
            definitionId));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved durations for task handler " +
            "\"{}\" ({}ms)", definitionId, elapsed);
        request.renderJson(200, response);
    }

    // GET /handlers/{DEFINITION_ID}/usage
    private void showUsage(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, BadRequestException
    {
        // Follows the same shape as showDurations, with the usage report in place of durations.
        long start = System.currentTimeMillis();
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        LOGGER.info("{API v2} Showing usage for task handler \"" +
            definitionId + "\"" + this.getOriginatorInfo(request));

        // The usage map from the service is merged at the top level, so its keys sit beside any
        // already in the response.
        this.response.putAll(this.handlerService.showUsage(request.getTaskAdapter(), definitionId));

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved usage for task handler "+
            "\"{}\" ({}ms)", definitionId, elapsed);
        request.renderJson(200, response);
    }

    // PUT /handlers/{DEFINITION_ID}
    private void update(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException 
    {   
        // Start time for the full update, logged with the handler's definitionId once saving is
        // done.
        long start = System.currentTimeMillis();
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        LOGGER.info("{API v2} Update handler \"{}\"", definitionId, this.getOriginatorInfo(request));

        // Retrieve the indicated handler
        TaskHandler handler = this.handlerService.retrieve(definitionId);

        // Confirm that the handler was able to be retrieved
        if (handler == null) {
            // Stops before any payload is read, so an unknown identifier never touches the body or
            // the datastore.
            throw new ResourceNotFoundException("Task handler \"" + definitionId + 
                "\" was not found");
        }

        // Obtain the handler object from the payload
        Map<String,Object> content = request.getBodyJsonContent();
        // An alias, not a copy: removing "categories" and "properties" below also removes them
        // from the parsed body map.
        Map<String,Object> handlerObject = content;

         // Obtain the categories object from the payload and remove it from the
        // object passed to the hydrate method.
        List<Map<String, Object>> categoryContent = 
            (List<Map<String, Object>>)handlerObject.remove("categories");
        
         // Handle property bindings by obtaining the properties bindings map and 
        // removing it from the handler object. So the jsonHydrate method doesn't
        // choke on it.
        Map<String,String> propertyMap = (Map<String,String>) handlerObject.remove("properties");
        
        // Save the list of existing categories and create a listing of added
        // and removed categories
        List<Category> existingCategories = handler.getCategories();
        // Both lists stay empty when the payload has no "categories" key, so the service sees no
        // category changes.
        List<Category> addedCategories = new ArrayList<Category>();
        List<Category> removedCategories = new ArrayList<Category>();
        
        // Track the properties whose values changed
        Map<TaskHandlerProperty,String> updatedProperties = 
            new LinkedHashMap<TaskHandlerProperty, String>();
        
        // Retrieve the encrypter
        StringEncrypter encrypter = request.getEncrypter();
        
        // Hydrate the handler with the values from the properties of the JSON
        this.handlerService.jsonHydrate(handler, handlerObject);
        
        // Process the list of categories that should be associated to the handler:
        // - Loop through all of the category records in the request payload
        // - For each category record:
        //      - Retrieve the category from the datastore
        //      - Associate the category to the handler
        List<Category> appliedCategories = new ArrayList<Category>();
        // A missing "categories" key leaves the handler's categories alone. An empty list is
        // different: it clears them, and every existing category is recorded as removed.
        if (categoryContent != null) {
            for (Map<String,Object> categoryEntry : categoryContent) {
                // Entries are matched by their "name" value; names with no stored category are
                // skipped without an error.
                Category category = this.categoryService.retrieve((String)categoryEntry.get("name"));
                if (category != null) {
                    appliedCategories.add(category);
                }
            }
            // Replaces the handler's categories with only those that resolved, in payload order.
            handler.setCategories(appliedCategories);
            
            // Find the added categories, compare the hydrated categories against
            // the existing categories
            for (Category appliedCategory : appliedCategories) {
                // Membership is decided by name equality, not object identity, because the applied
                // categories were fetched again from the service.
                boolean member = false;
                for (Category existingCategory : existingCategories) {
                    // Example: existing [A, B] and applied [B, C] give added [C] here, and the
                    // loop below gives removed [A].
                    if (existingCategory.getName().equals(appliedCategory.getName())) {
                        member = true;
                        break;
                    }
                }
                if (!member) {
                    addedCategories.add(appliedCategory);
                }
            }
            // Find the removed categories, compare the existing categories against
            // the hydrated category rows
            for (Category existingCategory : existingCategories) {
                // Mirror of the loop above: an existing category whose name is absent from the
                // applied list counts as removed.
                boolean member = false;
                for (Category appliedCategory : appliedCategories) {
                    if (existingCategory.getName().equals(appliedCategory.getName())) {
                        member = true;
                        break;
                    }
                }
                if (!member) {
                    removedCategories.add(existingCategory);
                }
            }
        }
        
        // Process the list of properties to be mapped to the handler:
        // - Loop over the property fields of the retrieved handler
        // - Retrieve the old property value of the retrieved property
        // - If the payload provides a new value, set it and record the change
        //   (encrypted properties are recorded without their value)
        // - Otherwise set the old value again
        for (TaskHandlerProperty property : handler.getProperties()) {
            // Encrypted values are decrypted first so old and new values can be compared as plain
            // text.
            String oldValue = property.isEncrypted()?property.getValue(encrypter):property.getValue();
            // Empty strings are turned into null on both sides, so changing "" to a missing value
            // does not count as a change.
            if ("".equals(oldValue)) {oldValue = null;}
            // A property changes only when its name is a key in the payload's "properties" map; a
            // key mapped to "" clears the value.
            if (propertyMap != null && propertyMap.containsKey(property.getName())) {
                String newValue = propertyMap.get(property.getName());
                if ("".equals(newValue)) {newValue = null;}
                // Encrypted values are set through the encrypter. A change is recorded with a null
                // value, so the plain text is never passed to the update call.
                if (property.isEncrypted()) {
                    property.setValue(newValue, encrypter);
                    if (!StringUtils.equals(oldValue, newValue)) {
                        updatedProperties.put(property, null);
                    }
                } else {
                    property.setValue(newValue);
                    if (!StringUtils.equals(oldValue, newValue)) {
                        // Plain properties keep their new value in the change map, which is
                        // ordered as the properties were iterated.
                        updatedProperties.put(property, newValue);
                    }
                }
            } else {
                // Properties absent from the payload get their old value set again, encrypted if
                // needed; a stored "" comes back as null.
                if (property.isEncrypted()) {
                    property.setValue(oldValue, encrypter);
                } else {
                    property.setValue(oldValue);
                }
            }  
        }

        // Save the updated handler and properties
        this.handlerService.update(handler,updatedProperties,addedCategories,removedCategories);

        // Logged only after the service update returns; a failing update throws before this line.
        LOGGER.info("{API v2} Updated the \"" + handler.getName() + 
            "\" handler" + this.getOriginatorInfo(request));

        // Same success shape as delete and upload: a messageType of "success" plus a
        // human-readable message.
        this.response.put("messageType", "success");
        this.response.put("message", "Updated task handler " +
            "\""+handler.getDefinitionId()+"\".");

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Updated the \"{}\" handler ({}ms)", handler.getDefinitionId(), elapsed);

        request.renderJson(200, response);
    }

    // POST /handlers
    private void upload(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, BadRequestException, IOException 
    {
        // Multipart is tested first, so a multipart request never reaches the JSON check.
        if (ServletFileUpload.isMultipartContent(request.getServletRequest())) {
            this.uploadFromFile(request);
        }
        else if (request.getServletRequest().getContentType().toLowerCase().contains("application/json")) {
            this.uploadFromUrl(request);
        }
        else {
            // Any other content type is rejected before a file or URL is touched.
            throw new BadRequestException(
                "Must use either \"multipart/form-data\" content type with a field " +
                "named \"package\" to identity the handler zip package, or use the " +
                "\"application/json\" content type with a body property named " +
                "\"packageUrl\" to identity the location of the handler URL."
            );

        }
    }

    /**
     * Takes the package from the multipart field named "package" and maps the service's failures
     * onto bad-request errors.
     */
    private void uploadFromFile(TaskActionRequest request)  
        throws AdapterException, AuthenticatorException, BadRequestException, IOException  
    {
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Upload handler from file" + 
            this.getOriginatorInfo(request));

        // Only the text "true", in any case, enables overwriting; a missing or other value means
        // false.
        boolean forceOverwrite = 
            "true".equalsIgnoreCase(request.getParameter("force"));

        // The try also covers rendering, so a failure while building the success response is
        // caught below as well.
        try {
            // Upload the handler
            TaskHandler handler = this.handlerService.upload("package", forceOverwrite);

            // The message uses the definitionId from the handler the service returns.
            this.response.put("messageType", "success");
            this.response.put("message", "Uploaded task handler " +
                "\""+handler.getDefinitionId()+"\".");

            long elapsed = System.currentTimeMillis() - start;
            LOGGER.debug("{API v2} Uploaded the \"{}\" handler from file ({}ms)", 
                handler.getDefinitionId(), elapsed);
            request.renderJson(200, response);
        }
        catch (TaskHandlerPackage.TaskHandlerValidationException e) {
            // Validation problems keep the service's message after a fixed prefix.
            throw new BadRequestException(
                "The handler package was invalid: " + e.getMessage(), e);
        }
        catch (TaskHandlerPackage.DuplicateTaskHandlerException e) {
            // A duplicate handler gets a hint to resend with force=true, plus the
            // "uniqueness_violation" code as the third argument.
            throw new BadRequestException(
                e.getMessage() + " Use the 'force=true' parameter to update " +
                "the handler.", e, "uniqueness_violation");
        }
        catch (Exception e) {
            // Catch-all: any other exception, including ones not caused by a missing field, is
            // reported as a missing "package" field, with the cause attached.
            throw new BadRequestException("The \"package\" parameter must be " +
                "used to identify the handler zip package.", e);
        }
    }

    /**
     * Reads a JSON body with "packageUrl", downloads that URL into the work directory, and uploads
     * the saved file.
     */
    private void uploadFromUrl(TaskActionRequest request) 
        throws AdapterException, AuthenticatorException, BadRequestException, IOException  
    {
        // Start time for the whole download-and-upload, logged on success.
        long start = System.currentTimeMillis();
        LOGGER.info("{API v2} Upload handler from URL" + 
            this.getOriginatorInfo(request));

        // Obtain the JSON body content
        Map<String,Object> bodyContent;
        // A body that fails to parse is reported with its raw text included.
        try {
            bodyContent = request.getBodyJsonContent();
        } catch (ParseException e) {
            throw new BadRequestException("Unable to parse the body content as " +
                "JSON: " + request.getBodyStringContent(), e);
        }
        // A missing or null "packageUrl" is rejected before any URL handling.
        if (bodyContent.get("packageUrl") == null) {
            throw new BadRequestException("The \"packageUrl\" property must be " +
                "used to identify the URL to the handler zip package.");
        }

        // Validate the provided URL
        String url = (String)bodyContent.get("packageUrl");
        // The string must parse as a URL, and its protocol must start with "http", so http and
        // https pass while ftp or file are turned down.
        try {
            URL validUrl = new URL(url);
            // Throwing MalformedURLException here sends a protocol failure into the same catch as
            // a parse failure, giving one error message.
            if (!validUrl.getProtocol().startsWith("http")) { throw new MalformedURLException(url); }
            LOGGER.info("{API v2} Uploading handler from URL: " + validUrl.toString());
        } catch(MalformedURLException e) {
            LOGGER.info("{API v2} Tried to upload a handler from an invalid URL: " + url);
            throw new BadRequestException("Tried to upload a handler from an " +
                "invalid URL: " + url);
        }

        // Obtain the handler file from the URL
        CloseableHttpClient proxyHttp = HttpClients.createDefault();
        // A GET to the validated URL string through a default client.
        HttpGet proxyRequest = new HttpGet(url);
        CloseableHttpResponse proxyResponse;
        HttpEntity handlerEntity;
        try {
            // Only I/O failures become a bad request here; the response status is not inspected,
            // and whatever entity came back is written to disk below.
            proxyResponse = proxyHttp.execute(proxyRequest);
            handlerEntity = proxyResponse.getEntity();
        } catch (IOException e) {
            LOGGER.info("{API v2} Error uploading handler from URL: " +
                e.getMessage());
            throw new BadRequestException("Error uploading handler from URL: " + 
                e.getMessage());
        }

        // Obtain a temporary file to store the handler
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // Downloads are saved in a "work" folder under the configured data directory.
        String workPath = request.getConfiguration().getDataDirectory() + 
            File.separator + "work";
        // The file name is the text after the last slash of the URL, so a URL ending in /foo.zip
        // gives foo.zip.
        Path filePath = Paths.get(workPath + File.separator + fileName);
        // Made absolute and normalized before the file is opened for writing.
        File handlerZipFile = filePath.toAbsolutePath().normalize().toFile();

        // Same force rule as the file upload: only "true", in any case, overwrites an existing
        // handler.
        boolean forceOverwrite = 
            "true".equalsIgnoreCase(request.getParameter("force"));

        // Write the handler file to the temporary file
        try (FileOutputStream os = new FileOutputStream(handlerZipFile)) {
            // The whole entity is written before the upload reads the file; the output stream
            // stays open until the try ends.
            handlerEntity.writeTo(os);

            // Upload the handler
            TaskHandler handler = this.handlerService.upload(handlerZipFile, forceOverwrite);

            this.response.put("messageType", "success");
            this.response.put("message", "Uploaded task handler " +
                "\""+handler.getDefinitionId()+"\".");

            long elapsed = System.currentTimeMillis() - start;
            LOGGER.debug("{API v2} Uploaded the \"{}\" handler from URL ({}ms)", 
                handler.getDefinitionId(), elapsed);
            // As in the file path, rendering sits inside the try, after the upload succeeds.
            request.renderJson(200, response);
        }
        catch (TaskHandlerPackage.TaskHandlerValidationException e) {
            throw new BadRequestException(
                "The handler package was invalid: " + e.getMessage(), e);
        }
        catch (TaskHandlerPackage.DuplicateTaskHandlerException e) {
            throw new BadRequestException(
                e.getMessage() + " Use the 'force=true' parameter to update " +
                "the handler.", e, "uniqueness_violation");
        }
    }

    /**
     * Combines defaults with request parameters, request values winning and only the first value
     * of a repeated parameter used, then turns the result into ordered KQL clauses plus the parsed
     * limit and offset.
     */
    private Map<String,Object> buildSearchOptions(
        Map<String,String[]> requestParameters, Map<String,String> defaults) 
        throws BadRequestException 
    {
        Map<String,Object> results = new HashMap<String,Object>();
        List<Clause> kqlClauses = new ArrayList<Clause>();
        Integer limit = 100;
        Integer offset = 0;
        List<Expression> searchExpressions = new ArrayList<Expression>();
        Map<String, String> parameters = new HashMap<String, String>();
        // Fallback sort: by name, ascending.
        String direction = "ASC";
        // The only direction values accepted, compared after upper-casing.
        List<String> directions = new ArrayList(Arrays.asList("ASC","DESC"));
        String orderBy = "name";

        // Defaults are copied first, skipping null values, so request parameters written next
        // replace them.
        if (defaults != null) {
            defaults.entrySet().forEach(
                defaultEntry -> {
                    if (defaultEntry.getValue() != null) {
                        parameters.put(defaultEntry.getKey(), defaultEntry.getValue());
                    }
                }
            );
        }
        // Request parameters with no values are skipped; for ?limit=5&limit=9 only "5" is used.
        if (requestParameters != null) {
            requestParameters.entrySet().forEach(
                parameter -> {
                    String[] value = parameter.getValue();
                    if (value != null && value.length > 0) {
                        parameters.put(parameter.getKey(), value[0]);
                    }
                }
            );
        }

        // Validate the direction
        if (parameters.get("direction") != null && 
            directions.contains(parameters.get("direction").toUpperCase())) 
        {
            // Direction is case-insensitive; a value outside ASC and DESC, for example "up",
            // silently keeps ASC.
            direction = parameters.get("direction").toUpperCase();
        }

        // Determine the orderBy
        if (parameters.get("orderBy") != null) {
            orderBy = parameters.get("orderBy");
        }
        // An unknown orderBy falls to the default and sorts by name. For example,
        // orderBy=status&direction=desc adds STATUS.descending.
        switch (orderBy) {
            case "definitionId":
                if ("ASC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskHandler.DEFINITION_ID.ascending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskHandler.DEFINITION_ID.descending));
                }
                break;
            case "status":
                if ("ASC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskHandler.STATUS.ascending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskHandler.STATUS.descending));
                }
                break;
            case "updatedAt":
                if ("ASC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskHandler.UPDATED_AT.ascending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskHandler.UPDATED_AT.descending));
                }
                break;
            default:
                if ("ASC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskHandler.NAME.ascending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskHandler.NAME.descending));
                }
                break;
        }

        // Handle the status parameter
        if (parameters.get("status") != null) {
            // Status must match exactly.
            searchExpressions.add(TaskHandler.STATUS.equalTo(parameters.get("status")));
        }

        // Handle the name parameter
        if (parameters.get("name") != null) {
            // Name is a prefix match, so name=Util finds every handler whose name starts with
            // "Util".
            searchExpressions.add(TaskHandler.NAME.startsWith(parameters.get("name")));
        }

        // If there is at least one search parameter, create a KQL and clause
        if (!searchExpressions.isEmpty()) {
            // When both filters are present they are joined in one AND clause, so a handler must
            // meet both.
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }

        // Update the limit and add it to the KQL
        if (parameters.get("limit") != null) {
            try {
               // Non-numeric text such as "ten", or a number outside int range, becomes a bad
               // request.
               limit = Integer.parseInt(parameters.get("limit"));
            } catch (NumberFormatException e) {
               throw new BadRequestException("The limit parameter must be a " +
                   "positive whole number",e);
            }
        }
        // A limit clause is always added, 100 unless the request or defaults give one.
        kqlClauses.add(Clause.limit(limit));

        // Update the offset and add it to the KQL
        if (parameters.get("offset") != null) {
           try {
               // Parsed the same way as limit; the offset clause below is also always added, 0 by
               // default.
               offset = Integer.parseInt(parameters.get("offset"));
            } catch (NumberFormatException e) {
               throw new BadRequestException("The offset parameter must be a " +
                   "positive whole number",e);
            }
        }
        // Limit and offset are added last, after ordering and filtering.
        kqlClauses.add(Clause.offset(offset));

        // The Integer limit and offset are returned beside the clauses so the caller can echo the
        // values actually used.
        results.put("kqlClauses", kqlClauses);
        results.put("limit", limit);
        results.put("offset", offset);
        return results;
    }
}
