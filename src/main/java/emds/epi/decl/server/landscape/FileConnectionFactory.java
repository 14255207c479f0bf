/*
 * Specialises the connection factory for file entries, returning an OrchestraFile for a named
 * credential reference.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.FileEnvironmentEntry;
import emds.epi.impl.landscapedirectory.OrchestraFile;

public interface FileConnectionFactory extends ConnectionFactory {

  OrchestraFile getFile(NamedReference<Credential> userName) throws EpiBaseException;

  /**
   * Covariant override, so callers get the file entry type without casting.
   */
  @Override
  FileEnvironmentEntry getEntry();

}
