/*
 * Every database access goes through query or update. Each looks up the statement text by key in
 * SQLStatementRepository, binds its parameters in order and runs under a new runtime context
 * handle that commits on success. Deploy and redeploy go through storeVersion, which writes the
 * archive before the rows. The member that storeArchive registers deletes the file again when the
 * transaction does not end committed. The scenarios map caches parsed ProcessScenario objects:
 * storeVersion and getProcessScenario fill it, while undeploy, a rolled-back archive and
 * releaseService remove entries. On a cache miss, getProcessScenario reads the archive of the
 * version recorded in the database.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The scenario store of the server. A deployed scenario is kept as its archive (.psc) in the store
 * folder (attribute <code>directory</code>, default work/scenarios), one file per deployed version
 * (&lt;folder&gt;/&lt;scenario id&gt;/&lt;version tag&gt;.psc), and read with the scenario classes of the
 * model (DeploymentHelper, ZipContainer, StreamBasedFileSystemScenario). Its state (version, activation,
 * suspension) lives in ORC_SCENARIO, every deployed version in ORC_SCENARIO_HISTORY and the scenario groups
 * in ORC_SCENARIO_GROUP / ORC_SCENARIO_GROUP_MEMBER, all through the database connection of the current
 * runtime context. As a managed service it stores a scenario on DEPLOY and REDEPLOY and removes it on
 * UNDEPLOY; archives written in a transaction that rolls back are removed again.
 */
public class PersistenceServiceImpl extends ManagedServiceBase implements PersistenceService
{
    /**
     * Used only to warn when an archive cannot be removed after a transaction fails to commit.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Prefix of the repository keys, so "SQL_SELECT_SCENARIO" is looked up as SQL +
     * "SQL_SELECT_SCENARIO".
     */
    private static final String SQL = "emds.epi.impl.baseservice.persistenceservice.";

    static final String ATTRIBUTE_DIRECTORY = "directory";

    /**
     * A relative path, which java.io.File resolves against the working directory.
     */
    private File directory = new File("work/scenarios");

    /** The loaded scenarios by identifier. */
    private final Map<String, ProcessScenario> scenarios = new ConcurrentHashMap<String, ProcessScenario>();

    /** A statement with its parameters bound. */
    private interface Binder
    {
        /**
         * Sets the statement parameters before execution. query accepts a null binder for
         * statements without parameters; update does not.
         */
        void bind(PreparedStatement statement) throws SQLException;
    }

