/*
 * Read view of a cell: its id, name, nodes and integer connection state. It also has a check,
 * against a given current time, that returns a CellStateChange.
 */
package emds.epi.decl.server.cellcom;

import java.util.List;

public interface Cell {
	
	public String getCellId();
	public String getCellName();
	public List<CellNode> getCellNodes();
	public int getConnectionState();
	public CellStateChange checkCellState(long currentTimeMillis);
	
}
