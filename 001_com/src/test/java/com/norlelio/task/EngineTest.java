/*
 * Runs workflow trees end to end on a temporary data directory. Each test saves a tree built from
 * XML node strings, saves a run with a Root trigger at its start node, then polls the engine by
 * hand and reads back tasks, results and run status. The configuration, adapter session, engine
 * and Playground source root are static and shared: they are set up once, torn down after all
 * tests, and the session is reset after each poll. One test talks to a local SMTP sink, one to a
 * separately started Java process through an identity store, and one starts the engine's own
 * background loop.
 */
package com.norlelio.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.authentication.kineticcore.KineticCoreIdentityStore;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs trees through the Ruby engine of a Configuration started on an empty data directory
 * (trial H2 database, stopped for the tests that poll it by hand). The handler node uses an
 * uploaded handler package whose init.rb fails unless its input starts with "good".
 */
public class EngineTest {
    /**
     * Shared Return node whose content reads the Echo node's Out result. Tests with a differently
     * named preceding node call replace("Echo", ...) on this string, which renames the node
     * reference inside the template.
     */
    private static final String RETURN = node("system_tree_return_v1_3", "system_tree_return_v1", "Return",
        parameter("content", "<%= @results['Echo']['Out'] %>"), "", false);
    /**
     * Static so every test uses the same configuration, adapter session, engine and Playground
     * source root built in install.
     */
    private static Configuration configuration;
    private static TaskAdapter adapter;
    private static Engine engine;
    private static SourceRoot playground;

    @BeforeAll
    public static void install() throws Exception {
        // A fresh temporary directory gives the Configuration an empty data directory. Its config
        // subfolder is created before the Configuration is built over it.
        String dataDirectory = Files.createTempDirectory("kinetic-task").toString();
        Files.createDirectories(Paths.get(dataDirectory, "config"));
        configuration = new Configuration(dataDirectory, new StringEncrypter("key"), dataDirectory);
        engine = configuration.getEngine();
        // Without this, the background loop could pick up triggers between a test's saves and its
        // explicit poll, making results depend on timing. startsStopsAndReportsItsStatus also
        // expects the engine to be Stopped at this point.
        engine.stop();
        adapter = configuration.getSystemTaskAdapter();
        // The session opened here stays open across tests; poll resets it and close clears it.
        adapter.openSession();
        playground = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo("Playground"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds the handler package in memory as a zip with the single entry
        // echo_v1/handler/init.rb. Its execute returns the input upper-cased as Out.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("echo_v1/handler/init.rb"));
            out.write(("class EchoV1\n  def initialize(parameters, info, branch)\n    @in = parameters['In']\n  end\n"
                + "  def execute\n    raise 'bad input' unless @in.start_with?('good')\n    { 'Out' => @in.upcase }\n  end\nend\n")
                .getBytes(StandardCharsets.UTF_8));
        }
        TaskHandler handler = new TaskHandler("Echo", "echo_v1", new Date());
        // The definition declares one optional In parameter and one Out result. Its id echo_v1
        // matches the zip folder and the definition_id of the echo nodes in the trees.
        handler.setXml("<taskDefinition id=\"echo_v1\" name=\"Echo\" schema_version=\"1.0\" version=\"1\"><description/>"
            + "<visible>true</visible><deferrable>true</deferrable><parameters><parameter id=\"In\" label=\"In\" required=\"false\" tooltip=\"\"/>"
            + "</parameters><handler name=\"echo\" version=\"1\"/><results format=\"xml\"><result name=\"Out\"/></results></taskDefinition>");
        handler.setZip(zip.toByteArray());
        handler.setStatus("Active");
        adapter.saveTaskHandler(handler);
    }

    @AfterAll
    public static void close() throws Exception {
        // Clears the session, stops the event poller and tears down the engine before closing the
        // session factory, so the factory is closed only after everything that used it has
        // stopped.
        adapter.clearSession();
        configuration.getEventPoller().stop();
        engine.teardown();
        adapter.getSessionFactory().close();
    }

    @Test
    public void runsATreeThroughAHandlerToItsReturn() throws Exception {
        // The input is the source data followed by the run id, so for run 7 the Echo result is
        // "GOOD 7" and Return's content is the same.
        Execution run = run(tree("Echo", echoTree("<%= @source['Data'] %> <%= @run['Id'] %>")), "good");
        poll();
        assertEquals(Arrays.asList("Start Closed {} {}", "Echo Closed {Out=GOOD " + run.getId() + "} {}",
            "Return Closed {content=GOOD " + run.getId() + "} {}"), tasks(run));
        assertEquals("Completed", adapter.retrieveExecution(run.getId()).getStatus());
    }

