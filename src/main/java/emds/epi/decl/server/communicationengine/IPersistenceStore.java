package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;

/**
 * Stores transient state of a persistence context (e.g. the db connection) in order to
 * be transportable in case of c2c-calls (e.g. for scheduled actions)
 * 
 * 
 * 
 */
public interface IPersistenceStore {
	
	/**
	 * Captures the transient local state so it can travel with a c2c-call.
	 */
	public void storeLocalState() throws TechnicalException;
}
