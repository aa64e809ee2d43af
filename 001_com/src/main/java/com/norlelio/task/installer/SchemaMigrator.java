package com.norlelio.task.installer;

import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.adapters.dbms.DBMS;
import com.norlelio.task.models.Changelog;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.CatalogAndSchema;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A SchemaMigrator object can be used to programatically generate schemas and
 * apply schema migrations.
 */
public class SchemaMigrator {

    /**
     * Uses the same logger name as DataMigrator, so schema and data migration output goes to one
     * installer log.
     */
    private static final Logger logger = LogManager.getLogger("com.norlelio.task.loggers.installer");


    /** Author to be used for automatically generated change logs. */
    public static final String AUTHOR = "Example Vendor";
    /** Changelog table name. */
    public static final String CHANGELOG_TABLE_NAME = "db_changelogs";
    /** Changelog lock table name. */
    public static final String CHANGELOG_LOCK_TABLE_NAME = "db_changelog_locks";
    /** The string used as the root element id for generated changelog entries. */
    public static final String ID_ROOT = Version.getDatabaseTag().substring(0, Version.getDatabaseTag().indexOf(" "));

    /** The JDBC connection. */
    private JdbcConnection connection = null;

    /**
     * This path is relative to the classpath.
     */
    public static final String SCHEMA_MIGRATION_CHANGELOG_FILE = "com/norlelio/task/installer/changelog/db.changelog-master.xml";

    /**
     * Creates the object with the supplied database information.
     * @param connection the database connection.
     */
    public SchemaMigrator(Connection connection) {
        // Wraps the caller's JDBC connection. Every Liquibase instance built by getLiquibase
        // shares it, and this class never closes it.
        this.connection = new JdbcConnection(connection);
    }

    /**
     * Writes the Liquibase XML changelog for the delta in the schema between
     * Kinetic Task and the database proper.
     * @param out the print stream to write the output to
     * @throws LiquibaseException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void generateChangelog(PrintStream out)
            throws LiquibaseException, ParserConfigurationException, IOException {
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("  Kinetic Task v" + Version.getVersion() + " released on: " + Version.getReleaseDate());
        logger.info("  Generating the database DDL for schema tag: " + Version.getDatabaseTag());
        logger.info("");
        logger.info("      Database Info: ");
        logger.info("        DB:   " + connection.getDatabaseProductName() + " - v" + connection.getDatabaseProductVersion());
        logger.info("        Host: " + connection.getURL());
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("");

        // Null types, catalog and schema leave Liquibase at its defaults: the default object types
        // in the connection's default catalog and schema.
        final String snapshotTypes = null;
        final String catalogName = null;
        final String schemaName = null;
        // No changelog is needed here, because only the Liquibase database access is used.
        final Liquibase liquibase = getLiquibase(null);
        CompareControl compareControl = null;
        DatabaseSnapshot originalDatabaseSnapshot = null;
        DatabaseSnapshot snapshot = null;
        DiffResult diffResult = null;
        DiffToChangeLog changeLogWriter = null;
        DiffOutputControl diffOutputControl = null;
        SnapshotControl snapshotControl = new SnapshotControl(liquibase.getDatabase(), snapshotTypes);

        // Both sides of the comparison name the same default catalog and schema.
        compareControl = new CompareControl(new CompareControl.SchemaComparison[] {
                new CompareControl.SchemaComparison(new CatalogAndSchema(catalogName, schemaName),
                new CatalogAndSchema(catalogName, schemaName)) },
                snapshotTypes);
        // Catalog, schema and tablespace are kept out of the output, so generated change sets use
        // unqualified names.
        final boolean includeCatalog = false;
        final boolean includeSchema = false;
        final boolean includeTablespace = false;
        CompareControl.SchemaComparison[] schemas = new CompareControl.SchemaComparison[]{};
        diffOutputControl = new DiffOutputControl(includeCatalog, includeSchema, includeTablespace, schemas);
        // This snapshot of the live database is the reference side of the diff.
        originalDatabaseSnapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                compareControl.getSchemas(CompareControl.DatabaseRole.REFERENCE),
                liquibase.getDatabase(),
                snapshotControl);

        snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                compareControl.getSchemas(CompareControl.DatabaseRole.REFERENCE),
                null,
                snapshotControl);
        diffResult = DiffGeneratorFactory.getInstance().compare(originalDatabaseSnapshot, snapshot, compareControl);
        changeLogWriter = new DiffToChangeLog(diffResult, diffOutputControl);
        changeLogWriter.setChangeSetAuthor(AUTHOR);
        // A change set with no context is not filtered out by any context selection.
        changeLogWriter.setChangeSetContext(null);
        // ID_ROOT is the database tag up to its first space, so a tag of "4.0.0 x" gives "4.0.0".
        // A tag without a space makes indexOf return -1, and substring then throws during class
        // initialization.
        changeLogWriter.setIdRoot(ID_ROOT);
        changeLogWriter.print(out);
    }

    /**
     * Writes the Liquibase HTML documentation for the given changelog into outputDirectory.
     */
    public void generateJavadoc(String changelogFile, String outputDirectory) throws LiquibaseException {
        getLiquibase(changelogFile).generateDocumentation(outputDirectory);
    }

