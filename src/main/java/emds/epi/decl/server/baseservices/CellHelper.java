package emds.epi.decl.server.baseservices;

import emds.epi.impl.baseservice.BaseNodeData;

public class CellHelper {

	public static char NAME_SEPERATOR = ',';

	/**
	 * @param name a unique node name for the current cell
	 * @return the cell portion
	 */
	public static String exctractCellName(String name) {
		// An index of 0 (name starting with the separator) counts as no separator, so both cases
		// give an empty cell name. Example: "c1,n1" gives "c1".
		int idx = name.indexOf(NAME_SEPERATOR);
		if (idx > 0) {
			return name.substring(0, idx);
		} else {
			return "";
		}
	}

	/**
	 * Tries to make a reasonable unique cell for the current cell node. If this accepts null for a cell, the pure node
	 * name is expected to be unique on itself.
	 *
	 * @param cell
	 * @param node
	 * @return a unique node name
	 */
	public static String makeUniqueCellNodeName(String cell, String node) {
		// A null cell repeats the node name, so node "n1" becomes "n1,n1".
		if (cell == null) {
			cell = node; // there is no such unit as a cell. Only node -> cell == node
		}
		return cell + NAME_SEPERATOR + node;
	}

	/**
	 * @param uniqueNameSource
	 * @return if the current object instance comes from this (cell/node-id == local cell/node-id)
	 */
	public static boolean belongsToOwnCell(String uniqueNameSource) {
		String cellName = BaseNodeData.getCellName();
		// Matches the bare cell name or a cell-plus-separator prefix, so cell "c1" does not match
		// "c10,n1".
		return uniqueNameSource.equals(cellName) || uniqueNameSource.startsWith(cellName + NAME_SEPERATOR);
	}

	/**
	 * @param cellNode The cell (from a remote node.)
	 * @return true: if the cell names are equal
	 */
	public static boolean isCellIdEqual(String cellNode, String localCellName) {
		return localCellName.equals(cellNode);
	}


	/**
	 * @param state a cell state (1: connected, -1: disconnected)
	 * @return a string representation of the current state
	 */
	public static String encodeCellState(int state) {
		if (state == 1) {
			return "connected";
		} else if (state == -1) {
			return "disconnected";
		} else {
			return "undefined";
		}
	}
}
