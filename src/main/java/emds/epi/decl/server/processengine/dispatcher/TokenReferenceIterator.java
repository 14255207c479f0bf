/*
 * Iterates TokenReference entries, such as those ProcessWaitList returns per message type, and any
 * step may throw EpiBaseException.
 */
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.TokenReference;

public interface TokenReferenceIterator {
	
	public boolean hasNext() throws EpiBaseException;
	
	public TokenReference next() throws EpiBaseException;
	
	public void remove() throws EpiBaseException;
}
