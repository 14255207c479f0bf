package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

import java.io.Serializable;

/**
 * Points to the current decl.server.process context state. Also indicates that the
 * state may possibly not be active.
 * 
 */
public interface TokenReference extends Serializable
{

	/**
	 * Returns the current process model
	 */
	public Reference<ProcessModell> getProcessModell();
	
	
	/**
	 * Returns the decl.server.process reference 
	 */
	public ProcessReference getProcessReference();
	
	/**
	 * Returns the identifier of the token
	 */
	public String getTokenIdentifier();
	
	/**
	 * Returns the referenced decl.server.process context
	 */
	public ProcessToken getToken() throws EpiBaseException;

	/**
	 * Tests if the target token is still active and reachable.
	 */
	public boolean isStillActive() throws EpiBaseException;
	

	/**
	 * An identifier that uniquely identifies this token.
	 */
	public String getUniqueIdentifier();
	
	/**
	 * Tells us if the tokens referenced are volatile
	 */
	public boolean isVolatile();
	
	/**
	 * Returns the priority of the token.
	 */
	public int getPriority();
	  

	/**
	 * See ProcessInstance object
	 */
	public long getRevisionIdentifier();

	/**
	 * See ProcessInstance object
	 */
	public long getReferenceTimestamp();
}
