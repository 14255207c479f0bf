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
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The scenario store of the server. So far it lists the deployed scenarios from the scenario table
 * (ORC_SCENARIO); the other members are not written yet and throw UnsupportedOperationException.
 */
public class PersistenceServiceImpl implements PersistenceService
{
    static final String SQL_SELECT_SCENARIOS = "emds.epi.impl.baseservice.persistenceservice.SQL_SELECT_SCENARIOS";

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
    }

    @Override
    public void releaseService()
    {
    }

    @Override
    public List<ScenarioInfo> getScenarios() throws EpiBaseException
    {
        List<ScenarioInfo> result = new ArrayList<ScenarioInfo>();
        RuntimeContextHandle handle = RuntimeContext.createContext("monitor", false, QualityOfService.UNDEFINED);
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try
        {
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
            statement = connection.prepareStatement(SQLStatementRepository.get(SQL_SELECT_SCENARIOS));
            resSet = statement.executeQuery();
            while (resSet.next())
            {
                result.add(new ScenarioInfo(resSet.getString(1), resSet.getString(2), resSet.getString(3),
                        resSet.getTimestamp(4), resSet.getTimestamp(6), resSet.getString(5), resSet.getBoolean(7),
                        resSet.getString(8), resSet.getInt(10), resSet.getString(9), null));
            }
            handle.commit();
        }
        catch (Exception e)
        {
            handle.rollback();
            throw new TechnicalException(e, true);
        }
        finally
        {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
            handle.close();
        }
        return result;
    }

    private static UnsupportedOperationException notWritten(String member)
    {
        return new UnsupportedOperationException("PersistenceService." + member + " is not implemented");
    }

    @Override
    public PersistenceProvider<?> getPersistenceProvider(String id)
    {
        throw notWritten("getPersistenceProvider");
    }

    @Override
    public <T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(Class<T> elementType)
    {
        throw notWritten("getPersistenceProvider");
    }

    @Override
    public ScenarioInfo getScenarioFile(String processScenario, String fileName) throws EpiBaseException
    {
        throw notWritten("getScenarioFile");
    }

    @Override
    public List<ScenarioGroupData> getScenarioGroups(String processScenario) throws EpiBaseException
    {
        throw notWritten("getScenarioGroups");
    }

    @Override
    public List<ScenarioInfo> getScenarioHistory(String processScenario) throws EpiBaseException
    {
        throw notWritten("getScenarioHistory");
    }

    @Override
    public ScenarioInfo getScenarioInfo(String processScenario) throws EpiBaseException
    {
        throw notWritten("getScenarioInfo");
    }

    @Override
    public ProcessScenarioReader getProcessScenarioReader(String processScenario) throws EpiBaseException
    {
        throw notWritten("getProcessScenarioReader");
    }

    @Override
    public ProcessScenario getProcessScenario(String processScenario) throws EpiBaseException
    {
        throw notWritten("getProcessScenario");
    }

    @Override
    public boolean isDeployed(String processScenario) throws EpiBaseException
    {
        throw notWritten("isDeployed");
    }

    @Override
    public boolean isActivated(String processScenario) throws EpiBaseException
    {
        throw notWritten("isActivated");
    }

    @Override
    public Collection<PersistenceProvider<? extends ScenarioElement>> getAllProviders()
    {
        throw notWritten("getAllProviders");
    }

    @Override
    public void setScenarioState(String scenario, boolean state) throws TechnicalException
    {
        throw notWritten("setScenarioState");
    }

    @Override
    public void setSuspensionState(String scenario, int state) throws TechnicalException
    {
        throw notWritten("setSuspensionState");
    }

    @Override
    public int getSuspensionState(String scenario) throws TechnicalException
    {
        throw notWritten("getSuspensionState");
    }

    @Override
    public <T extends ScenarioElement> Set<Reference<T>> getElementsInRedeploy(Class<T> element, int redeployType)
            throws EpiBaseException
    {
        throw notWritten("getElementsInRedeploy");
    }

    @Override
    public <T extends ScenarioElement> Reference<T> resolveImportedElementFromCache(String scenario,
            Reference<T> lowerVersion, Class<T> type) throws EpiBaseException
    {
        throw notWritten("resolveImportedElementFromCache");
    }

    @Override
    public <T extends ScenarioElement> void addImportedElementToCache(Reference<T> outside, Reference<T> current,
            Class<T> type) throws EpiBaseException
    {
        throw notWritten("addImportedElementToCache");
    }

    @Override
    public void storeGroupName(String groupName) throws EpiBaseException
    {
        throw notWritten("storeGroupName");
    }

    @Override
    public void deleteGroupId(int groupId) throws TechnicalException
    {
        throw notWritten("deleteGroupId");
    }

    @Override
    public void storeScenarioGroups(String groupName, List<ScenarioGroupData> processElements)
            throws TechnicalException
    {
        throw notWritten("storeScenarioGroups");
    }

    @Override
    public List<ScenarioGroupData> getGroups() throws EpiBaseException
    {
        throw notWritten("getGroups");
    }

    @Override
    public void updateGroupName(int groupId, String newGroupName) throws TechnicalException
    {
        throw notWritten("updateGroupName");
    }
}
