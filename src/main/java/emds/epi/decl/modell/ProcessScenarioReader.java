package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * Interface view for an read only scenario model. The interface is only a read interface, no
 * additional public methods are defined.
 * 
 * 
 */
public interface ProcessScenarioReader
{
	/**
	 * Id of the root gropu of the scenario.
	 */
	public static final int ROOT_GROUP_ID = -1;

	/**
	 * Returns the unique identifier of the scenario.
	 * 
	 * @return the unique identifier.
	 */
	String getUnqiueID();

	/**
	 * Returns the internal name of the scenario.
	 * 
	 * @return the internal name of the scenario.
	 */
	String getName();

	/**
	 * Returns the internal description of the scenario.
	 * 
	 * @return the internal description of the scenario.
	 */
	String getDescription();

	/**
	 * Returns all elements of the provides class from the process scenario except which implements
	 * the {@link EpiHiddenIdentifier} interface. If you need hidden elements too, you must use the
	 * method {@link #getAllElements(Class)}.
	 * 
	 * @param <T> the type of the element to search.
	 * @param type the type of the element to search.
	 * @return all elements with the correct properties.
	 */
	<T extends ScenarioElement> List<Reference<T>> getElements(Class<T> type);

	/**
	 * Returns all elements of the provides class from the process scenario. If you like to skip all
	 * elements which implements the {@link EpiHiddenIdentifier} interface, you must use the method
	 * {@link #getElements(Class)}.
	 * 
	 * @param <T> the type of the element to search.
	 * @param type the type of the element to search.
	 * @return all elements with the correct properties.
	 */
	<T extends ScenarioElement> List<Reference<T>> getAllElements(Class<T> type);

	/**
	 * Returns a lightweight representations of all element with the selected class.
	 * 
	 * @param <T> the type of the element to search.
	 * @param type the type of the element to search.
	 * @return all elements with the correct properties.
	 */
	<T extends ScenarioElement> List<ScenarioElementInfo<T>> getInfos(Class<T> type);

	/**
	 * Returns a lightweight representations of all element with the selected artifact or group type.
	 * 
	 * @param groupType the role type of the element to search.
	 * @return all elements with the correct group type.
	 */
	List<ScenarioElementInfo> getInfos(String groupType);

	/**
	 * Returns the entity for the selected reference. It is cache more or less, therefor it not be
	 * changed. If you like to change the element, you must call {@link #load(Reference)},
	 * {@link #load(NamedReference, Class)} or {@link ProcessScenario#create(Class)}.
	 * 
	 * @param <T> the type of the element for which load the data.
	 * @param reference the reference to the data.
	 * @return a proxy the element or null, if the element is unknown or a wrong reference is
	 *         provided.
	 * 
	 */
	<T extends ScenarioElement> T load(Reference<T> reference);

	/**
	 * Returns the read only metadata of the selected element.
	 * 
	 * @param <T> the type of the element for which load the data.
	 * @param reference the reference to the data.
	 * @return a meta info proxy the element or null, if the element is unknown or a wrong reference
	 *         is provided.
	 * 
	 */
	<T extends ScenarioElement> ScenarioElementInfo<T> getElementInfo(Reference<T> reference);

	/**
	 * Invalidates the selected element.
	 * 
	 * @param <T> the type of the element.
	 * @param reference the reference to the element.
	 */
	<T extends ScenarioElement> void invalidate(Reference<T> reference);

	/**
	 * Returns an element from the process scenario with are identified by the named reference.
	 * 
	 * @param <T> the type of the element to search.
	 * @param namedReference the named reference which identifies the real element.
	 * @param requestedElementType the type of the element to search.
	 * @return a proxy the element or null.
	 * @throws emds.epi.decl.exceptions.EpiBaseException if an technical error occurs.
	 */
	<T extends ScenarioElement> T load(NamedReference<T> namedReference, Class<T> requestedElementType)
			throws EpiBaseException;

	/**
	 * Searches for the refernecable element for the selected element which match the named reference.
	 * 
	 * @param <T> the type of the element.
	 * @param reference the reference to the new element.
	 * @param requestedElementType the type of the element to search.
	 * @return the new reference for an element.
	 * @throws EpiBaseException if the targeted element can't be found or any other error occurs.
	 */
	<T extends ScenarioElement> Reference<T> resolveAlias(NamedReference<T> reference, Class<T> requestedElementType)
			throws EpiBaseException;

	/**
	 * Checks if a named reference for a dedicated type is found.
	 * 
	 * @param <T> the type of the reference
	 * @param reference the reference to check.
	 * @param type the reference type.
	 * @return true if the target is found.
	 * @throws EpiBaseException if the target exists but is unavailable.
	 */
	<T extends ScenarioElement> boolean hasAlias(NamedReference<T> reference, Class<T> type) throws EpiBaseException;

	/**
	 * Used for transformations, if all elements are loaded inside first used scenario. In the target has the
	 * elements different id, or the are imported from a different scenario.
	 * <p>
	 * Inside HTTPClientConfig.xml file a scenario is used. RESTServiceInterface and URL elements are selected
	 * from the target element. This can be totally different inside import.
	 * 
	 * @param <T> the type of the reference
	 * @param ref the reference we search for.
	 * @param type the type of the expected target.
	 * @return the reference of the target or null.
	 * @throws EpiBaseException if the targeted element can't be found or any other error occurs.
	 */
	<T extends ScenarioElement> Reference<T> resolveImportedElementForSource(Reference<T> ref, Class<T> type)
			throws EpiBaseException;

}
