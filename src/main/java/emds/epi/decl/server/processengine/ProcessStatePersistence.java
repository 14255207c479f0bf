package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

/**
 * Provides access to store and load the state locally.
 * 
 */
public interface ProcessStatePersistence
{

	/**
	 * Stores the local decl.server.process state for the given decl.server.process model and decl.server.process mode.
	 * @param model
	 * @param state
	 * @throws EpiBaseException
	 */
	public void storeRuntimeState(Reference<ProcessModell> model, ProcessMode state) throws EpiBaseException;

	/**
	 * Deletes a process state for the server.
	 * @param model
	 * @throws EpiBaseException
	 */
	public void deleteRuntimeState(Reference<ProcessModell> model) throws EpiBaseException; 

	/**
	 * Loads the current local decl.server.process state
	 * @param model
	 * @throws EpiBaseException
	 */
	public ProcessMode loadProcessState(Reference<ProcessModell> model) throws EpiBaseException;

}
