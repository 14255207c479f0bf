/*
 * Serializable row pairing a cell with a node, its link type and its connection state, all held as
 * strings.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

public class CellNodeEntry implements Serializable {

	/**
	 * Builds an empty entry to be filled through the setters; all four fields stay null until they
	 * are set.
	 */
	public CellNodeEntry() {
	}
	
	/**
	 * All four arguments are strings in the order cell, node, link type, state, so swapping two of
	 * them still compiles.
	 */
	public CellNodeEntry(final String cellName, final String nodeName, final String linkType, final String connectionState) {
		this.cellName = cellName;
		this.nodeName = nodeName;
		this.linkType = linkType;
		this.connectionState = connectionState;
	}
	
    private static final long serialVersionUID = 1L;

    private String cellName;
    private String nodeName;
    private String linkType;
    private String connectionState;
    
	public String getCellName() {
		return cellName;
	}
	
	public void setCellName(String cellName) {
		this.cellName = cellName;
	}
	
	public String getNodeName() {
		return nodeName;
	}
	
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
	public String getLinkType() {
		return linkType;
	}
	
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
	
	public String getConnectionState() {
		return connectionState;
	}
	
	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}
}
