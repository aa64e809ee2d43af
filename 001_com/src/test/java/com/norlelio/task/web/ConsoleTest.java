/*
 * Runs the console pages against one embedded WebAppServer that is started before all tests and
 * closed after them. Its sign-in state carries between tests, so each test that needs the admin
 * signs in first. location turns a redirect into a path below the host, find returns the first
 * group of a pattern or fails with the text, and poll repeats a page fetch until the engine has
 * written the expected output. The XHR headers make the server treat a request as AJAX, which
 * changes a denied request from a redirect to 401.
 */
package com.norlelio.task.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console jobs, from the login page on, against the war in an embedded Jetty. */
public class ConsoleTest {
    static WebAppServer server;
    /**
     * These are header name, value pairs passed as the trailing arguments of server.get.
     */
    static final String[] XHR = {"X-Requested-With", "XMLHttpRequest", "Accept", "application/json"};

    @BeforeAll
    static void start() throws Exception { server = new WebAppServer(); }

    @AfterAll
    static void stop() throws Exception { server.close(); }

    @Test
    void usersLogInAndOut() throws Exception {
        // After a wrong password, the login page shows the error on the next visit.
        server.login("admin", "wrong");
        assertTrue(server.get("/app/login").body().contains("Invalid login or password."));
        assertEquals("/kinetic-task/app", location(server.login("admin", "admin")));
        assertEquals("/kinetic-task/app/dashboard", location(server.get("/app")));
        // The user joe is created through the API, which takes the admin credentials with the
        // call.
        assertEquals(200, server.api("POST", "/app/api/v2/users", "{\"loginId\":\"joe\",\"password\":\"secret\"}", "admin", "admin").statusCode());

        assertEquals("/kinetic-task/app/login", location(server.get("/app/logout")));
        // A signed-out AJAX request is refused with 401, while the plain page request below is
        // redirected to login.
        assertEquals(401, server.get("/app/runs", XHR).statusCode());
        assertEquals("/kinetic-task/app/login", location(server.get("/app/trees")));
        // Signing in returns joe to /app/trees, the page he was last sent away from.
        assertEquals("/kinetic-task/app/trees", location(server.login("joe", "secret")));
        HttpResponse<String> denied = server.get("/app/trees");
        assertEquals(403, denied.statusCode());
        assertTrue(denied.body().contains("Must be a member of the Administrators group"));
        assertEquals(200, server.get("/app/dashboard").statusCode());
        // The installer needs the configurator, so joe is sent to login, which then explains why;
        // the admin's login returns to the installer.
        assertEquals("/kinetic-task/app/login", location(server.get("/app/installer/welcome")));
        assertTrue(server.get("/app/login").body().contains("Only the Configurator User has access to this page."));
        assertEquals("/kinetic-task/app/installer/welcome", location(server.login("admin", "admin")));
        // Logging out leaves the shared server signed out for the next test.
        server.get("/app/logout");
    }

    @Test
    void everyConsolePageRenders() throws Exception {
        server.login("admin", "admin");
        for (Console console : Consoles.getConsoles()) {
            // The API v2 console is skipped because it is not an HTML page.
            if (console == Consoles.APIV2) { continue; }
            HttpResponse<String> page = server.get(console.getPath());
            // One redirect is followed. The context path is cut from the Location header because
            // server.get takes paths below it.
            if (page.statusCode() == 302) { page = server.get(location(page).substring("/kinetic-task".length())); }
            assertEquals(200, page.statusCode(), console.getName());
            assertTrue(page.body().contains("</html>"), console.getName());
            // Every fragment that a page loads through a data-load attribute must also answer 200
            // to an AJAX request.
            Matcher load = Pattern.compile("data-load=\"/kinetic-task([^\"]+)\"").matcher(page.body());
            while (load.find()) { assertEquals(200, server.get(load.group(1), XHR).statusCode(), load.group(1)); }
        }
        assertEquals(404, server.get("/app/trees/1/nope").statusCode());
    }

