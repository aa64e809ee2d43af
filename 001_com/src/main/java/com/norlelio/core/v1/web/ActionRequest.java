package com.norlelio.core.v1.web;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps one servlet request/response pair with helpers for content negotiation, routing,
 * rendering, and attribute, session and cookie access. An instance caches the last route match and
 * the body text, so it serves a single request.
 */
public class ActionRequest {
    
    
    private static final Logger logger = LogManager.getLogger(ActionRequest.class);
    
    // The following names are special attributes that cause certain context information to reset
    // after a RequestDispatcher executes the forward method.
    public static final String FORWARD_REQUEST_URI_ATTRIBUTE = "javax.servlet.forward.request_uri";
    public static final String FORWARD_CONTEXT_PATH_ATTRIBUTE = "javax.servlet.forward.context_path";
    public static final String FORWARD_SERVLET_PATH_ATTRIBUTE = "javax.servlet.forward.servlet_path";
    public static final String FORWARD_PATH_INFO_ATTRIBUTE = "javax.servlet.forward.path_info";
    public static final String FORWARD_QUERY_STRING_ATTRIBUTE = "javax.servlet.forward.query_string";
    
    // The following names are special attributes that cause certain context information to reset
    // after an include method of a RequestDispatcher executes, and to restore automatically after
    // the included servlet or JSP page returns.
    public static final String INCLUDE_REQUEST_URI_ATTRIBUTE = "javax.servlet.include.request_uri";
    public static final String INCLUDE_CONTEXT_PATH_ATTRIBUTE = "javax.servlet.include.context_path";
    public static final String INCLUDE_SERVLET_PATH_ATTRIBUTE = "javax.servlet.include.servlet_path";
    public static final String INCLUDE_PATH_INFO_ATTRIBUTE = "javax.servlet.include.path_info";
    public static final String INCLUDE_QUERY_STRING_ATTRIBUTE = "javax.servlet.include.query_string";
    
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    
    /**
     * This is the pattern last passed to routeMatches. Together with routeMatches and
     * routeParametersMap it forms a cache that is rebuilt only when a different pattern is given.
     */
    private String routePattern;
    /**
     * Null means the body has not been read yet. Once set, the value is returned as is on every
     * later call.
     */
    private String bodyStringContent = null;
    private Boolean routeMatches = false;
    private final Map<String,String> routeParametersMap = new LinkedHashMap<String,String>();

