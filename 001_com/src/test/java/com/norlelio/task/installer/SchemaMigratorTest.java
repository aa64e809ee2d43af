/*
 * Each test prepares an empty database and passes its DBMS to install. install checks that
 * SchemaMigrator reports no tag, then updates the schema and checks the program's tag and release
 * date. It runs the DataMigrator twice and reads the seeded sources, trees, categories, groups and
 * policy rules back through a TaskAdapter. The H2 test also has Hibernate validate its mappings
 * against the resulting tables. The PostgreSQL test first empties the public schema of the
 * database it is given.
 */
package com.norlelio.task.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.kql.Clause;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.adapters.TaskAdapterFactory;
import com.norlelio.task.adapters.dbms.DBMS;
import com.norlelio.task.adapters.dbms.H2;
import com.norlelio.task.adapters.dbms.PostgreSQL;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs a fresh database of each kind that runs here with the schema and
 * data migrations, as the first start and the installer do.
 */
public class SchemaMigratorTest {

    @Test
    public void installsH2(@TempDir Path dataDirectory) throws Exception {
        H2 h2 = new H2(dataDirectory.toString());
        // IFEXISTS=TRUE is removed from the URL because with it H2 would only open a database that
        // already exists, and this one must be created.
        h2.setJDBCUrl(h2.getJDBCUrlWithoutParameter("IFEXISTS=TRUE"));
        install(h2);
        // The mappings match the schema the change log builds
        Map<String, String> properties = new HashMap<>(h2.getHibernateAdapterProperties());
        // The properties are copied so the override stays local. With "validate", building the
        // session factory fails if a mapping does not match a table, so the factory is closed
        // right away.
        properties.put("hibernate.hbm2ddl.auto", "validate");
        new TaskAdapterFactory("/hibernate.cfg.xml", properties).getAdapter(null).getSessionFactory().close();
    }

    @Test
    public void installsPostgreSQL() throws Exception {
        assertNotNull(System.getenv("KT_PG_URL"), "KT_PG_URL, KT_PG_USER and KT_PG_PASSWORD must name a PostgreSQL database (.ci/run)");
        PostgreSQL postgreSQL = new PostgreSQL();
        postgreSQL.setJDBCUrl(System.getenv("KT_PG_URL"));
        postgreSQL.setProperty("username", System.getenv("KT_PG_USER"));
        postgreSQL.setProperty("password", System.getenv("KT_PG_PASSWORD"));
        try (Connection connection = postgreSQL.getConnection(); Statement statement = connection.createStatement()) {
            // Dropping public with CASCADE removes every object in it, so the install below starts
            // from an empty schema.
            statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
        install(postgreSQL);
    }

    private void install(DBMS dbms) throws Exception {
        // One connection serves the version checks and the update, and it is closed after the
        // whole install.
        try (Connection connection = dbms.getConnection()) {
            SchemaMigrator schemaMigrator = new SchemaMigrator(connection);
            // A schema that is empty has no tag yet.
            assertEquals(null, schemaMigrator.checkInstalledVersion().get("tag"));
            schemaMigrator.update();
            assertEquals(Version.getDatabaseTag(), schemaMigrator.checkInstalledVersion().get("tag"));
            assertEquals(Version.getReleaseDate(), schemaMigrator.checkInstalledVersion().get("release-date"));

            // Twice, as a reload does: the data is seeded once
            IntegratedIdentity system = new IntegratedIdentity("System");
            new DataMigrator(system, dbms.getHibernateAdapterProperties()).processData(null, true);
            new DataMigrator(system, dbms.getHibernateAdapterProperties()).processData(null, true);

            // The session is opened before the queries, and the finally block clears it and closes
            // the factory even if an assertion fails.
            TaskAdapter adapter = new TaskAdapterFactory("/hibernate.cfg.xml", dbms.getHibernateAdapterProperties()).getAdapter(system);
            adapter.openSession();
            try {
                assertTrue(adapter.retrieveChangelogTable());
                // The overload that takes the adapter must read the same tag that the
                // connection-based check returned.
                assertEquals(Version.getDatabaseTag(), schemaMigrator.checkInstalledVersion(adapter).get("tag"));
                // Sorting by name fixes the joined order. Exactly three sources after two seeding
                // runs shows that the second run added none.
                assertEquals("-, Kinetic Task, Playground", adapter.retrieveSourceRoots(Clause.orderBy(SourceRoot.NAME.ascending))
                    .stream().map(SourceRoot::getName).collect(Collectors.joining(", ")));
                assertEquals("Kinetic Task :: Run Error :: Run Error, Kinetic Task :: System Error :: System Error",
                    adapter.retrieveTrees(Clause.orderBy(Tree.SOURCE_GROUP.ascending)).stream().map(Tree::getTitle).collect(Collectors.joining(", ")));
                // Exact counts of 2 confirm that the second DataMigrator run did not add
                // categories or groups again.
                assertEquals(2, adapter.countCategories());
                assertEquals(2, adapter.countGroups());
                assertTrue(adapter.countPolicyRules() > 0 && adapter.countConsolePolicyRules() > 0);
            } finally {
                adapter.clearSession();
                adapter.getSessionFactory().close();
            }
        }
    }
}
