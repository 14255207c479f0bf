/*
 * Runs one daemon thread that every 30 seconds cleans the registered snapshot tables for this
 * node. writeSnapshotJob takes a new sequence value for a table and, on commit of the current
 * transaction, writes a job row naming the previous value. The thread later reads those job rows,
 * deletes table rows for each key whose token is at or below that value, and removes a job row
 * once no such rows remain. A table must be registered before jobs are written for it; getInstance
 * starts the thread on first use, and shutdown stops it and clears the instance so a later
 * getInstance starts a new one.
 */
package emds.util.jdbc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Create snapshot deletion entries and ensure execution of the entries when no uncommitted
 * changes exist.
 */
public class SnapshotDeletion extends Thread {

  private static Logger logger = Logger.getLogger("emds.runtime");

  private static String LOCK_OBJECT = "SnapshotDeletion";

  /**
   * volatile so the worker thread sees the false written by shutdown without locking.
   */
  private volatile boolean running = true;

  /**
   * Keyed by table name; the first SnapshotTable registered for a name is the one kept.
   */
  private Map<String, SnapshotTable> snapshotConfig = new HashMap<String, SnapshotTable>();

  private static SnapshotDeletion instance;

  public static SnapshotDeletion getInstance() {
    // Checked again inside the lock so two callers that both saw null create only one instance.
    if (instance == null) {
      synchronized (LOCK_OBJECT) {
        if (instance == null) {
          instance = new SnapshotDeletion();
          // A daemon thread does not keep the JVM alive at exit.
          instance.setDaemon(true);
          instance.start();
        }
      }
    }
    return instance;
  }

  private final String SQL_CURRENT_SNAPSHOT_VALUE = SQLStatementRepository.get("emds.util.jdbc.SQL_CURRENT_SNAPSHOT_VALUE");

