package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.ResultData;
import emds.epi.decl.server.baseservices.data.StatementUsage;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * This service provides miscalleneous data to use by the monitoring application and the administration.<br>
 * 
 */
public interface DatabaseMonitorService extends Service {

	/** The name of the service. */
	public static final String NAME = "DatabaseMonitorService";

	/** The admin role for server maintainance. */
	public static final String ROLE_SERVER_MAINTAINANCE = "ServerMaintainance";

	/**
	 * Gets a list of connection usage as simple JSON.<br>
	 * The result contains for every connection pool a list of the runtime identifer with origin of use.
	 * 
	 * @return the connection usage
	 * 
	 * @throws EpiBaseException .
	 */
	@ExportServiceMethod(parameterNames = "")
	String getConnectionUsage() throws EpiBaseException;
	
	/**
	 * Evaluate the sql statement.
	 * 
	 * @param sqlStatement The sql query to be run
	 * @return The result of the sqlStatement
	 * @throws EpiBaseException .
	 */
	@ExportServiceMethod(parameterNames = "sqlStatement")
	ResultData executeSQLQuery(String sqlStatement) throws EpiBaseException;

	/**
	 * Gets the statement usage.
	 *
	 * @return the statement usage
	 * @throws EpiBaseException .
	 */
	@ExportServiceMethod(parameterNames = "sortCriteria,resultSize,filterPrefix")
	List<StatementUsage> getStatementUsage(int sortCriteria, int resultSize, String filterPrefix) throws EpiBaseException;

}
