package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * Implementing interface for outbound adapters reachable from within the EpiEngine
 * 
 */
public interface OutboundChannel extends ChannelInstance {

	/**
	 * OPERATION is a parameter key for serveMethod that names the operation, and OPERATION_DEFAULT
	 * is its default value.
	 */
	public static final String OPERATION = "OPERATION_NAME";
	public static final String OPERATION_DEFAULT = "EXECUTE";

	/**
	 * Serves a remote method of this adapter
	 * @param parameters the adapter context for retrieve request context information like the file name
	 * @param createsNewObjectOnTarget indicates if transactional is expected from the outbound channel
	 */
	public Map<String, Object> serveMethod(Map<String, Object> parameters, boolean createsNewObjectOnTarget) throws EpiBaseException;

	/**
	 * Reports whether calls to this channel can join a global transaction.
	 */
	public boolean supportsGlobalTransaction();

}