    @Test
    public void completesADeferredNodeThroughItsToken() throws Exception {
        // Start leads to a Wait node with defers=true and a one-day wait, so the run stops at Wait
        // instead of finishing within the test. The replaced RETURN reads Wait's Out.
        Execution run = run(tree("Deferred", node("start", "system_start_v1", "Start", "", connector("wait"), false)
            + node("wait", "system_wait_v1", "Wait", parameter("wait_time", "1") + parameter("time_unit", "Day"),
            connector("system_tree_return_v1_3"), true) + RETURN.replace("Echo", "Wait")), "");
        poll();
        // The deferred task's token is what the later Complete trigger carries to resume it.
        Task task = adapter.retrieveTask(Clause.and(Task.EXECUTION_ID.equalTo(run.getId()), Task.NODE_ID.equalTo("wait")));
        assertEquals("Deferred", task.getStatus());
        // Only Start and Wait exist so far; Return has not been reached.
        assertEquals(2, tasks(run).size());

        // A Complete trigger carrying the task's execution, node and token delivers the results
        // XML to the deferred node. As the assertion below shows, Out then lands in Wait's
        // deferred results map, not its results map.
        Trigger trigger = new Trigger();
        trigger.setAction("Complete");
        trigger.setExecution(task.getExecution());
        trigger.setNodeId(task.getNodeId());
        trigger.setNodeName(task.getNodeName());
        trigger.setResults("<results><result name=\"Out\">later</result></results>");
        trigger.setStatus("New");
        trigger.setToken(task.getToken());
        adapter.saveTrigger(trigger);
        poll();
        assertEquals(Arrays.asList("Start Closed {} {}", "Wait Closed {} {Out=later}", "Return Closed {content=later} {}"), tasks(run));
        assertEquals("Completed", adapter.retrieveExecution(run.getId()).getStatus());
    }

    @Test
    public void aRetryRerunsTheNodeOfARunError() throws Exception {
        // The input is just the source data "bad", so the handler raises and the run stops with a
        // handler error instead of completing.
        Execution run = run(tree("Failing", echoTree("<%= @source['Data'] %>")), "bad");
        poll();
        TaskException error = adapter.retrieveTaskException(TaskException.EXECUTION_ID.equalTo(run.getId()));
        assertEquals("Handler Error", error.getType());
        // Related item 2 is the failing node id. Related item 1 is the id of the trigger, which is
        // marked Failed.
        assertEquals("echo_v1_1", error.getRelatedItem2Id());
        assertEquals("Failed", adapter.retrieveTrigger(Long.valueOf(error.getRelatedItem1Id())).getStatus());

        Execution failed = adapter.retrieveExecution(run.getId());
        // The source data is changed before the retry, so the rerun Echo gets "good now" and
        // returns "GOOD NOW". Entry 1 of the task list is that Echo task after Start.
        failed.getSourceData().setContent("good now");
        adapter.saveExecution(failed);
        adapter.manageTrigger(error, "Retry Task");
        poll();
        assertEquals("Echo Closed {Out=GOOD NOW} {}", tasks(run).get(1));
        assertEquals("Completed", adapter.retrieveExecution(run.getId()).getStatus());
    }

