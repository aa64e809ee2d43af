/*
 * Drives the installer wizard over HTTP on one embedded WebAppServer, against a PostgreSQL server
 * named by environment variables. start checks the URL and starts the server, and before each test
 * the admin signs in anew. stop closes the server and then drops every database that
 * createDatabase recorded in the shared list. Each test makes fresh databases and walks the wizard
 * pages through step, which posts the navigation button and fields and requires status 200. wizard
 * and testJdbc chain the common steps. execute opens its own driver connection to run SQL that the
 * tests prepare outside the program.
 */
package com.norlelio.task.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.task.web.WebAppServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The installer wizard over HTTP, as the configurator drives it, onto fresh databases made on the
 * PostgreSQL server of .ci/run (KT_PG_URL, KT_PG_USER, KT_PG_PASSWORD; the user may create databases).
 */
public class InstallerWizardTest {
    /**
     * Each value is null when its variable is unset; only URL is checked, in start.
     */
    static final String URL = System.getenv("KT_PG_URL"), USER = System.getenv("KT_PG_USER"), PASSWORD = System.getenv("KT_PG_PASSWORD");
    static final URI PG = URI.create(URL == null ? "//none:0" : URL.substring(5));
    /**
     * Databases are recorded here as they are made so that stop can drop them; the list is static,
     * so it spans both tests.
     */
    static final List<String> databases = new ArrayList<>();
    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception {
        assertNotNull(URL, "KT_PG_URL, KT_PG_USER and KT_PG_PASSWORD must name a PostgreSQL server (.ci/run)");
        server = new WebAppServer();
    }

