/*
 * Declares the mapping service, registered under NAME, which hands out executable mappings for a
 * message-mapping reference and handlers for lookup tables.
 */
package emds.epi.decl.server.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;

public interface MappingEngine extends Service {

  public static final String NAME = "MappingService";

  /**
   * Pairs with releaseMappingReference, which takes back the ExecutableMapping returned here.
   */
  public ExecutableMapping getExclusiveMappingReference(emds.epi.decl.modell.Reference<MessageMapping> mappingReference, long timeoutMillis) throws EpiBaseException;


  public void releaseMappingReference(ExecutableMapping resolvedReference);

  public LookupTableHandler getLookupTableHandler(Reference<LookupTable> tableRef) throws ConfigurationException;

}
