/*
 * Contract for a node in a cell: its owning cell and names, its connection state as an int and as
 * text, its NodeConnection, a KPI profiler, and start and stop of its cell service.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.TechnicalException;

public interface CellNode {
	String getOwningCell();
	
	String getNodeName();
	
	void checkCellCommunication(long timeout);
	
	boolean isRunning();
	
	int getConnectionState();
	String getConnectionStateAsString();
	
	NodeConnection getCellConnection() throws TechnicalException;
	int getCurrentConnections();
	
	void startCellService();
	void stopCellService();
	
	String getUniqueName();
	
	CellKPIProfiler getKpiProfiler();
	
}
