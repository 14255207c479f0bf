package emds.util.jdbc;

import com.microsoft.sqlserver.jdbc.SQLServerConnection;

import emds.util.LogHelper;

import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.Connection;

/**
 * Uses reflection to set a socket timeout on a SQL Server JDBC connection. 
 */
public class InjectMSSQLTimeout {

	/**
	 * inject some settings into a sql server connection
	 * @param connection sql server connection
	 * @param socketTimeout interval in milliseconds
	 */
	public static void injectTimeoutSettings(Connection connection, int socketTimeout) {
		// Any other connection type, including a pool wrapper around a SQL Server connection, is
		// left unchanged.
		if ((connection instanceof SQLServerConnection) == false) {
			return;
		}
		SQLServerConnection sqlConn = (SQLServerConnection) connection;
		try {
			// Reads private driver fields by name. If they are absent, the exception is only
			// logged and the connection keeps its timeout.
			Field field = SQLServerConnection.class.getDeclaredField("tdsChannel");
			field.setAccessible(true);
			Object channel = field.get(sqlConn);
			Field fieldSocket = channel.getClass().getDeclaredField("channelSocket");
			fieldSocket.setAccessible(true);
			Socket sock = (Socket) fieldSocket.get(channel);
			// Blocking reads then fail with SocketTimeoutException after socketTimeout ms. A value
			// of 0 means wait forever.
			sock.setSoTimeout(socketTimeout);
		} catch (Exception e) {
			LogHelper.logError("failed to inject MSSQL timeout", e);
		}
	}

}