  /**
   * Return last inserted entry for snapshot.
   * 
   * @throws TechnicalException
   */
  public long getCurrentSnapshotValue( Connection connection, String snapshotTable, String identifier) throws TechnicalException {
    PreparedStatement stmt = null;
    ResultSet resSet = null;
    try {
      stmt = connection.prepareStatement(SQL_CURRENT_SNAPSHOT_VALUE);
      stmt.setString(1, snapshotTable);
      stmt.setString(2, identifier);
      stmt.setString(3, BaseNodeData.getNodeId());
      resSet = stmt.executeQuery();
      if (resSet.next()) {
        long result = resSet.getLong(1);
        // getLong returns 0 for SQL NULL, so wasNull separates a real 0 from a missing value.
        if (!resSet.wasNull()) {
          return result;
        }
      }
      // -1 is a valid and expected return value, indicating no snapshot to apply
      return -1;
    } catch (SQLException sql) {
      throw new TechnicalException("Failed to get current snapshot value", sql, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(stmt);
    }
  }

  private final String SQL_WRITE_SNAPSHOT_JOB = SQLStatementRepository.get("emds.util.jdbc.SQL_WRITE_SNAPSHOT_JOB");

  /**
   * Writes a snapshot job for the given table and identifier on commit of the current transaction.
   * 
   * @throws TechnicalException
   */
  public void writeSnapshotJob( final Connection connection, final String snapshotTableName, final String identifier)
                                throws EpiBaseException {
    SnapshotTable snapshotTable = null;
    synchronized (snapshotConfig) {
      snapshotTable = this.snapshotConfig.get(snapshotTableName);
    }
    if (snapshotTable == null) {
      throw new TechnicalException("Snapshot table is not configured " + snapshotTableName, false);
    }
    // If the sequence returns 42 the job names 41; the sequence advances now, whether or not the
    // transaction later commits.
    final long deletionSnapShot = snapshotTable.incrementSequenceValue() - 1; // last snapshot value is free for removal
    // The insert is deferred to the voteCommit callback registered with the current runtime
    // context, and uses the connection passed in here.
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

      @Override
      public void voteCommit() throws EpiBaseException {
          PreparedStatement stmt = null;
          try {
            stmt = connection.prepareStatement(SQL_WRITE_SNAPSHOT_JOB);
            stmt.setString(1, snapshotTableName);
            stmt.setLong(2, deletionSnapShot);
            stmt.setString(3, identifier);
            stmt.setString(4, BaseNodeData.getNodeId());
            stmt.executeUpdate();
          } catch (SQLException sql) {
            throw new TechnicalException("Failed to xy", sql, true);
          } finally {
            ResourceHelper.close(stmt);
          }
      }        
    });
  }

  public SnapshotTable registerSnapshotTable(String tableName, String keyColumn, String snapshotTokenColumn,
                                             String deleteSQLPrefix, String nodeColumn) {
    SnapshotTable snapshotTable = new SnapshotTable(tableName, keyColumn, snapshotTokenColumn, deleteSQLPrefix,
            nodeColumn);
    SnapshotTable table;
    synchronized (this) {
      // A repeated registration of the same name keeps and returns the first table, ignoring the
      // new column and SQL arguments.
      if (!snapshotConfig.containsKey(tableName)) {
        snapshotConfig.put(tableName, snapshotTable);
      }
      table = snapshotConfig.get(tableName);
    }
    return table;
  }

  public void executeSnapshotDeletion(final SnapshotTable snapshotTable) throws Exception {
    // Runs inside a runtime context; a failure during deletion is logged there rather than
    // rethrown, and a missing database service skips the pass.
    RuntimeContext.execute(new ContextExec() {

      @Override
      public void executeMethod() throws Exception {
        RuntimeDatabaseService databaseService = (RuntimeDatabaseService) ServiceRegistry.getServiceInstance("DatabaseService",
                           RuntimeDatabaseService.class);
        if (databaseService == null) {
          logger.warning("database service not yet registered");
          return;
        }
        Connection connection = null;
        try {
          connection = databaseService.getConnection(null);
          executeDeleteProcedure(connection, snapshotTable);
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Failed to remove deleted topics from queue(s) ", e);
        } finally {
          if (connection != null) {
            // The connection goes back to the service even when deletion fails.
            databaseService.releaseConnection(connection);
          }
        }
      }
    });

  }

  private final String SQL_FETCH_SNAPSHOT_ENTRIES = SQLStatementRepository.get("emds.util.jdbc.SQL_FETCH_SNAPSHOT_ENTRIES");

  private List<SnapshotEntry> fetchSnapshotEntries(Connection connection, SnapshotTable table) throws SQLException {
    PreparedStatement statement = null;
    ResultSet resSet = null;
    List<SnapshotEntry> snapshotEntries = new ArrayList<SnapshotEntry>();
    // A row whose key equals the previous row's key is skipped, so each key yields one entry from
    // the first of its adjacent rows; which token that is depends on the fetch query's ordering.
    String lastKey = "";
    try {
      statement = connection.prepareStatement(SQL_FETCH_SNAPSHOT_ENTRIES);
      resSet = null;
      statement.setString(1, table.getTableName());
      statement.setString(2, BaseNodeData.getNodeId());
      resSet = statement.executeQuery();
      while (resSet.next()) {
        if (lastKey.equals(resSet.getString(1))) {
          continue;
        }
        snapshotEntries.add(new SnapshotEntry(resSet.getString(1), resSet.getLong(2)));
        lastKey = resSet.getString(1);
      }
      return snapshotEntries;
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
    }
  }

  /**
   * Data rows for every entry are deleted first, then each entry's job row is checked, and the job
   * row removals are committed at the end.
   */
  public void executeDeleteProcedure(Connection connection, SnapshotTable table) throws SQLException {
    List<SnapshotEntry> topicEntries = this.fetchSnapshotEntries(connection, table);
    for (SnapshotEntry entry : topicEntries) {
      this.deleteRecordsFromTable( table, connection, entry);
    }
    for (SnapshotEntry entry : topicEntries) {
      this.checkSnapshotEntryForDeletion(table, connection, entry);
    }
    connection.commit();
  }

  private final String SQL_DELETE_SNAPSHOT_ENTRIES = SQLStatementRepository.get("emds.util.jdbc.SQL_DELETE_SNAPSHOT_ENTRIES");

  private void checkSnapshotEntryForDeletion(SnapshotTable table, Connection connection, SnapshotEntry entry) throws SQLException {
    PreparedStatement deleteStatement = null;
    PreparedStatement statement = null;
    ResultSet resSet = null;
    try {
      // Counts rows still left for the key with tokens at or below the job's token on this node;
      // zero means the data delete is complete and the job row can go, otherwise the job stays for
      // the next pass.
      statement = connection.prepareStatement(table.getCountStatment());
      statement.setString(1, entry.getEntryIdentifier());
      statement.setLong(2, entry.getDeleteToken());
      statement.setString(3, BaseNodeData.getNodeId());
      boolean canDelete = false;
      resSet = statement.executeQuery();
      if ( resSet.next()) {
        if ( resSet.getInt(1) == 0) {
          canDelete = true;
        }
      } else {
        // No entry no snapshot necessary
        canDelete = true;
      }
      if (canDelete) {
        deleteStatement = connection.prepareStatement(SQL_DELETE_SNAPSHOT_ENTRIES);
        deleteStatement.setString(1, table.getTableName());
        deleteStatement.setString(2, entry.getEntryIdentifier());
        deleteStatement.setLong(3, entry.getDeleteToken());
        deleteStatement.setString(4, BaseNodeData.getNodeId());
        deleteStatement.executeUpdate();
      }
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      ResourceHelper.close(deleteStatement);
    }
  }

  private void deleteRecordsFromTable( SnapshotTable table, Connection connection, SnapshotEntry entry)        
                                       throws SQLException { 
    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(table.getDeletionStatment());
      statement.setString(1, entry.getEntryIdentifier());
      statement.setLong(2, entry.getDeleteToken());
      statement.setString(3, BaseNodeData.getNodeId());
      statement.executeUpdate();
      // Each entry's delete is committed on its own, so a failure on a later entry leaves earlier
      // deletes in place.
      connection.commit();
    } finally {
      ResourceHelper.close(statement);
    }
  }

  public void shutdown() {
    running = false;
    // interrupt wakes run from its sleep so it sees running false and returns.
    this.interrupt();
    synchronized (LOCK_OBJECT) {
      instance = null;
    }
  }

  @Override
  public void run() {
    this.setName("SnapshotDeletion");
    while (running) {
      try {
        // Sleeping first means the first pass starts 30 seconds after the thread starts.
        Thread.sleep(30000);
      } catch (InterruptedException e) {
      }
      if (!running) {
        return;
      }
      Set<SnapshotTable> toProcess = new HashSet<SnapshotTable>();
      // Copying under the lock lets the database work run without holding it, so registrations are
      // not blocked.
      synchronized (this) {
        toProcess.addAll(snapshotConfig.values());
      }
      for (SnapshotTable snapshotTable : toProcess) {
        if (!running) {
          return;
        }
        try {
          // A failing table is logged and the loop moves on to the next one.
          this.executeSnapshotDeletion(snapshotTable);
        } catch (Exception e) {
          String errMsg = "failed to delete snapshot from ";
          if ((snapshotTable != null) && (snapshotTable.getTableName() != null)) {
            errMsg = errMsg + snapshotTable.getTableName();
          }
          logger.log(Level.SEVERE, errMsg, e);
        }
      }
    }
  }

}
