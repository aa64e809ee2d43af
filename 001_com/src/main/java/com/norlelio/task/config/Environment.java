/*
 * Gathers runtime diagnostics for display: the environment map from Configuration, connection-pool
 * metrics from c3p0, and per-table row counts and sizes. Table names come from Hibernate's entity
 * persisters. The configured JDBC driver class decides which database-specific queries run for
 * each table through the adapter's session. Each table becomes a map with the keys table, rows,
 * size and sizeString, and the maps are listed in alphabetical table order.
 */
package com.norlelio.task.config;

import com.norlelio.task.adapters.TaskAdapter;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;

public class Environment {
    private static final String DRIVER_H2 = "org.h2.Driver";
    private static final String DRIVER_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static final String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
    private static final String DRIVER_POSTGRES = "org.postgresql.Driver";

    private final Configuration configuration;
    private final TaskAdapter adapter;
    
    public Environment(Configuration configuration, TaskAdapter adapter)
    {
        this.configuration = configuration;
        this.adapter = adapter;
    }

    public Map<String, Map<String,String>> getEnvironment() {
        return configuration.getEnvironmentInfo();
    }
    
    /**
     * Returns an insertion-ordered map, which is empty when no c3p0 pool is registered.
     */
    public Map<String, String> getConnectionPool() throws Exception {
        Map<String, String> connectionPool = new LinkedHashMap<>();

        //Get the C3p0 pooled data source
        Set<PooledDataSource> pools = C3P0Registry.getPooledDataSources();
        // Only the first pool that the registry's set yields is inspected; with several pools,
        // which one that is follows the set's iteration order.
        PooledDataSource pool = pools.isEmpty() ? null : pools.iterator().next();

        //Get the metrics from the c3p0 connection pool
        if (pool != null) {
            Connection connection = null;
            
            try {
                // A connection is borrowed only to read the JDBC URL from its metadata; the
                // finally block closes it and returns it to the pool, even if a later put throws.
                connection = pool.getConnection();
                connectionPool.put("JDBC URL", connection.getMetaData().getURL());
                connectionPool.put("Max Connections", adapter.getHibernateConfigurationProperty("hibernate.c3p0.max_size"));
                // The counts cover all users of the pool, and activity is rendered as, for
                // example, "3 busy, 7 idle".
                connectionPool.put("Connection Initalized", String.valueOf(pool.getNumConnectionsAllUsers()));
                connectionPool.put("Connection Activity", pool.getNumBusyConnectionsAllUsers() + " busy, " + pool.getNumIdleConnectionsAllUsers() + " idle");
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        } 

        return connectionPool;
    }
    
    public List<Map<String,Object>> getDbStatistics() throws Exception {
        List<Map<String,Object>> statistics = new ArrayList();
        //Get the table names from the properties of the persisters
        Set<String> tableNames = new TreeSet<>();
        for (Entry<String, ClassMetadata> entry : adapter.getSessionFactory().getAllClassMetadata().entrySet())
        {
            // Each class metadata entry is cast to AbstractEntityPersister so that its table name
            // can be read.
            AbstractEntityPersister persister = (AbstractEntityPersister) entry.getValue();
            tableNames.add(persister.getTableName());
        }

        //Given the jdbc driver name determine the database
        final String jdbcDriver = adapter.getHibernateConfigurationProperty("hibernate.connection.driver_class");
        // Driver names are compared exactly; any driver other than the four constants yields an
        // empty list.
        if (DRIVER_H2.equals(jdbcDriver)) {
            for (String tableName : tableNames) {
                // H2's DISK_SPACE_USED reports the table's size in bytes; both query results are
                // cast to BigInteger.
                BigInteger tableSize = (BigInteger)adapter.getSession().createSQLQuery(
                        "CALL DISK_SPACE_USED('"+tableName+"');").uniqueResult();
                BigInteger rowCount = (BigInteger)adapter.getSession().createSQLQuery(
                        "SELECT count(*) FROM "+tableName).uniqueResult();

                final Map<String, Object> stat = new LinkedHashMap<>();
                stat.put("table", StringUtils.upperCase(tableName));
                stat.put("rows", rowCount);
                stat.put("size", tableSize);
                // byteCountToDisplaySize rounds down to whole units, so 1,500,000 bytes shows as
                // "1 MB".
                stat.put("sizeString", FileUtils.byteCountToDisplaySize(tableSize.longValue()));
                statistics.add(stat);
            }
        } else if (DRIVER_MSSQL.equals(jdbcDriver)) {

            for (String tableName : tableNames) {
                // For SQL Server the row count and total space (in KB) are read
                //   from the system catalog views
                final StringBuilder query = new StringBuilder()
                        .append("SELECT ")
                        .append("    p.rows AS RowCounts, ")
                        .append("    SUM(a.total_pages) * 8 AS TotalSpaceKB ")
                        .append("FROM ")
                        .append("    sys.tables t ")
                        .append("INNER JOIN ")
                        .append("    sys.schemas s ON s.schema_id = t.schema_id ")
                        .append("INNER JOIN      ")
                        .append("    sys.indexes i ON t.OBJECT_ID = i.object_id ")
                        .append("INNER JOIN ")
                        .append("    sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id ")
                        .append("INNER JOIN ")
                        .append("    sys.allocation_units a ON p.partition_id = a.container_id ")
                        .append("WHERE ")
                        .append("    t.NAME = :tableName ")
                        .append("GROUP BY ")
                        .append("    t.Name, s.Name, p.Rows");

                // The table name is bound as a parameter. One row comes back per grouped table
                // name, schema and partition row count, so a table name found in several schemas
                // yields several entries.
                final List<Object[]> rows = adapter.getSession()
                    .createSQLQuery(query.toString())
                    .setParameter("tableName", tableName)
                    .list();

                for (final Object[] row : rows) {
                    final BigInteger rowCount = (BigInteger) row[0];
                    // TotalSpaceKB is the page count times 8 and is converted here to bytes: 10
                    // pages give 80 KB, and 80 × 1024 = 81920 bytes, displayed as "80 KB".
                    final BigInteger tableSize = ((BigInteger)row[1]).multiply(BigInteger.valueOf(1024));
                    
                    final Map<String, Object> stat = new LinkedHashMap<>();
                    stat.put("table", StringUtils.upperCase(tableName));
                    stat.put("rows", rowCount);
                    stat.put("size", tableSize);
                    stat.put("sizeString", FileUtils.byteCountToDisplaySize(tableSize.longValue()));
                    statistics.add(stat);
                }
            } 
        } else if (DRIVER_ORACLE.equals(jdbcDriver)) {
            // The segment name is upper-cased to match it against user_extents, while the count
            // query uses the table name as mapped.
            for (String tableName : tableNames) {
                // For ORACLE the table size is read from the user's extents
                final StringBuilder query = new StringBuilder()
                    .append("SELECT bytes ")
                    .append("FROM user_extents ")
                    .append("WHERE segment_type='TABLE' AND segment_name='")
                    .append(StringUtils.upperCase(tableName))
                    .append("'");

                // Unlike the other branches, these results are cast to BigDecimal, and the size
                // passes through toBigInteger before it is formatted.
                final BigDecimal tableSize = (BigDecimal) adapter.getSession()
                    .createSQLQuery(query.toString())
                    .uniqueResult();

                final BigDecimal rowCount = (BigDecimal)adapter.getSession().createSQLQuery(
                        "SELECT count(*) from "+tableName)
                        .uniqueResult();

                final Map<String, Object> stat = new LinkedHashMap<>();
                stat.put("table", StringUtils.upperCase(tableName));
                stat.put("rows", rowCount);
                stat.put("size", tableSize);
                stat.put("sizeString", FileUtils.byteCountToDisplaySize(tableSize.toBigInteger().longValue()));
                statistics.add(stat);
            } 
        }  else if (DRIVER_POSTGRES.equals(jdbcDriver)) {
            for (String tableName : tableNames) {

                // pg_total_relation_size gives the table's total size in bytes, including its
                // indexes and TOAST data.
                BigInteger tableSize = (BigInteger)adapter.getSession().createSQLQuery(
                        "SELECT pg_total_relation_size('" + tableName + "')").uniqueResult();

                BigInteger rowCount = (BigInteger)adapter.getSession().createSQLQuery(
                        "SELECT count(*) from "+tableName)
                        .uniqueResult();
                
                final Map<String, Object> stat = new LinkedHashMap<>();
                stat.put("table", StringUtils.upperCase(tableName));
                stat.put("rows", rowCount);
                stat.put("size", tableSize);
                stat.put("sizeString", FileUtils.byteCountToDisplaySize(tableSize.longValue()));
                statistics.add(stat);
            }
        }

        return statistics;
    }
}
