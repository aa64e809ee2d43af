/*
 * Loads the application onto a temporary data directory before any test runs, and unloads it after
 * all tests. The first test reads the adapter.properties that the load wrote, creates a local user
 * through a TaskActionRequest, reloads the application, and checks that the file is unchanged and
 * that the user can sign in. The servlet session and request objects are built by proxy over maps,
 * so a session attribute set once is read back by later calls. The second test reads whichever
 * configuration is current, so it passes before or after the reload.
 */
package com.norlelio.task.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.config.PropertyManager;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.User;
import com.norlelio.task.web.TaskActionRequest;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start of the application on an empty data directory (trial H2 database),
 * its restart on the written adapter.properties, and sign-in.
 */
class ConfigurationManagerTest {
    /**
     * Because the field is static, one directory is shared by both tests and by the reload in the
     * first one.
     */
    @TempDir
    static Path dataDirectory;
    /**
     * The same instance is passed to both loads and is used to decrypt the written password, so
     * both sides use one key.
     */
    static final StringEncrypter ENCRYPTER = new StringEncrypter("test key");

    @BeforeAll
    static void firstBoot() throws Exception {
        // The config folder is made first because the load is expected to write adapter.properties
        // into it, and the test later reads it from there.
        Files.createDirectories(dataDirectory.resolve("config"));
        ConfigurationManager.loadApplication(dataDirectory.toString(), ENCRYPTER);
    }

    @AfterAll
    static void shutDown() {
        // This runs once, after all tests, so the application stays loaded across both tests.
        ConfigurationManager.unloadApplication(false);
    }

    @Test
    void firstBootWritesTheTrialDatabaseSettingsAndARestartReusesThemWithItsUsers() throws Exception {
        Path adapterProperties = dataDirectory.resolve("config/adapter.properties");
        Map<String,String> properties = PropertyManager.loadProperties(adapterProperties.toString());
        assertEquals("org.h2.Driver", properties.get("hibernate.connection.driver_class"));
        assertTrue(properties.get("hibernate.connection.url").startsWith("jdbc:h2:" + dataDirectory.resolve("db")));
        // The decrypted value is discarded; the line only checks that the stored password decrypts
        // with ENCRYPTER, because an exception fails the test.
        ENCRYPTER.decrypt(properties.get("hibernate.connection.password"));
        // The raw text is kept so it can be compared after the restart, which shows that the
        // restart did not rewrite the file.
        String written = new String(Files.readAllBytes(adapterProperties));

        // A local user created through the user service of a request...
        Configuration configuration = ConfigurationManager.getConfiguration();
        // The empty map holds the session's attributes, for example setAttribute(name, value)
        // followed by getAttribute(name).
        HttpSession session = proxy(HttpSession.class, new HashMap<>());
        session.setAttribute(TaskActionRequest.IDENTITY_ATTRIBUTE, configuration.getConfiguratorIdentity());
        TaskActionRequest request = new TaskActionRequest(request(session, "", ""), null, configuration);
        User user = new User();
        user.setLoginId("jane");
        user.setPassword("secret");
        request.getUserService().create(user);
        // The adapter session is cleared before the application is loaded again below.
        request.getTaskAdapter().clearSession();

        // ...is still there after a restart, which reuses the settings and the database...
        ConfigurationManager.loadApplication(dataDirectory.toString(), ENCRYPTER);
        // The configuration is fetched again after the reload rather than keeping the reference
        // from before it.
        configuration = ConfigurationManager.getConfiguration();
        assertEquals(written, new String(Files.readAllBytes(adapterProperties)));
        assertEquals(0, configuration.getSchemaComparison());

        // ...and signs in through the default (login) authenticator and local identity store.
        Identity identity = configuration.getAuthenticator().authenticate(request(session, "jane", "secret"));
        assertEquals("jane", identity.getId());
        // A wrong password yields null rather than an exception.
        assertNull(configuration.getAuthenticator().authenticate(request(session, "jane", "wrong")));
    }

    @Test
    void configuratorSignsInWithTheDefaultCredentialsOnly() {
        Configuration configuration = ConfigurationManager.getConfiguration();
        assertNotNull(configuration.getIntegratedIdentity("admin", "admin"));
        assertNull(configuration.getIntegratedIdentity("admin", "wrong"));
    }

    /**
     * Only the no-argument getSession() returns the given session; getSession(true) would look up
     * "getSession:true", which is absent, and so return null.
     */
    private static HttpServletRequest request(HttpSession session, String login, String password) {
        Map<String,Object> values = new HashMap<>();
        values.put("getSession", session);
        values.put("getParameter:login", login);
        values.put("getParameter:password", password);
        return proxy(HttpServletRequest.class, values);
    }

    /**
     * A stand-in for a servlet interface: getX(name)/setX(name, value) read and
     * write the map, other calls return the value mapped to the method name.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String,Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (object, method, args) -> {
            String name = method.getName();
            // A two-argument setter stores its value under the matching getter and first argument,
            // for example setAttribute("x", v) is stored as "getAttribute:x".
            if (name.startsWith("set") && args != null && args.length == 2) {
                values.put("get" + name.substring(3) + ":" + args[0], args[1]);
                return null;
            }
            // A one-argument call looks up "name:arg", for example getParameter("login") looks up
            // "getParameter:login". Any other call looks up the bare method name.
            Object value = values.get(args != null && args.length == 1 ? name + ":" + args[0] : name);
            // A proxy returning null for a primitive return type would throw NullPointerException,
            // so a missing value becomes false for boolean and Integer 0 otherwise.
            if (value == null && method.getReturnType().isPrimitive()) {
                value = method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
            }
            return value;
        });
    }
}
