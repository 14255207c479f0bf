/*
 * Creates an OrchestraFile for a URL that is accessed with the given named credential.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

public interface FileSystemFactory
{
   OrchestraFile createFile(String url, NamedReference<Credential> credentialName) throws EpiBaseException;
}
