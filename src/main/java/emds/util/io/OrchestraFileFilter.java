package emds.util.io;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.landscapedirectory.OrchestraFile;

import java.io.IOException;

/**
 * Allows to filter files on a landing desk. 
 *
 */
public class OrchestraFileFilter {
    /**
     * Tests if a Orchestra file is acceptable. Return true if the orchestra file should be accepted. The default
     * implementation does accept all files.
     * @param testFile File to test
     * @return  true if file is acceptable
     * @throws EpiBaseException is thrown by the accept method
     * @throws IOException  is thrown by the accept method
     * 
     */
	public boolean accept(OrchestraFile testFile) throws EpiBaseException, IOException {
		// Subclasses override this to reject files. The base filter accepts every file.
		return true;
	}	
}