    /** Reads one row of a result. */
    private interface RowReader<T>
    {
        /**
         * Called once for each row, with the cursor already on that row.
         */
        T read(ResultSet resSet) throws SQLException, EpiBaseException;
    }

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        // The current path is passed as the default value of the attribute.
        directory = new File(configurationElement.getAttribute(ATTRIBUTE_DIRECTORY, directory.getPath()));
    }

    @Override
    public void releaseService()
    {
        // Clears only the cache; archives and database rows stay.
        scenarios.clear();
    }

    // ------------------------------------------------------------------ database access

    private static <T> List<T> query(String id, Binder binder, RowReader<T> reader) throws EpiBaseException
    {
        List<T> result = new ArrayList<T>();
        // Each call opens its own handle; commit, rollback and close all go to this handle.
        RuntimeContextHandle handle = RuntimeContext.createContext("monitor", false, QualityOfService.UNDEFINED);
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try
        {
            // The connection comes from the current context's DATABASECONTEXT object.
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            statement = connection.prepareStatement(SQLStatementRepository.get(SQL + id));
            if (binder != null)
            {
                binder.bind(statement);
            }
            resSet = statement.executeQuery();
            while (resSet.next())
            {
                result.add(reader.read(resSet));
            }
            // Commits only after every row has been read.
            handle.commit();
        }
        catch (SQLException e)
        {
            // Only an SQLException leads to a rollback here; it is rethrown wrapped in a
            // TechnicalException.
            handle.rollback();
            throw new TechnicalException(e, true);
        }
        finally
        {
            // Closes the result set, then the statement, then the handle.
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            handle.close();
        }
        return result;
    }

    private static int update(String id, Binder binder) throws TechnicalException
    {
        RuntimeContextHandle handle = RuntimeContext.createContext("monitor", false, QualityOfService.UNDEFINED);
        PreparedStatement statement = null;
        try
        {
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            statement = connection.prepareStatement(SQLStatementRepository.get(SQL + id));
            binder.bind(statement);
            // The number of affected rows is returned to the caller.
            int count = statement.executeUpdate();
            handle.commit();
            return count;
        }
        catch (Exception e)
        {
            // Any exception, including one thrown by the binder, rolls back.
            handle.rollback();
            throw new TechnicalException(e, true);
        }
        finally
        {
            ResourceHelper.close(statement);
            handle.close();
        }
    }

    private static Timestamp now()
    {
        // storeVersion takes one value and binds it wherever a time is needed, so those columns
        // get the same time.
        return new Timestamp(System.currentTimeMillis());
    }

    private static String currentUser()
    {
        UserPrincipal principal = SecurityContext.getCurrentPrincipal();
        // null when no principal is set for the current call.
        return principal == null ? null : principal.getUserReference();
    }

    private static final RowReader<ScenarioGroupData> GROUP_READER = new RowReader<ScenarioGroupData>()
    {
        public ScenarioGroupData read(ResultSet resSet) throws SQLException
        {
            // Column 1 is the group id and column 2 the group name; every group select must return
            // them in this order.
            return new ScenarioGroupData(resSet.getInt(1), resSet.getString(2));
        }
    };

    private static final RowReader<ScenarioInfo> HISTORY_READER = new RowReader<ScenarioInfo>()
    {
        public ScenarioInfo read(ResultSet resSet) throws SQLException
        {
            // History rows supply seven columns. The arguments a history row lacks are passed as
            // null, false or 0, and no groups are loaded.
            return new ScenarioInfo(resSet.getString(1), resSet.getString(2), resSet.getString(3), resSet.getTimestamp(4),
                    null, resSet.getString(5), false, resSet.getString(6), 0, resSet.getString(7), null);
        }
    };

    /**
     * Not static, because it calls getScenarioGroups, which runs a further query for each row
     * while the outer result set is still open; getScenarios therefore issues one groups query per
     * scenario. Column 6 is read before 5 and 10 before 9, so the select list must follow these
     * indices, not the argument order.
     */
    private final RowReader<ScenarioInfo> scenarioReader = new RowReader<ScenarioInfo>()
    {
        public ScenarioInfo read(ResultSet resSet) throws SQLException, EpiBaseException
        {
            return new ScenarioInfo(resSet.getString(1), resSet.getString(2), resSet.getString(3),
                    resSet.getTimestamp(4), resSet.getTimestamp(6), resSet.getString(5), resSet.getBoolean(7),
                    resSet.getString(8), resSet.getInt(10), resSet.getString(9), getScenarioGroups(resSet.getString(1)));
        }
    };

    /**
     * values[i] becomes parameter i+1, so the argument order must follow the '?' order of the SQL
     * text. For example, SQL_UPDATE_SCENARIO takes the id last and SQL_INSERT_SCENARIO takes it
     * first.
     */
    private static Binder bind(final Object... values)
    {
        return new Binder()
        {
            public void bind(PreparedStatement statement) throws SQLException
            {
                for (int i = 0; i < values.length; i++)
                {
                    statement.setObject(i + 1, values[i]);
                }
            }
        };
    }

    private ScenarioInfo findScenario(String processScenario) throws EpiBaseException
    {
        // The first row, or null when the scenario has no row.
        List<ScenarioInfo> rows = query("SQL_SELECT_SCENARIO", bind(processScenario), scenarioReader);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ------------------------------------------------------------------ scenario archives

    private File getArchive(String processScenario, String versionTag)
    {
        // For example, directory work/scenarios, id S1 and tag 3 give work/scenarios/S1/3.psc.
        return new File(new File(directory, processScenario), versionTag + ".psc");
    }

    /**
     * Stores the archive of a new version; it is removed again if the transaction rolls back.
     */
    private void storeArchive(final String processScenario, String versionTag, byte[] image) throws TechnicalException
    {
        if (image == null)
        {
            throw new TechnicalException("No scenario archive given for scenario " + processScenario, false);
        }
        final File archive = getArchive(processScenario, versionTag);
        try
        {
            // The scenario's folder is created on its first version; writing replaces any existing
            // file with the same tag.
            Files.createDirectories(archive.getParentFile().toPath());
            Files.write(archive.toPath(), image);
        }
        catch (IOException e)
        {
            throw new TechnicalException(e, false);
        }
        // Registered with the current runtime context, so close runs when that transaction ends.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            @Override
            public void close()
            {
                // Any state other than committed drops the cached scenario and deletes the file. A
                // failed deletion is only logged, and the file stays.
                if (getProtocollState() != PROTOCOL_COMMITTED)
                {
                    scenarios.remove(processScenario);
                    if (!archive.delete())
                    {
                        logger.warning("Failed to remove scenario archive " + archive);
                    }
                }
            }
        });
    }

    private String nextVersionTag(String processScenario) throws EpiBaseException
    {
        List<Integer> count = query("SQL_COUNT_HISTORY", bind(processScenario), new RowReader<Integer>()
        {
            public Integer read(ResultSet resSet) throws SQLException
            {
                return resSet.getInt(1);
            }
        });
        // The tag is the returned count plus one, so a count of 2 gives "3"; count.get(0) expects
        // the query to return a row.
        return String.valueOf(count.get(0) + 1);
    }

    /**
     * Stores a scenario version: its archive, its row in the history and the values of the current state.
     */
    private void storeVersion(ProcessScenario scenario, DeploymentManager deploymentManager, boolean isRedeploy)
            throws EpiBaseException
    {
        String id = scenario.getUnqiueID();
        // The tag is computed before anything is written, so the archive, the scenario row and the
        // history row all share it.
        String versionTag = nextVersionTag(id);
        String comment = (String) deploymentManager.getParameter("DEPLOY.COMMENT");
        Timestamp now = now();
        String user = currentUser();
        // The archive is written first, so the member registered by storeArchive is in place
        // before any row is written.
        storeArchive(id, versionTag, (byte[]) deploymentManager.getParameter("SCENARIO.IMAGE"));
        // A redeploy updates the existing scenario row, with the id bound last; a first deploy
        // inserts the row with the id first.
        if (isRedeploy)
        {
            update("SQL_UPDATE_SCENARIO", bind(scenario.getName(), scenario.getDescription(), now, user, now, versionTag,
                    comment, id));
        }
        else
        {
            update("SQL_INSERT_SCENARIO", bind(id, scenario.getName(), scenario.getDescription(), now, user, now,
                    versionTag, comment));
        }
        // Every version gets a history row, which raises the count that nextVersionTag reads.
        update("SQL_INSERT_HISTORY", bind(id, versionTag, scenario.getName(), scenario.getDescription(), now, user, comment));
        // Cached only after all writes have returned without an exception.
        scenarios.put(id, scenario);
    }

    @Override
    public void onDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException
    {
        storeVersion(scenario, deploymentManager, false);
        @SuppressWarnings("unchecked")
        List<ScenarioGroupData> groups = (List<ScenarioGroupData>) deploymentManager.getParameter("DEPLOY.GROUPS");
        // The DEPLOY.GROUPS parameter is optional; without it, no memberships are written.
        if (groups != null)
        {
            storeScenarioGroups(scenario.getUnqiueID(), groups);
        }
    }

    @Override
    public void onReDeploy(ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException
    {
        // A redeploy leaves the group memberships as they are.
        storeVersion(scenario, deploymentManager, true);
    }

    @Override
    public void onUnDeploy(String scenarioName, DeploymentManager deploymentManager) throws EpiBaseException
    {
        // Memberships are deleted before the scenario row. This method deletes neither archive
        // files nor history rows.
        update("SQL_DELETE_SCENARIO_GROUPS", bind(scenarioName));
        update("SQL_DELETE_SCENARIO", bind(scenarioName));
        scenarios.remove(scenarioName);
    }

    // ------------------------------------------------------------------ PersistenceService

    @Override
    public List<ScenarioInfo> getScenarios() throws EpiBaseException
    {
        return query("SQL_SELECT_SCENARIOS", null, scenarioReader);
    }

    @Override
    public ScenarioInfo getScenarioFile(String processScenario, String fileName) throws EpiBaseException
    {
        // fileName serves as the version tag; both the history row and the archive file must
        // exist.
        List<ScenarioInfo> rows = query("SQL_SELECT_HISTORY_VERSION", bind(processScenario, fileName), HISTORY_READER);
        File archive = getArchive(processScenario, fileName);
        if (rows.isEmpty() || !archive.isFile())
        {
            return null;
        }
        ScenarioInfo info = rows.get(0);
        try
        {
            // Adds the archive bytes to the ScenarioInfo read from the row.
            info.setImage(Files.readAllBytes(archive.toPath()));
        }
        catch (IOException e)
        {
            throw new TechnicalException(e, false);
        }
        return info;
    }

    @Override
    public List<ScenarioGroupData> getScenarioGroups(String processScenario) throws EpiBaseException
    {
        return query("SQL_SELECT_SCENARIO_GROUPS", bind(processScenario), GROUP_READER);
    }

    @Override
    public List<ScenarioInfo> getScenarioHistory(String processScenario) throws EpiBaseException
    {
        return query("SQL_SELECT_HISTORY", bind(processScenario), HISTORY_READER);
    }

    @Override
    public ScenarioInfo getScenarioInfo(String processScenario) throws EpiBaseException
    {
        // Unlike isDeployed, an unknown scenario is an error here.
        ScenarioInfo info = findScenario(processScenario);
        if (info == null)
        {
            throw new TechnicalException("Scenario " + processScenario + " is not deployed", false);
        }
        return info;
    }

    @Override
    public ProcessScenarioReader getProcessScenarioReader(String processScenario) throws EpiBaseException
    {
        // Returns the same cached ProcessScenario as getProcessScenario.
        return getProcessScenario(processScenario);
    }

    @Override
    public ProcessScenario getProcessScenario(String processScenario) throws EpiBaseException
    {
        // The cache is checked first; the database and the file are read only on a miss.
        ProcessScenario scenario = scenarios.get(processScenario);
        if (scenario != null)
        {
            return scenario;
        }
        ScenarioInfo info = findScenario(processScenario);
        if (info == null)
        {
            return null;
        }
        try
        {
            // Loads the archive of the version recorded in the scenario row.
            byte[] image = Files.readAllBytes(getArchive(processScenario, info.getVersion()).toPath());
            scenario = DeploymentHelper.createFromZipFile(new ByteArrayInputStream(image));
        }
        catch (IOException e)
        {
            throw new TechnicalException(e, false);
        }
        // Two concurrent misses both load the archive, and the later put wins.
        scenarios.put(processScenario, scenario);
        return scenario;
    }

    @Override
    public boolean isDeployed(String processScenario) throws EpiBaseException
    {
        return findScenario(processScenario) != null;
    }

    @Override
    public boolean isActivated(String processScenario) throws EpiBaseException
    {
        ScenarioInfo info = findScenario(processScenario);
        return info != null && info.isActive();
    }

    @Override
    public void setScenarioState(String scenario, boolean state) throws TechnicalException
    {
        // The flag is stored as 1 or 0, together with the time of the change.
        update("SQL_UPDATE_ACTIVE", bind(state ? 1 : 0, now(), scenario));
    }

    @Override
    public void setSuspensionState(String scenario, int state) throws TechnicalException
    {
        update("SQL_UPDATE_SUSPENDED", bind(state, now(), scenario));
    }

    @Override
    public int getSuspensionState(String scenario) throws TechnicalException
    {
        try
        {
            ScenarioInfo info = findScenario(scenario);
            // An unknown scenario reports suspension state 0.
            return info == null ? 0 : info.getSuspendMode();
        }
        catch (TechnicalException e)
        {
            // A TechnicalException passes unchanged; any other EpiBaseException is wrapped,
            // because the signature allows only TechnicalException.
            throw e;
        }
        catch (EpiBaseException e)
        {
            throw new TechnicalException(e, false);
        }
    }

    // ------------------------------------------------------------------ groups

    private ScenarioGroupData findGroup(String groupName) throws EpiBaseException
    {
        // The first matching group, or null.
        List<ScenarioGroupData> rows = query("SQL_SELECT_GROUP_BY_NAME", bind(groupName), GROUP_READER);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void storeGroupName(String groupName) throws EpiBaseException
    {
        // The check and the insert run as separate statements.
        if (findGroup(groupName) != null)
        {
            throw new TechnicalException("The group " + groupName + " already exists", false);
        }
        update("SQL_INSERT_GROUP", bind(groupName));
    }

    @Override
    public void deleteGroupId(int groupId) throws TechnicalException
    {
        // Members are removed before the group itself.
        update("SQL_DELETE_GROUP_MEMBERS", bind(groupId));
        update("SQL_DELETE_GROUP", bind(groupId));
    }

    /**
     * Assigns a scenario to the given groups (the callers pass the scenario identifier as first
     * argument); a group given by name only is created if it does not exist.
     */
    @Override
    public void storeScenarioGroups(String processScenario, List<ScenarioGroupData> groups)
            throws TechnicalException
    {
        try
        {
            // Replaces all memberships of the scenario: the old ones are removed, then each given
            // group is added.
            update("SQL_DELETE_SCENARIO_GROUPS", bind(processScenario));
            for (ScenarioGroupData group : groups)
            {
                int groupId = group.getId();
                // An id of 0 or less means the group is given by its name alone.
                if (groupId <= 0)
                {
                    ScenarioGroupData stored = findGroup(group.getName());
                    if (stored == null)
                    {
                        update("SQL_INSERT_GROUP", bind(group.getName()));
                        // Read again after the insert to learn the id the database assigned.
                        stored = findGroup(group.getName());
                    }
                    groupId = stored.getId();
                }
                // Binds the group id first and the scenario second.
                update("SQL_INSERT_SCENARIO_GROUP", bind(groupId, processScenario));
            }
        }
        catch (TechnicalException e)
        {
            throw e;
        }
        catch (EpiBaseException e)
        {
            throw new TechnicalException(e, false);
        }
    }

    @Override
    public List<ScenarioGroupData> getGroups() throws EpiBaseException
    {
        return query("SQL_SELECT_GROUPS", null, GROUP_READER);
    }

    @Override
    public void updateGroupName(int groupId, String newGroupName) throws TechnicalException
    {
        // Binds the new name first and the id second.
        update("SQL_UPDATE_GROUP", bind(newGroupName, groupId));
    }

    // ------------------------------------------------------------------ not on the paths written so far

    private static UnsupportedOperationException notImplemented(String member)
    {
        // The message names the member, as in "PersistenceService.getAllProviders is not
        // implemented".
        return new UnsupportedOperationException("PersistenceService." + member + " is not implemented");
    }

    @Override
    public PersistenceProvider<?> getPersistenceProvider(String id)
    {
        // This method and each one after it throw on every call.
        throw notImplemented("getPersistenceProvider");
    }

    @Override
    public <T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(Class<T> elementType)
    {
        throw notImplemented("getPersistenceProvider");
    }

    @Override
    public Collection<PersistenceProvider<? extends ScenarioElement>> getAllProviders()
    {
        throw notImplemented("getAllProviders");
    }

    @Override
    public <T extends ScenarioElement> Set<Reference<T>> getElementsInRedeploy(Class<T> element, int redeployType)
            throws EpiBaseException
    {
        throw notImplemented("getElementsInRedeploy");
    }

    @Override
    public <T extends ScenarioElement> Reference<T> resolveImportedElementFromCache(String scenario,
            Reference<T> lowerVersion, Class<T> type) throws EpiBaseException
    {
        throw notImplemented("resolveImportedElementFromCache");
    }

    @Override
    public <T extends ScenarioElement> void addImportedElementToCache(Reference<T> outside, Reference<T> current,
            Class<T> type) throws EpiBaseException
    {
        throw notImplemented("addImportedElementToCache");
    }
}
