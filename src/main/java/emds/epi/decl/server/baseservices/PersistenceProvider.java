package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;

import java.util.List;

/**
 * This is the API definition of an IPersistenceProvider.<br>
 * A provider is a module responsible for the storage and lifecycle maintainance of a certain
 * ScenarioElement. In this context, the <code>ScenarioElement</code> is seen as the unit of installation and
 * administration.<br>
 * Every {@link ScenarioElement} needs an <code>IPersistenceProvider</code> in order to be managed on runtime.
 *
 * @param <T> inferred scenario element type
 * @see PersistenceService
 */
public interface PersistenceProvider<T extends ScenarioElement> {

    /**
     * @return The scenario element class governed by this provider. java.lang.Object means, that the provider
     * may help as a factory for every element available in the scenario setup.
     */
    Class<T> getServedClass();

    /**
     * If the provider signals that it is overwriting on redeploy, all data should be removed <strong>on deployment start</strong>.
     * The removal is executed based on the processScenario name.<br>
     * @return true if the provider overwrites on redeploy
     */
    boolean IsOverwriteOnReDeploy();
    
    /**
     * Removes all scenario elements of this provider for the supplied scenario name.
     *
     * @param processScenario
     * @throws EpiBaseException
     */
    void deleteScenarioElements(String processScenario) throws EpiBaseException;

    /**
     * Loads all scenario elements present in the provider.<br>
     * If the provider is valid for all elements, the list contains all element available in the
     * database independent from the scenario name.<br>
     * By default, empty scenarios should return an empty list, not null.
     *
     * @return the list of scenario elements
     * @throws EpiBaseException
     */
    List<T> loadElements() throws EpiBaseException;

    /**
     * Loads all scenario elements of this provider for the supplied scenario name.
     *
     * @param processScenario the process scenario name
     * @return the list of filtered scenario elements
     * @throws EpiBaseException
     */
    List<T> loadScenarioElements(String processScenario) throws EpiBaseException;
    
    /**
     * Loads all scenario elements of this provider for the supplied scenario name and scenario element type.
     *
     * @param processScenario the process scenario name
     * @param scenarioElementType the element type
     * @return the list of filtered scenario elements
     * @throws EpiBaseException
     */
    List<T> loadScenarioElements(String processScenario, String scenarioElementType) throws EpiBaseException;

    /**
     * Loads one scenario element with the exact matching UUID and version (release).<br>
     * If the element is not found, null is returned.
     *
     * @param ref the scenario element reference
     * @return the element if found.
     * @throws EpiBaseException
     */
    T loadElementByID(Reference<T> ref) throws EpiBaseException;

    /**
     * Sames as {@link #loadElementByID(Reference)}, but performes the lookup
     * relative to a scenario. The local reference then will be resolved to
     * an imported element.
     *
     * @param ref the reference
     * @param processScenario A assumed/relatd process scenario. The element must not exist in
     * the scenario (can be exeported/imported elements!).
     * @return the element if found
     * @throws EpiBaseException
     */
    T loadElementByID(Reference<T> ref, String processScenario) throws EpiBaseException;

    /**
     *
     * @param ref the element reference
     * @return the element with the supplied UUID for the latest released version
     * @throws EpiBaseException
     */
	T loadLastElementByID(Reference<T> ref) throws EpiBaseException;

    /**
     * Return a list of all references available in the supplied scenario.
     *
     * @param processScenario the process scenario name
     * @return the list of all element in the scenario.
     * @throws EpiBaseException
     */
    List<Reference<T>> listDeployedScenarioElements(String processScenario) throws EpiBaseException;
    
    /**
     * Return a list of all references available for the supplied scenario.<br.>
     * The list provided by this method delivers a detailed information set
     * {@link ScenarioElementInfo} for usage in search kind of accesses.
     *
     * @param processScenario the process scenario name
     * @return a result list of ScenarioElementInfo records
     * @throws EpiBaseException
     */    
    public List<ScenarioElementInfo<T>> listDeployedScenarioElementsWithInfo(String processScenario) throws EpiBaseException;

    /**
     * Return a list of all references available in all scenario.
     * Beware that broken imports may be resolved in the local provider domain.
     *
     * @return the list of all element available
     * @throws EpiBaseException
     */
    List<Reference<T>> listDeployedElements() throws EpiBaseException;

    /**
     * Stores a scenario element in the database.<br>
     * This method does not consider the status of the element for adding
     * the scenario element to the supplied scenario. <br>
     * Editors and installation components (eg. db installmanager) should ensure that the element
     * is successfully deployed before adding it to the installation scenario.<br>
     * If the element does already exist, an exception is thrown. <br>
     *
     * @param scenario the scenario name, the element will be added to
     * @param element the element to store
     * @param userid the id of the user storing the element
     * @throws EpiBaseException
     */
    void storeScenarioElement(String scenario, ScenarioElement element, String userid) throws EpiBaseException;

    /**
     * Removes a scenario elelment from the (installation) scenario. Note that the element should not be removed
     * completely, as it is already deployed to a concrete state.
     *
     * @param processScenario
     * @throws EpiBaseException
     */
    void deleteScenarioHistory(String processScenario) throws EpiBaseException;

    /**
     * Resets the entire local cache in this persistence service to be invalidated.
     * Note that this method is prepared to be called on all server nodes, even if the
     * ScenarioElements are only deployed to a single <code>IPersistenceProvider</code> instance.
     * 
     * If a scenario name is provided, only this scenario will be invalidated, otherwise all
     * entities in the currently deployed ScenarioElements are invalidated, only.
     *
     * @param scenario the scenario id
     */
    void invalidateCache(String scenario);

    /**
     * Resets a single ScenarioElement instance in the local cache of
     * the current <code>IPersistenceService</code>.
     *
     * @param ref the element reference
     */
    void invalidateCache(Reference<T> ref);

	/**
	 * Stores a extension file to the database.<br>
	 * The file may be loaded in an editor.<br>
	 * If the file does already exist, and the overwrite flag is set to <code>false></code>,
	 * an exceptions is thrown.
	 * 
	 * @param elementRef the scenario element.
	 * @param scenario The scenario name this file belongs to
	 * @param fileName The name of the new scenario file (case sensitive)
	 * @param data The binary data
	 * @param userid The userid performing the storage
	 * @param overwrite If the file should be overwritten if already existing
	 * @throws EpiBaseException
	 */
	void storeScenarioElementBinary(Reference<?> elementRef, String scenario, String fileName, byte[] data,
			String userid, boolean overwrite) throws EpiBaseException;

	/**
	 * Loads a extension file from the database.<br>
	 * 
	 * @param elementRef the scenario element.
	 * @param fileName name of the file to load
	 * @return the binary data
	 * @throws EpiBaseException
	 */
	byte[] loadScenarioElementBinary(Reference<?> elementRef, String fileName) throws EpiBaseException;
}
