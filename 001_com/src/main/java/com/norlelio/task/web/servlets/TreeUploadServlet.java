/*
 * Imports tree or routine XML through TreeService, either from a multipart form upload or by
 * downloading a user-supplied http(s) URL into the data directory's work folder and importing that
 * file. Both paths share one gate: with no identity they return a JSON 401 body, and any denial
 * reasons from evaluateKsl on the TREES console produce a 403 error with the reasons joined by
 * newlines. Results go back as a JSON map of messageType, statusCode and message with HTTP status
 * 200, so clients must read statusCode. On success the same map, plus redirectTo, is also stored
 * as session attributes.
 */
package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.models.Tree;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Upload endpoint for the trees console; all work happens inside process and its two private
 * helpers.
 */
public class TreeUploadServlet extends TaskBaseServlet {
    private static final Logger logger = LogManager.getLogger(TreeUploadServlet.class);

    /**
     * The branch is chosen by method and body type. A multipart POST is a file upload, any other
     * POST is taken as a URL upload, and non-POST requests get a 405 description inside a 200 JSON
     * body rather than a real 405 status.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        if (request.isPost()) {
            if (ServletFileUpload.isMultipartContent(request.getServletRequest())) {
                uploadFromFile(request);
            } else {
                uploadFromUrl(request);
            }
        } else {
            Map<String, Object> variables = new LinkedHashMap<String, Object>();
            variables.put("messageType", "error");
            variables.put("statusCode", 405);
            variables.put("message", "Method Not Allowed");
            request.renderText(200, JsonUtils.toJsonString(variables));
        }
    }
    
    /**
     * Checks identity and then console permission before touching the upload. It collects the
     * outcome in one results map and renders that map once at the end, so each failure only has to
     * fill the map.
     */
    private void uploadFromFile(TaskActionRequest request) throws Exception {
        Identity identity = request.getIdentity();
        Map<String, Object> variables = new LinkedHashMap<String, Object>();
        if (identity == null) {
            variables.put("messageType", "error");
            variables.put("statusCode", 401);
            variables.put("message", "Authentication required.");
            request.renderText(200, JsonUtils.toJsonString(variables));
        } else {
            List<String> reasonsForDenial;
            // An empty list means access is granted. Any entry denies the request, and every
            // reason is shown to the user.
            reasonsForDenial = evaluateKsl(Consoles.TREES, request);
            
            if (reasonsForDenial.size() > 0) {
                request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
            } else {
                    
                Map<String,Object> results = new LinkedHashMap<String,Object>();
                // The outer catch covers failures from building TreeService or reading the
                // overwrite field, plus anything the inner catches do not match. Those cases get a
                // plain 400 body with no exceptionType or errors.
                try {
                    TreeService treeService = new TreeService(request);
                    // This needs an exact, case-sensitive match on the field read through
                    // TreeService. "Confirm Overwrite" sets forceOverwrite, while "confirm
                    // overwrite" or a missing field leaves it false.
                    boolean forceOverwrite = "Confirm Overwrite".equals(treeService.getField("overwrite"));
                    Tree tree = null;
                    try {
                        // Imports the multipart field named "content". The message built from the
                        // returned tree reads, for example, "Imported Tree: Intake".
                        tree = treeService.upload("content",forceOverwrite);
                        String message = "Imported "+tree.getType()+(": ")+tree.getTitle();
                        results.put("statusCode", 200);
                        results.put("messageType", "success");
                        results.put("message", message);
                        // A redirectTo request attribute set earlier in the request takes
                        // priority. A blank or missing value falls back to the trees console.
                        String redirectTo = (String)request.getAttribute("redirectTo");
                        if (StringUtils.isBlank(redirectTo)) {
                            redirectTo = "/app/trees";
                        }
                        results.put("redirectTo", redirectTo);
                        // Session attributes are set only on success, so error outcomes reach the
                        // client only through the JSON body.
                        request.setSessionAttributes(results);
                    } catch (TreeService.DuplicateTreeException e) {
                        results.put("messageType", "error");
                        results.put("message", e.getMessage());
                        results.put("exceptionType", "UniquenessViolation");
                        results.put("statusCode", 400);
                    } catch (RecordValidationException e) {
                        results.put("messageType","error");
                        results.put("message", e.getSimpleMessage());
                        results.put("errors",e.getViolations());
                        results.put("statusCode",400);
                    }
                } catch (Exception e) {
                    results.put("messageType", "error");
                    results.put("message", e.getMessage());
                    results.put("statusCode", 400);
                }
                request.renderText(200, JsonUtils.toJsonString(results));
            }
        }
    }
    
