/*
 * Callback with empty default hooks before and after a context rollback and for master execution;
 * subclasses override only the hooks they need.
 */
package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

public class MasterCallback {

	public void beforeContextRollback(final Exception re) throws EpiBaseException {
		
	}

	public void afterContextRollback(final Exception re) throws EpiBaseException {
		
	}
	
    public void executeMaster() throws EpiBaseException {

    }
}
