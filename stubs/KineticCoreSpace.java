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
 * It also answers the one call of the engine's system_submission_create_v1 handler:
 * POST <Kinetic Core Space Url>/submissions with a space admin's Basic credentials and a JSON
 * object {"form":...,"values":{...}} stores it in memory and answers 201 {"submission":{"id":"<n>"}},
 * n counting from 1 (401 and 403 as above, 400 when the body is not a JSON object). Each stored
 * submission is printed as a line "submission <n> <body>".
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KineticCoreSpace {
    private static final Map<String,String> PASSWORDS = Map.of(
        "space-admin", "space-admin-pw", "jdoe", "jdoe-pw", "asmith", "asmith-pw");
    private static final Set<String> SPACE_ADMINS = Set.of("space-admin");
    private static final List<String> SUBMISSIONS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/users/", KineticCoreSpace::user);
        server.createContext("/submissions", KineticCoreSpace::submission);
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
        respond(exchange, status, status == 200 ? "{\"username\":\"" + loginId + "\"}" : "{\"status\":" + status + "}");
    }

    private static void submission(HttpExchange exchange) throws IOException {
        String caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        String submission = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = !"POST".equals(exchange.getRequestMethod()) ? 405
            : caller == null ? 401
            : !SPACE_ADMINS.contains(caller) ? 403
            : !submission.startsWith("{") || !submission.endsWith("}") ? 400 : 201;
        int id = 0;
        if (status == 201) {
            synchronized (SUBMISSIONS) {
                SUBMISSIONS.add(submission);
                id = SUBMISSIONS.size();
                System.out.println("submission " + id + " " + submission);
                System.out.flush();
            }
        }
        respond(exchange, status, status == 201 ? "{\"submission\":{\"id\":\"" + id + "\"}}" : "{\"status\":" + status + "}");
    }

    private static void respond(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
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
