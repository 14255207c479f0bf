/*
 * Serializable description of one TCP cell link: its id, cell and node names, owning node,
 * endpoint, password, port, direction flag, state and environment-entry flag. There is no argument
 * constructor, so every value comes through the setters.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

public class TcpCellData implements Serializable {
	
    private static final long serialVersionUID = 1L;

    /**
     * Starts null, like every other reference field, until setIdentifier is called.
     */
    private String identifier;
    private String cellName;
    private String nodeName;
    private String owningNode;
    private String tcpEndpoint;       // server/ip
    private String password;
    /**
     * Defaults to 0 when never set.
     */
    private int port;
    /**
     * The bean property is ingoing, exposed through isIngoing and setIngoing. A false value covers
     * both an outgoing link and one never set.
     */
    private boolean isIngoing;
    private String state;
    /**
     * The bean property is exposed as environmentEntry, the same naming pattern as in
     * CellRouterData.
     */
    private boolean isEnvironmentEntry;

	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public String getCellName() {
		return cellName;
	}

	public void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public String getTcpEndpoint() {
		return tcpEndpoint;
	}

	public void setTcpEndpoint(String tcpEndpoint) {
		this.tcpEndpoint = tcpEndpoint;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isIngoing() {
		return isIngoing;
	}

	public void setIngoing(boolean isIngoing) {
		this.isIngoing = isIngoing;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	public String getOwningNode() {
		return owningNode;
	}
	
	public void setOwningNode(String owningNode) {
		this.owningNode = owningNode;
	}
	
	public boolean isEnvironmentEntry() {
		return isEnvironmentEntry;
	}

	public void setEnvironmentEntry(boolean isEnvironmentEntry) {
		this.isEnvironmentEntry = isEnvironmentEntry;
	}
}