    public ActionRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }
    
    /**
     * Returns the HttpServletRequest for this request.
     */
    public HttpServletRequest getServletRequest() {
        return this.request;
    }
    
    /**
     * Returns the HttpServletResponse for this request.
     */
    public HttpServletResponse getServletResponse() {
        return this.response;
    }
    
    public Map<String,String> getRouteParametersMap() {
        return this.routeParametersMap;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Methods to examine the HTTP Request.
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Returns whether the request can accept JSON as a response.
     * 
     * @return 
     */
    public boolean acceptsJson() {
        // This is true only when JSON is the earliest of the five recognized types in Accept, not
        // merely when it is listed.
        return StringUtils.containsIgnoreCase(getAcceptPriorityString(), "application/json");
    }
    
    /**
     * Returns whether the request can accept XML as a response.
     * 
     * @return 
     */
    public boolean acceptsXml() {
        return StringUtils.containsIgnoreCase(getAcceptPriorityString(), "application/xml");
    }
    
    /**
     * Private method that is used by acceptsJson and acceptsXml.
     * 
     * @return 
     */
    private String getAcceptPriorityString() {
        // Retrieve the Accept Priority String (defaulting to text/html if the
        // request header was not specified.
        String acceptPriorityString = "text/html";
        // Retrieve the accept header from the HTTP request.
        String accept = this.getHeader("Accept");
        // If the accept has not been set, then assign it the empty string.
        if (accept == null) { accept = ""; }
        // Ensure the accept is in lower case.
        accept = accept.toLowerCase();
        
        // Determine the new priority String based on the accept values.
        SortedMap<Integer, String> acceptPriorityMap = new TreeMap<Integer, String>();
        // Each type is keyed by where it first appears in the header, so the type listed earliest
        // wins and q-values are ignored. Types that are absent all share key -1 and overwrite one
        // another. Example: "application/json, text/html" puts JSON at 0 and HTML at 18, so JSON
        // is chosen.
        acceptPriorityMap.put(accept.indexOf("text/html"), "text/html");
        acceptPriorityMap.put(accept.indexOf("text/plain"), "text/plain");
        acceptPriorityMap.put(accept.indexOf("application/javascript"), "application/javascript");
        acceptPriorityMap.put(accept.indexOf("application/json"), "application/json");
        acceptPriorityMap.put(accept.indexOf("application/xml"), "application/xml");
        // This drops the absent types. If none of the five occurs, the text/html default stands.
        acceptPriorityMap.remove(-1);
        if (!acceptPriorityMap.isEmpty()) { acceptPriorityString = acceptPriorityMap.get(acceptPriorityMap.firstKey()); }
        
        return acceptPriorityString;
    }
    
    /**
     * Returns whether the request qualifies as an Asynchronous JavaScript and 
     * XML (Ajax) call to the Java server be examining the HTTP header 
     * X-Requested-With of the request.
     * 
     * @return 
     */
    public boolean isAjax() {
        // getHeader also takes the value from a "_header[X-Requested-With]" request parameter when
        // the header is missing.
        return "XMLHttpRequest".equals(this.getHeader("X-Requested-With"));
    }
    
    /**
     * Returns whether the actual HTTP Method is DELETE.
     * 
     * @return 
     */
    public boolean isDelete() {
        return "DELETE".equalsIgnoreCase(this.getMethod());
    }
    
    /**
     * Returns whether the actual HTTP Method is GET.
     * 
     * @return 
     */
    public boolean isGet() {
        return "GET".equalsIgnoreCase(this.getMethod());
    }
    
    /**
     * Returns whether the actual HTTP Method is POST.
     * 
     * @return 
     */
    public boolean isPost() {
        return "POST".equalsIgnoreCase(this.getMethod());
    }
    
    /**
     * Returns whether the actual HTTP Method is PUT.
     * 
     * @return 
     */
    public boolean isPut() {
        return "PUT".equalsIgnoreCase(this.getMethod());
    }
    
    public String getMethod() {
        // A non-blank "_method" parameter overrides the real HTTP method. For example, a POST
        // sending _method=DELETE makes isDelete true. The isX checks ignore case.
        return (StringUtils.isNotBlank(request.getParameter("_method")))
            ? request.getParameter("_method")
            : request.getMethod();
    }
    
    /**
     * Returns whether the current request matches the specified route pattern
     * (not including the context path or servlet path).  This allows for route
     * parameters to be embedded in the pattern and subsequently made available
     * during process of the request.  For example, if the specified pattern is
     * /tasks/{taskIds} and the actual route of the request is 
     * /tasks/task1,task2 then the route parameter 'taskIds' will be presented 
     * as having a value of 'task1,task2' and will be available for use while
     * processing the request.
     * 
     * @param routePattern The route parameters pattern to match.
     * @return Whether the current request matches the specified route pattern.
     */
    public boolean routeMatches(String routePattern) {
        // If the pattern is the same as on the previous call, the cached result is returned
        // without matching again. A new pattern first clears the previous route parameters.
        if (!StringUtils.equals(this.routePattern, routePattern)) {
            this.routePattern = routePattern;
            this.routeParametersMap.clear();
            String requestRoute = this.getRoute();

            // Determine if method matters (checking for route patterns specified like: GET /path/to/route)
            Pattern methodPrefixPattern = Pattern.compile("^([^\\/]+) (.*)$");
            // An optional leading method token with no slash, followed by a space, restricts the
            // match, e.g. "GET /tasks/{id}".
            Matcher methodPrefixMatcher = methodPrefixPattern.matcher(routePattern);
            boolean methodMatches = true;
            if (methodPrefixMatcher.matches()) {
                // Reassign the route pattern to not have the method prefix.
                String matchedMethod = methodPrefixMatcher.group(1);
                routePattern = methodPrefixMatcher.group(2);
                // The method is compared case-sensitively against getMethod, so "get /x" never
                // matches a GET. The _method override also applies here.
                methodMatches = StringUtils.equals(matchedMethod, this.getMethod());
            }

            // No route remains after the context and servlet path, so only the pattern "/" can
            // match.
            if (requestRoute == null) {
                this.routeMatches = methodMatches && "/".equals(routePattern);
            } else {
                // Slashes are escaped and each {name} becomes one group of non-slash characters;
                // the rest of the pattern is used as regex syntax. Example: "/tasks/{taskIds}"
                // becomes "\/tasks\/([^\/]+)".
                String routeRegex = routePattern
                    .replaceAll("/", "\\\\/")
                    .replaceAll("\\{.+?\\}", "([^\\/]+)");
                Pattern routeParameterValuePattern = Pattern.compile(routeRegex);
                Matcher routeParameterValueMatcher = routeParameterValuePattern.matcher(requestRoute);
                // matches() requires the whole route to match, so an extra segment or a trailing
                // slash makes it fail.
                this.routeMatches = methodMatches && routeParameterValueMatcher.matches();

                if (this.routeMatches) {
                    Pattern routeParameterNamePattern = Pattern.compile("\\{(.+?)\\}");
                    Matcher routeParameterNameMatcher = routeParameterNamePattern.matcher(routePattern);
                    while (routeParameterNameMatcher.find()) {
                        String parameterName = routeParameterNameMatcher.group(1);
                        // The group index follows the map size, so names in one pattern must be
                        // distinct. A repeated name does not grow the map, and the next name then
                        // reads the same group again. Values come from the raw URI and are decoded
                        // here, with '+' kept literal.
                        String parameterValue = routeParameterValueMatcher.group(routeParametersMap.size() + 1);
                        this.routeParametersMap.put(parameterName, Decoder.decodePathSegment(parameterValue));
                    }
                }
            }
        }
        return this.routeMatches;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Methods to render the response back to the user.
    ////////////////////////////////////////////////////////////////////////////////
    
    public void forward(String path) {
        Long start = System.currentTimeMillis();
        // Checked exceptions from the dispatcher are rethrown unchecked. The timing is logged even
        // when the forward fails.
        try {
            RequestDispatcher dispatcher = request.getRequestDispatcher(path);
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } finally {
            logger.trace("Request forwarded to \"" + path + "\" (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "Usages of this method are for relative paths and do not use any user supplied input.")
    public void redirectTo(String relativeLocation) {
        Long start = System.currentTimeMillis();
        // A missing leading slash is added, then the context path is prefixed: "tasks" under
        // context "/app" redirects to "/app/tasks".
        if (!(relativeLocation.startsWith("/"))) {
            relativeLocation = "/" + relativeLocation;
        }
        try {
            response.sendRedirect(request.getContextPath() + relativeLocation);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            logger.trace("Request redirected to \"" + relativeLocation + "\" (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderJson(Object object) {
        // The object is serialized with json-simple. A null response code keeps whatever status is
        // already set.
        renderJson(null, JSONValue.toJSONString(object));
    }
    
    /**
     * A String argument resolves to the String overload below and is written unchanged. By
     * contrast, renderJson(Object) quotes a String as a JSON string value.
     */
    public void renderJson(Integer responseCode, Object object) {
        renderJson(responseCode, JSONValue.toJSONString(object));
    }
    
    public void renderJson(Integer responseCode, String jsonString) {
        Long start = System.currentTimeMillis();
        try {
            // Status, character encoding and headers must be set before getWriter. An encoding set
            // after the writer is obtained has no effect.
            if (responseCode != null) { response.setStatus(responseCode); }
            // Ensure that the response is not cached and set the character encoding.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            // Render the JSON response.
            PrintWriter out = response.getWriter();
            // println appends a line separator. flushBuffer commits the response, so later status
            // or header changes are ignored.
            out.println(jsonString);
            response.flushBuffer();
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the JSON response.", e);
        } finally {
            logger.trace("Rendered JSON (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderJsp(String path) {
        Long start = System.currentTimeMillis();
        try {
            // This exposes the requested path to the forwarded page under "kd-target-jsp". Unlike
            // the other render methods, no content type is set.
            request.setAttribute("kd-target-jsp", path);
            // Ensure that the response is not cached and set the character encoding.
            response.setCharacterEncoding("UTF-8");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            // Render the JSP response.
            RequestDispatcher dispatcher = request.getRequestDispatcher(path);
            dispatcher.forward(request, response);
        } catch (ServletException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the specified JSP: " + path, e);
        } finally {
            logger.trace("Rendered JSP \"" + path + "\" (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderText(String text) {
        renderText(null, text);
    }
    
    public void renderText(Integer responseCode, String text) {
        Long start = System.currentTimeMillis();
        try {
            // The same ordering rules as renderJson apply. A null response code keeps the current
            // status.
            if (responseCode != null) { response.setStatus(responseCode); }
            // Ensure that the response is not cached and set the character encoding.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            // Render the plain text response.
            PrintWriter out = response.getWriter();
            out.println(text);
            response.flushBuffer();
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the plain text response.", e);
        } finally {
            logger.trace("Rendered Plain Text (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    public void renderXml(Document document) {
        renderXml(null, document);
    }
    
    public void renderXml(Integer responseCode, Document document) {
        renderXml(responseCode, XmlUtils.toString(document));
    }
    
    public void renderXml(String xmlString) {
        renderXml(null, xmlString);
    }
    
    public void renderXml(Integer responseCode, String xmlString) {
        Long start = System.currentTimeMillis();
        try {
            // The same ordering rules as renderJson apply. A null response code keeps the current
            // status.
            if (responseCode != null) { response.setStatus(responseCode); }
            // Ensure that the response is not cached and set the character encoding.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/xml");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            // Render the XML response.
            PrintWriter out = response.getWriter();
            out.println(xmlString);
            response.flushBuffer();
        } catch (IOException e) {
            throw new RuntimeException("Unable to render the XML response.", e);
        } finally {
            logger.trace("Rendered XML (" + (System.currentTimeMillis() - start) + "ms).");
        }
    }
    
    /**
     * The status is set before branching, and setHeader strips CR and LF from the message. JSON is
     * used only when it is the client's earliest accepted type, then XML. Otherwise sendError
     * hands off to the container's error handling, with the exception in the "error" attribute.
     */
    public void renderError(int code, Exception exception) {
        // Set the response code and the error message headers.
        response.setStatus(code);
        this.setHeader("X-Error-Message", exception.getMessage());
        // If the client's accept qualifies them for a json response, then render JSON.
        if (this.acceptsJson()) {
            // Build the JSON result.
            Map<String,String> result = new LinkedHashMap<String,String>();
            result.put("message", exception.getMessage());
            this.renderJson(result);
        } else if (this.acceptsXml()) {
            Document result = XmlUtils.newDocument();
            Element message = result.createElement("message");
            message.setTextContent(exception.getMessage());
            result.appendChild(message);
            this.renderXml(result);
        } else {
            request.setAttribute("error", exception);
            try {
                // sendError commits the response and throws IllegalStateException if it is already
                // committed.
                response.sendError(code);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * This behaves like renderError(int, Exception). For the non-JSON, non-XML path, the message
     * is wrapped in a new Exception for the "error" attribute.
     */
    public void renderError(int code, String message) {
        // Set the response code and the error message headers.
        response.setStatus(code);
        this.setHeader("X-Error-Message", message);
        // If the client's accept qualifies them for a json response, then render JSON.
        if (this.acceptsJson()) {
            // Build the JSON result.
            Map<String,String> result = new LinkedHashMap<String,String>();
            result.put("message", message);
            this.renderJson(result);
        } else if (this.acceptsXml()) {
            Document result = XmlUtils.newDocument();
            Element messageElement = result.createElement("message");
            messageElement.setTextContent(message);
            result.appendChild(messageElement);
            this.renderXml(result);
        } else {
            request.setAttribute("error", new Exception(message));
            try {
                response.sendError(code);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    // Methods to manipulate the Request Attributes.
    ////////////////////////////////////////////////////////////////////////////////
    
    public Object getAttribute(String name) {
        return request.getAttribute(name);
    }
    
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }
    
    public void setAttributes(Map<String,Object> attributes) {
        // Under the Servlet API, a null value has the same effect as removing the attribute.
        for (Map.Entry<String,Object> entry : attributes.entrySet()) {
            request.setAttribute(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Load the specified attributes from the session into the RequestScope.
     * The attribute names that are provided will be used when retrieving them
     * from the session and once copied to the RequestScope will still be 
     * accessible by the same name.  The attributes will be removed from the 
     * session once they are copied to the request.
     * 
     * If the specified attribute name does not exist it will still be present 
     * in the RequestScope (like a flash attribute), but will have a value of null.
     * 
     * @param names The names of the attributes to load into the RequestScope
     */
    public void loadAttributesFromSession(String... names) {
        // No session is created here; without one, nothing is copied. Each name is removed from
        // the session after copying, so a second call finds null.
        HttpSession session = request.getSession(false);
        if (session != null) {
            for (String name : names) {
                Object value = session.getAttribute(name);
                request.setAttribute(name, value);
                session.removeAttribute(name);
            }
        }
    }
    
    
    /**
     * Returns the UTF-8 bytes of the request body content.
     * 
     * @return The raw body content bytes (UTF-8 encoded).
     */
    public byte[] getBodyContent() {
        byte[] result = null;
        try {
            // The bytes are re-encoded as UTF-8 from the decoded body string, whatever encoding
            // the request used.
            result = getBodyStringContent().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: UTF-8", e);
        }
        return result;
    }
    
    /**
     * Returns the parsed JSON from the request body.
     * 
     * @return The parsed JSON from the request body.
     * @throws ParseException 
     */
    public LinkedHashMap<String,Object> getBodyJsonContent() throws ParseException {
        return JsonUtils.parse(getBodyStringContent());
    }
    
    /**
     * Returns the body content of the request as a String.
     * 
     * @return The raw body content.
     */
    public String getBodyStringContent() {
        // The body is cached on first read because the request reader can be consumed only once.
        if (this.bodyStringContent == null) {
            // If the body content is available via the "_body" parameter, then that will be returned.
            if (request.getParameter("_body") != null ) {
                bodyStringContent = request.getParameter("_body");
            } 
            // Otherwise, the body content will be read from the reader.
            else {
                try {
                    // The body is decoded with the request's character encoding through getReader.
                    this.bodyStringContent = IOUtils.toString(request.getReader());
                } catch (IOException e) {
                    throw new RuntimeException("Unable to read request body.", e);
                } catch (IllegalStateException e) {
                    // The container has read the body to parse a form's parameters.
                    this.bodyStringContent = "";
                }
            }
        }
        return this.bodyStringContent;
    }
    
    /**
     * Parses parts of the current request using Apache Commons FileUpload which 
     * is stored as a Map which associates the part's field name with the {@link FileItem}.
     * 
     * @return The file items and their field names associated with the parts of
     *      the request.
     * @throws FileUploadException 
     */
    public Map<String,FileItem> getMultipartFormData() throws FileUploadException {
        LinkedHashMap<String,FileItem> result = new LinkedHashMap<String,FileItem>();
        
        // Create a factory for disk-based file items.
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        // Create a new file upload handler.
        ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
        
        // Parse the request.
        List<FileItem> fileItems = servletFileUpload.parseRequest(getServletRequest());
        // Parts sharing a field name overwrite each other; the last item is kept at the key's
        // first position. The body must not have been read before parsing.
        for (FileItem item : fileItems) {
            result.put(item.getFieldName(), item);
        }
        
        return result;
    }
    
    public String getCookieValue(String cookieName) {
        String result = null;
        // getCookies returns null when no cookies are sent. The first cookie with the name wins,
        // and the result is null if none matches.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    result = cookie.getValue();
                    break;
                }
            }
        }
        return result;
    }
    
    public void setCookieValue(String cookieName, String cookieValue) {
        // CR and LF are stripped from the value. A max age of Integer.MAX_VALUE seconds is about
        // 68 years. The path scopes the cookie to this context.
        Cookie cookie = new Cookie(cookieName, cookieValue.replaceAll("[\\r\\n]", ""));
        cookie.setPath(request.getContextPath());
        cookie.setMaxAge(Integer.MAX_VALUE);
        response.addCookie(cookie);
    }
    
    /**
     * Returns the URI of the requested HTTP resource with the contents of the 
     * context path removed.  This is calculated from the request 
     * getRequestURI.  If the original request contained a query string, it
     * will be included in the result as well, separated by '?'.
     * 
     * @return The context relative URI of the requested HTTP resource, including
     *      query string parameters.
     */
    public String getContextRelativeUri() {
        // Retrieve the URI and remove the context path piece, then append the
        // query string if there is one
        String result = request.getRequestURI().substring(request.getContextPath().length());
        // Example: URI "/app/tasks/1", context "/app" and query "a=b" give "/tasks/1?a=b". The URI
        // part stays percent-encoded.
        if (request.getQueryString() != null) {
            result = result + "?" + request.getQueryString();
        }
        return result;
    }
    
    public String getHeader(String name) {
        String result = request.getHeader(name);
        // A real header always wins. Only when it is missing is the "_header[Name]" parameter
        // used, e.g. _header[Accept]=application/json.
        if (result == null) {
            result = request.getParameter("_header[" + name + "]");
        }
        return result;
    }
    
    public void setHeader(String name, String value) {
        if (value == null) { response.setHeader(name, null); }
        else { response.setHeader(name, value.replaceAll("[\\r\\n]", "")); }
    }
    
    public String getParameter(String name) {
        return request.getParameter(name);
    }
    
    public Map<String,String[]> getParameters() {
        return request.getParameterMap();
    }
    
    public List<String> getParameters(String name) {
        String[] values = request.getParameterValues(name);
        // This always returns a new mutable list, which is empty when the parameter is absent.
        return (values == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
    }
    
    /**
     * First attempts to get the remote address through the X-Forwarded-For 
     * header and if it isn't present will get it from the remote address on the
     * request.
     * 
     * @return 
     */
    public String getRemoteAddress() {
        String remoteAddress =  request.getRemoteAddr();
        
        String result = remoteAddress;
        // The value is taken as sent, including through the "_header[X-Forwarded-For]" parameter
        // fallback.
        String xForwardedFor = this.getHeader("X-Forwarded-For");
        if (xForwardedFor != null) {
            String[] forwards = xForwardedFor.split(", ");
            result = forwards[0];
        }
        
        return result;
    }
    
    public String getRequestUri() {
        return getServletRequest().getRequestURI();
    }
    
    public String getRoute() {
        String result = null;
        String servletPath = getServletPath();
        int requestUriLength = request.getRequestURI().length();
        int contextPathLength = request.getContextPath().length();
        int servletPathLength = servletPath.length();
        
        // The route is the raw URI after the context and servlet path, or null when nothing
        // remains. Example: URI "/ctx/api/tasks/1", context "/ctx" and servlet path "/api" give
        // "/tasks/1", still percent-encoded.
        if (requestUriLength > contextPathLength + servletPathLength) {
            result = request.getRequestURI().substring(contextPathLength + servletPathLength);
        }
        
        return result;
    }
    
    public String getRouteParameter(String name) {
        return this.routeParametersMap.get(name);
    }
    
    public HttpSession getSession() {
        // This creates a session if none exists.
        return request.getSession();
    }
    
    public Object getSessionAttribute(String name) {
        Object result = null;
        // This never creates a session.
        HttpSession session = request.getSession(false);
        if (session != null) {
            result = session.getAttribute(name);
        }
        return result;
    }
     
    public Map<String,Object> getSessionAttributes() {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        HttpSession session = request.getSession(false);
        if (session != null) {
            Enumeration<String> attributeNames = session.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                String name = attributeNames.nextElement();
                results.put(name, session.getAttribute(name));
            }
        }
        return results;
    }
    
    public Object removeSessionAttribute(String name) {
        Object result = null;
        HttpSession session = request.getSession(false);
        if (session != null) {
            result = session.getAttribute(name);
            session.removeAttribute(name);
        }
        return result;
    }
    
    public void setSessionAttribute(String name, Object value) {
        // This creates a session if none exists.
        HttpSession session = request.getSession();
        session.setAttribute(name, value);
    }
    
    public void setSessionAttributes(Map<String,Object> attributes) {
        HttpSession session = request.getSession();
        for (Map.Entry<String,Object> entry : attributes.entrySet()) {
            session.setAttribute(entry.getKey(), entry.getValue());
        }
    }
    
    public String getServletPath() {
        String servletPath = request.getServletPath();
        
        // An empty servlet path falls back to path info, which getRoute then counts as already
        // consumed.
        if (servletPath == null || servletPath.length() == 0) {
            servletPath = request.getPathInfo();
        }
        
        return servletPath;
    }
    
    public int getStatus() {
        return this.getServletResponse().getStatus();
    }
    
    public void setStatus(int status) {
        this.getServletResponse().setStatus(status);
    }

}
