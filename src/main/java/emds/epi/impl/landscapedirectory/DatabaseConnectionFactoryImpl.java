/*
 * Opens a JDBC connection for a database landscape entry on each getConnection call, loading and
 * instantiating the driver class each time and calling it directly. The driver gets the entry's
 * additional properties plus user and password. The caller owns the returned connection and must
 * close it. testEntry opens a read-only connection, checks it and closes it again.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connection factory of the landscape entry type "Database": opens JDBC connections with the driver, URL, user and
 * (decrypted) password of a {@link DatabaseEnvironmentEntry}.
 */
public class DatabaseConnectionFactoryImpl extends BaseConnectionFactory implements DatabaseConnectionFactory
{
    public DatabaseConnectionFactoryImpl(EnvironmentEntry environmentEntry) throws EpiBaseException
    {
        super(environmentEntry);
    }

    @Override
    public DatabaseEnvironmentEntry getEntry()
    {
        // The cast holds only if the base class was given a DatabaseEnvironmentEntry; otherwise it
        // throws ClassCastException.
        return (DatabaseEnvironmentEntry) super.getEntry();
    }

    @Override
    public Connection getConnection(boolean writeRequired) throws EpiBaseException
    {
        // A null user name means the entry's configured user is used.
        return getConnection(null, writeRequired);
    }

    @Override
    public Connection getConnection(String username, boolean writeRequired) throws EpiBaseException
    {
        DatabaseEnvironmentEntry entry = getEntry();
        // Each call makes a new driver instance through loadDriver and uses its connect method
        // directly.
        Driver driver = loadDriver(entry.getJdbcdriver());
        Properties properties = new Properties();
        // The additional properties are copied first, so user and password set below override keys
        // of the same name.
        properties.putAll(entry.getAdditionProperties());
        // An explicit user name wins over the entry's user, but the password always comes from the
        // entry.
        String user = username != null ? username : entry.getUser();
        if (user != null)
        {
            properties.setProperty("user", user);
        }
        String password = entry.getPassword();
        if (password != null)
        {
            properties.setProperty("password", password);
        }
        try
        {
            Connection connection = driver.connect(entry.getJdbcurl(), properties);
            // Under the JDBC contract, Driver.connect returns null when the URL is not meant for
            // that driver, so this case is reported as a configuration error.
            if (connection == null)
            {
                throw new ConfigurationException("The driver " + entry.getJdbcdriver() + " does not accept the URL "
                    + entry.getJdbcurl());
            }
            // A connection is read-only unless writeRequired is true. For example,
            // getConnection(false) gives read-only.
            connection.setReadOnly(!writeRequired);
            return connection;
        }
        catch (SQLException e)
        {
            throw new TechnicalException("Failed to connect to database " + entry.getJdbcurl(), e, true);
        }
    }

    /**
     * Opens a connection, checks that it is valid and closes it again.
     */
    @Override
    public void testEntry() throws EpiBaseException
    {
        Connection connection = getConnection(false);
        try
        {
            // isValid takes its timeout in seconds, so the check waits up to 10 seconds.
            if (!connection.isValid(10))
            {
                throw new TechnicalException("The connection to " + getEntry().getJdbcurl() + " is not valid", true);
            }
        }
        catch (SQLException e)
        {
            throw new TechnicalException("Failed to test database " + getEntry().getJdbcurl(), e, true);
        }
        finally
        {
            // Closing in finally releases the connection also when it is invalid or the check
            // throws. A close failure is only logged, so it never replaces the test result.
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                logger.fine("failed to close test connection: " + e);
            }
        }
    }

    private static Driver loadDriver(String driverClass) throws EpiBaseException
    {
        if (driverClass == null || driverClass.length() == 0)
        {
            throw new ConfigurationException("No JDBC driver class given");
        }
        try
        {
            // The thread's context class loader comes first, so driver classes reachable only
            // through it are found. This class's own loader is the fallback when the thread has
            // none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(driverClass, true,
                loader != null ? loader : DatabaseConnectionFactoryImpl.class.getClassLoader());
            // Any failure, such as a missing class, a class that is not a Driver, or no
            // no-argument constructor, is wrapped in a ConfigurationException.
            return (Driver) cls.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Failed to load JDBC driver " + driverClass, e);
        }
    }
}
