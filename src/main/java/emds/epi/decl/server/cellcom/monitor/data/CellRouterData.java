/*
 * Serializable record of one routing rule: traffic for a target cell goes through a hop, owned by
 * an orchestra node. It also holds a connection state and an environment-entry flag.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

public class CellRouterData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String routerId;
    private String targetCell;
    private String hopName;
    private String orchestraNode;
    private String connectionState;
    /**
     * The bean property is exposed as environmentEntry through isEnvironmentEntry and
     * setEnvironmentEntry, not as isEnvironmentEntry.
     */
    private boolean isEnvironmentEntry;
    		
	public CellRouterData() {
	}
	
	/**
	 * The argument order puts orchestraNode first, unlike the field order. connectionState and
	 * isEnvironmentEntry are not set here, so they stay null and false.
	 */
	public CellRouterData(final String orchestraNode, final String routerId, final String targetCell, final String hopName) {
		this.routerId = routerId;
		this.targetCell = targetCell;
		this.hopName = hopName;
		this.orchestraNode = orchestraNode;
	}
	
	public String getOrchestraNode() {
		return orchestraNode;
	}
	
	public void setOrchestraNode(String orchestraNode) {
		this.orchestraNode = orchestraNode;
	}
	
	public String getRouterId() {
		return routerId;
	}

	public void setRouterId(String routerId) {
		this.routerId = routerId;
	}

	public String getTargetCell() {
		return targetCell;
	}

	public void setTargetCell(String targetCell) {
		this.targetCell = targetCell;
	}

	public String getHopName() {
		return hopName;
	}

	public void setHopName(String hopName) {
		this.hopName = hopName;
	}

	/**
	 * The connection state is only settable after construction, so entries made by either
	 * constructor start with it null.
	 */
	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}
	
	public String getConnectionState() {
		return connectionState;
	}
	
	public boolean isEnvironmentEntry() {
		return isEnvironmentEntry;
	}

	public void setEnvironmentEntry(boolean isEnvironmentEntry) {
		this.isEnvironmentEntry = isEnvironmentEntry;
	}
	
}
