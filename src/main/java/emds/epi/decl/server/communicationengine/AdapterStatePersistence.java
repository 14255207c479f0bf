/*
 * Stores whole AdapterRuntimeState records. Loading and deleting are keyed only by a node ID
 * string, and every failure is reported as TechnicalException.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.TechnicalException;

/**
 * Persistence mechanism for the states of adapters
 */
public interface AdapterStatePersistence {

	public void storeAdapterState(AdapterRuntimeState state) throws TechnicalException;

	public void deleteAdapterState(String nodeID) throws TechnicalException;

	public AdapterRuntimeState loadAdapterState(String nodeID) throws TechnicalException;

}
