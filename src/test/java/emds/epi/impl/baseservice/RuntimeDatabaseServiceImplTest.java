package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The connection pool of the DatabaseService booted from the configuration: a released connection is rolled back
 * and handed out again; the name of a runtime context is served by the default data source.
 */
public class RuntimeDatabaseServiceImplTest
{
    @Test
    public void releasedConnectionIsRolledBackAndReused() throws Exception
    {
        TestServer.start();
        RuntimeDatabaseService db = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);

        // Connections come with autocommit off, so the insert below stays uncommitted until
        // release.
        Connection first = db.getConnection("monitor");
        assertFalse(first.getAutoCommit());
        try (Statement statement = first.createStatement())
        {
            statement.execute("CREATE TABLE IF NOT EXISTS T_POOL_TEST (X INT)");
            statement.execute("INSERT INTO T_POOL_TEST VALUES (1)");
        }
        // The "monitor" context has no pool of its own, so the free count is read on "default".
        // Release adds one to that count.
        int free = db.getCurrentPoolSize("default");
        db.releaseConnection(first);
        assertEquals(free + 1, db.getCurrentPoolSize("default"));

        // the uncommitted insert was rolled back when the connection went back to the pool
        Connection again = db.getConnection(null);
        try (Statement statement = again.createStatement();
            ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM T_POOL_TEST"))
        {
            rows.next();
            assertEquals(0, rows.getInt(1));
            statement.execute("DROP TABLE T_POOL_TEST");
        }
        finally
        {
            // Released in finally so the connection goes back to the pool even after a failed
            // assertion.
            db.releaseConnection(again);
        }
    }
}
