package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Map;

/**
 * Contains all modeling information for an process scenario like rest adapters,
 * or protocol messages. This read-only interface view the {@link ProcessScenarioReader} is used in
 * different parts of the application to isolate the different use cases.
 * <p>
 * The process scenario is designed as an object store with a strict relationship, base on a small
 * kernel object model like ownership and references.
 * 
 * 
 */
public interface ProcessScenario extends ProcessScenarioReader, Iterable<ScenarioElement>
{
	/**
	 * Specifies an configuration file with all mapping elements.
	 */
	public static final int TYPE_STANDARD_SCENARIO = 0;

	/**
	 * Specifies a library configuration file, which are elements which can be used to generate
	 * scenario configuration files.
	 */
	public static final int TYPE_SCENARIO_LIBRARY = 1;

	/**
	 * Changes the identification of the process scenario. All references are changed, then the
	 * assigned scenario is performed.
	 * 
	 * @param identifier the new identifier of the scenario.
	 * @throws EpiBaseException if the change fails.
	 */
	void changeIdentifier(String identifier) throws EpiBaseException;

	/**
	 * Sets the name of this scenario to new value.
	 * 
	 * @param name the new name of this scenario.
	 * @throws EpiBaseException if the change fails.
	 */
	void setName(String name) throws EpiBaseException;

	/**
	 * Sets the description of this scenario to new value.
	 * 
	 * @param description the new description of this scenario.
	 * @throws EpiBaseException if the change fails.
	 */
	void setDescription(String description) throws EpiBaseException;

	/**
	 * Changes the scenario type to a new value.
	 * 
	 * @param scenarioType the new scenario type to set.
	 * @throws EpiBaseException if the change fails.
	 */
	void setScenarioType(int scenarioType) throws EpiBaseException;

	/**
	 * Returns the current scenario type.
	 * 
	 * @return the scenario type.
	 */
	int getScenarioType();

	/**
	 * Returns a list of all sub groups.
	 * 
	 * @param <MemberType> the data type of the Group type.
	 * @param ref the reference of the group.
	 * @return list of all elements in the group.
	 */
	<MemberType extends ScenarioElement> List<ScenarioElementInfo<MemberType>> getInfos(Reference<Group<MemberType>> ref);

	/**
	 * Returns the number of contained elements for the selected group.
	 * 
	 * @param reference the reference of the group.
	 * @return number of elements in the group.
	 */
	<MemberType extends ScenarioElement> int getElementCount(Reference<Group<MemberType>> reference);

	/**
	 * Returns a base group for the selected role. If it not exists than an element id
	 * {@link ProcessScenarioReader#ROOT_GROUP_ID} is returned.
	 * 
	 * @param groupType the role of the group.
	 * @param contentType the type of the group members.
	 * @return a proxy to the {@link ScenarioElementInfo} with the roles the selected type or null.
	 */
	<MemberType extends ScenarioElement> ScenarioElementInfo<Group<MemberType>> getBaseGroup(String groupType,
			Class<MemberType> contentType );

	/**
	 * Adds a base group for a dedicated role. Exists the role already it is reused.
	 * 
	 * @param groupType the role of the group.
	 * @param artifactType the artifact type of the group.
	 * @return the base group for the role
	 * @throws EpiBaseException if an technical error is created.
	 */
	<T extends ScenarioElement> Group<T> addBaseGroup(String groupType,String artifactType) throws EpiBaseException;

	/**
	 * Creates the new element without any ownership or role. Must be mapped to an role after
	 * creation, and retrieved with a second call of {@link #load(Reference)} or created by using
	 * method {@link #create(Class, String)}.
	 * <p>
	 * After all elements and mappings are build, you must call the method {@link #store(ScenarioElement)} and
	 * store the element. This can be done for a full group or single element.
	 * 
	 * @param <T> the type of the of the element.
	 * @param elementType the type all the element.
	 * @return if the element is not unavailable or already unloaded.
	 * @throws EpiBaseException if creation or adding to the element fails.
	 */
	<T extends ScenarioElement> T create(Class<T> elementType) throws EpiBaseException;

	/**
	 * Creates a new element and add it to the selected group. The defined role with the groupType
	 * of the selected group and the elementType must fit. after all elements and mapping are build,
	 * you can assign the role with a call of {@link #store(ScenarioElement)}.
	 * 
	 * @param <T> the type of the of the element
	 * @param elementType the type all the element.
	 * @param groupType the role of the group this new element should assigned to.
	 * @return if the element is not unavailable or already unloaded.
	 * @throws EpiBaseException if assignment fails.
	 */
	<T extends ScenarioElement> T create(Class<T> elementType, String groupType) throws EpiBaseException;

	/**
	 * Stores any changes at the element into the XML file. A role must exist for the element, if
	 * not , a false is returned and no store operation is executed.
	 * <p>
	 * After all modifications are done, you can retrieve the actual state of the element again by
	 * calling one of the {@link #load(Reference)} methods.
	 * <p>
	 * <code>
		T elementType = ...;
		scenarioModel.store(elementType);
		T refetched = scenarioModel.load(elementType.getReference());
		assert(refetched != null);
	 * </code>
	 * 
	 * @param element the element which has been modified and must be stored.
	 * @return true if store was successfully.
	 * @throws EpiBaseException if an technical error occurs.
	 */
	boolean store(ScenarioElement element) throws EpiBaseException;