    /** Signs in anew: a reload through the API makes another configurator identity. */
    @BeforeEach
    void login() throws Exception {
        server.login("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is closed before the drops. A failed drop is only logged, so the remaining
        // databases are still dropped.
        server.close();
        for (String database : databases) {
            try { execute(URL, "DROP DATABASE IF EXISTS " + database + " WITH (FORCE)"); }
            catch (SQLException e) { System.err.println("Database " + database + " is left: " + e.getMessage()); } // e.g. an autovacuum worker on it
        }
    }

    @Test
    void installsOntoFreshPostgreSQLAndReloadsIt() throws Exception {
        String database = createDatabase();
        // The bare installer path redirects to the welcome page.
        assertTrue(server.get("/app/installer").headers().firstValue("Location").get().endsWith("/app/installer/welcome"));
        // Cancel on the first step leaves the wizard by redirecting to /app; the walk then starts
        // again from db-type.
        assertTrue(server.postForm("/app/installer/db-type", "confirmedAction=Cancel").headers().firstValue("Location").get().endsWith("/app"));
        step("db-type", "Continue");
        assertTrue(step("db-info", "Continue", "selectedDb", "PostgreSQL").contains("Database Server Host"));
        String failed = testJdbc("no_such_database");
        // The error page HTML-escapes the quote after the database name as &#034;.
        assertTrue(failed.contains("An error occurred connecting to the database") && failed.contains("no_such_database&#034; does not exist"));
        assertTrue(testJdbc(database).contains("The database connection was successful"));
        // An empty database leads the version check to the install page.
        assertTrue(step("check-db-version", "Continue").contains("Installer: install"));
        assertTrue(step("migrate", "Automatic Install").contains("Installer: finished"));
        HttpResponse<String> finish = server.postForm("/app/installer/finish", "confirmedAction=Continue");
        // After the install the wizard redirects to system setup.
        assertTrue(finish.headers().firstValue("Location").get().endsWith("/app/setup/system"));

        // The program runs on the new database (a trial H2 one has a Playground source)
        assertTrue(server.get("/app/api/v2/config/db").body().contains(database));
        String sources = server.get("/app/api/v2/sources").body();
        assertTrue(sources.contains("Kinetic Task") && !sources.contains("Playground"), sources);
        assertEquals(200, server.get("/app/setup/system").statusCode());

        // The wizard again on the same database: it is reloaded
        assertTrue(wizard(database).contains("Installer: reload"));
        assertTrue(step("reload", "Continue").contains("Installer: finished"));

        // API v2: a bad connection shows its error; a migration moves the program to another fresh database
        String json = "{\"type\":\"PostgreSQL\",\"properties\":" + properties("no_such_database") + "}";
        assertTrue(server.api("POST", "/app/api/v2/setup/db/test", json, "admin", "admin").body().contains("does not exist"));
        String other = createDatabase();
        // The migration targets a second fresh database, and the config endpoint must then report
        // that database.
        assertEquals(200, server.api("POST", "/app/api/v2/setup/db/migrate", json.replace("no_such_database", other), "admin", "admin").statusCode());
        assertTrue(server.get("/app/api/v2/config/db").body().contains(other));
    }

    @Test
    void manualInstallAndOlderOrNewerDatabases() throws Exception {
        String database = createDatabase();
        String url = URL.substring(0, URL.lastIndexOf('/') + 1) + database;
        assertTrue(wizard(database).contains("Installer: install"));
        // This downloads the install script that the page offers for a manual install.
        HttpResponse<String> sql = server.get("/app/installer/generate-sql");
        assertTrue(sql.headers().firstValue("Content-Disposition").get().contains("-PostgreSQL.sql"));
        // The script is run outside the program, as a manual install would be, so the wizard then
        // finds an installed schema.
        execute(url, sql.body());

        // A newer database cannot be used
        execute(url, "UPDATE db_changelogs SET tag = '99.0.0 (2099-01-01)' WHERE tag IS NOT NULL");
        assertTrue(step("migrate", "Continue Manual Install").contains("Installer: cannot proceed"));
        assertTrue(server.postForm("/app/installer/cannot-proceed", "confirmedAction=Continue").headers().firstValue("Location").get().endsWith("/app"));

        // An older one is taken as it is; then consoles send to the older-version page
        execute(url, "UPDATE db_changelogs SET tag = '6.0.0 (2020-01-01)' WHERE tag IS NOT NULL");
        assertTrue(wizard(database).contains("Installer: upgrade"));
        assertTrue(step("migrate", "No Database Changes Required").contains("Installer: finished"));
        assertTrue(server.get("/app/runs").headers().firstValue("Location").get().endsWith("/app/installer/older-version"));
        assertTrue(server.get("/app/installer/older-version").body().contains("tag 6.0.0 (2020-01-01)"));
        // A JSON request to the API fails with 500 rather than being redirected.
        assertEquals(500, server.get("/app/api/v2/sources", "Accept", "application/json").statusCode());
    }

    /** Walks from the database type to the version check of the given database. */
    private static String wizard(String database) throws Exception {
        step("db-type", "Continue");
        step("db-info", "Continue", "selectedDb", "PostgreSQL");
        assertTrue(testJdbc(database).contains("The database connection was successful"));
        return step("check-db-version", "Continue");
    }

    private static String testJdbc(String database) throws Exception {
        // The port is sent as text; it is -1 if KT_PG_URL names no port.
        return step("test-jdbc", "Continue", "host", PG.getHost(), "port", String.valueOf(PG.getPort()),
            "database", database, "username", USER, "password", PASSWORD);
    }

    /** Posts a wizard step with its navigation and fields (name, value pairs); returns the page. */
    private static String step(String action, String navigation, String... fields) throws Exception {
        // Values are URL-encoded but field names are not, for example "Automatic Install" becomes
        // "Automatic+Install". Fields come in name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder form = new StringBuilder("confirmedAction=").append(URLEncoder.encode(navigation, StandardCharsets.UTF_8));
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = server.postForm("/app/installer/" + action, form.toString());
        // The page body is the failure message, so a server error shows its page.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String properties(String database) {
        return "{\"host\":\"" + PG.getHost() + "\",\"port\":\"" + PG.getPort() + "\",\"database\":\"" + database
            + "\",\"username\":\"" + USER + "\",\"password\":\"" + PASSWORD + "\"}";
    }

    private static String createDatabase() throws Exception {
        // The nanosecond clock in base 36 gives a lowercase name that is usable unquoted; for
        // example 1295 gives "kt_installer_zz".
        String database = "kt_installer_" + Long.toString(System.nanoTime(), 36);
        execute(URL, "CREATE DATABASE " + database);
        // A name is recorded only after CREATE DATABASE succeeds, so stop drops only databases
        // that exist.
        databases.add(database);
        return database;
    }

    /** Runs SQL through the driver itself: the program deregisters the JDBC drivers when it stops. */
    private static void execute(String url, String sql) throws Exception {
        Properties login = new Properties();
        login.setProperty("user", USER);
        login.setProperty("password", PASSWORD);
        // Each call opens and closes its own connection with the environment credentials. The
        // generated script may hold many statements and runs in one execute call.
        try (Connection connection = new org.postgresql.Driver().connect(url, login)) {
            connection.createStatement().execute(sql);
        }
    }
}
