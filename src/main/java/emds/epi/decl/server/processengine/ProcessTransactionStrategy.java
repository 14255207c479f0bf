package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Strategy for transaction handling. Defines an API to allow different
 * approaches.
 * 
 * 
 */
public interface ProcessTransactionStrategy
{

	/**
	 * Called on decl.server.process instance creation.
	 * @param inst
	 */
	public void onProcessCreation(ProcessInstance inst) throws EpiBaseException;
	
	/**
	 * Called when a decl.server.process has ended.
	 */
	public void onProcessEnd(ProcessInstance inst);
	
}
