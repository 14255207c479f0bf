/*
 * Service, registered under NAME, for communication between cells and their nodes. It resolves
 * connections by node name, cell id or node, and lists nodes per cell or across all cells. It also
 * keeps a registry of command handlers keyed by ID, and tracks master status and state listeners.
 * Message delivery can be suspended, queried and resumed. TCP cell nodes and router entries are
 * each managed with add, remove by key, list all and list active.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;

import java.util.List;
import java.util.Set;

public interface CellCommunicationService extends Service{

	public static final String NAME="CellCommunicationService";
	
	/**
	 * tryToConnect controls whether resolving the node may open a connection.
	 */
	public NodeConnection getCellConnectionForNode(String nodeName,boolean tryToConnect) throws TechnicalException;
	public NodeConnection getCellConnection(String cellId) throws TechnicalException;
	public NodeConnection getCellConnection(CellNode node) throws TechnicalException;
	public CellNode getCellNodeForCell(String cellName)  throws TechnicalException;
	public void setClientConnectPort(int clientConnectPort);
	public Set<CellNode> getOneNodesPerCell();
	public Set<CellNode> getAllNodesOfAllCells();
	public Set<CellNode> getAllCellNodes(boolean includeTCP);
	public Set<String> getCellInstances();
	public CellNode getCellNode(String cellName);
	
	/**
	 * Handlers are stored and removed by handlerID, and getHandler returns the one registered
	 * under that ID.
	 */
	public void registerHandler(String handlerID,CellCommandHandler handler);
	public void removeHandler(String handlerID);
	public CellCommandHandler getHandler(String handlerID);
	
	public void setOperationMode(boolean clientOnly,boolean cellInternal);
	
	public boolean isMaster();
	
	public boolean isCellSystemActive();
	
	public String getUniqueLocalCellName();
	
	public void addCellStateListener(CellStateListener listener);
	public void removeCellStateListener(CellStateListener listener);
	
	public String suspendDelivery();
	/**
	 * Resuming takes a password string, and suspendDelivery returns a string.
	 */
	public void resumeDelivery(String password);
	public boolean isDeliverySuspended();
	
	void addTcpCellNode(TcpCellData tcpCellData) throws EpiBaseException;
	void removeTcpCellNode(String key) throws EpiBaseException;
	List<TcpCellData> getTcpCellData() throws EpiBaseException;
	List<TcpCellData> getActiveTcpCellData() throws EpiBaseException;

	void addRouterEntry(CellRouterData tcpCellData) throws EpiBaseException;
	void removeRouterEntry(String key) throws EpiBaseException;
	List<CellRouterData> getRouterEntries() throws EpiBaseException;
	List<CellRouterData> getActiveRouterEntries() throws EpiBaseException;
	
}
