/*
 * STAND-IN, not a Kinetic Core server: a tiny HTTP server that answers the one call that
 * com.norlelio.authentication.kineticcore.KineticCoreIdentityStore makes of a Kinetic Core space,
 * GET <Kinetic Core Space Url>/users/<login id> with HTTP Basic credentials, from its own users:
 *
 *   login id      password         space admin
 *   space-admin   space-admin-pw   yes   (the "Proxy Username/Password (Space Admin)")
 *   jdoe          jdoe-pw          no
 *   asmith        asmith-pw        no
 *
 * Answers: 401 when the credentials are not a user's; 404 when the asked user does not exist;
 * 403 when a user who is not a space admin asks for another user; else 200 {"username":...}.
 *
 * Run with the JDK alone: java stubs/KineticCoreSpace.java [port] (0 or none: a free port). It
 * prints its space URL (http://localhost:<port>) on its first line of output; set that URL as the
 * identity store's "Kinetic Core Space Url" (PUT /app/api/v2/config/identityStore).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

public class KineticCoreSpace {
    private static final Map<String,String> PASSWORDS = Map.of(
        "space-admin", "space-admin-pw", "jdoe", "jdoe-pw", "asmith", "asmith-pw");
    private static final Set<String> SPACE_ADMINS = Set.of("space-admin");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/users/", KineticCoreSpace::user);
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void user(HttpExchange exchange) throws IOException {
        String loginId = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/users/".length()),
            StandardCharsets.UTF_8);
        String caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = !"GET".equals(exchange.getRequestMethod()) ? 405
            : caller == null ? 401
            : !PASSWORDS.containsKey(loginId) ? 404
            : !caller.equals(loginId) && !SPACE_ADMINS.contains(caller) ? 403 : 200;
        byte[] body = (status == 200 ? "{\"username\":\"" + loginId + "\"}" : "{\"status\":" + status + "}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user whose Basic credentials are right, or null. */
    private static String caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return pair.length == 2 && pair[1].equals(PASSWORDS.get(pair[0])) ? pair[0] : null;
    }
}
