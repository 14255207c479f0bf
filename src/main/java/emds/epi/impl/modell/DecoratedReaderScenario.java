/*
 * Presents an existing ProcessScenarioReader as a scenario that can be iterated and searched by
 * name, with its own list of base groups. The constructor copies the reader's name, description
 * and unique ID. initializeScenario then loads every element that the registered persistence
 * providers hold for that ID, adds a fixed set of base groups, and moves each grouped element into
 * the base group for its type. Most read calls pass straight through to the wrapped reader, while
 * calls that would change the scenario either throw RuntimeException or do nothing and return 0,
 * false or null. initializeScenario must run before iterator, lookup or addBaseGroup, since
 * scenarioData stays null until then.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.JavaFile;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioHook;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DecoratedReaderScenario extends AbstractProcessScenario {

	private ProcessScenarioReader decoratedReader;

	private List<ScenarioElement> scenarioData;

	public DecoratedReaderScenario(ProcessScenarioReader decoratedReader) throws EpiBaseException {
		super(decoratedReader.getName());
		this.decoratedReader = decoratedReader;
		this.setDescription(decoratedReader.getDescription());
		// UUID.fromString throws IllegalArgumentException if the reader's ID is not in standard
		// UUID text form, so construction fails for such readers.
		uniqueIdentifier = UUID.fromString(decoratedReader.getUnqiueID());
	}

	@Override
	public void changeIdentifier(String identifier) throws EpiBaseException {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public List<ScenarioElementInfo<Group>> getAllGroups(String typeName) {
		// The list always holds exactly one entry: the base group that getBaseGroup returns for
		// typeName.
		List data = new ArrayList<ScenarioElementInfo<Group>>();
		data.add(getBaseGroup(typeName, ScenarioElement.class));
		return data;
	}


	/**
	 * Concatenates, in provider order, whatever each registered PersistenceProvider loads for this
	 * scenario's unique ID; nothing is removed if two providers return the same element.
	 */
	private List<ScenarioElement> loadAllElements() throws EpiBaseException {
		PersistenceService service = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		List<ScenarioElement> data = new ArrayList<ScenarioElement> ();
		for (PersistenceProvider<? extends ScenarioElement> provider : service.getAllProviders()) {
			data.addAll(provider.loadScenarioElements(getUnqiueID()));
		}
		return data;
	}

	/**
	 * Next free element ID; both initializeScenario and addBaseGroup advance it.
	 */
	long localCounter = 0;

	public void initializeScenario() throws EpiBaseException {
		this.scenarioData = loadAllElements();
		// the next free id lies above all loaded element ids
		for (ScenarioElement scenarioElement: scenarioData) {
			// Keeps localCounter at one more than the largest loaded ID, e.g. loaded IDs 3, 7 and
			// 5 give 8, so the new groups below cannot collide with stored elements.
			if (localCounter <= scenarioElement.getID())
				localCounter = scenarioElement.getID() + 1;
		}

		// These 18 calls take consecutive IDs from localCounter: with a counter of 8 they get 8
		// through 25. They must follow the ID scan and the assignment of scenarioData, because
		// addBaseGroup appends to that list.
		addBaseGroup("XMLSchema" , "XML schemas");
		addBaseGroup("MessageType" , "message types");
		addBaseGroup("MessageMapping", "message mappings");
		addBaseGroup("ProcessModell", "process models");
		addBaseGroup("Channel", "channels");
		addBaseGroup("ParserDescription", "Parser descriptions");
		addBaseGroup("JarFile", "external archives");
		addBaseGroup("EnvironmentEntry", "environment entries");
		addBaseGroup("MediaElement", "Document library");
		addBaseGroup ("ServiceInterface", "Signals");
		addBaseGroup ("ServiceDeclaration", "Service Client");
		addBaseGroup ("ServiceProvider", "Service Provider");
		addBaseGroup(JavaFile.TYPE_NAME, "Java source");
		addBaseGroup ("LookupTable", "Lookup Table");
		addBaseGroup ("Security", "Security");
		addBaseGroup ("RestService", "REST Service Provider");
		addBaseGroup("RestServiceClient", "REST Service Client");
		addBaseGroup("HumanInteraction", "Human Interaction");

		for (ScenarioElement scenarioElement: scenarioData) {
			// Groups are skipped so the base groups, which are in scenarioData by now, are not
			// regrouped.
			if (scenarioElement instanceof Group)
				continue;
			Reference<Group> group = scenarioElement.getGroup();
			// Only elements that already have a group are moved; ungrouped elements stay
			// ungrouped. The new reference comes from the base group matching the element's type
			// string.
			if (group!=null) {
				ScenarioElementInfo baseGroup = getBaseGroup(scenarioElement.getType(), ScenarioElement.class);
				scenarioElement.setGroup(baseGroup.getReference());
			}
		}

	}

	@Override
	public Iterator<ScenarioElement> iterator() {
		return scenarioData.iterator();
	}

	@Override
	public <T extends ScenarioElement> Group<T> addBaseGroup(String memberType, String elementName)
			throws EpiBaseException {
		// localCounter++ gives each base group a fresh ID taken from the running counter.
		Group<T> group = new Group<T>(this.getUnqiueID(), localCounter++,
				memberType, elementName);
		super.addBaseGroup(group);
		// The group is added to scenarioData as well, so iterator and lookup see it like any
		// loaded element.
		this.scenarioData.add(group);
		return group;
	}

	@Override
	public <T extends ScenarioElement> T create(Class<T> cls)
			throws EpiBaseException {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public <T extends ScenarioElement> T create(Class<T> cls, String alias)
			throws EpiBaseException {
		throw new RuntimeException("Method not supported");
	}

	/**
	 * Reference counts are not tracked: the increment, decrement and query methods all return 0,
	 * and setReferenceCount ignores its arguments.
	 */
	public int decReferenceCount(Reference reference) throws EpiBaseException {
		return 0;
	}

	@Override
	public <MemberType extends ScenarioElement> int getElementCount(
			Reference<Group<MemberType>> groupRef) {
		return 0;
	}

	@Override
	public <MemberType extends ScenarioElement> List<ScenarioElementInfo<MemberType>> getInfos(
			Reference<Group<MemberType>> group) {

		throw new RuntimeException("Method not supported");
	}

	public int getReferenceCount(Reference reference) {
		return 0;
	}

	public int incReferenceCount(Reference reference) throws EpiBaseException {
		return 0;
	}

	@Override
	public <ElementType extends ScenarioElement> ElementType lookup(
			Class<ElementType> cls, String name) {
		// Linear scan of the loaded elements that returns the first one whose runtime class is cls
		// or a subtype and whose name equals name. It returns null if none matches, so base groups
		// can also be found through Group.class.
		for (ScenarioElement scenarioElement: scenarioData) {
			if (cls.isAssignableFrom(scenarioElement.getClass())) {
				String elementName = scenarioElement.getName();
				if (elementName.equals(name))
					return (ElementType) scenarioElement;
			}
		}
		return null;
	}

	@Override
	public void remove(Reference ref) throws EpiBaseException {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public void removeIgnoreReferences(Reference ref) throws EpiBaseException {
		throw new RuntimeException("Method not supported");
	}

	public void setReferenceCount(Reference reference, int val) throws EpiBaseException {
	}

	@Override
	public boolean store(ScenarioElement element) throws EpiBaseException {
		return false;
	}

	@Override
	public <T extends ScenarioElement> List<Reference<T>> getElements(
			Class<T> cls) {
		return decoratedReader.getElements(cls);
	}


	@Override
	public <T extends ScenarioElement> List<ScenarioElementInfo<T>> getInfos(
			Class<T> cls) {
		return decoratedReader.getInfos(cls);
	}

	@Override
	public List<ScenarioElementInfo> getInfos(String typename) {
		return decoratedReader.getInfos(typename);
	}

	@Override
	public <T extends ScenarioElement> T load(Reference<T> reference) {
		return decoratedReader.load(reference);
	}

	@Override
	public List<ScenarioElementInfo<?>> getReferrers(Reference<?> referencedElement) {
		return null;
	}


	@Override
	public <T extends ScenarioElement> ScenarioElementInfo<T> getElementInfo(Reference<T> elementReference) {
		return decoratedReader.getElementInfo(elementReference);
	}

	@Override
	public <T extends ScenarioElement> void invalidate(Reference<T> referencedElement) {
		decoratedReader.invalidate(referencedElement);
	}

	@Override
	public <T extends ScenarioElement> T load(NamedReference<T> reference, Class<T> type) throws EpiBaseException {
		return decoratedReader.load(reference, type);
	}

	@Override
	public <T extends ScenarioElement> Reference<T> resolveAlias(NamedReference<T> reference, Class<T> type)
			throws EpiBaseException {
		return decoratedReader.resolveAlias(reference, type);
	}

	@Override
	public <T extends ScenarioElement> void update(ElementInfo<T> info) {
		throw new RuntimeException("Method update not supported");
	}

	@Override
	public List<Reference<?>> getReferences(Reference<?> referencedElement) {
		return null;
	}

	@Override
	public <T extends ScenarioElement> Reference<T> resolveImportedElementForSource(Reference<T> reference, Class<T> type) throws EpiBaseException {
		return decoratedReader.resolveImportedElementForSource(reference, type);
	}

	@Override
	public void storeScenarioElementInfo(ScenarioElementInfo<?> info) throws EpiBaseException {

	}

	@Override
	public ScenarioElementInfo<?> getScenarioElementInfo(Reference<?> elementRef) throws EpiBaseException {
		return null;
	}

	@Override
	public void registerScenarioHook(ScenarioHook hook) {

	}

	@Override
	public void removeScenarioHook(ScenarioHook hook) {

	}

	@Override
	public <T extends ScenarioElement> List<Reference<T>> getAllElements(Class<T> cls) {
		// Goes through getElements, so it also asks the wrapped reader rather than scenarioData.
		return getElements(cls);
	}

	@Override
	public Reference<?> changeElementIdentifier(Reference<?> oldElement, long newIdentifier) throws EpiBaseException {
		return null;
	}

	@Override
	public Map<Reference<?>, ElementInfo> getReferenceMap() {
		return null;
	}

	@Override
	public void updateReferences(Map<Reference<?>, Reference<?>> referenceMap) {

	}
}