	/**
	 * Stores the {@link ScenarioElementInfo} modifications into the xml file. After successfull call, the meta data of the scenario can
	 * reread again, but the element in memory must completly reread.
	 * 
	 * @param info the {@link ScenarioElementInfo} to store.
	 */
	<T extends ScenarioElement> void update(ElementInfo<T> info);

	/**
	 * Removes the element from the process scenario. It is a route cause deletion. Any referencing
	 * element is marked as invalid.
	 * 
	 * @param reference reference to the element for deletion.
	 * @throws EpiBaseException if an technical error occur.
	 */
	void remove(Reference reference) throws EpiBaseException;

	/**
	 * Removes the element from the process scenario. It is a route cause deletion. Any referencing
	 * element is marked as invalid.
	 * 
	 * @param reference reference to the element for deletion.
	 * @throws EpiBaseException if an technical error occur.
	 */
	void removeIgnoreReferences(Reference reference) throws EpiBaseException;

	/**
	 * Searches for an named element with the same type and name.
	 * 
	 * @param elementClass the type of element
	 * @param name the name of the element
	 * @return an proxy of an {@link ScenarioElement} with the same type and name or null.
	 */
	<ElementType extends ScenarioElement> ElementType lookup(Class<ElementType> elementClass, String name);

	/**
	 * Returns the list of all references to the element.
	 * 
	 * @param reference the reference the element should referenced.
	 * @return list of all references.
	 */
	List<ScenarioElementInfo<?>> getReferrers(Reference<?> reference);

	/**
	 * Returns the list of references the referencable element contains.
	 * 
	 * @param reference the reference of the element.
	 * @return the list of referenced elements.
	 */
	List<Reference<?>> getReferences(Reference<?> reference);

	/**
	 * Returns all groups with the selected role.
	 * 
	 * @param role role for searching all groups.
	 * @return list of all groups matching the role.
	 */
	List<ScenarioElementInfo<Group>> getAllGroups(String role);

	/**
	 * Stores the {@link ScenarioElementInfo} in the process scenario. The element is always stored
	 * as new element even it will be replaced if another one exists
	 * with the same identifier.
	 * @param info {@link ScenarioElementInfo} to store.
	 * @throws EpiBaseException if an technical error occurs.
	 */
	void storeScenarioElementInfo(ScenarioElementInfo<?> info) throws EpiBaseException;

	/**
	 * Returns the {@link ScenarioElementInfo} of the selected {@link Reference}.
	 * @param reference the {@link ScenarioElementInfo} unique reference, identifying the element.
	 * @return {@link ScenarioElementInfo} for the reference. 
	 * @throws EpiBaseException if export failes
	 */
	ScenarioElementInfo<?> getScenarioElementInfo(Reference<?> reference) throws EpiBaseException;

	/**
	 * Registers a hook to the model. It is called for any operation which add or remove hierarchy
	 * entries a scenario element.
	 * 
	 * @param hook the hook to register.
	 */
	void registerScenarioHook(ScenarioHook hook);

	/**
	 * Removes an already registered hook.
	 * 
	 * @param hook the hook to remove.
	 */
	void removeScenarioHook(ScenarioHook hook);

	/**
	 * Changes the identifier of the selected element provided by the reference. The identifier will be changed,
	 * and all elements in this scenario reference to modified one will be fixed with the new one.
	 * 
	 * @param reference the reference of the element which id should be changed.
	 * @param newID the new identifier of the element.
	 * @return the new reference of the element.
	 * @throws EpiBaseException if the change fails.
	 */
	Reference<?> changeElementIdentifier(Reference<?> reference, long newID) throws EpiBaseException;

	/**
	 * Updates all elements in the scenario with the reference map.
	 * 
	 * @param referenceMap the reference map to update all references.
	 * @throws EpiBaseException if a mapping occurs, which is not supported.
	 */
	public void updateReferences(Map<Reference<?>, Reference<?>> referenceMap) throws EpiBaseException;

	/**
	 * @return the unmodifiable internal reference map.
	 */
	Map<Reference<?>, ElementInfo> getReferenceMap();

	/**
	 * @return the flag which show if the ui should be refreshed or not.
	 */
	public boolean isUiEnabled();

	/**
	 * Enables or disables the UI.
	 * 
	 * @param uiEnabled true to enable the ui again, false to disable it.
	 */
	public void setUiEnabled(boolean uiEnabled);

	/**
	 * Attaches an object to the model to add additional informations to the model not stored in
	 * the model.
	 * 
	 * @param position the position where the object is stored, the value must be unique.
	 * @param transientObject the non null object to store.
	 */
	void attachTransientObject( String position, Object transientObject );

	/**
	 * Returns the stored object.
	 * 
	 * @param position the position of the object
	 * @return the transient object or null.
	 */
	Object getTransientObject( String position );

}
