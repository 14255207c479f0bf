/*
 * Wraps a JDBC Connection and forwards each call to the inner connection. If a forwarded call
 * throws, it sets an error flag and then rethrows the same exception, so the code that manages the
 * connection can check isConnectionHadAnError afterwards. Statements from createStatement,
 * prepareStatement and prepareCall come back as dynamic proxies built by createProxy, which hands
 * this wrapper and the SQL text to SQLProxy. The prepare methods also record the SQL in
 * lastStatement and log it when loggingEnabled is set. When open-resource reporting is switched
 * on, objects passed to registerSQLObject are kept with the stack that registered them until they
 * are unregistered or reported by reportOpenResultSets.
 */
package emds.epi.impl.util;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around a JDBC connection. Statements are handed out as proxies, any
 * SQLException marks the connection as erroneous, and open JDBC objects can be
 * tracked and reported (system property "orc.jdbc.open.resources").
 */
public class DecoratedJDBCConnection implements Connection {

	/**
	 * Receives SQL text at CONFIG level when logging is enabled, and open-object reports at
	 * SEVERE.
	 */
	private static Logger logger = Logger.getLogger("emds.runtime.sql");

	/**
	 * Public and mutable, so it can be switched per instance after construction; it is only read
	 * by nativeSQL and the prepare methods.
	 */
	public boolean loggingEnabled = false;

	/**
	 * Static, so it is shared by all instances. It counts calls to reportOpenResultSets that found
	 * at least one open object, not the number of objects found.
	 */
	public static AtomicInteger openSQLObjects = new AtomicInteger();

	protected Connection connection;

	/**
	 * Once set it stays true; only setConnectionHadAnError clears it.
	 */
	private boolean connectionHadAnError = false;
	/**
	 * Holds only SQL from prepareStatement and prepareCall; createStatement and nativeSQL leave it
	 * unchanged.
	 */
	private String lastStatement;

	private String owner;
	/**
	 * Epoch milliseconds, set at construction and again by each setInactive call; this class only
	 * stores it.
	 */
	private transient long inactiveSince;
	/**
	 * An opaque number whose meaning lies with the callers; the three-argument constructor
	 * defaults it to 0.
	 */
	private transient int connectionState;

	/**
	 * Keyed by the registered object itself, so equals and hashCode of that object decide what
	 * counts as a duplicate.
	 */
	private Map<Object, SqlEntryMap> activeStatements = new HashMap<Object, SqlEntryMap>();

	private String ownerContext;

	/**
	 * Read at each registration, so changing it later affects only objects registered afterwards;
	 * it does not affect unRegisterSQLObject or reportOpenResultSets.
	 */
	public static boolean reportOpenSQLObject = false;;

	static {
		// The alternate spelling is consulted only when this property is absent. For example,
		// resources=false together with ressources=true leaves reporting off, because the first
		// value is used and is not "true".
		String value = System.getProperty("orc.jdbc.open.resources");
		if (value == null) {
			value = System.getProperty("orc.jdbc.open.ressources");
		}
		// Any value other than "true", ignoring case, leaves reporting off; "TRUE" turns it on.
		if (value != null && value.equalsIgnoreCase("true")) {
			reportOpenSQLObject = true;
		}
	}

	public DecoratedJDBCConnection(String owner, boolean loggingEnabled, Connection connection, int connectionState) {
		this.connection = connection;
		this.loggingEnabled = loggingEnabled;
		this.owner = owner;
		this.inactiveSince = System.currentTimeMillis();
		this.connectionState = connectionState;
	}

	public DecoratedJDBCConnection(String owner, boolean loggingEnabled, Connection connection) {
		this(owner, loggingEnabled, connection, 0);
	}

	public String getOwner() {
		return owner;
	}

	public void setOwnerContext(String ownerContext) {
		this.ownerContext = ownerContext;
	}

	public String getOwnerContext() {
		return ownerContext;
	}

	/**
	 * Pairs a registered object with the call stack captured at the moment it was registered.
	 */
	private class SqlEntryMap {
		Object sqlObject;
		StackTraceElement[] elements;

