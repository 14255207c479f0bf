package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The IPersistenceService provides the means to maintain the persistence providers.<br>
 * The <code>IPersistenceService</code> is a <em>server</em> related component.<br>
 * Every <code>IPersistenceProvider</code> is tied to exactly one scenario element. Elements are grouped in 
 * <em>Scenarios</em>, where the collection
 * is tied to an arbitrary version of the server.<br>
 * The scenario may be used in an activated state or not. It is thus possible to install multiple scenarios in different
 * version on a single server instance.<br>
 * 
 */
public interface PersistenceService extends Service {

	/** Redeploy type: the element was added. */
	public final static int REDEPLOY_ADDED_ELEMENT = 0;
	
	/** Redeploy type: the element was removed. */
	public final static int REDEPLOY_REMOVED_ELEMENT = 1;
	
	/** Redeploy type: the element was changed. */
	public final static int REDEPLOY_CHANGED_ELEMENT = 2;
	
	/**
	 * Name of the service within the registry.
	 */
	public final static String NAME = "PersistenceService";

	/**
	 * Return a concreate provider to be used for lookup on scenario elements.
	 * If the provider does not exist, null is returned.
	 *
	 * @param id the scenario element id as supplied in the element description
	 *
	 * @return the provider for the supplied id
	 */
	PersistenceProvider<?> getPersistenceProvider(String id);
	
	/**
	 * Return a concrete persistence provider to be used for the specified
	 * scenario elements.
	 * If the provider does not exist, null is returned.
	 * @param elementType
	 * @return the persistence Provider
	 */
	<T extends ScenarioElement> PersistenceProvider<T> getPersistenceProvider(final Class<T> elementType);

	/**
	 * Returns the list with all available scenarios.<br>
	 * If a scenario does not exist as deployed version, an exception is thrown.<br>
	 * 
	 * @return the scenario list
	 * 
	 * @throws EpiBaseException
	 */
	List<ScenarioInfo> getScenarios() throws EpiBaseException;

	/**
	 * Returns the scenario file for a concrete deployed scenario.<br>
	 * If a scenario or the file does not exist, an exception is thrown.<br>
	 * 
	 * @param processScenario the scenario name
	 * @param fileName the full logical file name
	 * @return the scenario file
	 * 
	 * @throws EpiBaseException
	 */
	ScenarioInfo getScenarioFile(String processScenario, String fileName) throws EpiBaseException;
	
	/**
	 * Return a list of scenario group informations.<br>
	 * 
	 * @param processScenario the scenario name
	 * @return the list of scenario groups or null if no such scenario exists.
	 * 
	 * @throws EpiBaseException
	 */
	List<ScenarioGroupData> getScenarioGroups(String processScenario) throws EpiBaseException;

	/**
	 * Return a list of previously deployed scenario informations.<br>
	 * The details may be used for re-deploying a scenario with and old state.<br>
	 * 
	 * @param processScenario
	 * @return a scenario info for this scenarioName, isDeployedScenario == false
	 * 
	 * @throws EpiBaseException
	 */
	List<ScenarioInfo> getScenarioHistory(String processScenario) throws EpiBaseException;

	/**
	 * Return the informations for a concreate deployed process scenario name.<br>
	 * If a scenario does not exist as deployed version, an exception is thrown.<br>
	 * 
	 * @param processScenario
	 * @return a scenario info for this scenarioName, isDeployedScenario == true
	 * 
	 * @throws EpiBaseException
	 */
	ScenarioInfo getScenarioInfo(String processScenario) throws EpiBaseException;

	/**
	 * Return a ProcessScenarioReader for the supplied processScenario.<br>
	 * If a scenario does not exist as deployed version, an exception is thrown.
	 * 
	 * @param processScenario a DeployedProcessScenario
	 * @return the reader or null if no such scenario exists.
	 * 
	 * @throws EpiBaseException
	 */
	ProcessScenarioReader getProcessScenarioReader(String processScenario) throws EpiBaseException;
	
	/**
	 * Return the root processScenario changed for a concrete deployed process scenario name.<br>
	 * If a scenario does not exist as deployed version, an exception is thrown.<br>
	 * 
	 * @param processScenario A deployed scenario
	 * @return the scenario or null if no such scenario exists.
	 * 
	 * @throws EpiBaseException
	 */
	ProcessScenario getProcessScenario(String processScenario) throws EpiBaseException;

