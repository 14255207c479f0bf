/*
 * Starts the test server once and creates the scratch table JDBC_ITEM; at the end it drops the
 * table and removes the snapshot jobs and cleanup settings the tests leave behind. Each test takes
 * a pooled connection and commits its own work on it; afterwards the connection is released and
 * the table emptied. The static execute helper runs and commits on a separate connection. The
 * tests cover paged queries, bulk update, limited and block deletion, the delayed deletion manager
 * thread and snapshot deletion, asserting which rows remain.
 */
package emds.util.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.baseservice.EnvironmentSettingsServiceImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.TestServer;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The JDBC helpers on MariaDB through the DatabaseService's connections and the statements of
 * config/sql_statements.xml: paging with the MySQL handler, bulk update, limited and bulk deletes, the delayed
 * deletion manager and the snapshot deletion.
 */
class JdbcHelpersTest
{
    static RuntimeDatabaseService db;
    Connection connection;

    @BeforeAll
    static void boot() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        db = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        // SNAP holds the snapshot value and NODE the node id used by the snapshot tests; IF NOT
        // EXISTS lets a table left by an earlier run be reused.
        execute("CREATE TABLE IF NOT EXISTS JDBC_ITEM (ID VARCHAR(20) PRIMARY KEY, GRP VARCHAR(10), SNAP BIGINT, NODE VARCHAR(10))");
    }

    @AfterAll
    static void dropTable() throws Exception
    {
        execute("DROP TABLE IF EXISTS JDBC_ITEM", "DELETE FROM ORC_SNAPSHOT_JOB WHERE TABLE_NAME = 'JDBC_ITEM'",
            "DELETE FROM ORC_ENV_SETTINGS WHERE GROUP_NAME = 'DB_CLEANUP' AND PARAM_NAME LIKE 'JDBC%'");
    }

    @BeforeEach
    void open() throws Exception
    {
        connection = db.getConnection(null);
    }

    @AfterEach
    void release() throws Exception
    {
        db.releaseConnection(connection);
        // The table is emptied on a separate connection after this test's connection has been
        // released.
        execute("DELETE FROM JDBC_ITEM");
    }

    static void execute(String... statements) throws Exception
    {
        Connection con = db.getConnection(null);
        try (Statement st = con.createStatement())
        {
            for (String sql : statements)
            {
                st.execute(sql);
            }
            // The changes are committed explicitly before the connection goes back to the pool.
            con.commit();
        }
        finally
        {
            db.releaseConnection(con);
        }
    }

    /** Inserts the items ID&lt;prefix&gt;01.. of the group, committed. */
    void insert(String prefix, String group, int count) throws Exception
    {
        try (PreparedStatement st = connection.prepareStatement("INSERT INTO JDBC_ITEM (ID, GRP, NODE) VALUES (?, ?, ?)"))
        {
            for (int i = 1; i <= count; i++)
            {
                // %03d pads to three digits, so prefix "P" and i=7 give "P007" and ORDER BY ID
                // matches numeric order up to 999.
                st.setString(1, String.format("%s%03d", prefix, i));
                st.setString(2, group);
                // Every row carries this node's id.
                st.setString(3, BaseNodeData.getNodeId());
                st.addBatch();
            }
            st.executeBatch();
        }
        connection.commit();
    }

    List<String> ids(String sql) throws Exception
    {
        List<String> result = new ArrayList<>();
        try (Statement st = connection.createStatement(); ResultSet rows = st.executeQuery(sql))
        {
            while (rows.next())
            {
                result.add(rows.getString(1));
            }
        }
        return result;
    }

    List<String> page(String sql, int start, int size) throws Exception
    {
        PagedStatement paged = new PagedStatement(connection, sql, start, size);
        // Parameter 1 of every paged query here is the group "P".
        paged.setString(1, "P");
        List<String> result = new ArrayList<>();
        try (ResultSet rows = paged.executeQuery())
        {
            while (rows.next())
            {
                result.add(rows.getString(1));
            }
        }
        finally
        {
            // The PagedStatement is closed separately from its result set.
            paged.close();
        }
        return result;
    }

    @Test
    void pagedStatementKeepsItsBounds() throws Exception
    {
        insert("P", "P", 7);
        insert("Q", "Q", 2);
        String sql = "SELECT ID FROM JDBC_ITEM WHERE GRP = ? ORDER BY ID";
        // start is a zero-based row offset and size the row count: start 2, size 3 gives the third
        // to fifth of P001..P007, and the Q rows are outside the group.
        assertEquals(List.of("P003", "P004", "P005"), page(sql, 2, 3));
        assertEquals(List.of("P001", "P002"), page(sql, 0, 2));
        // Start 6 returns only the last of seven rows, and start 7 returns none.
        assertEquals(List.of("P007"), page(sql, 6, 3));
        assertEquals(List.of(), page(sql, 7, 3));
        PagedStatement count = new PagedStatement(connection, sql, 0, 3);
        count.setString(1, "P");
        // getMaxResultSize counts all 7 matching rows regardless of the page size 3; the next case
        // shows the count also works with clauses on separate lines.
        assertEquals(7, count.getMaxResultSize());
        PagedStatement lines = new PagedStatement(connection, "SELECT ID\nFROM JDBC_ITEM\nWHERE GRP = ? ORDER BY ID", 0, 3);
        lines.setString(1, "P");
        assertEquals(7, lines.getMaxResultSize());
        // A paged query without ORDER BY is rejected with exactly this message.
        SQLException unordered = assertThrows(SQLException.class, () -> page("SELECT ID FROM JDBC_ITEM WHERE GRP = ?", 0, 2));
        assertEquals("Failed to execute sql statement. Order by clause is required", unordered.getMessage());
    }

    @Test
    void bulkUpdateAndLimitedDelete() throws Exception
    {
        insert("B", "B", 4);
        // The base UPDATE has no WHERE clause; the bulk parameters are values of the key column
        // ID, so only B001 and B003 are updated.
        BulkUpdateStatement<String> update = new BulkUpdateStatement<>(connection, "UPDATE JDBC_ITEM SET GRP = ?", "ID", String.class);
        update.setString(1, "U");
        // addBulkParameter returns false while the batch is below capacity. After the execute
        // cleared it, the loop gets true on the 500th parameter, and a 501st throws.
        assertFalse(update.addBulkParameter("B001"));
        update.addBulkParameter("B003");
        assertTrue(update.hasPendingRecords());
        assertEquals(2, update.executeUpdate());
        assertFalse(update.hasPendingRecords());
        assertEquals(List.of("B001", "B003"), ids("SELECT ID FROM JDBC_ITEM WHERE GRP = 'U' ORDER BY ID"));
        for (int i = 0; i < 500; i++)
        {
            assertEquals(i == 499, update.addBulkParameter("X" + i));
        }
        assertThrows(TechnicalException.class, () -> update.addBulkParameter("X"));

        // Each execute deletes at most one row, so the two U rows go one at a time and the third
        // execute finds none.
        try (PreparedStatement delete = DeleteStatementFactory.createLimitedDeleteStatement(connection, "JDBC_ITEM", "GRP = ?", 1))
        {
            delete.setString(1, "U");
            assertEquals(1, delete.executeUpdate());
            assertEquals(1, delete.executeUpdate());
            assertEquals(0, delete.executeUpdate());
        }
        // An unknown statement key throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> SQLStatementRepository.get("emds.util.jdbc.NO_SUCH_STATEMENT"));
    }

    @Test
    void bulkDeletionDeletesInBlocks() throws Exception
    {
        insert("D", "D", 5);
        insert("K", "K", 1);
        // The arguments 2 and 2 give two blocks of two: four of the five D rows go in the first
        // run, and the K row is outside the condition.
        DelayedBulkDeletion deletion = new DelayedBulkDeletion("JDBC_BLOCKS", "JDBC_ITEM", "ID", "GRP = 'D'", 2, 2);
        deletion.getBulkDeletionStatement().addDelete(false, "JDBC_ITEM", "ID", "GRP = 'D'");
        assertEquals(4, deletion.executeBulkDeletion(connection));      // two blocks of two
        assertEquals(List.of("D005", "K001"), ids("SELECT ID FROM JDBC_ITEM ORDER BY ID"));
        assertEquals(1, deletion.executeBulkDeletion(connection));
        assertEquals(List.of("K001"), ids("SELECT ID FROM JDBC_ITEM ORDER BY ID"));

        // the environment settings override the block size and the repeat count
        execute("DELETE FROM ORC_ENV_SETTINGS WHERE GROUP_NAME = 'DB_CLEANUP' AND PARAM_NAME LIKE 'JDBC%'",
            "INSERT INTO ORC_ENV_SETTINGS (GROUP_NAME, PARAM_NAME, PARAM_VALUE, NODE_ID, PARAM_TYPE) VALUES "
            + "('DB_CLEANUP', 'JDBC_CONFIGURED.BLOCKSIZE', '60', '" + BaseNodeData.getNodeId() + "', 'INT'), "
            + "('DB_CLEANUP', 'JDBC_CONFIGURED.REPEATCOUNT', '1', '" + BaseNodeData.getNodeId() + "', 'INT')");
        ((EnvironmentSettingsServiceImpl) ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
            EnvironmentSettingsService.class)).loadConfiguration(null);
        // 70 E rows exceed one block of 60. The result 60 shows that the DB_CLEANUP settings named
        // after "JDBC_CONFIGURED" override the constructor's 2 and 3, which would give 6; they
        // take effect after loadConfiguration.
        insert("E", "E", 70);
        DelayedBulkDeletion configured = new DelayedBulkDeletion("JDBC_CONFIGURED", "JDBC_ITEM", "ID", "GRP = 'E'", 2, 3);
        configured.getBulkDeletionStatement().addDelete(true, "JDBC_ITEM", "ID", null);
        assertEquals(60, configured.executeBulkDeletion(connection));
    }

    @Test
    void deletionManagerRunsRegisteredStatements() throws Exception
    {
        insert("M", "M", 2);
        insert("T", "T", 3);
        insert("L", "L", 3);
        // Block size 2 with repeat count 1 deletes one block of two L rows, leaving L003.
        DelayedBulkDeletion bulk = new DelayedBulkDeletion("JDBC_MANAGED", "JDBC_ITEM", "ID", "GRP = 'L'", 2, 1);
        bulk.getBulkDeletionStatement().addDelete(false, "JDBC_ITEM", "ID", null);
        DelayedDeletionManager manager = DelayedDeletionManager.getInstance();
        try
        {
            // Three registration forms: a plain statement, a select whose ids feed a delete per
            // id, and a block deletion.
            manager.registerStatement("DELETE FROM JDBC_ITEM WHERE GRP = 'M'");
            manager.registerStatement("JDBC_TWO_PHASE", "SELECT ID FROM JDBC_ITEM WHERE GRP = 'T' ORDER BY ID", "DELETE FROM JDBC_ITEM WHERE ID = ?");
            manager.registerStatement(bulk);
            manager.interrupt();    // wakes the deletion thread at once instead of after 30 s
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s until one row is left. Each commit ends the read transaction,
            // so the next query can see deletions the manager thread has committed meanwhile.
            while (ids("SELECT ID FROM JDBC_ITEM").size() > 1 && System.currentTimeMillis() < end)
            {
                connection.commit();
                Thread.sleep(100);
            }
            assertEquals(List.of("L003"), ids("SELECT ID FROM JDBC_ITEM ORDER BY ID"));    // one block of the bulk
        }
        finally
        {
            // Shutdown in finally stops the manager even when the assertion fails.
            manager.shutdown();
        }
    }

    @Test
    void snapshotDeletionRemovesRowsUpToTheSnapshot() throws Exception
    {
        SnapshotDeletion snapshots = SnapshotDeletion.getInstance();
        // Registers the table with GRP as key column, SNAP as snapshot column, a delete statement
        // and NODE as node column.
        SnapshotTable table = snapshots.registerSnapshotTable("JDBC_ITEM", "GRP", "SNAP", "DELETE FROM JDBC_ITEM", "NODE");
        String node = BaseNodeData.getNodeId();
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try
        {
            // The insert uses the context's connection, so handle.commit commits it together with
            // the snapshot job.
            Connection con = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            try (PreparedStatement st = con.prepareStatement("INSERT INTO JDBC_ITEM (ID, GRP, SNAP, NODE) VALUES (?, 'S', ?, ?)"))
            {
                st.setString(1, "S1");
                // The row gets the table's current snapshot value.
                st.setLong(2, table.getSnapshotValue());
                st.setString(3, node);
                st.executeUpdate();
            }
            // -1 means there is no snapshot job yet for key S.
            assertEquals(-1, snapshots.getCurrentSnapshotValue(con, "JDBC_ITEM", "S"));
            snapshots.writeSnapshotJob(con, "JDBC_ITEM", "S");
            handle.commit();
        }
        finally
        {
            handle.close();
        }
        // a row of the same key written after the snapshot stays
        execute("INSERT INTO JDBC_ITEM (ID, GRP, SNAP, NODE) VALUES ('S2', 'S', " + (table.getSnapshotValue() + 1) + ", '" + node + "')");
        // After the job has been written, the key S has a non-negative snapshot value.
        long token = snapshots.getCurrentSnapshotValue(connection, "JDBC_ITEM", "S");
        assertTrue(token >= 0);

        // The procedure deletes S1, which holds the snapshot value, keeps S2, which holds a
        // greater one, and removes the job; the caller commits.
        snapshots.executeDeleteProcedure(connection, table);
        connection.commit();
        assertEquals(List.of("S2"), ids("SELECT ID FROM JDBC_ITEM"));
        assertEquals(-1, snapshots.getCurrentSnapshotValue(connection, "JDBC_ITEM", "S"));
        // Shutdown releases the singleton's resources before the next test takes it again.
        snapshots.shutdown();
    }

    @Test
    void snapshotDeletionRunCommitsTheDeletedJobs() throws Exception
    {
        SnapshotDeletion snapshots = SnapshotDeletion.getInstance();
        SnapshotTable table = snapshots.registerSnapshotTable("JDBC_ITEM", "GRP", "SNAP", "DELETE FROM JDBC_ITEM", "NODE");
        // The positional VALUES give table, key F, snapshot value 1 and this node's id as a job
        // row.
        execute("INSERT INTO ORC_SNAPSHOT_JOB VALUES ('JDBC_ITEM', 'F', 1, '" + BaseNodeData.getNodeId() + "')");
        snapshots.executeSnapshotDeletion(table);    // on a pooled connection of its own
        // The job is gone even as seen from the test's separate connection, so the deletion run
        // committed on its own.
        assertEquals(-1, snapshots.getCurrentSnapshotValue(connection, "JDBC_ITEM", "F"));
        snapshots.shutdown();
    }
}
