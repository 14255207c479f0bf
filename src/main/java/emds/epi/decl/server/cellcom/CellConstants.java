/*
 * Shared integer codes: the cell protocol version 0, and three-way connection states for nodes and
 * cells, where 1 means connected, -1 not connected and 0 unknown.
 */
package emds.epi.decl.server.cellcom;

public interface CellConstants {

	public static final int CELL_PROTOCOLL_VERSION=0;
	public static final int NODE_IS_CONNECTED=1;
	public static final int NODE_IS_NOT_CONNECTED=-1;
	public static final int NODE_STATE_UNKNOWN=0;

	public static final int CELL_IS_CONNECTED=1;
	public static final int CELL_IS_NOT_CONNECTED=-1;
	public static final int CELL_STATE_UNKNOWN=0;
}