		public SqlEntryMap(Object sqlObject) {
			this.sqlObject = sqlObject;
			// The captured stack begins with frames for getStackTrace, this constructor and
			// registerSQLObject, which is why the report starts printing at index 3.
			this.elements = Thread.currentThread().getStackTrace();
		}
	}

	public void registerSQLObject(Object object) {
		// With reporting off nothing is stored, so later reports stay empty. Registering the same
		// object again replaces its entry with the newer stack.
		if (reportOpenSQLObject) {
			activeStatements.put(object, new SqlEntryMap(object));
		}
	}

	public void unRegisterSQLObject(Object object) {
		// Removes the entry whether or not reporting is on; if the object was never registered,
		// this does nothing.
		activeStatements.remove(object);
	}

	/**
	 * Builds one text block per tracked object, showing its toString and the registering stack,
	 * and emits them all as a single SEVERE message.
	 */
	public void reportOpenResultSets() {
		StringBuffer result = new StringBuffer();
		for (SqlEntryMap entry : activeStatements.values()) {
			result.append("\n= Open JDBC-Object found ===================================================================");
			result.append("\n");
			result.append("SQLObject: " + entry.sqlObject.toString());
			result.append("\n");

			StringBuffer trace = new StringBuffer();
			StackTraceElement[] elements = entry.elements;
			// Starting at 3 shows the caller of registerSQLObject first. A stack of three or fewer
			// frames yields an empty trace but still produces the header lines.
			for (int i = 3; i < elements.length; i++) {
				trace.append("       ");
				trace.append(elements[i].getClassName());
				trace.append('.');
				trace.append(elements[i].getMethodName());
				trace.append(':');
				trace.append(elements[i].getLineNumber());
				trace.append('\n');
			}
			result.append(trace.toString());

			result.append("\n");
			result.append("===================================================================================");
			result.append("\n");

		}
		// The buffer is empty only when no objects were tracked. For example, three open objects
		// produce one log message and raise the counter by one, not three.
		if (result.length() > 0) {
			openSQLObjects.incrementAndGet();
			logger.severe(result.toString());
		}
		// Clearing means each object is reported at most once and is no longer tracked afterwards,
		// even if it is still open.
		activeStatements.clear();
	}

	public void setInactive() {
		inactiveSince = System.currentTimeMillis();
	}

