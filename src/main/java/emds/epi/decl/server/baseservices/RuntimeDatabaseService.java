package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.StatementUsage;

import java.sql.Connection;
import java.util.List;

/**
 * Manages all the data source connection pool used by within the orchestra instance.<br>
 * 
 */
public interface RuntimeDatabaseService extends Service {

	/** The name of the service. */
	public static final String NAME = "DatabaseService";

	/**
	 * Returns a connection for the supplied data source.<br>
	 * Because the connection is supplied from an datasource,
	 * the connection release on the user side mandatory.
	 * 
	 * @param dataSourceName the name of the referenced data source.
	 * @return the newly created connection. never return null.
	 * 
	 * @throws EpiBaseException .
	 * 
	 * @see #releaseConnection(Connection)
	 */
	Connection getConnection(String dataSourceName) throws EpiBaseException;

	/**
	 * Release a connection from the current container.<br>
	 * In contrast to upper cloesures, the datasource supports
	 * connection pools.<br>
	 * 
	 * @param connection The connection to release.
	 */
	void releaseConnection(Connection connection);

	/**
	 * Return the current size of the pool of free connections.<br>
	 * 
	 * @param dataSourceName The datasource pool name.
	 * @return the number of free connections in the pool.
	 * 
	 * @throws EpiBaseException if the dataSourceName is invalid.
	 */
	int getCurrentPoolSize(String dataSourceName) throws EpiBaseException;

	/**
	 * Gets a list of connection usage as simple JSON.<br>
	 * The result contains for every connection pool a list of the runtime identifer with origin of use.
	 * 
	 * @return the connection usage
	 * 
	 * @throws EpiBaseException .
	 */
	String getConnectionUsage() throws EpiBaseException;

	/**
	 * Gets the statement usage.
	 * 
	 * @return the statement usage
	 * @throws EpiBaseException .
	 */
	List<StatementUsage> getStatementUsage() throws EpiBaseException;
}
