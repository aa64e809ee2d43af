package com.norlelio.task.web;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The war as the program joins it (its web.xml, start listener, filter, servlets and views) in an
 * embedded Jetty 9.4 on a free port, with a fresh data directory, and an HTTP client that keeps
 * its session cookie. One per test class.
 */
public class WebAppServer implements AutoCloseable {
    public final Path dataDirectory;
    public final String base;
    private final Server server;
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public WebAppServer() throws Exception {
        this(server -> { });
    }

    /** The same, with a setup of the Jetty server (e.g. another connector) before it starts. */
    public WebAppServer(Consumer<Server> setup) throws Exception {
        dataDirectory = Files.createTempDirectory("kinetic-task-data");
        // Port 0 lets the OS pick a free port, so the real port is only known after start.
        server = new Server(0);
        // The webapp path is relative, so tests must run with the module folder as the working
        // directory.
        WebAppContext context = new WebAppContext("src/main/webapp", "/kinetic-task");
        context.setInitParameter(TaskApplicationListener.DATA_DIRECTORY, dataDirectory.toString());
        // Container jars matching this pattern are scanned too, so the JSP views find the JSTL and
        // JSP support on the test classpath.
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
            ".*/taglibs-standard-impl-[^/]*\\.jar$|.*/apache-jsp-[^/]*\\.jar$");
        // Classes load from the test classpath first, so the webapp and the test share the same
        // classes.
        context.setParentLoaderPriority(true);
        // Annotation scanning must come before jetty-web.xml handling so that annotated components
        // and container initializers register.
        Configuration.ClassList.setServerDefault(server)
            .addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
        server.setHandler(context);
        setup.accept(server);
        server.start();
        // Jetty starts even when the webapp fails to deploy and only marks it unavailable; this
        // turns that into a failed test.
        if (context.getUnavailableException() != null) { throw new IllegalStateException(context.getUnavailableException()); }
        // Connector 0 is the default one, even when the setup added others.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/kinetic-task";
    }

    /** Sends a request with the kept session; body null for none; headers as name, value pairs. */
    public HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) { request.header(headers[i], headers[i + 1]); }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, headers);
    }

    /** Posts a form (already url-encoded fields, e.g. "login=admin&amp;password=admin"). */
    public HttpResponse<String> postForm(String path, String form) throws Exception {
        return send("POST", path, form, "Content-Type", "application/x-www-form-urlencoded");
    }

    /** Sends JSON with HTTP Basic credentials, as an API client does. */
    public HttpResponse<String> api(String method, String path, String json, String user, String password) throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return json == null ? send(method, path, null, "Authorization", basic)
            : send(method, path, json, "Authorization", basic, "Content-Type", "application/json");
    }

    /** Signs in through the login form as the given user (the session is kept). */
    public HttpResponse<String> login(String user, String password) throws Exception {
        // User and password go in unencoded, so values containing '&', '=', '+' or '%' must
        // already be url-encoded.
        return postForm("/app/login", "login=" + user + "&password=" + password);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