	public long getInactiveSince() {
		return inactiveSince;
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	/**
	 * The proxy implements only interfaceClass, so a casting caller can reach only that
	 * interface's methods, not driver-specific classes. The statement text goes to SQLProxy
	 * unchanged.
	 */
	public <T> T createProxy(T object, Class<T> interfaceClass, String statement) {
		return interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
				new Class<?>[] { interfaceClass }, new SQLProxy<T>(this, object, statement)));

	}

	@Override
	public void clearWarnings() throws SQLException {
		// Like every forwarded method here, it marks the connection as erroneous and rethrows the
		// original exception unchanged, so callers see the driver's own error.
		try {
			connection.clearWarnings();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}

	}

	@Override
	public void close() throws SQLException {
		try {
			// Closing goes straight to the inner connection and does not touch activeStatements;
			// reporting leftovers is up to reportOpenResultSets.
			connection.close();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void commit() throws SQLException {
		try {
			connection.commit();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}

	}

	@Override
	public java.sql.Statement createStatement() throws SQLException {
		try {
			// No SQL is known at creation time, so the proxy receives an empty statement text.
			return createProxy(connection.createStatement(), Statement.class, "");
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			return createProxy(connection.createStatement(resultSetType, resultSetConcurrency), Statement.class, "");
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return createProxy(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability),
					Statement.class, "");
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		try {
			return connection.getAutoCommit();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		try {
			return connection.getCatalog();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public int getHoldability() throws SQLException {
		try {
			return connection.getHoldability();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			// The metadata object is returned unwrapped, so failures raised later through it do
			// not set the error flag.
			return connection.getMetaData();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		try {
			return connection.getTransactionIsolation();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try {
			return connection.getTypeMap();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public java.sql.SQLWarning getWarnings() throws SQLException {
		try {
			return connection.getWarnings();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		try {
			return connection.isReadOnly();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		// nativeSQL logs the SQL but does not record it in lastStatement, because it only
		// translates text and prepares nothing.
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			return connection.nativeSQL(sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			// This is assigned before the driver call, so if preparation fails, lastStatement
			// still holds the SQL that caused the failure.
			lastStatement = sql;
			return createProxy(connection.prepareCall(sql), CallableStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(connection.prepareCall(sql, resultSetType, resultSetConcurrency), CallableStatement.class,
					sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability),
					CallableStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			// The returned PreparedStatement is the proxy; the driver's statement is reachable
			// only through SQLProxy.
			return createProxy(connection.prepareStatement(sql), PreparedStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(connection.prepareStatement(sql, autoGeneratedKeys), PreparedStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(connection.prepareStatement(sql, columnIndexes), PreparedStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(connection.prepareStatement(sql, columnNames), PreparedStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(connection.prepareStatement(sql, resultSetType, resultSetConcurrency),
					PreparedStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		if (loggingEnabled) {
			logger.log(Level.CONFIG, sql);
		}
		try {
			lastStatement = sql;
			return createProxy(
					connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability),
					PreparedStatement.class, sql);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			connection.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void rollback() throws SQLException {
		try {
			connection.rollback();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}

	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			connection.rollback(savepoint);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			connection.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		try {
			connection.setCatalog(catalog);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		try {
			connection.setHoldability(holdability);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			connection.setReadOnly(readOnly);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		try {
			return connection.setSavepoint();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return connection.setSavepoint(name);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	/**
	 * As with every setter here, the value is passed through and not cached, so later getters read
	 * it back from the inner connection.
	 */
	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		try {
			connection.setTransactionIsolation(level);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try {
			connection.setTypeMap(map);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	/**
	 * Code that manages the connection can use this flag to decide whether the connection is still
	 * usable once a call has failed.
	 */
	public boolean isConnectionHadAnError() {
		return connectionHadAnError;
	}

	/**
	 * This is the only way to clear the flag; forwarded calls only ever set it to true.
	 */
	public void setConnectionHadAnError(boolean connectionHadAnError) {
		this.connectionHadAnError = connectionHadAnError;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * May be null if no prepare method has been called yet.
	 */
	public String getLastStatement() {
		return lastStatement;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try {
			return connection.createArrayOf(typeName, elements);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Blob createBlob() throws SQLException {
		try {
			// Large objects are returned as the driver's own instances, not proxies, so errors
			// raised later through them do not reach the error flag.
			return connection.createBlob();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Clob createClob() throws SQLException {
		try {
			return connection.createClob();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public NClob createNClob() throws SQLException {
		try {
			return connection.createNClob();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		try {
			return connection.createSQLXML();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		try {
			return connection.createStruct(typeName, attributes);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		try {
			return connection.getClientInfo();
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		try {
			return connection.getClientInfo(name);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		try {
			return connection.isValid(timeout);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	/**
	 * Only SQLClientInfoException is caught here, because the interface declares that narrower
	 * exception for both setClientInfo methods.
	 */
	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try {
			connection.setClientInfo(properties);
		} catch (SQLClientInfoException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		try {
			connection.setClientInfo(name, value);
		} catch (SQLClientInfoException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			return connection.isWrapperFor(iface);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			// Unwrapping is delegated to the inner connection, so the answer reflects the driver's
			// connection rather than this wrapper.
			return connection.unwrap(iface);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
	}

	@Override
	public String getSchema() throws SQLException {
		return null;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		try {
			// abort follows the same pattern: a failure sets the error flag before the exception
			// propagates.
			connection.abort(executor);
		} catch (SQLException e) {
			connectionHadAnError = true;
			throw e;
		}
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

}
