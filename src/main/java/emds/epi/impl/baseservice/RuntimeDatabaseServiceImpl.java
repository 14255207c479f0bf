package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.NotSupportedException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.StatementUsage;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.ResourceFactory;
import emds.util.ResourcePool;
import emds.util.ResourcePoolImpl;
import emds.util.SQLStatementRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database service "DatabaseService": a pool of JDBC connections per data source. The data source
 * "default" is built from the keys <code>runtime.db.*</code> of the master data group "database"; another
 * name uses the keys <code>&lt;name&gt;.db.*</code> of that group if the group holds <code>&lt;name&gt;.db.url</code>,
 * otherwise the default data source (names of runtime contexts such as "monitor" select a connection this way).
 * Connections are handed out with auto commit off; a released connection is rolled back and kept for reuse.
 * At configuration the service creates the missing tables ({@value #SCHEMA_RESOURCE}) and loads the SQL statements
 * of the database type (SQLStatementRepository).
 */
public class RuntimeDatabaseServiceImpl implements RuntimeDatabaseService
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** Name of the data source read from the <code>runtime.db.*</code> keys. */
    public static final String DEFAULT_DATASOURCE = "default";

    /** Master data group holding the data source settings. */
    public static final String GROUP_DATABASE = "database";

    private static final String DEFAULT_PREFIX = "runtime";

    /** The tables of the server, created at start where they are missing. */
    public static final String SCHEMA_RESOURCE = "config/orchestra_schema.sql";

    private static final int DEFAULT_POOL_SIZE = 10;

    /** Time a caller waits for a free connection of an exhausted pool. */
    private static final long ACQUIRE_WAIT_MILLIS = 30000L;

    /** Time after which an unused pooled connection is closed. */
    private static final long IDLE_EXPIRATION_MILLIS = 10L * 60L * 1000L;

    /** The settings of the master data group "database". */
    private Map<String, String> databaseGroup;

    /** The pools by data source name (a name without own settings maps to the default pool); guarded by itself. */
    private final Map<String, ResourcePool<Connection, DataSourceConfig>> pools =
        new LinkedHashMap<String, ResourcePool<Connection, DataSourceConfig>>();

    /** The connections handed out and not yet released; guarded by itself. */
    private final Map<Connection, LentConnection> lent = new IdentityHashMap<Connection, LentConnection>();

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        MasterdataService masterdata = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        if (masterdata == null)
        {
            throw new ConfigurationException("DatabaseService requires the MasterdataService");
        }
        databaseGroup = masterdata.getGroup(GROUP_DATABASE);
        synchronized (pools)
        {
            pools.put(DEFAULT_DATASOURCE, createPool(DEFAULT_DATASOURCE, DEFAULT_PREFIX));
        }
        createTables();
        SQLStatementRepository.initialize();
    }

    /**
     * Runs the statements of {@value #SCHEMA_RESOURCE} (separated by ';', lines starting with "--" are comments)
     * on the default data source, which creates the server's tables where they are missing.
     */
    private void createTables() throws EpiBaseException
    {
        InputStream in = RuntimeDatabaseServiceImpl.class.getClassLoader().getResourceAsStream(SCHEMA_RESOURCE);
        if (in == null)
        {
            logger.warning("No " + SCHEMA_RESOURCE + " on the class path: no tables created");
            return;
        }
        StringBuilder script = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (!line.trim().startsWith("--"))
                {
                    script.append(line).append('\n');
                }
            }
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Failed to read " + SCHEMA_RESOURCE, e);
        }
        Connection connection = getConnection(DEFAULT_DATASOURCE);
        try (Statement statement = connection.createStatement())
        {
            for (String sql : script.toString().split(";"))
            {
                if (!sql.trim().isEmpty())
                {
                    statement.execute(sql.trim());
                }
            }
            connection.commit();
        }
        catch (SQLException e)
        {
            throw new ConfigurationException("Failed to create the tables of " + SCHEMA_RESOURCE + ": " + e.getMessage(), e);
        }
        finally
        {
            releaseConnection(connection);
        }
    }

    @Override
    public void releaseService()
    {
        synchronized (pools)
        {
            List<ResourcePool<Connection, DataSourceConfig>> closed = new ArrayList<ResourcePool<Connection, DataSourceConfig>>();
            for (ResourcePool<Connection, DataSourceConfig> pool : pools.values())
            {
                if (!closed.contains(pool))
                {
                    pool.close();
                    closed.add(pool);
                }
            }
            pools.clear();
        }
        logger.info("Database service released");
    }

    @Override
    public Connection getConnection(String dataSourceName) throws EpiBaseException
    {
        ResourcePool<Connection, DataSourceConfig> pool = getPool(dataSourceName);
        Connection connection = pool.aquireResource(ACQUIRE_WAIT_MILLIS);
        if (connection == null)
        {
            throw new TechnicalException("No free connection in data source " + pool.getConfiguration().name
                + " within " + ACQUIRE_WAIT_MILLIS + " ms", true);
        }
        synchronized (lent)
        {
            lent.put(connection, new LentConnection(pool, Thread.currentThread().getName(), findOrigin()));
        }
        return connection;
    }

    @Override
    public void releaseConnection(Connection connection)
    {
        if (connection == null)
        {
            return;
        }
        LentConnection usage;
        synchronized (lent)
        {
            usage = lent.remove(connection);
        }
        try
        {
            if (usage == null || connection.isClosed())
            {
                // not one of ours (or closed by its user): it does not go back to a pool
                connection.close();
                return;
            }
            if (!connection.getAutoCommit())
            {
                connection.rollback();
            }
            usage.pool.releaseResource(connection);
        }
        catch (SQLException e)
        {
            logger.log(Level.WARNING, "Failed to return a connection to its pool, connection dropped", e);
            closeQuietly(connection);
        }
    }

    @Override
    public int getCurrentPoolSize(String dataSourceName) throws EpiBaseException
    {
        ResourcePool<Connection, DataSourceConfig> pool = getPool(dataSourceName);
        int inUse = 0;
        synchronized (lent)
        {
            for (LentConnection usage : lent.values())
            {
                if (usage.pool == pool)
                {
                    inUse++;
                }
            }
        }
        return Math.max(0, pool.getAll().size() - inUse);
    }

    @Override
    public String getConnectionUsage() throws EpiBaseException
    {
        Map<String, List<LentConnection>> byPool = new LinkedHashMap<String, List<LentConnection>>();
        synchronized (pools)
        {
            for (ResourcePool<Connection, DataSourceConfig> pool : pools.values())
            {
                byPool.put(pool.getConfiguration().name, new ArrayList<LentConnection>());
            }
        }
        synchronized (lent)
        {
            for (LentConnection usage : lent.values())
            {
                List<LentConnection> list = byPool.get(usage.pool.getConfiguration().name);
                if (list != null)
                {
                    list.add(usage);
                }
            }
        }
        StringBuilder json = new StringBuilder("{");
        boolean firstPool = true;
        for (Map.Entry<String, List<LentConnection>> entry : byPool.entrySet())
        {
            json.append(firstPool ? "" : ",").append(quote(entry.getKey())).append(":[");
            firstPool = false;
            boolean first = true;
            for (LentConnection usage : entry.getValue())
            {
                json.append(first ? "" : ",");
                json.append("{\"runtime\":").append(quote(usage.thread));
                json.append(",\"origin\":").append(quote(usage.origin));
                json.append(",\"since\":").append(quote(usage.since.toString())).append('}');
                first = false;
            }
            json.append(']');
        }
        return json.append('}').toString();
    }

    @Override
    public List<StatementUsage> getStatementUsage() throws EpiBaseException
    {
        throw new NotSupportedException("The database service does not record statement usage");
    }

    /**
     * Returns the pool of a data source: null stands for the default; a name with its own
     * <code>&lt;name&gt;.db.url</code> gets its own pool, any other name the default pool.
     */
    private ResourcePool<Connection, DataSourceConfig> getPool(String dataSourceName) throws EpiBaseException
    {
        String name = dataSourceName == null ? DEFAULT_DATASOURCE : dataSourceName;
        synchronized (pools)
        {
            ResourcePool<Connection, DataSourceConfig> pool = pools.get(name);
            if (pool == null)
            {
                if (databaseGroup == null)
                {
                    throw new ConfigurationException("Data source " + name + " is not available: database service not configured");
                }
                if (databaseGroup.containsKey(name + ".db.url"))
                {
                    pool = createPool(name, name);
                }
                else
                {
                    pool = pools.get(DEFAULT_DATASOURCE);
                    if (pool == null)
                    {
                        throw new ConfigurationException("Data source " + name + " is not available: database service released");
                    }
                }
                pools.put(name, pool);
            }
            return pool;
        }
    }

    /**
     * Creates the pool of a data source from the keys <code>&lt;prefix&gt;.db.*</code> of the database group.
     */
    private ResourcePool<Connection, DataSourceConfig> createPool(String name, String prefix) throws EpiBaseException
    {
        DataSourceConfig config = new DataSourceConfig();
        config.name = name;
        config.driver = databaseGroup.get(prefix + ".db.driver");
        config.url = databaseGroup.get(prefix + ".db.url");
        config.user = databaseGroup.get(prefix + ".db.user");
        String password = databaseGroup.get(prefix + ".db.password");
        try
        {
            config.password = password == null ? null : TwoWayPassword.createFromEncryptedData(password).getPassword();
        }
        catch (SecurityException e)
        {
            throw new ConfigurationException("Invalid password of data source " + name, e);
        }
        if (config.url == null || config.url.isEmpty())
        {
            throw new ConfigurationException("Data source " + name + ": parameter " + GROUP_DATABASE + "." + prefix
                + ".db.url is missing");
        }
        int size = DEFAULT_POOL_SIZE;
        String poolSize = databaseGroup.get(prefix + ".db.poolsize");
        if (poolSize != null)
        {
            try
            {
                size = Integer.parseInt(poolSize.trim());
            }
            catch (NumberFormatException e)
            {
                throw new ConfigurationException("Data source " + name + ": invalid pool size " + poolSize, e);
            }
        }
        if (config.driver != null && !config.driver.isEmpty())
        {
            try
            {
                Class.forName(config.driver);
            }
            catch (ClassNotFoundException e)
            {
                throw new ConfigurationException("Data source " + name + ": JDBC driver " + config.driver + " not found", e);
            }
        }
        ResourcePool<Connection, DataSourceConfig> pool =
            new ResourcePoolImpl<Connection, DataSourceConfig>(size, new ConnectionFactory(), config);
        pool.setExpiration(IDLE_EXPIRATION_MILLIS);
        logger.log(Level.INFO, "Data source {0}: {1} as {2}, pool size {3}",
            new Object[] { name, config.url, config.user, size });
        return pool;
    }

    /**
     * Returns the first caller outside this class, as "class.method:line".
     */
    private static String findOrigin()
    {
        for (StackTraceElement element : new Throwable().getStackTrace())
        {
            if (!element.getClassName().equals(RuntimeDatabaseServiceImpl.class.getName()))
            {
                return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        return "unknown";
    }

    private static String quote(String value)
    {
        if (value == null)
        {
            return "null";
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void closeQuietly(Connection connection)
    {
        try
        {
            connection.close();
        }
        catch (SQLException e)
        {
            logger.log(Level.FINE, "Failed to close connection", e);
        }
    }

    /**
     * The settings of one data source.
     */
    static class DataSourceConfig
    {
        String name;
        String driver;
        String url;
        String user;
        String password;

        @Override
        public String toString()
        {
            return "data source " + name + " (" + url + ")";
        }
    }

    /**
     * A connection handed out: its pool, the thread that took it, where and when.
     */
    private static class LentConnection
    {
        final ResourcePool<Connection, DataSourceConfig> pool;
        final String thread;
        final String origin;
        final Date since = new Date();

        LentConnection(ResourcePool<Connection, DataSourceConfig> pool, String thread, String origin)
        {
            this.pool = pool;
            this.thread = thread;
            this.origin = origin;
        }
    }

    /**
     * Opens and closes the JDBC connections of a pool.
     */
    private static class ConnectionFactory implements ResourceFactory<Connection, DataSourceConfig>
    {
        @Override
        public Connection createResource(DataSourceConfig configuration, boolean startup) throws EpiBaseException
        {
            try
            {
                Connection connection = DriverManager.getConnection(configuration.url, configuration.user,
                    configuration.password);
                connection.setAutoCommit(false);
                return connection;
            }
            catch (SQLException e)
            {
                throw new TechnicalException("Failed to connect " + configuration + ": " + e.getMessage(), e, true);
            }
        }

        @Override
        public void freeResource(Connection resource)
        {
            closeQuietly(resource);
        }
    }
}
