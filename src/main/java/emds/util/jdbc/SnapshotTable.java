package emds.util.jdbc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;

/**
 * Describes a table whose records are cleaned up softly by the SnapshotDeletion
 * mechanism, considering long running or uncommitted changes in concurrent
 * running processes. Snapshot identifiers are used to identify the validity
 * of data entries.
 */
public class SnapshotTable {

  private String tableName;

  private String keyColumn;

  private String snapshotTokenColumn;

  private String deleteSQLPrefix;

  private String nodeColumn;

  /**
   * -1 means no value has been fetched from the sequence yet.
   */
  private transient volatile long snapshotValue = -1L;

  /**
   * @param tableName - the table name
   * @param keyColumn - a column or column sequence
   * @param snapshotTokenColumn - the column holding the snapshot token
   * @param deleteSQLPrefix - the delete statement preceding the where part
   * @param nodeColumn - the column holding the node id
   */
  public SnapshotTable(String tableName, String keyColumn, String snapshotTokenColumn,
          String deleteSQLPrefix, String nodeColumn) {
    this.keyColumn = keyColumn;
    this.snapshotTokenColumn = snapshotTokenColumn;
    this.deleteSQLPrefix = deleteSQLPrefix;
    this.nodeColumn = nodeColumn;
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * Parameters are 1 key, 2 token, 3 node. Example: key ID, token SNAP and node NODE give "select
   * count(*) from T where ID = ? and SNAP <= ? and NODE = ?".
   */
  public String getCountStatment() {
    return "select count(*) from " + tableName + " where " + getWherePart();
  }

  public String getWherePart() {
    return keyColumn + " = ? and " + snapshotTokenColumn + " <= ? and " + nodeColumn +" = ?";
  }

  /**
   * deleteSQLPrefix must end before the where clause, because " where " is appended to it.
   */
  public String getDeletionStatment() {
    return deleteSQLPrefix + " where " + getWherePart();
  }

  /**
   * Get the current snapshot value, obtaining a new one if none was fetched yet.
   * @throws EpiBaseException
   */
  public long getSnapshotValue() throws EpiBaseException {
    if (snapshotValue == -1) {
      incrementSequenceValue();
    }
    return snapshotValue;
  }

  /**
   * The sequence/identity value strategy is named SEQUENCE and returns derived identifiers based on
   * tableName concatenated with the column identifier
   */
  public long incrementSequenceValue() throws EpiBaseException {
    // Every call takes a new value from the sequence named "tableName.snapshotTokenColumn", for
    // example "T.SNAP", and replaces the current value.
    IdentityService identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService",
            IdentityService.class);
    snapshotValue = identityService.getStrategy("SEQUENCE").getLongIdentifier(tableName + "." + snapshotTokenColumn);
    return snapshotValue;
  }
}