    @Test
    public void aRoutineCallReturnsItsOutputs() throws Exception {
        // A global routine whose Return sets Out to its In input plus "!". It lives in the source
        // root named "-" with definition id routine_exclaim, which the caller's Call node uses as
        // its definition_id.
        Tree routine = tree("Exclaim", node("start", "system_start_v1", "Start", "", connector("system_tree_return_v1_3"), false)
            + node("system_tree_return_v1_3", "system_tree_return_v1", "Return", parameter("Out", "<%= @inputs['In'] %>!"), "", false));
        routine.setType("Global Routine");
        routine.setSourceRoot(adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo("-")));
        routine.setSourceGroup("-");
        routine.setDefinitionId("routine_exclaim");
        // Declares the routine's In parameter and Out result, so a calling node can pass In and
        // read Out.
        routine.setRoutineTaskInDefinition("routine_exclaim", new String[]{routine.buildRoutineParameter("In", "", false, null)},
            new String[]{routine.buildRoutineResult("Out", "")});
        adapter.saveTree(routine);
        // The Call node's definition_id names the routine, so the engine runs the routine as a
        // child execution of this run.
        Execution run = run(tree("Caller", node("start", "system_start_v1", "Start", "", connector("routine_exclaim_1"), false)
            + node("routine_exclaim_1", "routine_exclaim", "Call", parameter("In", "abc"), connector("system_tree_return_v1_3"), false)
            + node("system_tree_return_v1_3", "system_tree_return_v1", "Return", parameter("content", "<%= @results['Call']['Out'] %>"), "", false)), "");
        poll();
        // The routine's Out arrives as the Call task's deferred result, and Return still reads it
        // through @results['Call'].
        assertEquals(Arrays.asList("Start Closed {} {}", "Call Closed {} {Out=abc!}", "Return Closed {content=abc!} {}"), tasks(run));
        Execution child = adapter.retrieveExecution(Execution.PARENT_EXECUTION_ID.equalTo(run.getId()));
        assertEquals("Completed", child.getStatus());
        // The child execution points back to the calling run both as parent and as originating
        // execution.
        assertEquals(run.getId(), child.getOriginatingExecutionId());
    }

    @Test
    public void runsALoopPerItemAndJoinsItsBranchesAtAJunction() throws Exception {
        // Start branches two ways. One branch is a loop over two XML items, whose body Each echoes
        // each item before Tail closes the loop. The other is a single Other echo. Both branches
        // meet at the Join junction before Return, which reads Other's Out.
        Execution run = run(tree("Loop", node("start", "system_start_v1", "Start", "", connector("system_loop_head_v1_1")
            + connector("echo_v1_4"), false)
            + node("system_loop_head_v1_1", "system_loop_head_v1", "Loop", parameter("data_source", "<items><item>a</item><item>b</item></items>")
            + parameter("loop_path", "//item"), connector("echo_v1_2"), false)
            + node("echo_v1_2", "echo_v1", "Each", parameter("In", "good <%= @results['Loop']['Value'] %>"), connector("system_loop_tail_v1_3"), false)
            + node("system_loop_tail_v1_3", "system_loop_tail_v1", "Tail", "", connector("system_junction_v1_5"), false)
            + node("echo_v1_4", "echo_v1", "Other", parameter("In", "good"), connector("system_junction_v1_5"), false)
            + node("system_junction_v1_5", "system_junction_v1", "Join", "", connector("system_tree_return_v1_3"), false)
            + RETURN.replace("Echo", "Other")), "");
        poll();
        List<String> tasks = new ArrayList<>();
        for (Task task : adapter.retrieveTasks(Task.EXECUTION_ID.equalTo(run.getId()), Clause.orderBy(Task.ID.ascending))) {
            // The loop index is "/" outside a loop and /n/ for the nth iteration, e.g. /1/ for
            // item b. The loop head appears once, plus once per item with its Index and Value.
            tasks.add(task.getNodeName() + " " + task.getLoopIndex() + " " + task.getResultsMap());
        }
        assertEquals(Arrays.asList("Start / {}", "Loop / {}", "Loop /0/ {Index=0, Value=a}", "Loop /1/ {Index=1, Value=b}",
            "Other / {Out=GOOD}", "Each /0/ {Out=GOOD A}", "Each /1/ {Out=GOOD B}", "Tail / {}", "Join / {}",
            "Return / {content=GOOD}"), tasks);
        assertEquals("Completed", adapter.retrieveExecution(run.getId()).getStatus());
    }

    @Test
    public void sendsAnEmailThroughTheSeededSmtpHandler() throws Exception {
        // Relies on an SMTP handler already seeded into a fresh install, with the Messaging
        // category and a port property.
        TaskHandler handler = adapter.retrieveTaskHandler(TaskHandler.DEFINITION_ID.equalTo("smtp_email_send_v1"));
        assertEquals("Messaging", handler.getCategories().get(0).getName());
        // Port 0 lets the system pick a free local port, and the handler's port property is
        // pointed at it before the run starts.
        try (ServerSocket sink = new ServerSocket(0)) {
            for (TaskHandlerProperty property : handler.getProperties()) {
                if ("port".equals(property.getName())) {
                    property.setValue(String.valueOf(sink.getLocalPort()));
                    adapter.saveTaskHandlerProperty(property);
                }
            }
            // The sink runs on another thread so it can accept the handler's connection while poll
            // runs on this one.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> receive(sink));
            Execution run = run(tree("Email", node("start", "system_start_v1", "Start", "", connector("smtp_email_send_v1_1"), false)
                + node("smtp_email_send_v1_1", "smtp_email_send_v1", "Send", parameter("from", "a@example.com")
                + parameter("to", "b@example.com, c@example.com") + parameter("subject", "Run <%= @run['Id'] %>")
                + parameter("body", "Hello"), "", false)), "");
            poll();
            // Waits up to ten seconds for the dialogue. Lines are joined with \n because readLine
            // drops the CRLF.
            String message = received.get(10, TimeUnit.SECONDS);
            // Each comma-separated recipient in the to parameter becomes its own RCPT TO command.
            assertTrue(message.contains("MAIL FROM:<a@example.com>\nRCPT TO:<b@example.com>\nRCPT TO:<c@example.com>\nDATA\n"), message);
            // "\n\nHello\n.\n" checks the blank line after the headers, the body, and the lone dot
            // that ends DATA.
            assertTrue(message.contains("Subject: Run " + run.getId() + "\n") && message.contains("\n\nHello\n.\n"), message);
            assertEquals("Completed", adapter.retrieveExecution(run.getId()).getStatus());
        }
    }

    @Test
    public void createsASubmissionInTheKineticCoreSpaceOfTheIdentityStore() throws Exception {
        // Starts a second JVM from the same Java home running the KineticCoreSpace.java source
        // file. Its first stdout line is the URL handed to the identity store, and its next line
        // reports the submission it received.
        Process space = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "../stubs/KineticCoreSpace.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Engine coreEngine = null;
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(space.getInputStream(), StandardCharsets.UTF_8));
            Map<String, Object> identityStore = new HashMap<>();
            identityStore.put("Identity Store", KineticCoreIdentityStore.class.getName());
            // The proxy password is passed encrypted with the same encrypter the new engine
            // receives.
            identityStore.put("Identity Store Properties", Map.of(KineticCoreIdentityStore.SPACE_URL, output.readLine(),
                KineticCoreIdentityStore.PROXY_USERNAME, "space-admin",
                KineticCoreIdentityStore.PROXY_PASSWORD, configuration.getEncrypter().encrypt("space-admin-pw")));
            // A second engine with these identity store settings, sharing the adapter and data
            // directory. Only this engine polls in this test, and finally tears it down and
            // destroys the process.
            coreEngine = new Engine(configuration.getEngineProperties(), configuration.getDataDirectory(),
                configuration.getDataDirectory(), configuration.getEncrypter(), adapter, identityStore);
            Execution run = run(tree("Submission", node("start", "system_start_v1", "Start", "", connector("system_submission_create_v1_1"), false)
                + node("system_submission_create_v1_1", "system_submission_create_v1", "Create", parameter("form", "Orders")
                + parameter("values", "{\"Item\": \"<%= @source['Data'] %>\"}"), "", false)), "Book");
            // Same steps as poll(), but run on the engine that has the identity store.
            Thread.sleep(10);
            coreEngine.poll();
            adapter.resetSession();
            assertEquals(Arrays.asList("Start Closed {} {}", "Create Closed {Submission Id=1} {}"), tasks(run));
            // The process's second line echoes the posted form and values, showing that the ERB in
            // values was filled from the source data "Book".
            assertEquals("submission 1 {\"form\":\"Orders\",\"values\":{\"Item\":\"Book\"}}", output.readLine());
        } finally {
            if (coreEngine != null) {
                coreEngine.teardown();
            }
            space.destroy();
        }
    }

    @Test
    public void startsStopsAndReportsItsStatus() throws Exception {
        // Relies on install having stopped the engine.
        assertEquals("Stopped", engine.getStatus());
        assertEquals("Running", engine.start());
        Execution run = run(tree("Background", echoTree("good")), "");
        // The shared session is cleared while the background loop works. status() opens and clears
        // a session for each read, so each check reads anew.
        adapter.clearSession();
        // Checks up to 100 times at 100 ms, about ten seconds, for the background run to complete.
        for (int i = 0; i < 100 && !"Completed".equals(status(run)); i++) {
            Thread.sleep(100);
        }
        assertEquals("Completed", status(run));
        assertEquals("Running", engine.getStatus());
        assertEquals("Stopped", engine.stop());
        assertEquals("Stopped", engine.getStatus());
        // Reopens the shared session that the other tests and close expect.
        adapter.openSession();
    }

    private static String status(Execution run) throws Exception {
        adapter.openSession();
        try {
            return adapter.retrieveExecution(run.getId()).getStatus();
        } finally {
            adapter.clearSession();
        }
    }

    /** Plays an SMTP server for one connection; returns the lines the client sent. */
    private static String receive(ServerSocket server) {
        // Handles a single connection. The client's QUIT line ends the loop and is not recorded;
        // it gets the 221 reply.
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            StringBuilder received = new StringBuilder();
            out.write("220 sink\r\n");
            out.flush();
            boolean data = false;
            for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
                received.append(line).append('\n');
                // Outside DATA, every command gets one reply: 354 after DATA, 250 otherwise.
                // Inside DATA, lines get no reply until the lone dot, which clears the data flag
                // and is answered 250.
                if (!data || ".".equals(line)) {
                    data = line.startsWith("DATA");
                    out.write(data ? "354 go on\r\n" : "250 ok\r\n");
                    out.flush();
                }
            }
            out.write("221 bye\r\n");
            out.flush();
            return received.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void poll() throws Exception {
        // A short sleep, one engine poll, then resetSession so the test's later reads start from a
        // new session.
        Thread.sleep(10);
        engine.poll();
        adapter.resetSession();
    }

    private static List<String> tasks(Execution run) throws Exception {
        List<String> results = new ArrayList<>();
        for (Task task : adapter.retrieveTasks(Task.EXECUTION_ID.equalTo(run.getId()), Clause.orderBy(Task.ID.ascending))) {
            // One line per task, in task id order: node name, status, results map, then deferred
            // results map.
            results.add(task.getNodeName() + " " + task.getStatus() + " " + task.getResultsMap() + " " + task.getDeferredResultsMap());
        }
        return results;
    }

    /**
     * Global routines get no source data; other trees get the given string. The Root trigger at
     * node start is what the next poll picks up.
     */
    private static Execution run(Tree tree, String sourceData) throws Exception {
        Execution run = new Execution();
        run.setTree(tree);
        if (!tree.isGlobalRoutine()) {
            run.setSourceData(new SourceData(sourceData));
        }
        adapter.saveExecution(run);
        Trigger trigger = new Trigger();
        trigger.setExecution(run);
        trigger.setAction("Root");
        trigger.setNodeId("start");
        trigger.setNodeName("Start");
        trigger.setStatus("New");
        adapter.saveTrigger(trigger);
        return run;
    }

    private static Tree tree(String name, String nodes) throws Exception {
        Tree tree = new Tree(playground, "Tests", name);
        // Wraps the node XML in a taskTree document. lastID is always written as 3, whatever the
        // node count.
        tree.setXml("<taskTree builder_version=\"\" schema_version=\"1.0\" version=\"\"><name>" + name
            + "</name><author/><notes/><lastID>3</lastID><request>" + nodes + "</request></taskTree>");
        adapter.saveTree(tree);
        return tree;
    }

    private static String echoTree(String input) {
        return node("start", "system_start_v1", "Start", "", connector("echo_v1_1"), false)
            + node("echo_v1_1", "echo_v1", "Echo", parameter("In", input), connector("system_tree_return_v1_3"), false) + RETURN;
    }

    /**
     * defers marks a node that waits for an outside trigger, like Wait. deferrable is always true
     * here.
     */
    private static String node(String id, String definitionId, String name, String parameters, String connectors, boolean defers) {
        return "<task definition_id=\"" + definitionId + "\" id=\"" + id + "\" name=\"" + name + "\" x=\"0\" y=\"0\"><version>1</version>"
            + "<configured>true</configured><defers>" + defers + "</defers><deferrable>true</deferrable><visible>true</visible>"
            + "<parameters>" + parameters + "</parameters><messages/><dependents>" + connectors + "</dependents></task>";
    }

    private static String parameter(String id, String value) {
        // Only < and > are escaped, so ERB tags like <%= %> survive as text inside the XML.
        return "<parameter id=\"" + id + "\" label=\"" + id + "\" required=\"false\" tooltip=\"\">"
            + value.replace("<", "&lt;").replace(">", "&gt;") + "</parameter>";
    }

    private static String connector(String to) {
        // A Complete-type dependent that links to the node with the given id.
        return "<task label=\"\" type=\"Complete\" value=\"\">" + to + "</task>";
    }
}
