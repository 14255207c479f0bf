/*
 * Callbacks for a cell's state change, with the sending Cell, and for a node connecting.
 */
package emds.epi.decl.server.cellcom;

public interface CellStateListener {
	void onCellStateEvent(Cell sender, CellStateChange change);
	void onCellNodeConnected(CellNode node);
}