	/**
	 * Return true if a concreate scenario was deployed to the server.<br>
	 * Every scenario deployed to the server is primarily stored as in a deployed persistence.<br>
	 * A concreate installation may be remoted from the server by undeployment.<br>
	 * The logical descriptions still remain, but the binary artifacts do not.
	 * 
	 * @param processScenario The scenario name
	 * @return if it is deployed
	 * 
	 * @throws EpiBaseException
	 */
	boolean isDeployed(String processScenario) throws EpiBaseException;
	
	/**
	 * Return true if a concreate scenario is activated to the server.<br>
	 * Scenarios may be deployed but not activated. In this case, the scenario is
	 * held back on the import directory for later "activation".<br>
	 * 
	 * @param processScenario The scenario name
	 * @return if it is activated
	 * 
	 * @throws EpiBaseException
	 */
	boolean isActivated(String processScenario) throws EpiBaseException;

	/**
	 * Return all available persistence providers
	 *
	 * @return all persistence providers
	 */
	Collection<PersistenceProvider<? extends ScenarioElement>> getAllProviders();
	
	/**
	 * Sets the scenario state.<br>
	 * 
	 * @param scenario
	 * @param state
	 * @throws TechnicalException
	 */
	void setScenarioState(String scenario, boolean state) throws TechnicalException;
	
	/**
	 * Set the suspension state for this scenario.
	 * 
	 * @param scenario
	 * @param state
	 * @throws TechnicalException
	 */
	void setSuspensionState(String scenario, int state) throws TechnicalException;
	
	/**
	 * Returns the suspension state of this scenario.
	 * 
	 * @param scenario
	 * @return a state (RUNNING, SUSPEND )
	 * @throws TechnicalException
	 */
	int getSuspensionState(String scenario) throws TechnicalException;
	

	/**
	 * Return all Reference elements outside the current scenario (broken imports), that should be redeployed (version changed) 
	 * 
	 * @param element
	 * @param redeployType
	 * @throws EpiBaseException
	 * @throws RuntimeException
	 */
	<T extends ScenarioElement> Set<Reference<T>> getElementsInRedeploy(final Class<T> element,
			final int redeployType) throws EpiBaseException, RuntimeException;
	
	/**
	 * Finds the first SE in the cache for the same scenarioElement with lowerVersion less precise current currentVersion
	 * 
	 * @return the found element or null if there is no element for this cirtiria
	 * @throws EpiBaseException
	 */
	<T extends ScenarioElement> Reference<T> resolveImportedElementFromCache(final String scenario,
			final Reference<T> lowerVersion, final Class<T> type) throws EpiBaseException;
	
	/**
	 * mapping from the outside element Reference to the current redeployed reference 
	 */
	<T extends ScenarioElement> void addImportedElementToCache(final Reference<T> outside, 
			final Reference<T> current, final Class<T> type) throws EpiBaseException;
	
	/**
	 * Sets the group name. <br>
	 * If the group already exists, an exception is thrown. <br>
	 * Two different groups in same processScenario can be assigned to the same subset at same time.
	 * @throws EpiBaseException
	 */
	void storeGroupName(String groupName) throws EpiBaseException;
	/**
	 * Deletes the group. <br>
	 * 
	 * @param groupId
	 * @throws TechnicalException
	 */
	void deleteGroupId(int groupId) throws TechnicalException;
	
	/**
	 * Save groups for a processScenario.<br>
	 * If the group does not already exist, it will be added.<br>
	 * If the group already exists, its TypeSet will be
	 * changed based in processElements.<br>
	 * If the group already exists but with an empty processElements, 
	 * it will deleted which means the all the correspondences of this group in typeSets
	 * will deleted as well.<br>
	 * 
	 * @param groupName
	 * @param processElements
	 * @throws TechnicalException
	 */
	void storeScenarioGroups(String groupName, List<ScenarioGroupData> processElements) throws TechnicalException;
	
	/**
	 * Returns the all stored groups.<br>
	 * 
	 * @return list with all available groups
	 * @throws EpiBaseException
	 */
	List<ScenarioGroupData> getGroups() throws EpiBaseException;
	
	/**
	 * Updates the group name.<br>
	 * This method replaces an existing group name with a new. <br>
	 * 
	 * @param groupId
	 * @param newGroupName
	 * @throws TechnicalException
	 */
	void updateGroupName(int groupId, String newGroupName) throws TechnicalException;
	
}
