/*
 * Supplies locked streams on an OrchestraFile for reading or writing, with locking governed by a
 * LockMethodConfig; the output call also takes an overwrite flag, and both may throw IOException.
 */
package emds.epi.decl.server.landscape;

import emds.epi.impl.adapter.file.lock.LockMethodConfig;
import emds.epi.impl.landscapedirectory.OrchestraFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface LockManager {

  InputStream getLockedInputStream(OrchestraFile orchestraFile, LockMethodConfig lmc) throws IOException;

  OutputStream getLockedOutputStream(OrchestraFile orchestraFile, boolean overwrite, LockMethodConfig lmc) throws IOException;

}
