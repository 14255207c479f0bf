package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * This handler is registered while creation of a process and is executed
 * during the creation of the process under the control of the later
 * process engine and can be used to control the correct initialization
 * of a user defined process variable.
 * 
 * 
 */
public interface ProcessCreationHandler
{

    /**
     * Defines the action during exeduction of process creation.
     * 
     * @param processInstance the process that should be initialized
     * @param token the token that should be initialized
     * 
     * @throws EpiBaseException Cannot initialize data object
     */
    public void onProcessCeration(ProcessInstance processInstance,
	    ProcessToken token) throws EpiBaseException;

	/**
	 * Return the requested priority - may override the standard priority
	 * 
	 * @param priority int - the actual requested priority
	 * @return int - the process priority of the created process
	 */
    public int getDerivedPriority(int priority);
}
