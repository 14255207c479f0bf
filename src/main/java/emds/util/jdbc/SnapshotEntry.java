/*
 * Holds one snapshot job read from the job table: the key of the rows to clean and the highest
 * snapshot token to delete.
 */
package emds.util.jdbc;

public class SnapshotEntry {

  private String entryIdentifier;

  private long deleteToken;

  public SnapshotEntry(String entryIdentifier, long deleteToken) {
    this.entryIdentifier = entryIdentifier;
    this.deleteToken = deleteToken;
  }

  public String getEntryIdentifier() {
    return entryIdentifier;
  }

  public long getDeleteToken() {
    return deleteToken;
  }

}
