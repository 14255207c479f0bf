package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.webservice.factory.ExportServiceMethod;

/**
 * Webservice interface to retrieve some meta information from a server through SOAP
 * 
 * 
 */
public interface OrchestaInfoService {
	/**
	 * Unlike the other service interfaces in this package, this one does not extend Service.
	 */
	public static final String NAME = "OrchestaInfoService";

	@ExportServiceMethod(parameterNames = "")
	String getServerThreadInfo() throws EpiBaseException;
}
