package com.norlelio.authentication.kineticcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.task.web.WebAppServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in against a Kinetic Core space: the stand-in stubs/KineticCoreSpace.java (its users are
 * listed at its top), run in its own JVM on a free port, set as the identity store's space URL.
 */
public class KineticCoreIdentityStoreTest {
    static WebAppServer server;
    static Process space;
    static String spaceUrl;

    @BeforeAll
    static void start() throws Exception {
        // Runs the space as a single source file with this JVM's own java launcher. The relative
        // path assumes the module directory is the working directory, and the space's stderr shows
        // in the test output.
        space = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "../stubs/KineticCoreSpace.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The space's first stdout line is its URL; readLine blocks until the space prints it.
        spaceUrl = new BufferedReader(new InputStreamReader(space.getInputStream())).readLine();
        server = new WebAppServer();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the space process so it does not outlive the test run.
        space.destroy();
        server.close();
    }

    @Test
    void usersOfTheSpaceSignIn() throws Exception {
        HttpResponse<String> configured = server.api("PUT", "/app/api/v2/config/identityStore",
            "{\"Identity Store\":\"" + KineticCoreIdentityStore.class.getName() + "\",\"properties\":{"
            + "\"Kinetic Core Space Url\":\"" + spaceUrl + "\",\"Proxy Username (Space Admin)\":\"space-admin\","
            + "\"Proxy Password (Space Admin)\":\"space-admin-pw\"}}", "admin", "admin");
        assertEquals(200, configured.statusCode(), configured.body());
        // Signs the configurator out so the logins below start without a session.
        server.get("/app/logout");

        // jdoe with asmith's password is refused and sent back to the login page.
        assertEquals("/kinetic-task/app/login", location(server.login("jdoe", "asmith-pw")));
        assertTrue(server.get("/app/login").body().contains("Invalid login or password."));
        assertEquals("/kinetic-task/app", location(server.login("jdoe", "jdoe-pw")));

        // Users are looked up with the space admin's credentials (here by the proxy authenticator):
        // asmith is signed in and then refused the console by policy.
        assertEquals(200, server.api("PUT", "/app/api/v2/config/auth", "{\"authenticator\":"
            + "\"com.norlelio.core.v1.authenticators.ProxyAuthenticator\",\"properties\":{}}", "admin", "admin").statusCode());
        server.get("/app/logout");
        // A user the space does not know is not signed in and is sent to the login page.
        assertEquals("/kinetic-task/app/login", location(server.get("/app/trees", "X-Login", "nobody")));
        assertEquals(403, server.get("/app/trees", "X-Login", "asmith").statusCode());
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        // Drops scheme and host so absolute and relative Location values compare alike.
        return response.headers().firstValue("Location").orElse("").replaceFirst("^https?://[^/]+", "");
    }
}
