package emds.epi.decl.server.queuing;

import emds.epi.decl.server.processengine.TokenReference;

/**
 * implemented by a workitem they are connected with a process token.
 */
public interface ProcessBasedWorkItem {
	
	/**
	 * @return the reference of the connected process token
	 */
	public TokenReference getTokenReference();

}
