/*
 * Handles one incoming cell message and returns the reply message.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;

public interface CellCommandHandler {

	public CellMessage executeCommand(CellMessage message) throws EpiBaseException;
}