    /**
     * Downloads the file named by the "contentUrl" parameter, saves it under <dataDirectory>/work,
     * and imports it. It uses the same identity and TREES permission gate and the same result keys
     * as the file upload.
     */
    @SuppressFBWarnings(value="HTTP_PARAMETER_POLLUTION", justification="The entire URL is controlable by authenticated user input. This is intentional.")
    private void uploadFromUrl(TaskActionRequest request) throws Exception {
        Identity identity = request.getIdentity();
        Map<String, Object> variables = new LinkedHashMap<String, Object>();
        if (identity == null) {
            variables.put("messageType", "error");
            variables.put("statusCode", 401);
            variables.put("message", "Authentication required.");
            request.renderText(200, JsonUtils.toJsonString(variables));
        } else {
            List<String> reasonsForDenial;
            reasonsForDenial = evaluateKsl(Consoles.TREES, request);
            if (reasonsForDenial.size() > 0) {
                request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
            } else {
                Map<String, Object> results = new LinkedHashMap<>();
                // A missing contentUrl throws BadRequestException out of process instead of
                // producing the JSON error body used by the later checks.
                if (request.getParameter("contentUrl") == null) {
                    throw new BadRequestException("The \"contentUrl\" field must be used to identify the URL to the tree/routine xml file.");
                } 
                String url = request.getParameter("contentUrl");
                // Validate that this is a valid URL.
                try {
                    URL validUrl = new URL(url);
                    if (!validUrl.getProtocol().startsWith("http")) {
                        throw new MalformedURLException(url);
                    }
                    logger.info("Uploading tree/routine from URL: "+validUrl.toString());
                } catch (MalformedURLException e) {
                    logger.info("Tried to upload a tree/routine from an invalid URL: "+url);
                    results.put("messageType", "error");
                    results.put("statusCode", 400);
                    results.put("message", "Invalid URL error - "+e.getMessage());
                    request.renderText(200, JsonUtils.toJsonString(results));
                    return;
                }
                
                
                // The fetch is a plain GET with a default client. Any IOException, such as an
                // unknown host or a refused connection, becomes a 400 JSON body, and the method
                // returns without importing.
                CloseableHttpClient proxyHttp = HttpClients.createDefault();
                HttpGet proxyRequest = new HttpGet(url);
                HttpEntity treeEntity;

                try {
                    CloseableHttpResponse proxyResponse = proxyHttp.execute(proxyRequest);
                    treeEntity = proxyResponse.getEntity();
                } catch (IOException e) {
                    logger.info("Error uploading tree/routine from URL: "+e.getMessage());
                    results.put("messageType", "error");
                    results.put("statusCode", 400);
                    results.put("message", e.getMessage());
                    request.renderText(200, JsonUtils.toJsonString(results));
                    return;
                }
                
                String fileName = url.substring(url.lastIndexOf("/")+1);
                String workPath = request.getConfiguration().getDataDirectory()+File.separator+"work";
                // FilenameUtils.getName keeps only the final segment after any / or \ separator.
                File treeFile = new File(workPath, FilenameUtils.getName(fileName));
                // Unlike the multipart path, this reads a plain request parameter and compares
                // without regard to case, so "confirm overwrite" also forces an overwrite.
                boolean forceOverwrite = "Confirm Overwrite".equalsIgnoreCase(request.getParameter("overwrite"));
                
                // writeTo copies the whole downloaded body into the file before TreeService reads
                // it. Opening the file inside the try means a missing work folder falls into the
                // generic catch as a 400.
                try(FileOutputStream os = new FileOutputStream(treeFile)) {
                    treeEntity.writeTo(os);
                    TreeService treeService = new TreeService(request);
                    Tree tree = treeService.upload(treeFile,forceOverwrite);
                    String message = "Imported " + tree.getType() + (": ") + tree.getTitle();
                    logger.info(message + getOriginatorInfo(request));
                    results.put("statusCode", 200);
                    results.put("messageType", "success");
                    results.put("message", message);
                    String redirectTo = (String)request.getAttribute("redirectTo");
                    if (StringUtils.isBlank(redirectTo)) {
                        redirectTo = "/app/trees";
                    }
                    results.put("redirectTo", redirectTo);
                    request.setSessionAttributes(results);
                } catch (TreeService.DuplicateTreeException e) {
                    results.put("messageType", "error");
                    results.put("message", e.getMessage());
                    results.put("exceptionType", "UniquenessViolation");
                    results.put("statusCode", 400);
                } catch (RecordValidationException e) {
                    results.put("messageType","error");
                    results.put("message", e.getSimpleMessage());
                    results.put("errors",e.getViolations());
                    results.put("statusCode",400);
                } catch (Exception e) {
                    results.put("messageType", "error");
                    results.put("statusCode", 400);
                    results.put("message", e.getMessage());
                }
                request.renderText(200, JsonUtils.toJsonString(results));
            }
            
        }
    }

}