    /**
     * Writes the SQL that update would run, without executing it. The output starts with a
     * commented header that describes the target database.
     */
    public void generateUpdateSql(String changelogFile, DBMS dbms, Writer writer)
            throws LiquibaseException {
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("  Kinetic Task v" + Version.getVersion() + " released on " + Version.getReleaseDate());
        logger.info("  Generating the database DDL for schema tag: " + Version.getDatabaseTag());
        logger.info("");
        logger.info("      Database Info: ");
        logger.info("        DB:   " + connection.getDatabaseProductName() + " - v" + connection.getDatabaseProductVersion());
        logger.info("        Host: " + connection.getURL());
        logger.info("");
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("");

        // A failure while writing the header is only logged, and SQL generation still runs
        // afterwards.
        try {
            writer.write("-- *********************************************************************\n");
            writer.write("-- Database Info\n");
            writer.write("-- *********************************************************************\n");
            writer.write("-- Dialect: "+dbms.getDialect()+"\n");
            writer.write("-- Driver Class: "+dbms.getDriverClass()+"\n");
            writer.write("-- Product: "+connection.getDatabaseProductName()+" (v"+connection.getDatabaseProductVersion()+")\n");
            writer.write("-- Properties: \n");
            for (Map.Entry<String,String> configuredProperty : dbms.getConfiguredPropertyDisplayValues().entrySet()) {
                writer.write("--    "+configuredProperty.getKey()+": "+configuredProperty.getValue()+"\n");
            }
            writer.write("\n");
            writer.write("\n");
        } catch(IOException ioe) {
            logger.warn("Error adding database product information to the generated update sql file");
        }
        // An empty contexts string applies no context filter, so every pending change set is
        // rendered.
        getLiquibase(changelogFile).update("", writer);
    }

    /**
     * Rolls back every change set applied after tagName. If the tag is not found, nothing is
     * rolled back and no error is raised.
     */
    public void rollbackToTag(String changeLogFile, String tagName) throws LiquibaseException {
        Liquibase liquibase = getLiquibase(changeLogFile);

        // Locks are released first, so a lock left by an interrupted earlier run cannot block the
        // rollback.
        liquibase.forceReleaseLocks();
        if (liquibase.getDatabase().doesTagExist(tagName)) {
            // Stored checksums are cleared so that edited changelog files do not fail checksum
            // validation before the rollback.
            liquibase.clearCheckSums();
            liquibase.rollback(tagName, "");
        }
    }

    /**
     * Updates the schema to the latest version.
     * @throws LiquibaseException
     */
    public void update() throws LiquibaseException {
        // Resolved from the classpath through the ClassLoaderResourceAccessor in getLiquibase.
        update(SCHEMA_MIGRATION_CHANGELOG_FILE);
    }

    /**
     * Updates the schema referenced by the supplied changelog.
     *
     * @param changelogFile path to the translation changelog file.
     * @throws LiquibaseException
     */
    public void update(String changelogFile) throws LiquibaseException {
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("  Kinetic Task v" + Version.getVersion() + " released on : " + Version.getReleaseDate());
        logger.info("  Migrating the database DDL for schema tag: " + Version.getDatabaseTag());
        logger.info("");
        logger.info("      Database Info: ");
        logger.info("        DB:   " + connection.getDatabaseProductName() + " - v" + connection.getDatabaseProductVersion());
        logger.info("        Host: " + connection.getURL());
        logger.info("");
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("");

        // An empty contexts string applies no context filter, so every pending change set is run.
        getLiquibase(changelogFile).update("");

        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("  Schema migration for schema tag " + Version.getDatabaseTag() + " is complete!");
        logger.info("");
        logger.info("-----------------------------------------------------------------------------------------------------------");
        logger.info("");
    }

