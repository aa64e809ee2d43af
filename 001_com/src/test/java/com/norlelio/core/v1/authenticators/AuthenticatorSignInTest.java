/*
 * Starts a WebAppServer whose embedded Jetty gets a Basic-auth security handler with two users of
 * its own and an extra HTTPS connector that asks for client certificates. It then creates jdoe as
 * a local user through API v2, so the identity store knows jdoe but not stranger. Each test sets
 * an authenticator with PUT /config/auth as the configurator and signs out. It then opens the
 * Trees console or the trees API and checks for 200, a 302 to the login page, 401 or 403. keytool
 * builds the server and client key pairs in a temporary directory.
 */
package com.norlelio.core.v1.authenticators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.task.web.WebAppServer;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through the proxy and signature authenticators, configured with PUT /config/auth. The
 * container (the embedded Jetty) authenticates users for the "Remote User" strategy (HTTP Basic,
 * its own users) and asks for client certificates on an HTTPS connector for "X509 Certificate".
 */
public class AuthenticatorSignInTest {
    static WebAppServer server;
    /**
     * Kept so overHttps can read the port the connector was bound to at start.
     */
    static ServerConnector https;
    static Path keys;

    @BeforeAll
    static void start() throws Exception {
        // The keystores must exist before the customizer below runs, because the SslContextFactory
        // is pointed at their files there.
        keys = Files.createTempDirectory("keys");
        keyPair("server", "CN=localhost");
        keyPair("jdoe", "CN=jdoe, O=Example");
        server = new WebAppServer(jetty -> {
            UserStore users = new UserStore();
            // jdoe is known to both the container and the identity store, while stranger is known
            // only to the container. This lets the Remote User case tell a container sign-in apart
            // from membership in the identity store.
            users.addUser("jdoe", Credential.getCredential("jdoe-pw"), new String[0]);
            users.addUser("stranger", Credential.getCredential("stranger-pw"), new String[0]);
            HashLoginService container = new HashLoginService("container");
            container.setUserStore(users);
            ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            security.setAuthenticator(new BasicAuthenticator());
            security.setLoginService(container);
            ((WebAppContext) jetty.getHandler()).setSecurityHandler(security);

            SslContextFactory.Server tls = new SslContextFactory.Server();
            tls.setKeyStorePath(keys.resolve("server.p12").toString());
            tls.setKeyStorePassword("changeit");
            // jdoe's own keystore is the trust store, which lets the connector accept jdoe's
            // self-signed client certificate.
            tls.setTrustStorePath(keys.resolve("jdoe.p12").toString());
            tls.setTrustStorePassword("changeit");
            // "Want" rather than "need" lets a handshake without a certificate finish, so
            // overHttps(null) reaches the application and gets a redirect instead of a TLS
            // failure.
            tls.setWantClientAuth(true);
            HttpConfiguration config = new HttpConfiguration();
            // SecureRequestCustomizer exposes the TLS client certificate on the request, where the
            // X509 Certificate strategy reads it.
            config.addCustomizer(new SecureRequestCustomizer());
            // No port is set, so the connector takes a free one, and 688 reads it with
            // getLocalPort.
            https = new ServerConnector(jetty, tls, new HttpConnectionFactory(config));
            jetty.addConnector(https);
        });
        assertEquals(200, server.api("POST", "/app/api/v2/users", "{\"loginId\":\"jdoe\",\"email\":\"jdoe@example.com\","
            + "\"password\":\"local-pw\",\"groups\":[{\"name\":\"Administrators\"}]}", "admin", "admin").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void proxyStrategiesSignInUsersOfTheIdentityStoreOnly() throws Exception {
        authenticator("ProxyAuthenticator", "\"Authentication Strategy\":\"Http Header\",\"Header Name\":\"X-Login\"");
        // Http Header: with no header, or with a header naming a user unknown to the identity
        // store, the request is sent to login; only jdoe reaches the console.
        assertConsole(302, server.get("/app/trees"));
        assertConsole(302, server.get("/app/trees", "X-Login", "stranger"));
        assertConsole(200, server.get("/app/trees", "X-Login", "jdoe"));

        authenticator("ProxyAuthenticator", "\"Authentication Strategy\":\"Cookie\",\"Cookie Name\":\"LOGIN\"");
        // After the switch to Cookie, the X-Login header that worked above no longer signs anyone
        // in.
        assertConsole(302, server.get("/app/trees", "X-Login", "jdoe"));
        assertConsole(302, server.get("/app/trees", "Cookie", "LOGIN=stranger"));
        assertConsole(200, server.get("/app/trees", "Cookie", "LOGIN=jdoe"));

        authenticator("ProxyAuthenticator", "\"Authentication Strategy\":\"Remote User\"");
        // Remote User: the container gives a remote user only for a correct Basic password, and
        // that user must also be in the identity store.
        assertConsole(302, server.get("/app/trees", "Authorization", basic("jdoe", "wrong")));
        assertConsole(302, server.get("/app/trees", "Authorization", basic("stranger", "stranger-pw")));
        assertConsole(200, server.get("/app/trees", "Authorization", basic("jdoe", "jdoe-pw")));

        authenticator("ProxyAuthenticator", "\"Authentication Strategy\":\"X509 Certificate\"");
        assertConsole(302, overHttps(null));
        assertConsole(200, overHttps("jdoe"));

        // A guest, unknown to the identity store, is signed in (and then refused the console by policy).
        authenticator("ProxyAuthenticator", "\"Authentication Strategy\":\"Http Header\",\"Guest Access Enabled\":\"Yes\"");
        assertConsole(403, server.get("/app/trees", "X-Login", "stranger"));
    }

    @Test
    void signedRequestsSignInTheirUser() throws Exception {
        // The secrets are one comma-separated value; 661 signs with the first one and 655 signs
        // with one not in the list.
        authenticator("SignatureAuthenticator", "\"Secret\":\"old-secret,new-secret\"");
        String trees = "/kinetic-task/app/api/v2/trees";
        // The API answers a missing or bad signature with 401, unlike the console's redirect to
        // login.
        assertEquals(401, server.get("/app/api/v2/trees").statusCode());
        assertEquals(401, server.get("/app/api/v2/trees", "X-Kinetic-User", "jdoe",
            "X-Kinetic-Signature", sign("other-secret", "GET\n" + trees + "\n\njdoe")).statusCode());
        // The content omits the query string that the request carries, so it differs from what the
        // server signs. The signed path is the full URI with the context root, not the path passed
        // to server.get.
        assertEquals(401, server.get("/app/api/v2/trees?limit=1", "X-Kinetic-User", "jdoe",
            "X-Kinetic-Signature", sign("new-secret", "GET\n" + trees + "\n\njdoe")).statusCode());
        // The signature is right, but the user is unknown to the identity store, so the request is
        // still refused.
        assertEquals(401, server.get("/app/api/v2/trees", "X-Kinetic-User", "stranger",
            "X-Kinetic-Signature", sign("new-secret", "GET\n" + trees + "\n\nstranger")).statusCode());
        HttpResponse<String> signed = server.get("/app/api/v2/trees?limit=1", "X-Kinetic-User", "jdoe",
            "X-Kinetic-Signature", sign("old-secret", "GET\n" + trees + "\nlimit=1\njdoe"));
        assertEquals(200, signed.statusCode(), signed.body());
        // The body echoing the limit shows the signed request reached the API with its query
        // intact.
        assertTrue(signed.body().contains("\"limit\":1"), signed.body());
    }

    /** Sets the authenticator through API v2 as the configurator, then signs the configurator out. */
    private static void authenticator(String name, String properties) throws Exception {
        assertEquals(200, server.api("PUT", "/app/api/v2/config/auth", "{\"authenticator\":\"com.norlelio.core.v1.authenticators."
            + name + "\",\"properties\":{" + properties + "}}", "admin", "admin").statusCode());
        // The checks that follow must run without the configurator's sign-in.
        server.get("/app/logout");
    }

    /** 200: the console of a signed-in user; 302: to the login page; 403: signed in but denied. */
    private static void assertConsole(int status, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        // Only a 302 has its Location checked, because status != 302 short-circuits for the other
        // statuses.
        assertTrue(status != 302 || response.headers().firstValue("Location").orElse("").endsWith("/app/login"));
    }

    /** Opens the Trees console over HTTPS with the client certificate of the user, or with none. */
    private static HttpResponse<String> overHttps(String user) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The client trusts the server's self-signed certificate from server.p12, issued for
        // CN=localhost to match the URI host.
        trust.init(keyStore("server"));
        KeyManagerFactory key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        key.init(user == null ? null : keyStore(user), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // With no user, the key managers are null, so jdoe's key is not offered and the console is
        // expected to redirect to login.
        tls.init(user == null ? null : key.getKeyManagers(), trust.getTrustManagers(), null);
        URI uri = URI.create("https://localhost:" + https.getLocalPort() + "/kinetic-task/app/trees");
        return HttpClient.newBuilder().sslContext(tls).build()
            .send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void keyPair(String name, String dn) throws Exception {
        // Every keystore uses the password "changeit", which keyStore and the TLS setup also use.
        // -validity counts days, so these certificates are short-lived. The exit code is asserted
        // so that a keytool failure stops the setup.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", name, "-dname", dn, "-keyalg", "RSA", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keys.resolve(name + ".p12").toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
    }

    private static KeyStore keyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.resolve(name + ".p12").toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }

    private static String basic(String user, String password) {
        // The Basic scheme value is "Basic " plus the Base64 of "user:password" in UTF-8, e.g.
        // basic("jdoe", "jdoe-pw") encodes "jdoe:jdoe-pw".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String secret, String content) throws Exception {
        // This is the same HMAC-SHA256 and Base64 computation as RequestSignerTest.sign, with the
        // content "METHOD\nURI\nQUERY\nUSER".
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
