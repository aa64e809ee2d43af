/*
 * Drives the v1 HTTP API of a started web app server, authenticating as the admin user and
 * asserting status codes and messages. Setup imports one tree, Playground/V1/Waits, whose Start
 * leads to a deferring Wait node. The tests list, archive, restore, clone and move it, run it and
 * settle its deferred task by token, post form data to it, and check error answers. All tests
 * share the one server and the imported tree.
 */
package com.norlelio.task.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.task.web.WebAppServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * API v1 over HTTP against the war: trees are imported, listed, exported, archived, restored,
 * cloned and moved; a tree whose Wait node defers runs, its runs are listed and shown, and its
 * deferred task is updated and completed by token; then the error answers.
 */
public class ApiV1Test {
    /**
     * Base path for v1 routes. call() prefixes each route with it, so the route "" hits the API
     * root.
     */
    static final String V1 = "/app/api/v1";
    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new WebAppServer();
        // A one-day wait keeps the Wait node deferred until a test completes it by token.
        String wait = "<parameter id=\"wait_time\">1</parameter><parameter id=\"time_unit\">Day</parameter>";
        // The import body wraps the taskTree in a tree element giving source, group, type and
        // status. These yield the title "Playground :: V1 :: Waits" echoed in the message.
        String tree = "<tree><sourceName>Playground</sourceName><sourceGroup>V1</sourceGroup><type>Tree</type><status>Active</status>"
            + "<taskTree builder_version=\"\" schema_version=\"1.0\" version=\"\"><name>Waits</name><author/><notes/><lastID>2</lastID><request>"
            + node("start", "system_start_v1", "Start", "", "wait", false) + node("wait", "system_wait_v1", "Wait", wait, "", true)
            + "</request></taskTree></tree>";
        assertEquals("Imported the \"Playground :: V1 :: Waits\" tree.",
            call("POST", "/import-tree", new JSONObject().put("structure", tree).toString(), 200).getString("message"));
    }

    @AfterAll
    static void stop() throws Exception { server.close(); }

    /**
     * Unlike the engine test's helper, deferrable follows defers, and an empty next leaves
     * dependents empty, as for the final Wait node.
     */
    static String node(String id, String definitionId, String name, String parameters, String next, boolean defers) {
        return "<task definition_id=\"" + definitionId + "\" id=\"" + id + "\" name=\"" + name + "\" x=\"0\" y=\"0\"><version>1</version>"
            + "<configured>true</configured><defers>" + defers + "</defers><deferrable>" + defers + "</deferrable><visible>true</visible>"
            + "<parameters>" + parameters + "</parameters><messages/><dependents>"
            + (next.isEmpty() ? "" : "<task label=\"\" type=\"Complete\" value=\"\">" + next + "</task>") + "</dependents></task>";
    }

    static JSONObject call(String method, String route, String json, int status) throws Exception {
        // The status is asserted before parsing, so a failure reports the body. Every body, error
        // answers included, must then parse as a JSON object.
        HttpResponse<String> response = server.api(method, V1 + route, json, "admin", "admin");
        assertEquals(status, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    static String names(JSONObject response) {
        StringBuilder names = new StringBuilder();
        // Builds space-separated source/group/name entries; with no trees the result trims to the
        // empty string.
        for (Object tree : response.getJSONArray("trees")) {
            names.append(((JSONObject) tree).getJSONObject("source").getString("name")).append('/')
                .append(((JSONObject) tree).getString("sourceGroup")).append('/').append(((JSONObject) tree).getString("name")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    void versionAndTrees() throws Exception {
        assertEquals("v1", call("GET", "", null, 200).getString("api"));
        assertEquals("v1", call("GET", "/version", null, 200).getString("api"));
        assertEquals("Playground/V1/Waits", names(call("GET", "/trees?source=Playground&sourceGroup=V1", null, 200)));
        assertTrue(call("GET", "/export-trees?source=Playground&sourceGroup=V1&names=Waits", null, 200)
            .getJSONArray("trees").getJSONObject(0).getString("structure").contains("system_wait_v1"));

        // The same body selects the tree for archive and restore. While archived, the V1 listing
        // is empty.
        String group = "{\"source\":\"Playground\",\"sourceGroup\":\"V1\",\"names\":\"Waits\"}";
        assertEquals("Archived 1 tree.", call("POST", "/archive-trees", group, 200).getString("message"));
        assertEquals("", names(call("GET", "/trees?source=Playground&sourceGroup=V1", null, 200)));
        assertEquals("Restored 1 tree.", call("POST", "/restore-trees", group, 200).getString("message"));

        // Clone copies V1 into a Copies group; move then takes Copies into a Moved group under
        // another source, so Copies ends up empty.
        call("POST", "/clone-trees", "{\"source\":{\"from\":\"Playground\",\"to\":\"Playground\"},"
            + "\"sourceGroup\":{\"from\":\"V1\",\"to\":\"Copies\"},\"names\":[\"Waits\"]}", 200);
        call("POST", "/move-trees", "{\"source\":{\"from\":\"Playground\",\"to\":\"Kinetic Task\"},"
            + "\"sourceGroup\":{\"from\":\"Copies\",\"to\":\"Moved\"}}", 200);
        assertEquals("", names(call("GET", "/trees?source=Playground&sourceGroup=Copies", null, 200)));
        assertEquals("Kinetic Task/Moved/Waits", names(call("GET", "/trees?source=Kinetic%20Task&sourceGroup=Moved", null, 200)));
    }

    @Test
    void runsAndDeferredTasks() throws Exception {
        // The raw request body becomes the run's source data, as the runs listing checks below.
        long id = call("POST", "/run-tree/Playground/V1/Waits", "the data", 200).getJSONObject("run").getLong("id");
        JSONArray tasks = new JSONArray();
        // The server's engine runs in the background, so this checks up to 100 times at 100 ms
        // until both Start and Wait tasks exist.
        for (int i = 0; i < 100 && tasks.length() < 2; i++) {
            Thread.sleep(100);
            tasks = call("GET", "/sources/Playground/runs/" + id + "?include=tasks", null, 200).getJSONObject("run").getJSONArray("tasks");
        }
        // Index 1 is the Wait task, after Start.
        JSONObject wait = tasks.getJSONObject(1);
        assertEquals("Deferred", wait.getString("status"));
        JSONObject runs = call("GET", "/sources/Playground/runs?sourceGroup=V1&tree=Waits", null, 200);
        assertEquals("the data", runs.getJSONArray("runs").getJSONObject(0).getString("sourceData"));

        // Update and complete both take the same body, naming the task by its token, and both are
        // scoped to the Playground source.
        String token = "{\"token\":\"" + wait.getString("token") + "\",\"message\":\"m\",\"results\":{}}";
        assertEquals("Updated the \"Wait\" deferred task.", call("POST", "/update-deferred-task/Playground", token, 200).getString("message"));
        assertEquals("Completed the \"Wait\" deferred task.", call("POST", "/complete-deferred-task/Playground", token, 200).getString("message"));
        String status = "";
        // Waits up to about ten seconds for the completed Wait task to become Closed.
        for (int i = 0; i < 100 && !status.equals("Closed"); i++) {
            Thread.sleep(100);
            status = call("GET", "/sources/Playground/runs/" + id + "?include=tasks", null, 200)
                .getJSONObject("run").getJSONArray("tasks").getJSONObject(1).getString("status");
        }
        assertEquals("Closed", status);
    }

    @Test
    void formPostRunsTree() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        // Runs once with a bare form content type and once with a charset parameter; both must be
        // accepted and parsed.
        for (String contentType : new String[] {"application/x-www-form-urlencoded", "application/x-www-form-urlencoded; charset=UTF-8"}) {
            HttpResponse<String> response = server.send("POST", V1 + "/run-tree/Playground/V1/Waits", "a=1&b=2",
                "Authorization", basic, "Content-Type", contentType);
            assertEquals(200, response.statusCode(), response.body());
            long id = new JSONObject(response.body()).getJSONObject("run").getLong("id");
            String sourceData = call("GET", "/sources/Playground/runs/" + id, null, 200).getJSONObject("run").getString("sourceData");
            // Form fields become JSON source data, each name mapped to an array of its values: a=1
            // gives {"a":["1"]}. Comparing as maps ignores key order.
            assertEquals(new JSONObject("{\"a\":[\"1\"],\"b\":[\"2\"]}").toMap(), new JSONObject(sourceData).toMap());
        }
    }

    @Test
    void errors() throws Exception {
        // Wrong credentials give 401.
        assertEquals(401, server.api("GET", V1 + "/trees?source=Playground&sourceGroup=V1", null, "admin", "wrong").statusCode());
        // Through v2 routes, defines a rule that requires a signed-in identity and attaches it to
        // Playground as an API Access policy. The responses to these setup calls are not checked.
        server.api("POST", "/app/api/v2/policyRules/API%20Access", "{\"name\":\"Signed In\",\"rule\":\"!@identity.nil?\",\"message\":\"Sign in\"}", "admin", "admin");
        server.api("POST", "/app/api/v2/sources/Playground/policyRules", "{\"type\":\"API Access\",\"name\":\"Signed In\"}", "admin", "admin");
        // A request with no credentials is now refused with 403 and the rule's message.
        HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(server.base + V1 + "/trees?source=Playground&sourceGroup=V1")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(403, anonymous.statusCode());
        assertEquals("Sign in", new JSONObject(anonymous.body()).getString("message"));
        // Omitting sourceGroup gives 400, with a message naming the missing parameter.
        assertEquals("Missing parameters: sourceGroup", call("GET", "/trees?source=Playground", null, 400).getString("message"));
        // An unknown run gives 404, with its id in the message.
        assertEquals("Unable to retrieve run #999.", call("GET", "/sources/Playground/runs/999", null, 404).getString("message"));
        call("GET", "/nothing", null, 404);
    }
}
