/*
 * Declares the remote operations for managing TCP cell links and router entries, and for reading
 * node and statistic overviews. Every method carries ExportServiceMethod, which gives its
 * parameter names as one comma-separated string in declaration order. Add calls take raw fields,
 * update calls take a whole TcpCellData or CellRouterData, and remove calls take a cluster node
 * plus an id. The four getters return lists of the data classes.
 */
package emds.epi.decl.server.cellcom.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeEntry;
import emds.epi.decl.server.cellcom.monitor.data.CellNodeStatisticData;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

public interface CellCommunicationServiceMonitor extends Service {

	public static final String NAME = "CellCommunicationServiceMonitor";
	public static final String CELL_ROLE = "Cell.Admin"; 

	/**
	 * Creation passes each field separately instead of a TcpCellData, so no identifier is supplied
	 * here. Port is a primitive int and cannot be left unset.
	 */
	@ExportServiceMethod(parameterNames = "clusterNode, cellName,nodeName,tcpEndpoint,password,port,isIngoing")
	public void addTcpCell(final String clusterNode, final String cellName, final String nodeName, final String tcpEndpoint, 
			final String password, final int port, final boolean isIngoing) throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames = "cellData")
	public void updateTcpCell(final TcpCellData cellData) throws EpiBaseException;

	/**
	 * A cell is removed by naming both the cluster node and the id, not by the id alone.
	 */
	@ExportServiceMethod(parameterNames = "clusterNode,cellId")
	public void removeTcpCell(final String clusterNode,final String cellId) throws EpiBaseException;
	
	/**
	 * An empty parameterNames string is used for every method that takes no arguments.
	 */
	@ExportServiceMethod(parameterNames = "")
	public List<TcpCellData> getTcpCellData() throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames = "clusterNode,targetCellName,hopCell")
	public void addRouterEntry(final String clusterNode, final String targetCellName, final String hopCell) throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "cellRouterData")
	public void updateRouterEntry(final CellRouterData cellRouterData) throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames = "clusterNode,routerId")
	public void removeRouterEntry(final String clusterNode,final String routerId) throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames = "")
	public List<CellRouterData> getRouterEntries() throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "")
	public List<CellNodeEntry> getNodeOverview() throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "")
	public List<CellNodeStatisticData> getCellStatistics() throws EpiBaseException;

}
