/*
 * Checks the storage adapter on a fresh H2 database whose schema is migrated first. One test saves
 * a local routine tree with a run and a Root trigger. After a session reset, it reads them back
 * through KQL clauses, the poller's trigger query and a JSON listing, then checks how a
 * deactivated tree is counted per session mode. The other test shows a duplicate name raising a
 * uniqueness error and a save from an outdated copy raising a stale-record error. The adapter and
 * its open session are shared, and are reset between steps.
 */
package com.norlelio.task.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.dbms.H2;
import com.norlelio.task.installer.SchemaMigrator;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stores and reads models through the adapter on a fresh H2 database.
 */
public class TaskAdapterTest {
    private static TaskAdapter adapter;

    @BeforeAll
    public static void install() throws Exception {
        H2 h2 = new H2(Files.createTempDirectory("kinetic-task").toString());
        // The URL drops IFEXISTS=TRUE, so the first connection can create the new database instead
        // of requiring an existing one.
        h2.setJDBCUrl(h2.getJDBCUrlWithoutParameter("IFEXISTS=TRUE"));
        try (Connection connection = h2.getConnection()) {
            // The schema is migrated on a plain connection before the session factory is built
            // over the same database.
            new SchemaMigrator(connection).update();
        }
        // The adapter acts as the System identity, and the session opened here is shared by both
        // tests.
        adapter = new TaskAdapterFactory("/hibernate.cfg.xml", h2.getHibernateAdapterProperties())
            .getAdapter(new IntegratedIdentity("System"));
        adapter.openSession();
    }

    @AfterAll
    public static void close() {
        adapter.clearSession();
        adapter.getSessionFactory().close();
    }

    @Test
    public void savesAndFindsATreeWithItsRunAndTrigger() throws Exception {
        SourceRoot source = new SourceRoot("Adhoc Source");
        adapter.saveSourceRoot(source);
        Tree routine = new Tree(source, "Group", "Notify");
        routine.setType(Tree.Type.LOCAL_ROUTINE);
        routine.setDefinitionId("routine_notify");
        routine.setXml(Tree.getDefaultXml("Notify"));
        // Declares a required To parameter labelled Recipient with a default value, and a Sent
        // result. These are read back below as subtree parameters and results.
        routine.setRoutineTaskInDefinition("routine_notify",
            new String[]{routine.buildRoutineParameter("To", "Recipient", true, "a@b.c")},
            new String[]{routine.buildRoutineResult("Sent", null)});
        adapter.saveTree(routine);
        Execution run = new Execution();
        run.setTree(routine);
        run.setSourceData(new SourceData("{}"));
        // Inputs XML that getInputsMap later returns as a single To entry.
        run.setInputs("<inputs><input name=\"To\">x@y.z</input></inputs>");
        adapter.saveExecution(run);
        Trigger trigger = new Trigger();
        trigger.setExecution(run);
        trigger.setAction(Trigger.Action.ROOT);
        trigger.setStatus(Trigger.Status.NEW);
        // No scheduled time or loop index is set here; the read-back below shows both filled in,
        // with loop index "/".
        trigger.setNodeId("start");
        adapter.saveTrigger(trigger);
        String xml = routine.getXml();
        // Reset so the reads below go through a new session instead of the one that saved the
        // objects.
        adapter.resetSession();

        // like("OTI") matches Notify, so like works here as a substring match that ignores case.
        Tree tree = adapter.retrieveTree(Clause.and(Tree.SOURCE_ROOT_NAME.equalTo("Adhoc Source"), Tree.NAME.like("OTI")));
        assertEquals("Adhoc Source :: Group :: Notify", tree.getTitle());
        assertEquals(xml, tree.getXml());
        assertEquals("To", tree.getSubtreeParameters().get(0).getName());
        assertTrue(tree.getSubtreeParameters().get(0).isRequired());
        assertEquals("Sent", tree.getSubtreeResults().get(0).getName());
        assertEquals("Start", tree.getNode("start").getName());
        // The tree can produce the definition that calling nodes use, keyed by its definition id
        // routine_notify.
        assertEquals("routine_notify", tree.buildTreeCallTaskDefinition().getDefinitionId());

        // The engine's trigger query, as the poller builds it
        RecordList<Trigger> triggers = adapter.retrieveTriggers(Clause.and(
            Trigger.SELECTION_CRITERION.equalTo(null), Trigger.STATUS.equalTo("New"), Trigger.TREE_NAME.equalTo("Notify")),
            Clause.orderBy(Trigger.SCHEDULED_AT.ascending), Clause.limit(10));
        assertEquals(1, triggers.size());
        assertNotNull(triggers.get(0).getScheduledAt());
        assertEquals("/", triggers.get(0).getLoopIndex());
        Execution readRun = triggers.get(0).getExecution();
        assertEquals(Collections.singletonMap("To", "x@y.z"), readRun.getInputsMap());
        assertEquals("{}", readRun.getSourceDataContent());

        // A listing through HQL, with the related fields
        Map<String, Object> json = adapter.jsonRetrieveSingle(Execution.class, Execution.TREE_ID.equalTo(tree.getId()));
        assertEquals("Adhoc Source", ((Map)((Map)json.get("tree")).get("sourceRoot")).get("name"));
        // One usage of system_start_v1 is found across the saved tree XML at this point.
        assertEquals(1, adapter.retrieveTreeXmlReferenceUsage("system_start_v1").size());

        // Deactivated trees are left out unless asked for
        adapter.deactivateTree(tree);
        // Once deactivated, the tree no longer counts in a normal session.
        assertEquals(0, adapter.countTrees(Tree.DEFINITION_ID.equalTo("routine_notify")));
        adapter.clearSession();
        // A session opened with DeactivatedOnly finds the deactivated tree again.
        adapter.openSession("DeactivatedOnly");
        assertEquals(1, adapter.countTrees(Tree.DEFINITION_ID.equalTo("routine_notify")));
        adapter.resetSession();
    }

    @Test
    public void reportsDuplicateAndStaleRecords() throws Exception {
        Group group = new Group();
        group.setName("Operators");
        adapter.saveGroup(group);
        Group duplicate = new Group();
        duplicate.setName("Operators");
        // Saving a second group with the same name fails, with a message that mentions the name
        // column.
        UniquenessViolationException uniqueness = assertThrows(UniquenessViolationException.class, () -> adapter.saveGroup(duplicate));
        assertTrue(uniqueness.getMessage().contains("name"), uniqueness.getMessage());
        adapter.resetSession();

        // Two copies are read in separate sessions. Saving second first makes first outdated, so
        // saving first then fails as stale.
        Group first = adapter.retrieveGroup(group.getId());
        adapter.resetSession();
        Group second = adapter.retrieveGroup(group.getId());
        second.setName("Dispatchers");
        adapter.saveGroup(second);
        adapter.resetSession();
        first.setName("Schedulers");
        assertThrows(StaleRecordException.class, () -> adapter.saveGroup(first));
        adapter.resetSession();
    }
}