    /**
     * Not implemented; always throws an UnsupportedOperationException.
     * @throws LiquibaseException
     * @throws SchemaMismatchException
     */
    public void validate() throws LiquibaseException,
            SchemaMismatchException {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Determines what version is currently installed.
     *
     * @return map with information about the latest installed version.
     * @throws liquibase.exception.LiquibaseException.
     */
    @SuppressWarnings("Duplicates")
    public Map<String, Object> checkInstalledVersion() throws LiquibaseException {
        logger.debug("Checking the database for the latest installed version.");

        // Reads ran change sets from the changelog table set in getLiquibase. If no tag rows
        // exist, an empty list is passed on.
        return Changelog.getLatestTag(
                getLiquibase(null).getDatabase().getRanChangeSetList().stream()
                        .filter(ranChangeSet -> ranChangeSet.getDescription().equalsIgnoreCase("tagDatabase")) // only change sets created by Liquibase's tagDatabase change
                        .map(ranChangeSet -> ranChangeSet.getTag())
                        .collect(Collectors.toList()));
    }

    /**
     * Same filter as the Liquibase-based overload, but the rows are read through the TaskAdapter.
     * Keep the two filters identical.
     */
    @SuppressWarnings("Duplicates")
    public Map<String, Object> checkInstalledVersion(TaskAdapter taskAdapter) throws AdapterException {
        logger.debug("Checking the database for the latest installed version.");
        return Changelog.getLatestTag(
                taskAdapter.retrieveChangelogs().stream()
                        .filter(t -> t.getDescription().equalsIgnoreCase("tagDatabase")) // only change sets created by Liquibase's tagDatabase change
                        .map(t -> t.getTag())
                        .collect(Collectors.toList()));
    }

    /**
     * Exception whose purpose is to indicate a schema mismatch.
     */
    public static class SchemaMismatchException extends Exception {
        /**
         * Creates with a message.
         * @param message the message.
         */
        public SchemaMismatchException(String message) {
            super(message);
        }

        /**
         * Creates with a message and throwable.
         * @param message the message.
         * @param t the throwable.
         */
        public SchemaMismatchException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Exception whose purpose is to indicate a schema mismatch due to an older
     * version.
     */
    public static class SchemaMismatchOlderVersionException extends SchemaMismatchException {
        /**
         * Creates with a message.
         * @param message the message.
         */
        public SchemaMismatchOlderVersionException(String message) {
            super(message);
        }

        /**
         * Creates with a message and throwable.
         * @param message the message.
         * @param t the throwable.
         */
        public SchemaMismatchOlderVersionException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Exception whose purpose is to indicate a schema mismatch due to a newer
     * version.
     */
    public static class SchemaMismatchNewerVersionException extends SchemaMismatchException {
        /**
         * Creates with a message.
         * @param message the message.
         */
        public SchemaMismatchNewerVersionException(String message) {
            super(message);
        }

        /**
         * Creates with a message and throwable.
         * @param message the message.
         * @param t the throwable.
         */
        public SchemaMismatchNewerVersionException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Exception whose purpose is to indicate a schema mismatch due to an unknown
     * version.
     */
    public static class SchemaMismatchUnknownVersionException extends SchemaMismatchException {
        /**
         * Creates with a message.
         * @param message the message.
         */
        public SchemaMismatchUnknownVersionException(String message) {
            super(message);
        }

        /**
         * Creates with a message and throwable.
         * @param message the message.
         * @param t the throwable.
         */
        public SchemaMismatchUnknownVersionException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Returns a Liquibase object for the supplied changelog.
     *
     * @param changelogFile path to the changelog file, may be null.
     * @return the Liquibase object using this connection's database.
     * @throws LiquibaseException
     */
    private Liquibase getLiquibase(String changelogFile)
            throws LiquibaseException {
        // Picks the Liquibase Database implementation that matches the connection's database
        // product.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(connection);
        // The custom table names must be set on every instance. Otherwise Liquibase would use its
        // default changelog tables and treat an installed schema as empty.
        database.setDatabaseChangeLogTableName(CHANGELOG_TABLE_NAME);
        database.setDatabaseChangeLogLockTableName(CHANGELOG_LOCK_TABLE_NAME);

        // A new Liquibase is built on each call. Changelog paths are classpath-relative, and a
        // null path is allowed for calls that only touch the database.
        return new Liquibase(changelogFile, new ClassLoaderResourceAccessor(), database);
    }

}
