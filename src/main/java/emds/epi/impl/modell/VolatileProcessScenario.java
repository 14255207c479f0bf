package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioHook;
import emds.util.LocalizedStringRepository;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A in memory process scenario.
 * 
 */
public class VolatileProcessScenario extends AbstractProcessScenarioBase {
	/**
	 * Maps references to their element-info.
	 */
	private Map<Reference<?>, ElementInfo> referenceMap;

	/**
	 * Maps references to the stored instances of their elements.
	 */
	private Map<Reference<?>, ScenarioElement> elementMap;

	/**
	 * The next sequence-number to use to identify a new created element.
	 */
	private long ident;

	/**
	 * The scenario's unique-identifier.
	 */
	private String uniqueIdentifier;

	/**
	 * Creates a volatile Scenario with the given identifier.
	 * 
	 * @param uniqueIdentifier the identifier to be returned by {@link #getUnqiueID()}.
	 * @param name the name to be returned by {@link #getName()}.
	 */
	public VolatileProcessScenario(String uniqueIdentifier, String name) {
		super(name);
		this.referenceMap = new HashMap<Reference<?>, ElementInfo>();
		this.elementMap = new HashMap<Reference<?>, ScenarioElement>();
		// Identifiers start at 1 and only grow, so they are never reused within this instance.
		this.ident = 1;
		this.uniqueIdentifier = uniqueIdentifier;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUnqiueID() {
		return this.uniqueIdentifier;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * It does nothing in this scenario, as this method is only a hook to inform the scenario about an changed
	 * identifier. For this volatile scenarios this doesn't matter.
	 */
	public void changeIdentifier(String identifier) throws EpiBaseException {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Returns always null in this scenario, as it doesn't store groups.
	 */
	public <MemberType extends ScenarioElement> List<ScenarioElementInfo<MemberType>> getInfos(
			Reference<Group<MemberType>> group) {
		return null;
	}

	/**
	 * Returns always zero in this scenario, as it it doesn't store groups.
	 */
	public <MemberType extends ScenarioElement> int getElementCount(Reference<Group<MemberType>> groupRef) {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Returns always null in this scenario, as it doesn't store groups.
	 */
	public <T extends ScenarioElement> Group<T> addBaseGroup(String typeName, String elementName)
			throws EpiBaseException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Creates the element using its constructor taking the scenario identifier and the element identifier.
	 */
	public <T extends ScenarioElement> T create(Class<T> cls) throws EpiBaseException {
		T result;
		ElementInfo<T> info;

		try {
			Constructor<T> constructor;

			constructor = cls.getConstructor(String.class, long.class);
			// ident++ is evaluated before the constructor runs, so a throwing constructor or
			// onCreateElement still consumes an identifier.
			result = constructor.newInstance(getUnqiueID(), this.ident++);
			info = new ElementInfo<T>(result);
			Reference<T> ref = result.getReference();
			// onCreateElement runs before the info is registered, so getElementInfo does not yet
			// see the element while the hook runs. If the hook throws, no info is registered and
			// the failure is reported as a ConfigurationException.
			onCreateElement(result);
			// A created element gets an info right away but is not yet stored. Until store is
			// called, it shows up in getAllElements but not in getElements, getInfos, load or
			// iterator.
			this.referenceMap.put(ref, info);

		} catch (Exception e) {
			throw new ConfigurationException(LocalizedStringRepository
					.get("exception.cannot_create_scenario_element"), e);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Creates the element using its constructor taking the scenario identifier, the element identifier and
	 * the alias.
	 */
	public <T extends ScenarioElement> T create(Class<T> cls, String alias) throws EpiBaseException {
		T result;
		ElementInfo<T> info;

		try {
			Constructor<T> constructor;

			constructor = cls.getConstructor(String.class, long.class, String.class);
			result = constructor.newInstance(getUnqiueID(), this.ident++, alias);
			info = new ElementInfo<T>(result);
			Reference<T> ref = result.getReference();
			onCreateElement(result);
			this.referenceMap.put(ref, info);
		} catch (Exception e) {
			throw new ConfigurationException(LocalizedStringRepository
					.get("exception.cannot_create_scenario_element"), e);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation creates an element-info if none exists yet and keeps the element in memory.
	 */
	public boolean store(ScenarioElement element) throws EpiBaseException {
		String newName;
		ElementInfo info;
		Reference ref;

		ref = element.getReference();
		info = this.referenceMap.get(ref);

		// Covers elements that were not made by create on this scenario, for example ones
		// constructed elsewhere with their own reference.
		if (info == null) {
			info = new ElementInfo<ScenarioElement>(element);
			this.referenceMap.put(ref, info);
		}

		// The name is read before setInfoProperties and written last, so the info ends up with the
		// element's name whatever setInfoProperties put there.
		newName = element.getName();
		element.setInfoProperties(info);
		info.setStored(true);
		// Storing again under the same reference replaces the kept instance; load and iterator
		// return this one.
		this.elementMap.put(ref, element);
		info.setName(newName);

		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing.
	 */
	public void remove(Reference ref) throws EpiBaseException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing.
	 */
	public void removeIgnoreReferences(Reference ref) throws EpiBaseException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as no information is returned.
	 */
	public <ElementType extends ScenarioElement> ElementType lookup(Class<ElementType> cls, String name) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as no information is returned.
	 */

	public List<ScenarioElementInfo<?>> getReferrers(Reference<?> referencedElement) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as no information is returned.
	 */
	public List<Reference<?>> getReferences(Reference<?> referencedElement) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as no information is returned.
	 */
	public List<ScenarioElementInfo<Group>> getAllGroups(String typeName) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing.
	 */

	public void storeScenarioElementInfo(ScenarioElementInfo<?> info) throws EpiBaseException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as no information is returned.
	 */
	public ScenarioElementInfo<?> getScenarioElementInfo(Reference<?> elementRef) throws EpiBaseException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as nothing stored.
	 */
	public void registerScenarioHook(ScenarioHook hook) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as nothing stored.
	 */
	public void removeScenarioHook(ScenarioHook hook) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as nothing stored.
	 */
	public Reference<?> changeElementIdentifier(Reference<?> oldElement, long newIdentifier)
			throws EpiBaseException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as nothing stored.
	 */
	public void updateReferences(Map<Reference<?>, Reference<?>> referenceMap) throws EpiBaseException {
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<Reference<?>, ElementInfo> getReferenceMap() {
		// Returns the field itself, so changes made by callers act directly on this scenario's
		// registry.
		return this.referenceMap;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends ScenarioElement> List<Reference<T>> getElements(Class<T> cls) {
		Collection<ElementInfo> infos;
		int cnt;
		List<Reference<T>> result;
		Reference<T> reference;

		infos = getElementInfos();
		// Only an initial capacity guess; the list grows as needed.
		cnt = infos.size() / 2;
		result = new ArrayList<Reference<T>>(cnt);
		for (ElementInfo info : infos) {
			if (cls.isAssignableFrom(info.getElement().getClass())) {
				reference = info.getReference();
				result.add(reference);
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends ScenarioElement> List<Reference<T>> getAllElements(Class<T> cls) {
		Collection<ElementInfo> infos;
		ArrayList<Reference<T>> result;
		Reference<T> reference;

		// Unlike getElements, this includes infos that were never stored.
		infos = referenceMap.values();
		result = new ArrayList<Reference<T>>(infos.size());
		for (ElementInfo info : infos) {
			if (cls.isAssignableFrom(info.getElement().getClass())) {
				reference = info.getReference();
				result.add(reference);
			}
		}

		return result;
	}

	/**
	 * Returns a {@link List} containing all stored infos.
	 * 
	 * @return a {@link List} with all stored elements in the scenario.
	 */
	private List<ElementInfo> getElementInfos() {
		Collection<ElementInfo> values;
		ArrayList<ElementInfo> result;

		values = this.referenceMap.values();
		result = new ArrayList<ElementInfo>(values.size());
		for (ElementInfo info : values) {
			if (info.isStored()) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends ScenarioElement> List<ScenarioElementInfo<T>> getInfos(Class<T> cls) {
		Collection<ElementInfo> infos;
		int cnt;
		List<ScenarioElementInfo<T>> result;

		infos = getElementInfos();
		cnt = infos.size();
		result = new ArrayList<ScenarioElementInfo<T>>(cnt);

		for (ElementInfo info : infos) {
			if (cls.isAssignableFrom(info.getElement().getClass())) {
				result.add(info);
			}
		}

		// Only this variant is sorted; getInfos(String) and getElements return HashMap iteration
		// order.
		Collections.sort(result, AbstractFileSystemScenario.DEFAULT_COMPARATER);

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<ScenarioElementInfo> getInfos(String typeName) {
		Collection<ElementInfo> infos;
		int cnt;
		List<ScenarioElementInfo> result;

		infos = getElementInfos();
		cnt = infos.size() / 2;
		result = new ArrayList<ScenarioElementInfo>(cnt);
		for (ElementInfo info : infos) {
			if (info.hasType(typeName)) {
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T extends ScenarioElement> T load(Reference<T> reference) {
		// Null for references that were created but never stored.
		return (T) this.elementMap.get(reference);
	}

	/**
	 * {@inheritDoc}
	 */
	public <T extends ScenarioElement> ScenarioElementInfo<T> getElementInfo(Reference<T> elementReference) {
		return this.referenceMap.get(elementReference);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This implementation does nothing, as all elements are kept in memory.
	 */
	public <T extends ScenarioElement> void invalidate(Reference<T> referencedElement) {
	}

	/**
	 * Does nothing and returns {@code null}.
	 */
	public <T extends ScenarioElement> Reference<T> resolveImportedElementForSource(Reference<T> reference,
			Class<T> type) throws EpiBaseException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<ScenarioElement> iterator() {
		return this.elementMap.values().iterator();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Does nothing, as all is kept in memory.
	 * 
	 */
	public <T extends ScenarioElement> void update(ElementInfo<T> info) {
	}
}
