/*
 * Connection to a remote node in a cell. It names the command strings for connect request, connect
 * response, send and response. It sends a CellMessage either asynchronously or synchronously with
 * a timeout, or as a raw packet flagged as a response or not.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

public interface NodeConnection {
	final static String CMD_CONNECT_REQUEST = "CONNECT.REQUEST";
	final static String CMD_CONNECT_RESPONSE = "CONNECT.RESPONSE";
	final static String CMD_SEND = "SEND";
	final static String CMD_RESP = "RESP";
	
	String getOwningCell();
	String getUniqueNameOfRemote();
	
	void sendAsynchronous(CellMessage message) throws EpiBaseException, IOException;	
	CellMessage sendSynchronous(CellMessage message, long timeout) throws IOException;	
	
	void sendPacket(boolean response, CellMessage message) throws IOException;
	
}
