package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.io.Serializable;

/**
 * A job which is executed by the TimerService according to its timing.<br>
 * The node where to execute the job is determined by calling inferTargetNode.
 */
public interface TimerJob extends Serializable 
{
	/**
	 * Return a description of the job (for monitoring purpose)
	 * @return A description of the Timer event
	 */
	public String getDescription();
	
	/**
	 * Return true if the execute method can be called again when an error occurred
	 * @return <code>true</code> if the job may be re-executed after an error
	 */
	public boolean reExecuteOnError();
	
	/**
	 * Check if the job has to be executed on the node where it was scheduled
	 * 
	 * @return <code>true</code> if the job has to be realized local to the scheduler
	 */
	public boolean isBoundToOriginalNode();
	
	/**
	 * Infer the Node where to execute the job
	 * 
	 * @return the target node identifier to execute the job on, can be <code>null</code> to indicate a local execution
	 */
	public String inferTargetNode() throws TechnicalException, EpiBaseException;
	
	/**
	 * Check if the job is globally unique rather than bound to a single scenario
	 * 
	 * @return <code>true</code> if the timer is globally unique
	 */
	public boolean isGloballyUniqueTimer();
	
	/**
	 * Return the identifier of the Timer
	 * @return the identifier
	 */
	public String getIdentifier();
	
	/**
	 * call the timer
	 * 
	 * @throws EpiBaseException
	 */
	public void execute() throws EpiBaseException;

}
