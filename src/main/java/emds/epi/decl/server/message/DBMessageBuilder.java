/*
 * Extends the message builder with a database reference and data entries, each a DataEntrySource
 * that may hold child entries.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

public interface DBMessageBuilder extends MessageBuilder {

  
  
  public void setDatbase(Reference<DatabaseEnvironmentEntry> dbReference);
  
  
  public void addDataEntry(DataEntrySource dataEntry);
  
  
}
