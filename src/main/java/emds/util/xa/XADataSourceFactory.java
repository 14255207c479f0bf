/*
 * Creates XA data sources from a JDBC URL and credentials, and reports whether branch migration is
 * supported.
 */
package emds.util.xa;

import java.sql.SQLException;

import javax.sql.XADataSource;

public interface XADataSourceFactory {
	XADataSource createXADataSource(String url, String username, String password) throws SQLException;
	
	boolean supportsBranchMigration();
}
