/*
 * Lets a user with access to the trees console download one tree or routine as a file. process
 * authenticates and checks access, then on GET /{ID} calls exportTree for a filename and export
 * text. It streams that text as a UTF-8 attachment. exportTree looks up the tree and builds the
 * filename from its source root, optional source group and name, using generateFilename and scrub,
 * plus a timestamp.
 */
package com.norlelio.task.web.servlets;

import com.ibm.icu.text.SimpleDateFormat;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Tree;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TreeDownloadServlet extends TaskBaseServlet {
    private final static Logger logger = LogManager.getLogger(TreeServlet.class);

    @Override
    public void process(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException,
               ResourceNotFoundException
    {
        Identity identity = request.getIdentity();

        // A missing identity starts authentication and ends the request before any tree is read.
        if (identity == null) {
            request.authenticate();
            return;
        }

        // Determine if the current identity should be able to access this
        // console.
        List<String> reasonsForDenial = evaluateKsl(Consoles.TREES, request);

        if (reasonsForDenial.size() > 0) {
            request.renderError(HttpServletResponse.SC_FORBIDDEN,
                    StringUtils.join(reasonsForDenial,"\n"));
        }
        else if (request.routeMatches("GET /{ID}")) {
            Map<String,Object> variables = exportTree(
                    request.getTaskAdapter(),
                    request.getParameters(),
                    request.getRouteParametersMap());

            String filename = (String)variables.get("filename");
            String content = (String)variables.get("content");

            try {
                ServletOutputStream output = request.getServletResponse().getOutputStream();

                // The octet-stream type and the attachment disposition make the browser save the
                // response as a file named after the tree rather than display it.
                request.getServletResponse().setContentType("application/octet-stream");
                request.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");

                // The export text is written as UTF-8 bytes; flushBuffer commits the response once
                // the copy is done.
                InputStream input = new ByteArrayInputStream(content.getBytes("UTF-8"));

                IOUtils.copy(input, output);
                request.getServletResponse().flushBuffer();
            }
            catch (UnsupportedEncodingException e) {
                logger.error("Tree / Routine could not be exported", e);
                throw new BadRequestException("Tree / Routine could not be exported", e);
            }
            catch (IOException e) {
                logger.error("Tree / Routine could not be exported", e);
                throw new BadRequestException("Tree / Routine could not be exported", e);
            }
        }
    }

    public Map<String,Object> exportTree(
            TaskAdapter adapter,
            Map<String,String[]> requestParameters,
            Map<String,String> routeParameters)
            throws AdapterException, ResourceNotFoundException {
        Map<String,Object> results = new LinkedHashMap<String,Object>();

        // A non-numeric route ID throws NumberFormatException; an ID with no tree gives
        // ResourceNotFoundException.
        Long id = Long.valueOf(routeParameters.get("ID"));

        Tree tree = adapter.retrieveTree(Tree.ID.equalTo(id));
        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the tree or routine using id #"+id);
        }

        String filename = null;
        // A blank source group is left out of the name, giving three dotted parts instead of four
        // before the extension.
        if (StringUtils.isNotBlank(tree.getSourceGroup())) {
            filename = generateFilename(
                tree.getSourceRoot().getName(),
                tree.getSourceGroup(),
                tree.getName());
        } else {
            filename = generateFilename(
                tree.getSourceRoot().getName(),
                tree.getName());
        }

        String content = tree.toExportFormat();

        results.put("filename", filename);
        results.put("content", content);

        return results;
    }

    // Generates a filename in the format:
    // <SOURCE ROOT NAME>.<TREE NAME>.yyyyMMddHHmmss.xml
    // or
    // <SOURCE ROOT NAME>.<SOURCE GROUP>.<TREE NAME>.yyyyMMddHHmmss.xml
    // where each segment is scrubbed and its " > " parts are joined with "-".
    private static String generateFilename(final String... segments) {
        StringBuilder result = new StringBuilder();
        for (String segment : segments) {
            if (result.length() != 0) {
                result.append(".");
            }
            // Each segment is split on " > " and its pieces are scrubbed and joined with "-". For
            // example, root "My Root", group "Ops > Daily" and name "Send Mail!" give
            // "My_Root.Ops-Daily.Send_Mail", then the timestamp and ".xml".
            result.append(scrub(segment.split(" > ")));
        }

        result.append(".");
        // The timestamp uses ICU's SimpleDateFormat with the default time zone, so repeat
        // downloads of the same tree get distinct names at one-second resolution.
        result.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        result.append(".xml");
        return result.toString();
    }

    private static String scrub(final String... segments) {
        StringBuilder result = new StringBuilder();
        for (String segment : segments) {
            // The separator depends on the builder already holding text, so a piece that scrubs to
            // nothing adds no "-" before the next one.
            if (result.length() != 0) {
                result.append("-");
            }
            // Spaces become underscores first, then every character other than ASCII letters,
            // digits and underscore is removed, e.g. "a-b c" becomes "ab_c".
            result.append(segment.replaceAll(" ", "_").replaceAll("[^a-zA-Z0-9_]",""));
        }
        return result.toString();
    }
}
