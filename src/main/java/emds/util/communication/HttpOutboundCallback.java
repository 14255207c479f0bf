/*
 * Callbacks for one HTTP exchange over an HttpURLConnection: setting output flags, filling in the
 * request from outbound properties and input parameters, and handling a normal response, an empty
 * response or a server error. Which handler is called for a response code is left to the caller.
 */
package emds.util.communication;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.ssl.CertificateCheckException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Callbacks for preparing an outbound HTTP request and handling its response.
 */
public interface HttpOutboundCallback {
	public void handleRequestParameter(HttpURLConnection conn,Map<String,Object> outboundProperties, Map<String,Object> inputParams)
		throws EpiBaseException,IOException, CertificateCheckException;

	public void  handleResponse(int responseCode, HttpURLConnection conn, Map<String,Object> inputParams,Map<String,Object> outBoundProperties, boolean readBody) 
    	throws IOException, EpiBaseException;

	/**
	 * Unlike handleResponse, this and handleServerError receive no outbound property map.
	 */
	public void  handleEmptyResponse(int responseCode, HttpURLConnection conn, Map<String,Object> inputParams, boolean readBody)
			throws IOException, EpiBaseException;

	public void  handleServerError(int responseCode, HttpURLConnection conn, Map<String,Object> inputParams)
			throws IOException, EpiBaseException;

	public void setOutputFlags(HttpURLConnection conn);
}