    @Test
    void treeFileImportedOpenedAndRun() throws Exception {
        server.login("admin", "admin");
        // The first argument fills defers and, through %1$s, deferrable and visible; the next two
        // ordinary %s fill parameters and dependents. For example, format(node, false, "",
        // connector) gives false three times, no parameters and one dependent.
        String node = "<version>1</version><configured>true</configured><defers>%s</defers><deferrable>%1$s</deferrable>"
            + "<visible>%1$s</visible><parameters>%s</parameters><messages/><dependents>%s</dependents></task>";
        // The tree has a start node that completes into wait_1, which waits one second, so a run
        // should finish on its own.
        String tree = "<tree schema_version=\"1.0\"><sourceName>Playground</sourceName><sourceGroup>Tests</sourceGroup><type>Tree</type>"
            + "<status>Active</status><taskTree builder_version=\"\" schema_version=\"1.0\" version=\"\"><name>Imported</name><author/>"
            + "<notes/><lastID>1</lastID><request><task definition_id=\"system_start_v1\" id=\"start\" name=\"Start\" x=\"0\" y=\"0\">"
            + String.format(node, false, "", "<task label=\"\" type=\"Complete\" value=\"\">wait_1</task>")
            + "<task definition_id=\"system_wait_v1\" id=\"wait_1\" name=\"Wait\" x=\"0\" y=\"90\">"
            + String.format(node, true, "<parameter id=\"wait_time\" label=\"Wait Time\" required=\"true\" tooltip=\"\">1</parameter>"
                + "<parameter id=\"time_unit\" label=\"Time Unit\" required=\"true\" tooltip=\"\">Second</parameter>", "")
            + "</request></taskTree></tree>";
        // The multipart body is built by hand with boundary B and CRLF line ends, and holds one
        // file part named content.
        String multipart = "--B\r\nContent-Disposition: form-data; name=\"content\"; filename=\"tree.xml\"\r\n"
            + "Content-Type: text/xml\r\n\r\n" + tree + "\r\n--B--\r\n";
        assertTrue(server.send("POST", "/app/tree-upload", multipart, "Content-Type", "multipart/form-data; boundary=B").body()
            .contains("Imported Tree: Playground :: Tests :: Imported"));

        // The tree id is read from the JSON list, filtered by name.
        String id = find("\"id\":(\\d+),\"name\":\"Imported\"", server.get("/app/trees?treeName=Imported", XHR).body());
        assertTrue(server.get("/app/trees/" + id).body().contains("Playground :: Tests :: Imported"));
        assertTrue(server.get("/app/trees/" + id + "/builder").body().contains("wait_1"));
        HttpResponse<String> export = server.get("/app/trees/" + id + "/export");
        // The download name begins with source, group and tree name joined by dots.
        assertTrue(export.headers().firstValue("Content-Disposition").get().startsWith("attachment;filename=\"Playground.Tests.Imported."));
        assertTrue(export.body().contains("<name>Imported</name>"));

        // The run number is read from the confirmation text.
        String run = find("Initiated run #(\\d+) ", server.postForm("/app/trees/" + id + "/run", "sourceData=data").body());
        // The status line is awaited because the engine completes the run in the background.
        poll("/app/runs/" + run, "Status (Completed)");
        find("Wait wait_1</td>\\s*<td>\\d+</td><td>(Closed)", server.get("/app/runs/" + run + "/tasks").body());
    }

    @Test
    void routineEditFormPostedBack() throws Exception {
        server.login("admin", "admin");
        String routine = new JSONObject().put("type", "Global Routine").put("name", "Two Inputs").put("definitionId", "routine_two")
            .put("status", "Active").put("categories", new JSONArray())
            .put("inputs", new JSONArray().put("<parameter id=\"a\"/>").put("<parameter id=\"b\"/>"))
            .put("outputs", new JSONArray().put("<result name=\"x\"/>").put("<result name=\"y\"/>")).toString();
        // The created routine's id is read from the builder path in redirectTo.
        String id = find("/app/routines/(\\d+)/builder", new JSONObject(
            server.send("POST", "/app/routines/global", routine, "Content-Type", "application/json").body()).getString("redirectTo"));

        // The edit form as the browser reads it: each textarea line is an input or output.
        String form = server.get("/app/routines/" + id + "/edit").body();
        JSONObject posted = new JSONObject(routine);
        for (String field : new String[] {"inputs", "outputs"}) {
            // With (?s) the pattern matches across lines, and the lazy .*? stops at the first "'>"
            // after the field name. The textarea text is HTML-unescaped because the page escapes
            // the markup it holds.
            String text = StringEscapeUtils.unescapeHtml4(find("(?s)name=\"" + field + "\".*?'>([^<]*)</textarea>", form));
            // trim drops a leading or trailing newline, so the split yields no empty entry.
            posted.put(field, new JSONArray(text.trim().split("\n")));
            assertEquals(2, posted.getJSONArray(field).length(), text);
        }
        HttpResponse<String> saved = server.send("POST", "/app/routines/" + id, posted.toString(), "Content-Type", "application/json");
        assertEquals(200, saved.statusCode(), saved.body());
        // A successful save redirects to the routine's own page.
        assertEquals("/app/routines/" + id, new JSONObject(saved.body()).getString("redirectTo"));
    }

    @Test
    void logsDownloaded() throws Exception {
        server.login("admin", "admin");
        assertTrue(server.get("/app/logs").body().contains("/app/logs?log=application"));
        HttpResponse<String> log = server.get("/app/logs?log=application");
        // The application log must hold the engine's load message written at startup.
        assertTrue(log.body().contains("Loaded the Kinetic Task Engine"));
        HttpResponse<String> all = server.get("/app/logs/download");
        assertEquals("application/zip", all.headers().firstValue("Content-Type").get());
        // A zip file begins with the bytes "PK".
        assertTrue(all.body().startsWith("PK"));
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").map(url -> url.replaceFirst("^https?://[^/]+", "")).orElse(null);
    }

    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The failure message includes the whole text, so a missed pattern shows the page.
        assertTrue(matcher.find(), regex + " in " + text);
        return matcher.group(1);
    }

    /** Reloads a page until the engine has written what the pattern finds (30 seconds at most). */
    private static String poll(String path, String regex) throws Exception {
        // There are at most 60 tries with 500 ms sleeps between them, which gives the 30 seconds.
        for (int i = 0; i < 60; i++) {
            Matcher matcher = Pattern.compile(regex).matcher(server.get(path).body());
            if (matcher.find()) { return matcher.group(1); }
            Thread.sleep(500);
        }
        // The last try goes through find, so a timeout fails with the page text in the message.
        return find(regex, server.get(path).body());
    }
}
