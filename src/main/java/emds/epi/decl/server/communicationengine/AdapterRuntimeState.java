/*
 * Mutable bean recording one adapter's integer state on a node, with an ID, the adapter name and a
 * timestamp. Every field is protected and exposed through getters and setters.
 */
package emds.epi.decl.server.communicationengine;

import java.util.Date;

/**
 * Simple container for the runtime state of an adapter on a node
 * 
 */
public class AdapterRuntimeState {

	protected String adapterName;
	protected String nodeID;
	protected int adapterState;
	/**
	 * Set only by the two-argument constructor, to the moment of construction. It is not refreshed
	 * by setAdapterState, and stays null after the no-argument constructor unless setChangedAt is
	 * called.
	 */
	protected Date changedAt;
	
	protected String ID;

	public AdapterRuntimeState() {

	}

	
	

	public String getID() {
		return ID;
	}




	public void setID(String id) {
		ID = id;
	}




	/**
	 * Leaves nodeID and ID null; callers set them afterwards if they are needed.
	 */
	public AdapterRuntimeState(String adapterName, int adapterState) {
		this.adapterName = adapterName;
		this.adapterState = adapterState;
		changedAt = new Date();
	}

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public int getAdapterState() {
		return adapterState;
	}

	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	public Date getChangedAt() {
		return changedAt;
	}

	public void setChangedAt(Date changedAt) {
		this.changedAt = changedAt;
	}

	public String getNodeID() {
		return nodeID;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

}
