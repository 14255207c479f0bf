/*
 * Declares one operation that obtains a Lock on an OrchestraFile from a lock file name and a
 * lock-method configuration; it may fail with an EpiBaseException or an IOException.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.adapter.file.lock.LockMethodConfig;
import emds.epi.impl.landscapedirectory.Lock;
import emds.epi.impl.landscapedirectory.OrchestraFile;

import java.io.IOException;

public interface FileLockFactory {

  Lock lockFile(OrchestraFile f, String lockFileName, LockMethodConfig lmc) throws EpiBaseException, IOException;

}
