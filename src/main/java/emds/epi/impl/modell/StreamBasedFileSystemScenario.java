/*
 * Keeps a process scenario as a container of separate entries: one per scenario element, plus
 * entries for the properties, element infos, class names and the association set. An in-memory map
 * from Reference to ElementInfo is the index. create registers elements without writing them.
 * store writes one element's entry and then refreshes the association set and the info list. load
 * reads an entry on demand and caches the element in its info. Message types, XML schemas,
 * internal message mappings, parser descriptions and jar files use their own stream formats; every
 * other kind goes through an XStream instance whose aliases depend on the format version. A
 * container must be bound (createScenario, initFromContainer or setContainer) before elements are
 * loaded or stored, and an optional hook supplies local identifiers and hears of master data
 * changes and deletions.
 */
package emds.epi.impl.modell;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.InvalidOperationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.ContentMapping;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Group;
import emds.epi.decl.modell.ImportableScenarioElement;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.JavaFile;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReferenceConverter;
import emds.epi.decl.modell.ParserDescription;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ReferenceTranslator;
import emds.epi.decl.modell.RestrictedXMLSchema;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementImpl;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioHook;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.process.ActivityMapping;
import emds.epi.decl.modell.process.ActivityUser;
import emds.epi.decl.modell.process.Annotation;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.EdgeMessage;
import emds.epi.decl.modell.process.EdgeSequence;
import emds.epi.decl.modell.process.ErrorResult;
import emds.epi.decl.modell.process.ErrorTrigger;
import emds.epi.decl.modell.process.EventEnd;
import emds.epi.decl.modell.process.EventIntermediate;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.ExternalSystem;
import emds.epi.decl.modell.process.GatewayAnd;
import emds.epi.decl.modell.process.GatewayAndJoin;
import emds.epi.decl.modell.process.GatewayExclusiveDecision;
import emds.epi.decl.modell.process.GatewayExclusiveMerge;
import emds.epi.decl.modell.process.GatewayOr;
import emds.epi.decl.modell.process.GatewayOrJoin;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.SendTask;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.PersistenceServiceWithHook;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.timer.DelayedTimer;
import emds.epi.impl.serverstate.QNameSerConverter;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.ExternalFunction;
import emds.mapping.ExternalFunctionConverter;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;
import emds.util.type.ArgumentType;
import emds.util.type.BaseTypeConverter;
import emds.util.type.ComplexType;
import emds.util.type.Parameter;
import emds.util.type.PredefinedType;
import emds.util.type.SimpleType;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * This class implements the {@link ProcessScenario} interface with a mix of
 * stream based access to the various scenario elements in a file system based
 * scenario. So each scenario element will have its own file, that is accessed
 * in a random access manner. The same applies for scenario information or the
 * association set.
 *
 */
public class StreamBasedFileSystemScenario extends AbstractFileSystemScenario {

	/**
	 * Shared runtime logger; load reports read and instantiation failures here at SEVERE level,
	 * and createAssociationSet logs at FINE level.
	 */
	protected static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Charset recorded in the scenario properties; it starts as ISO-8859-1 and is replaced by the
	 * "charset" property in initFromContainer, where a name Charset cannot resolve fails the load
	 * with a ConfigurationException.
	 */
	private Charset charset;

	/**
	 * Format version of the scenario; an assignment must be followed by initFormatVersion so the
	 * XStream setup matches, as initFromContainer does.
	 */
	private int formatVersion = 0;

	/**
	 * Written to the properties only when not null, and read back from the "orchestraVersion"
	 * property when loading.
	 */
	private String orchestraVersion;

	/**
	 * Optional listener; when set it supplies new local identifiers, receives the property set on
	 * every safeProperties call and is told about deletions through remove. Only one hook is held
	 * at a time.
	 */
	private ScenarioHook hook;

	/**
	 * Index of every element known to the scenario, stored or not. Each info caches the loaded
	 * element (null when not loaded or invalidated), and isStored separates elements written to
	 * the container from ones only created in memory; most queries look only at stored infos.
	 */
	private Map<Reference<?>, ElementInfo> referenceMap = new HashMap<Reference<?>, ElementInfo>();

	/**
	 * Maps the simple class names kept in each ElementInfo to fully qualified names, so
	 * resolveClass can find a class without loading the element; it is written by safeInfos only
	 * when classNamesChanged is set.
	 */
	private Map<String, String> fullClassNames = new HashMap<String, String>();

	// track changes on simple names
	private boolean classNamesChanged = false;

	/**
	 * Tracks which elements reference which; it is updated on every store and remove and written
	 * to the "association.map" entry.
	 */
	private AssociationHandler associationHandler = new AssociationHandler();

	/**
	 * Serializer for all element kinds without their own stream format; aliases come from the
	 * constructor and, for format versions above 0, from initFormatVersion.
	 */
	private XStream xstream;

	/**
	 * Storage that holds all entries; null until createScenario, initFromContainer or setContainer
	 * binds it.
	 */
	private Container container;

	/**
	 * Reads and writes the properties, element infos and class names; it needs its own container
	 * through setContainer or initialize before use.
	 */
	private ScenarioFileFormat formatHandler = new ScenarioFileFormat();
	
	/**
	 * Accessor for the container related to this scenario.
	 * 
	 * @return related container
	 */
	public Container getContainer() {
		return container;
	}

	/**
	 * Maintain a map that translates the simple names of the classes implementing
	 * ScenarioElement to their fully qualified names.
	 * 
	 * @param element ScenarioElement to be analyzed
	 */
	public void updateClassNames( ScenarioElement element ) {
		// The map and the changed flag are touched only when the simple name is new or points to
		// another class, so repeated stores of the same class do not cause the class names to be
		// rewritten. Two classes with the same simple name replace each other's entry.
		String simpleName = element.getClass().getSimpleName();
		String canonicalName = element.getClass().getCanonicalName();

		if ( fullClassNames.containsKey(simpleName) ) {
			String full = fullClassNames.get(simpleName);
			if ( full.equals(canonicalName) )
				return; // already there
		}

		fullClassNames.put(simpleName, canonicalName);
		classNamesChanged = true;
	}

	/**
	 * Create a new local identifier within the scenario.
	 * 
	 * @return computed scenario local identifier
	 */
	public long computeLocalIdentifier() {
		// Returns one more than the largest ID among references whose info reference is not dirty,
		// with 1 as the floor. With clean IDs 3 and 7 and a dirty one, the result is 8; with an
		// empty map it is 2. Skipping dirty references keeps their marked identifiers out of the
		// maximum.
		long ident = 1;

		for (Reference<?> info : referenceMap.keySet()) {
			if (!referenceMap.get(info).getReference().isReferenceDirty())
				if (info.getID() > ident)
					ident = info.getID();
		}

		return ident + 1;
	}

	/**
	 * A registered hook fully replaces the local computation of identifiers.
	 */
	private long createNewLocalIdentifier() {
		if (hook != null)
			return hook.createNewLocalIdentifier(this);
		return computeLocalIdentifier();
	}

	/**
	 * Retrieve the scenario container of an element info.
	 * 
	 * @param info related scenario element info
	 * @return scenario container
	 */
	public ScenarioEntry getEntry(ScenarioElementInfo info) {

		// The entry name is built from the type name, the ID with bit 62 cleared by the mask, and
		// a "_D" suffix for dirty references. A Group with ID 12 maps to "Group_12", and a dirty
		// Group whose ID is 0x400000000000000C maps to "Group_12_D". Because the type name is part
		// of the name, retyping an info changes its entry, which
		// replaceMessageInterfaceByServiceInterface relies on.
		StringBuilder builder = new StringBuilder(30);
		Reference ref = info.getReference();

		builder.append(ref.getTypeName());
		builder.append('_');
		builder.append(0xbfffffffffffffffL & ref.getID());
		if (ref.isReferenceDirty()) {
			builder.append('_');
			builder.append('D');
		}

		return container.createEntry(builder.toString());
	}

	/**
	 * Update name of StreamBasedFileSystemScenario.
	 * 
	 * @param newName new scenario name
	 * @throws EpiBaseException if the scenario properties cannot be stored
	 */
	@Override
	public void setName(String newName) throws EpiBaseException {
		// The container is renamed before the in-memory name, and the properties are rewritten
		// afterwards so the stored name matches.
		container.setName(newName);
		super.setName(newName);
		safeProperties();
	}

	@Override
	public void setDescription(String description) throws EpiBaseException {
		// The properties are persisted at once, so the new description survives without a full
		// save.
		super.setDescription(description);
		safeProperties();
	}

	@Override
	public <T extends ScenarioElement> Group<T> addBaseGroup(String memberType,
			String elementName) throws EpiBaseException {

		// A base group gets a fresh local identifier and is registered in the map, marked as
		// changed but not stored. It is written later, for instance by storeToContainer in
		// createScenario or by saveAll.
		Group<T> group = new Group<T>(getUnqiueID(), createNewLocalIdentifier(), memberType,
				elementName);
		super.addBaseGroup(group);

		// register the group info without storing it
		Reference ref = group.getReference();
		@SuppressWarnings("rawtypes")
		ElementInfo info = new ElementInfo(group);
		referenceMap.put(ref, info);
		info.setChanged(true);
		

		return group;
	}

	/**
	 * Constructor for {@link StreamBasedFileSystemScenario}.
	 * 
	 * @param name Scenario name to be set.
	 */
	public StreamBasedFileSystemScenario(String name) {
		// Creates an unbound scenario with no container, no identifier and format version 0, so
		// only the aliases that do not depend on the version are registered here.
		super(name);
		charset = Charset.forName("ISO-8859-1");

		// Element XML is read and written as UTF-8, independent of the charset property kept for
		// the scenario.
		xstream = new XStream(new DomDriver("UTF-8"));

		xstream.alias("Group", Group.class);
		xstream.alias("Channel", Channel.class);

		xstream.alias("ChannelDescriptor", ChannelDescriptor.class);

		xstream.alias("ProcessModel", ProcessModell.class);
		
		
		// The adapter config classes are loaded by name through the class loader. If the first one
		// is missing, the stack trace is printed, the second alias is skipped too, and
		// construction continues.
		try {
			xstream.alias("FileOutboundConfig", 
                          StreamBasedFileSystemScenario.class.getClassLoader()
                                                         .loadClass("emds.epi.impl.adapter.file.FileOutboundConfig"));
			xstream.alias("FileListenerConfig", 
                  StreamBasedFileSystemScenario.class.getClassLoader()
                                                 .loadClass("emds.epi.impl.adapter.file.FileListenerConfig"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		xstream.alias("EventStart", EventStart.class);
		xstream.alias("EventEnd", EventEnd.class);
		xstream.alias("SendTask", SendTask.class);

		xstream.alias("duration", Duration.class);

		xstream.alias("Property", Parameter.class);
		xstream.alias("SimpleType", SimpleType.class);
		xstream.alias("PredefinedType", PredefinedType.class);
		// SimpleType is marked immutable, so XStream writes its value in place each time instead
		// of using an ID reference.
		xstream.addImmutableType(SimpleType.class);

		xstream.registerConverter(new BaseTypeConverter());

		xstream.alias("ExternalFunction", ExternalFunction.class);
		xstream.registerConverter(new ExternalFunctionConverter());

		xstream.registerConverter(new QNameSerConverter());

		// Starts from XStream's default security setup and additionally permits every class under
		// emds and QName for deserialization; other classes in an entry are rejected when it is
		// read.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "emds.**" });
		xstream.allowTypes(new Class[] { QName.class });

		// With ID_REFERENCES, an object reached more than once within one element is written once
		// and referred to by id afterwards, so shared and cyclic objects keep their identity on
		// reading.
		xstream.setMode(XStream.ID_REFERENCES);
	}

	/**
	 * Accessor method for the format version.
	 * 
	 * @return an int representing the format version of the current scenario
	 */
	@Override
	public int getFormatVersion() {
		return formatVersion;
	}

	/**
	 * Setter method for the scenario format version.
	 * 
	 * @param newVersion the new format version
	 * @throws EpiBaseException in case of wrong configuration
	 */
	@Override
	public void setFormatVersion(int newVersion) throws EpiBaseException {
		// Converters and aliases for the new version are registered first. The properties are
		// written only once an identifier exists, because safeProperties puts the UUID into them.
		initFormatVersion(newVersion);
		
		// make sure properties are up to date
		if ( uniqueIdentifier != null )
			safeProperties();
	}

	/**
	 * Change the identifier of the current scenario and store all elements
	 * with the new identifier.
	 * 
	 * @param identifier
	 *            new identifier that shall be set, or null for a random one
	 * @throws EpiBaseException
	 *             on set failure
	 */
	@Override
	public void changeIdentifier(String identifier) throws EpiBaseException {

		// A null argument yields a random UUID; a string that is not a valid UUID raises a
		// TechnicalException before any state has changed.
		if (identifier == null)
			uniqueIdentifier = UUID.randomUUID();
		else {
			try {
				uniqueIdentifier = UUID.fromString(identifier);
			} catch (Exception e) {
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.the_given_identifier_is_no_valid_unique_identifier"),
						e, false);
			}
		}

		PersistenceService editorPersistence = (PersistenceService) ServiceRegistry
				.getServiceInstance("PersistenceService", PersistenceService.class);

		// update all references

		List<ElementInfo> infos = new ArrayList<ElementInfo>();
		// The map is rebuilt so that each info is filed under its reference after that reference
		// has taken the new scenario identifier.
		infos.addAll(referenceMap.values());

		referenceMap = new HashMap<Reference<?>, ElementInfo>();

		for (ElementInfo info : infos) {
			Reference ref = info.getReference();
			ref.changeScenarioIdentifier(uniqueIdentifier.toString());

			referenceMap.put(ref, info);
		}

		super.changeElementIdentifiers();

		// register scenario at the registry
		if (editorPersistence instanceof PersistenceServiceWithHook) {
			((PersistenceServiceWithHook) editorPersistence).registerProcessScenario(this);
		}

		// While the scenario is registered with a persistence service that supports hooks, every
		// element, base group, info list, property set and the association set are rewritten under
		// the new identifier.
		saveAll();

		// remove scenario from registry
		if (editorPersistence instanceof PersistenceServiceWithHook) {
			((PersistenceServiceWithHook) editorPersistence)
					.unregisterProcessScenario(getUnqiueID());
		}
	}

	/**
	 * Store all scenario elements.
	 * 
	 * @throws EpiBaseException if the scenario elements cannot be properly
	 *         backed up
	 */
	public void saveAll() throws EpiBaseException {

		try {
			// Iterating the scenario loads every element in the reference map and stores each one,
			// which gives it a new revision number and rewrites its info.
			for (ScenarioElement scenarioElement : this) {
				store(scenarioElement);
			}

			// Base groups held by the base class are stored explicitly as well.
			for (@SuppressWarnings("rawtypes")
			Group group : baseGroups.values()) {
				store(group);
			}

			safeInfos();

			safeProperties();

			// The old association entry is deleted and then rebuilt from all references, so no
			// associations from before the save remain.
			ScenarioEntry refererFile = container.createEntry("association.map");
			if (refererFile.exists()) {
				refererFile.delete();
			}

			createAssociationSet();

		} catch (IOException e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_store_scenario"), e, false);
		}
	}
	
	

	/**
	 * Transform the scenario to the requested format version, reporting to
	 * standard output.
	 * 
	 * @param requiredFormatVersion
	 *            requested format version
	 * 
	 * @throws EpiBaseException
	 *             if transformation fails
	 */
	public void transformFormat(int requiredFormatVersion) throws EpiBaseException {

		// The PrintWriter is created with auto-flush, so each progress line appears at once.
		PrintWriter printWriter = new PrintWriter(System.out, true);

		transformFormat(requiredFormatVersion, printWriter);
	}

	/**
	 * Transform the scenario to the requested format version.
	 * 
	 * @param requiredFormatVersion
	 *            requested format version
	 * @param printWriter
	 *            writer for progress messages
	 * 
	 * @throws EpiBaseException
	 *             if transformation fails
	 */
	public void transformFormat(int requiredFormatVersion, PrintWriter printWriter)
			throws EpiBaseException {

		try {
			// The transformer works on the container's entries directly; any failure becomes a
			// ConfigurationException naming the requested version.
			FileSystemTransformer transformer = new FileSystemTransformer(container, printWriter);
			transformer.perform(requiredFormatVersion);

		} catch (Exception e) {
			String msg = "transformation to format version " + requiredFormatVersion + " failed";
			throw new ConfigurationException(msg, e);
		}

		// In-memory state is reloaded from the transformed container, and the properties are
		// rewritten from the loaded values.
		initFromContainer(container);

		safeProperties();
	}

	public void setOrchestraVersion(String orchestraVersion) {
		this.orchestraVersion = orchestraVersion;
	}
	
	/**
	 * Version 0 keeps only the constructor's aliases; any higher version adds the reference
	 * converters and the aliases for edges, events, gateways, timers, errors and types.
	 * Registration only adds, so calling this again with a lower version removes nothing.
	 */
	private void initFormatVersion(int version) {
		formatVersion = version;
		
		if ( version > 0 ) {
			xstream.registerConverter(new ReferenceConverter());
			xstream.registerConverter(new NamedReferenceConverter());
			
			xstream.alias("EdgeSequence", EdgeSequence.class);
			xstream.alias("EdgeMessage", EdgeMessage.class);
			xstream.alias("ExternalSystem", ExternalSystem.class);
			xstream.alias("Assignment", Assignment.class);
			
			xstream.alias("EventIntermediate", EventIntermediate.class);
			
			xstream.alias("ActivityMapping", ActivityMapping.class);
			xstream.alias("ActivityUser", ActivityUser.class);
			
			xstream.alias("TimerTrigger", TimerTrigger.class);
			xstream.alias("DelayedTimer", DelayedTimer.class);
			
			xstream.alias("ErrorResult", ErrorResult.class);
			xstream.alias("ErrorTrigger", ErrorTrigger.class);
			

			xstream.alias("GatewayOr", GatewayOr.class);
			xstream.alias("GatewayOrJoin", GatewayOrJoin.class);
			xstream.alias("GatewayAnd", GatewayAnd.class);
			xstream.alias("GatewayAndJoin", GatewayAndJoin.class);
			
			xstream.alias("GatewayExclusiveDecision", GatewayExclusiveDecision.class);
			xstream.alias("GatewayExclusiveMerge", GatewayExclusiveMerge.class);
			
			xstream.alias("Annotation", Annotation.class);
			
			xstream.alias("ComplexType", ComplexType.class);
			xstream.alias("ArgumentType", ArgumentType.class);
			xstream.addImmutableType(ArgumentType.class);
			
		}
	}
	
	/**
	 * Setter for the AbstractFileSystemScenario container.
	 * 
	 * @param newContainer New Container.
	 */
	public void setContainer(Container newContainer) {
		// Only the field is replaced; the format handler keeps its own container until copyFrom,
		// copyFromWithoutGroup or initFromContainer passes one on.
		container = newContainer;
	}

	/**
	 * Factory method for new scenario. The method delegates to createScenario.
	 * 
	 * @param newContainer
	 *            container in which the scenario needs to be created (must be
	 *            empty)
	 * @param version
	 *            format for new scenario
	 * @return new StreamBasedFileSystemScenario
	 * @throws EpiBaseException
	 *             on configuration problems
	 */
	public static StreamBasedFileSystemScenario createNewScenario(Container newContainer, int version)
			throws EpiBaseException {
		return createScenario(newContainer, version, UUID.randomUUID());
	}

	/**
	 * Factory method for new scenario. The method will set up a new scenario
	 * using the scenario name of the container and the provided identifier.
	 * 
	 * @param newContainer
	 *            container in which the scenario needs to be created (must be
	 *            empty)
	 * @param version
	 *            format for new scenario
	 * @param uuid
	 *            identifier for the scenario
	 * @return new StreamBasedFileSystemScenario
	 * @throws EpiBaseException
	 *             on configuration problems
	 */
	public static StreamBasedFileSystemScenario createScenario(Container newContainer, int version,
			UUID uuid) throws EpiBaseException {
		// The scenario takes its name from the container. The identifier and format version are
		// set before any base group is added, because addBaseGroup uses the identifier and the
		// groups are later written with the XStream setup of that version.
		String newName = newContainer.getName();

		StreamBasedFileSystemScenario dirScenario = new StreamBasedFileSystemScenario(newName);

		dirScenario.uniqueIdentifier = uuid;
		dirScenario.initFormatVersion(version);
		// The format handler needs the container before storeToContainer writes the infos and
		// properties through it.
		dirScenario.formatHandler.setContainer(newContainer);

		// These base groups exist only in memory until storeToContainer writes them together.
		dirScenario.addBaseGroup("XMLSchema", "XML schemas");
		dirScenario.addBaseGroup("MessageType", "Message types");
		dirScenario.addBaseGroup("MessageMapping", "Message mappings");
		dirScenario.addBaseGroup("ProcessModell", "Process models");

		dirScenario.addBaseGroup("Channel", "Channels");

		dirScenario.addBaseGroup("ParserDescription", "Parser descriptions");
		dirScenario.addBaseGroup("JarFile", "External archives");
		dirScenario.addBaseGroup("EnvironmentEntry", "Environment entries");
		dirScenario.addBaseGroup("MediaElement", "Document library");
		dirScenario.addBaseGroup("ServiceInterface", "Signals");
		dirScenario.addBaseGroup("ServiceDeclaration", "Service Client");
		dirScenario.addBaseGroup("ServiceProvider", "Service Provider");
		dirScenario.addBaseGroup(JavaFile.TYPE_NAME, "Java source");
		dirScenario.addBaseGroup("LookupTable", "Lookup Table");
		Group secGroup = dirScenario.addBaseGroup("Security", "Security");
		dirScenario.addBaseGroup("RestService", "REST Service Provider");
		dirScenario.addBaseGroup("RestServiceClient", "REST Service Client");
		dirScenario.addBaseGroup("HumanInteraction", "Human Interaction");

		// Writes every group registered so far, together with the infos and the properties, and
		// binds the scenario to the new container.
		dirScenario.storeToContainer(newContainer);

		// The three security subgroups are created after the container is bound, so store can
		// write each one at once. Each is placed in the Security base group and names its member
		// type.
		Group<Role> grpRole = dirScenario.create(Group.class);
		Group<Credential> grpCred = dirScenario.create(Group.class);
		Group<SecGroup> grpGrp = dirScenario.create(Group.class);
		grpCred.setGroup(secGroup);
		grpCred.setName("Credentials");
		grpCred.setMemberTypeName("Credential");
		grpRole.setGroup(secGroup);
		grpRole.setName("Roles");
		grpRole.setMemberTypeName("Role");
		grpGrp.setGroup(secGroup);
		grpGrp.setName("Groups");
		grpGrp.setMemberTypeName("SecGroup");
		dirScenario.store(grpCred);
		dirScenario.store(grpRole);
		dirScenario.store(grpGrp);

		try {
			// The handler is initialized after all entries exist; an I/O failure here surfaces as
			// a TechnicalException.
			dirScenario.formatHandler.initialize(newContainer);
		} catch (IOException e) {
			throw new TechnicalException("failed to initialize scenario", e, false);
		}
		return dirScenario;
	}

	/**
	 * Load scenario from a given container. The container must exist before and
	 * this method takes care for the actual initialization.
	 * 
	 * @param container
	 *            container to be used
	 * @throws EpiBaseException
	 *             configuration exception could be reported
	 */
	public void initFromContainer(Container container) throws EpiBaseException {

		try {
			// The container is set first, because every later step reads through it or through the
			// format handler.
			this.container = container;
			formatHandler.initialize(container);

			Properties properties = formatHandler.loadProperties();

			// The name comes from the container, not from the "name" property, and the setters of
			// the base class are used so the properties are not rewritten while loading.
			super.setName(container.getName());

			super.setDescription(properties.getProperty("description"));

			try {
				// A malformed UUID property becomes a ConfigurationException.
				uniqueIdentifier = UUID.fromString(properties.getProperty("UUID"));
			} catch (IllegalArgumentException iea) {
				throw new ConfigurationException(
						LocalizedStringRepository.get("exception.invalid_scenario_identifier"), iea);
			}

			orchestraVersion = properties.getProperty("orchestraVersion");

			// Missing formatVersion and scenarioType properties default to 0; non-numeric values
			// reach the NumberFormatException handler below.
			formatVersion = Integer.parseInt(properties.getProperty("formatVersion", "0"));

			super.setScenarioType(Integer.parseInt(properties.getProperty("scenarioType", "0")));

			// The XStream setup must match the version before any element is loaded further down.
			initFormatVersion(formatVersion);

			try {
				String charsetName = properties.getProperty("charset");
				charset = Charset.forName(charsetName);
			} catch (Exception e) {
				throw new ConfigurationException(
						LocalizedStringRepository
								.get("exception.invalid_character_set_in_scenario_file"), e);
			}

			// Class names are loaded before the infos, because resolveClass and load depend on
			// them.
			fullClassNames = formatHandler.loadClassNames();

			// Any previous entries are discarded, and the map is refilled from the stored infos
			// file.
			referenceMap.clear();

			for (ElementInfo info : formatHandler.loadElementInfos()) {
				referenceMap.put(info.getReference(), info);
			}

			for (ElementInfo info : getElementInfos()) {
				// A group with group ID -1 has no parent and is a base group; such groups are
				// loaded eagerly and registered with the base class.
				if (info.hasType("Group") && info.getGroupId() == -1) {
					ElementInfo<Group> groupInfo = info;
					Reference<Group> groupRef = groupInfo.getReference();
					Group group = load(groupRef);
					addBaseGroup(group);
				}
			}

		} catch (NumberFormatException nfe) {
			// Number errors from either parseInt call end here as a ConfigurationException, while
			// read errors become a TechnicalException.
			throw new ConfigurationException(
					LocalizedStringRepository
							.get("exception.invalid_number_in_scenario_properties"), nfe);
		} catch (IOException ioe) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.error_while_reading_scenario"), ioe,
					true);
		}
	}

	@Override
	public Iterator<ScenarioElement> iterator() {

		// Walks the live map values and loads lazily on each next(), so an element that fails to
		// load comes back as null. A structural change to the map during iteration makes the
		// HashMap iterator throw ConcurrentModificationException.
		final Iterator<ElementInfo> infIt = referenceMap.values().iterator();

		Iterator<ScenarioElement> it = new Iterator<ScenarioElement>() {

			@Override
			public boolean hasNext() {
				return infIt.hasNext();
			}

			@Override
			public ScenarioElement next() {
				ElementInfo info = infIt.next();
				ScenarioElement element = load(info.getReference());
				return element;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException(
						"StreamBasedFileSystemScenario.iterator does not support remove");
			}
		};

		return it;
	}

	/**
	 * Copy the base data and all elements of the original scenario into this
	 * scenario. Elements already known to this scenario are skipped. If
	 * createAssociation is set, the association set is rebuilt and written.
	 * 
	 * @param original AbstractProcessScenario
	 * @param createAssociation boolean
	 * @throws EpiBaseException if an element cannot be copied or the
	 *         association set cannot be created
	 */
	public void copyFrom(AbstractProcessScenario original, boolean createAssociation)
			throws EpiBaseException {

		// Base data is copied first; then the format handler is given this scenario's container,
		// which must already be set.
		super.copyBaseDataFrom(original);

		formatHandler.setContainer(container);

		// Elements already in this map are skipped, so a repeated call adds no duplicate infos. A
		// new info is copied from the original's ElementInfo when there is one, otherwise built
		// from the element, and takes the element's revision number. Infos are only registered
		// here; no element entry is written.
		for (ScenarioElement element : original) {
			if (element == null)
				throw new ConfigurationException("failed to copy scenario");
			Reference ref = element.getReference();

			ElementInfo info = referenceMap.get(ref);
			if (info == null) {
				ScenarioElementInfo origInfo = original.getElementInfo(ref);

				if (origInfo instanceof ElementInfo)
					info = new ElementInfo((ElementInfo) origInfo);
				else
					info = new ElementInfo(element);

				Reference<Group> groupRef = element.getGroup();

				info.setRevisionNumber(element.getRevisionNumber());

				referenceMap.put(ref, info);

				// A group without a parent group is a base group and is registered as one here as
				// well.
				if ((groupRef == null) && ref.hasType("Group")) {
					Group group = (Group) element;
					addBaseGroup(group);
				}
			}
		}

		if (createAssociation) {
			try {
				// The association set is rebuilt over every reference in the map, including those
				// present before the copy, and written to its entry.
				associationHandler.buildAssociationSet(this,
						(Set<Reference<? extends ScenarioElement>>) (Set) referenceMap.keySet());
				writeAssociationSet();
			} catch (IOException e) {
				throw new ConfigurationException(
						LocalizedStringRepository.get("exception.failed_to_create_association_set:_{0}",
								new Object[] { e.getMessage() }));
			}
		}
	}

	/**
	 * Complement to copy from. Will copy all elements into the current scenario,
	 * without the present groups from the original scenario.
	 * 
	 * @param original AbstractProcessScenario
	 * @throws EpiBaseException if method takes an exception
	 */
	public void copyFromWithoutGroup(AbstractProcessScenario original) throws EpiBaseException {

		// Unlike copyFrom, elements for which the original has no info are skipped, each copied
		// element is moved into this scenario's base group for its type and class, and the
		// association set is always rebuilt.
		super.copyBaseDataFrom(original);

		formatHandler.setContainer(container);

		for (ScenarioElement element : original) {
			Reference ref = element.getReference();

			ElementInfo info = referenceMap.get(ref);
			if (info == null) {
				ScenarioElementInfo origInfo = original.getElementInfo(ref);

				if (origInfo == null)
					continue;
				if (origInfo instanceof ElementInfo)
					info = new ElementInfo((ElementInfo) origInfo);
				else
					info = new ElementInfo(element);

				ScenarioElementInfo grp = getBaseGroup(element.getType(), element.getClass());

				element.setGroup(grp.getReference());

				info.setRevisionNumber(element.getRevisionNumber());

				referenceMap.put(ref, info);
			}
		}

		try {
			associationHandler.buildAssociationSet(this,
					(Set<Reference<? extends ScenarioElement>>) (Set) referenceMap.keySet());
			writeAssociationSet();
		} catch (IOException e) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.failed_to_create_association_set:_{0}",
							new Object[] { e.getMessage() }));
		}
	}

	public void storeToContainer(Container newContainer) throws EpiBaseException {
		// The target is prepared before anything is written into it.
		newContainer.initContainer();

		Container oldDirectory = container;

		try {
			// The container is switched before the loop, so getEntry names entries in the new
			// container. On an I/O error the previous container is restored before the exception
			// is thrown.
			container = newContainer;

			for (ElementInfo info : referenceMap.values()) {
				Reference reference = info.getReference();

				ScenarioElement element = load(reference);
				
				ScenarioEntry file = getEntry(info);
				storeToFile(element, file);

				// Every info is marked stored, including groups that until now were only
				// registered in memory.
				info.setStored(true);
			}

			safeInfos();

		} catch (IOException ioe) {
			container = oldDirectory;

			throw new TechnicalException(
					LocalizedStringRepository.get("exception.cannot_write_scenario_infos"), ioe,
					true);
		}

		safeProperties();

	}

	/**
	 * Properties rejects null values, so a null name or description is stored as an empty string.
	 */
	private static void setProperty(Properties properties, String key, String value) {
		if (value == null)
			value = "";

		properties.setProperty(key, value);
	}

	/**
	 * Writes the full property set on each call: charset, name, description, UUID, format version,
	 * scenario type and, when known, the orchestra version. The same Properties object is then
	 * handed to the hook.
	 */
	private void safeProperties() throws EpiBaseException {

		Properties properties = new Properties();

		properties.setProperty("charset", charset.name());
		setProperty(properties, "name", getName());
		setProperty(properties, "description", getDescription());
		properties.setProperty("UUID", getUnqiueID());
		properties.setProperty("formatVersion", Integer.toString(formatVersion));
		properties.setProperty("scenarioType", Integer.toString(getScenarioType()));

		if (orchestraVersion != null)
			properties.setProperty("orchestraVersion", orchestraVersion);

		formatHandler.safeProperties(properties);

		if (hook != null)
			hook.onMasterDataChanged(properties);
	}

	/**
	 * Returns a snapshot holding only stored infos; because it is a separate list, callers may
	 * change the map while walking it, as removeAllContentTypes does.
	 */
	private List<ElementInfo> getElementInfos() {
		Collection<ElementInfo> values = referenceMap.values();
		ArrayList<ElementInfo> result = new ArrayList<ElementInfo>(values.size());

		for (ElementInfo info : values) {
			if (info.isStored())
				result.add(info);
		}

		return result;
	}

	/**
	 * The info list is written on every call; the class name map is written only if it changed
	 * since the last write.
	 */
	private void safeInfos() throws IOException {
		formatHandler.safeInfos(referenceMap.values());

		if (classNamesChanged) {
			formatHandler.safeClassNames(fullClassNames);
			classNamesChanged = false;
		}
	}

	/**
	 * Create a managed element from a given class. The created element will
	 * registered in the scenario object, but will not be written to a file
	 * (required for immediate operations on it).
	 * <p>
	 * A ConfigurationException is thrown, if the class is not supported, on
	 * instantiation failure.
	 * 
	 * @param cls
	 *            class for which the object shall be created
	 * @return newly created process scenario element
	 */
	@Override
	public <T extends ScenarioElement> T create(Class<T> cls) throws EpiBaseException {
		try {
			// The class needs a public constructor taking the scenario identifier and a local
			// identifier. Any reflection failure, or an exception from the constructor or the
			// hook, becomes a ConfigurationException. The element stays unstored, so queries over
			// stored infos do not see it until store is called.
			Constructor<T> constructor = cls.getConstructor(new Class[] { String.class, long.class });
			T result = constructor.newInstance(new Object[] { getUnqiueID(),
					createNewLocalIdentifier() });

			ElementInfo<T> info = new ElementInfo<T>(result);

			Reference<T> ref = result.getReference();

			// The base class is notified before the element enters the map; if that call throws,
			// the element is not registered.
			onCreateElement(result);

			referenceMap.put(ref, info);

			return result;

		} catch (Exception e) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.cannot_create_scenario_element"), e);
		}
	}

	/**
	 * Create a managed element from a given class. The created element will be
	 * registered in the scenario object, but will not be written to a file
	 * (required for immediate operations on it).
	 * <p>
	 * A ConfigurationException is thrown, if the class is not supported, on
	 * instantiation failure.
	 * 
	 * @param cls
	 *            class for which the object shall be created
	 * @param alias
	 *            name set identfier within the scenario for the new element
	 * @return newly created process scenario element
	 */
	@Override
	public <T extends ScenarioElement> T create(Class<T> cls, String alias) throws EpiBaseException {
		try {
			// Same as create(Class), but through a constructor that also takes the alias string.
			Constructor<T> constructor = cls.getConstructor(new Class[] { String.class, long.class,
					String.class });
			T result = constructor.newInstance(new Object[] { getUnqiueID(),
					createNewLocalIdentifier(), alias });

			ElementInfo<T> info = new ElementInfo<T>(result);

			Reference<T> ref = result.getReference();

			onCreateElement(result);

			referenceMap.put(ref, info);

			return result;

		} catch (Exception e) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.cannot_create_scenario_element"), e);
		}
	}

	@Override
	public <T extends ScenarioElement> ScenarioEntry getEntry(Reference<T> reference) {
		// For a reference unknown to this scenario, null is returned instead of an entry name
		// being built.
		ElementInfo<T> info = referenceMap.get(reference);
		if (info == null)
			return null;

		return getEntry(info);
	}

	@Override
	public <T extends ScenarioElement> T load(Reference<T> reference) {

		// An unknown reference gives null, and a cached element is returned as is, without
		// rereading its entry.
		ElementInfo<T> info = referenceMap.get(reference);
		if (info == null)
			return null;

		if (info.getElement() != null)
			return info.getElement();

		try {
			T result = null;

			ScenarioEntry file = getEntry(info);

			// The type name selects the reader. Message types are built through their resolved
			// class and read their own stream; XML schemas, parser descriptions and jar files read
			// their own formats; internal message mappings take the raw bytes; everything else is
			// parsed as XStream XML.
			if (info.hasType("MessageType")) {
				Constructor<T> constructor = resolveClass(info).getConstructor(new Class[] {
						String.class, long.class });
				MessageType messageType = (MessageType) constructor.newInstance(new Object[] {
						getUnqiueID(), info.getID() });

				InputStream inputStream = file.getInputStream();
				messageType.readFromExternal(inputStream);
				inputStream.close();

				result = (T) messageType;

			} else if (info.hasType("XMLSchema")) {
				XMLSchema xmlSchema = new XMLSchema(getUnqiueID(), info.getID());

				InputStream inputStream = file.getInputStream();
				xmlSchema.readFromExternal(inputStream);
				inputStream.close();

				result = (T) xmlSchema;

			} else if (info.hasType("MessageMapping")
					&& resolveClass(info) == InternalMessageMapping.class) {
				// Only mappings whose resolved class is exactly InternalMessageMapping take the
				// byte path; other mapping classes fall through to XStream. onLoadMapping runs
				// after init, so the definition is already in place.
				InternalMessageMapping mapping = new InternalMessageMapping(getUnqiueID(),
						info.getID());

				byte[] mappingDef = StreamHelper.readContent(file.getInputStream());

				mapping.init(mappingDef);

				mapping.onLoadMapping();

				result = (T) mapping;
			} else if (info.hasType("ParserDescription")) {
				ParserDescription description = new ParserDescription(getUnqiueID(), info.getID());
				description.readFromExternal(file.getInputStream());
				result = (T) description;
			} else if (info.hasType("JarFile")) {
				JarFile archive = new JarFile(getUnqiueID(), info.getID());
				InputStream inputStream = file.getInputStream();
				archive.readFromExternal(inputStream);
				inputStream.close();
				result = (T) archive;
			} else {
				result = (T) XStreamLoader.loadElementFromXStream(xstream,
						file.getInputStream(), null, info.getReference());
			}

			// Name, revision, group and a non-null description come from the info, not from the
			// entry, so the infos file decides these fields. A null description in the info keeps
			// whatever the entry held.
			result.setName(info.getName());
			if (info.getElementDescr() != null)
				result.setDescription(info.getElementDescr());

			result.setRevisionNumber(info.getRevisionNumber());

			// A group ID of -1 means no group; any other value is turned into a Group reference
			// with this scenario's identifier.
			if (info.getGroupId() != -1) {
				Reference<Group> groupRef = new Reference<Group>(getUnqiueID(), "Group",
						info.getGroupId());
				result.setGroup(groupRef);
			}

			result.initFromInfoProperties(info);

			info.setElement(result);

			// The Error raised on a reference mismatch is not caught by the Exception handlers
			// below, so it reaches the caller instead of becoming null.
			if (!reference.equals(result.getReference()))
				throw new Error("unexpected reference");

			return result;

		} catch (IOException ioe) {
			// Read failures and any other exceptions are logged and turned into a null result, so
			// every caller of load must handle null.
			logger.log(Level.SEVERE, "Failed to load scenario element " + info.getName(), ioe);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to instantiate scenario element", e);
		}
		return null;
	}

	/**
	 * With null content nothing is written, but the output stream is still opened and closed.
	 */
	private void writeContent(ScenarioEntry entry, byte[] content) throws IOException {

		OutputStream fileOutput = entry.getOutputStream();
		BufferedOutputStream bufferedStream = new BufferedOutputStream(fileOutput);

		if (content != null) {
			bufferedStream.write(content);
		}

		bufferedStream.close();
	}

	/**
	 * After update of the XMLSchema the cached message types that import it
	 * (or have no included schema) are dropped from the cache.
	 * 
	 * @param xmlSchemaRef
	 *            the XMLSchema that has been changed
	 */
	@SuppressWarnings("unchecked")
	protected void onXMLSchemaChange(Reference<XMLSchema> xmlSchemaRef) {

		// Only stored, cached message types with an imported type are checked. A type whose
		// included schema is null or equals the changed schema loses its cached element, so the
		// next load reads it again.
		for (ElementInfo info : referenceMap.values()) {
			if (!info.isStored())
				continue;

			if (!(info.getElement() instanceof MessageType))
				continue;

			MessageType type = (MessageType) info.getElement();
			if (type == null)
				continue;

			if (!type.isTypeImported())
				continue;

			Reference<XMLSchema> includedSchema = type.getIncludedSchema();

			if ((includedSchema == null) || includedSchema.equals(xmlSchemaRef))
				info.setElement(null);
		}
	}

	/**
	 * Mirrors the readers in load: the type name picks the writer, and each branch closes its own
	 * stream. Serialization errors from message types and schemas are wrapped in IOException, so
	 * store sees a single kind of failure.
	 */
	private void storeToFile(ScenarioElement element, ScenarioEntry entry) throws IOException {
		String elementType = element.getType();
		if (elementType.equals("MessageType")) {
			MessageType messageType = (MessageType) element;

			OutputStream fileOutput = entry.getOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutput);

			try {
				messageType.writeToExternal(bufferedOutputStream);
			} catch (EpiBaseException e) {
				bufferedOutputStream.close();
				throw new IOException(
						"Failed to serialize message type " + messageType.getName(), e);
			}

			bufferedOutputStream.close();

		} else if (elementType.equals("XMLSchema")) {
			XMLSchema xmlSchema = (XMLSchema) element;

			OutputStream fileOutput = entry.getOutputStream();
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutput);

			try {
				xmlSchema.writeToExternal(bufferedOutputStream);
			} catch (EpiBaseException e) {
				bufferedOutputStream.close();
				throw new IOException("Failed to serialize xml type " + xmlSchema.getName(), e);
			}

			bufferedOutputStream.close();

			// Runs after the schema entry is written, so message types read later see the new
			// schema.
			onXMLSchemaChange(xmlSchema.getReference());

		} else if (elementType.equals("MessageMapping") && element instanceof InternalMessageMapping) {
			InternalMessageMapping mapping = (InternalMessageMapping) element;

			// The definition is taken with the true flag and written as raw bytes, matching the
			// init call in load.
			byte[] content = mapping.getMappingDefinition(true);

			writeContent(entry, content);

		} else if (elementType.equals("ParserDescription")) {
			ParserDescription description = (ParserDescription) element;

			// OutputStreamWriter without a charset uses the platform default encoding, not the
			// scenario's charset property.
			Writer writer = new OutputStreamWriter(entry.getOutputStream());
			writer.write(description.getScript());

			writer.close();
		} else if (elementType.equals("JarFile")) {
			JarFile archive = (JarFile) element;

			OutputStream fileOutput = entry.getOutputStream();

			archive.writeToExternal(fileOutput);

			fileOutput.close();
		} else {

			OutputStream fOut = entry.getOutputStream();

			BufferedOutputStream bOut = new BufferedOutputStream(fOut);

			xstream.toXML(element, bOut);

			bOut.close();
		}

	}

	/**
	 * Update a given process scenario element.
	 * 
	 * @param element to be updated
	 * @return result of the store operation
	 * @throws EpiBaseException in case that the file access fails
	 */
	public boolean update(ScenarioElement element) throws EpiBaseException {
		// The element must already be known and loadable; otherwise nothing is written and false
		// is returned. The passed object replaces the cached one, and the info counts as unstored
		// until store succeeds.
		Reference ref = element.getReference();

		if (load(ref) == null)
			return false;

		ElementInfo info = referenceMap.get(ref);
		info.setElement(element);
		info.setStored(false);

		return store(element);
	}

	public Reference<?> checkReferences( ScenarioElement element ) {
		// Collects what the element references and returns the first non-null reference missing
		// from the map, in the element's own order, or null when every reference is known.
		List<Reference<?>> referencedElements = new ArrayList<Reference<?>>();
		element.getReferenceElements(this, referencedElements);
		
		for ( Reference<?> reference : referencedElements ) {
			if ( reference != null && !referenceMap.containsKey(reference) )
				return reference;
		}
		return null;
	}
	

	@Override
	public boolean store(ScenarioElement element) throws EpiBaseException {

		// Steps run in order: record the class name and revision, create or sync the info, write
		// the element entry, update and write the association set, mark the info stored, then
		// write the info list. Any exception, including runtime ones, becomes a
		// TechnicalException.
		Reference ref = element.getReference();

		ElementInfo info = referenceMap.get(ref);
		// The revision is the current time in milliseconds, so two stores within the same
		// millisecond get the same revision.
		long revCounter = System.currentTimeMillis();
		updateClassNames(element);
		element.setRevisionNumber(revCounter);
		if (info == null) {
			// A new info is built from the element itself, so group, name and description need no
			// separate sync.
			info = new ElementInfo(element);
			referenceMap.put(ref, info);

		} else {
			Reference<Group> groupRef = element.getGroup();
			if (groupRef != null) {
				// Group IDs are kept as int in the info, so the long ID is narrowed here.
				int groupId = (int) groupRef.getID();
				info.setGroupId(groupId);
			}
			String descr = element.getDescription();
			// Null names and descriptions never clear the stored values; only a different non-null
			// value replaces them.
			if ((descr != null) && !descr.equals(info.getElementDescr()))
				info.setElementDescr(descr);

			element.setInfoProperties(info);

			String newName = element.getName();
			String oldName = info.getName();
			if ((newName != null) && !newName.equals(oldName))
				info.setName(newName);

		}

		try {
			ScenarioEntry file = getEntry(info);

			storeToFile(element, file);

			associationHandler.updateAssociation(this, element);

			writeAssociationSet();

			info.setStored(true);
			info.setRevisionNumber(revCounter);

			safeInfos();

			return true;

		} catch (Exception e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.cannot_write_scenario_element"), e,
					true);
		}
	}

	@Override
	public void remove(Reference ref) throws EpiBaseException {

		// Unknown references are ignored. Removal is refused with an InvalidOperationException
		// while the association set lists any referrer that is still in the map.
		ElementInfo info = referenceMap.get(ref);
		if (info == null)
			return;

		ScenarioElement element = null;

		try {

			List<ScenarioElementInfo<?>> referrers = getReferrers(ref);

			if (referrers.size() > 0) {
				throw new InvalidOperationException(
						LocalizedStringRepository.get("exception.failed_to_remove_element_due_to_existing_references"));
			}

			// The element is loaded before its associations and map entry go away, because
			// onRemove, the owned element list and the hook still need it.
			element = load(ref);
			associationHandler.removeAssociations(ref);

			List<Reference<?>> ownedElements = null;
			if (element != null) {
				ownedElements = element.getOwnedElements(this);
				element.onRemove(this);
			}

			// The info list is rewritten without the element before its entry is deleted.
			referenceMap.remove(ref);

			safeInfos();

			if (element != null)
				super.onRemoveElement(element);

			// The hook gets the element (null if it failed to load), its info and the owned
			// element references, which are null whenever the element is null.
			if (hook != null)
				hook.onScenarioElementDeleted(element, info, ownedElements);

			ScenarioEntry file = getEntry(info);

			file.delete();

			writeAssociationSet();
		} catch (IOException ioe) {
			// On a write failure the loaded element's associations are put back, while the map
			// entry stays removed.
			if (element != null)
				associationHandler.updateAssociation(this, element);

			throw new TechnicalException(
					LocalizedStringRepository.get("exception.cannot_write_scenario_infos"), ioe,
					true);
		}
	}

	@Override
	public void removeIgnoreReferences(Reference ref) throws EpiBaseException {

		// Works like remove, but without the referrer check, without calling onRemove and without
		// notifying the hook.
		ElementInfo info = referenceMap.get(ref);
		if (info == null)
			return;

		ScenarioElement element = null;

		try {

			element = load(ref);
			associationHandler.removeAssociations(ref);

			referenceMap.remove(ref);

			safeInfos();

			if (element != null)
				super.onRemoveElement(element);

			ScenarioEntry file = getEntry(info);

			file.delete();

			writeAssociationSet();
		} catch (IOException ioe) {
			if (element != null)
				associationHandler.updateAssociation(this, element);

			throw new TechnicalException(
					LocalizedStringRepository.get("exception.cannot_write_scenario_infos"), ioe,
					true);
		}
	}

	/**
	 * Check whether the association set exists.
	 * 
	 * @return true if the association set exists, false otherwise
	 */
	public boolean associationSetExists() {
		ScenarioEntry refererFile = container.createEntry("association.map");
		return refererFile.exists();
	}

	/**
	 * Create the association set for the scenario elements. Required after
	 * initial creation of a scenario file or non-scenario aware modification of
	 * scenario elements.
	 * 
	 * @throws EpiBaseException {@link ConfigurationException}
	 * @throws IOException on write failure
	 * @see {@link AssociationHandler#writeAssociationSet(OutputStream)}
	 */
	final public void createAssociationSet() throws EpiBaseException, IOException {

		// Builds the whole set from every reference in the map, stored or not, then overwrites the
		// association entry.
		associationHandler.buildAssociationSet(this,
				(Set<Reference<? extends ScenarioElement>>) (Set) referenceMap.keySet());

		logger.fine("Storing associations.");
		writeAssociationSet();
	}

	/**
	 * Read the association set.
	 * 
	 * @throws IOException in case the file cannot be accessed or is corrupt
	 * @see {@link AssociationHandler#readAssociationSet(InputStream)}
	 */
	public void readAssociationSet() throws IOException {
		// Replaces the in-memory associations with those read from the entry; ResourceHelper
		// closes the stream even when reading fails.
		ScenarioEntry refererFile = container.createEntry("association.map");
		InputStream in = refererFile.getInputStream();
		try {
			associationHandler.readAssociationSet(in);
		} finally {
			ResourceHelper.close(in);
		}
	}

	/**
	 * Write the association set to the provided file.
	 * 
	 * @throws IOException on write failure
	 */
	private void writeAssociationSet() throws IOException {

		// The complete association set is written on every call, replacing the previous content of
		// the entry.
		ScenarioEntry refererFile = container.createEntry("association.map");

		OutputStream fOut = refererFile.getOutputStream();

		associationHandler.writeAssociationSet(fOut);

		fOut.close();
	}

	@Override
	public List<ScenarioElementInfo<?>> getReferrers(Reference<?> referencedElement) {
		// Referrers are mapped to their infos, and references the association set still holds but
		// the map does not are dropped, so the list holds no nulls.
		List<ScenarioElementInfo<?>> result = new ArrayList<ScenarioElementInfo<?>>();

		for (Reference<?> ref : associationHandler.getReferrers(referencedElement)) {
			result.add(referenceMap.get(ref));
		}

		for (Iterator<ScenarioElementInfo<?>> it = result.iterator(); it.hasNext();) {
			if (it.next() == null) {
				it.remove();
			}
		}

		return result;
	}

	@Override
	public List<Reference<?>> getReferences(Reference<?> referencedElement) {
		return associationHandler.getReferences(referencedElement);
	}

	@Override
	public <T extends ScenarioElement> ScenarioElementInfo<T> getElementInfo(
			Reference<T> elementReference) {
		return referenceMap.get(elementReference);
	}

	@Override
	public List<ScenarioElementInfo<Group>> getAllGroups(String typeName) {
		// Every stored group is loaded to ask for its member type, and groups that fail to load
		// are skipped. The half-size capacity only presizes the list.
		Collection<ElementInfo> infos = getElementInfos();

		int cnt = infos.size() / 2;
		List<ScenarioElementInfo<Group>> result = new ArrayList<ScenarioElementInfo<Group>>(cnt);

		for (ElementInfo info : infos) {
			if (info.hasType("Group")) {
				Group group = (Group) load(info.getReference());

				if (group == null)
					continue;

				if (group.hasMemberType(typeName)) {
					result.add(info);
				}
			}
		}

		return result;

	}

	@Override
	public <MemberType extends ScenarioElement> int getElementCount(
			Reference<Group<MemberType>> groupRef) {

		// A group from another scenario has zero members; otherwise stored infos whose group ID
		// equals the group's ID are counted.
		if (!groupRef.getProcessScenarioID().equals(getUnqiueID()))
			return 0;

		int count = 0;
		for (ElementInfo info : getElementInfos()) {
			if (groupRef.getID() == info.getGroupId())
				++count;
		}

		return count;
	}

	@Override
	public <T extends ScenarioElement> List<Reference<T>> getAllElements(Class<T> cls) {
		// Unlike getElements, this includes infos that are not yet stored. resolveClass uses the
		// cached element or the class name map and may load the element.
		Collection<ElementInfo> infos = referenceMap.values();
		ArrayList<Reference<T>> result = new ArrayList<Reference<T>>(infos.size());

		for (ElementInfo info : infos) {
			if (cls.isAssignableFrom(resolveClass(info))) {
				Reference<T> reference = info.getReference();
				result.add(reference);
			}
		}

		return result;
	}

	@Override
	public <T extends ScenarioElement> List<Reference<T>> getElements(Class<T> cls) {

		Collection<ElementInfo> infos = getElementInfos();

		int cnt = infos.size() / 2;
		List<Reference<T>> result = new ArrayList<Reference<T>>(cnt);

		for (ElementInfo info : infos) {
			if (cls.isAssignableFrom(resolveClass(info))) {
				Reference<T> reference = info.getReference();
				result.add(reference);
			}
		}

		return result;
	}

	/**
	 * Read all Jar resource references of a given archive type.
	 * 
	 * @param archiveType  Identfier on the requested type or ANY_USAGE for all types
	 * @return list of references
	 */
	public List<Reference<JarFile>> getJarFiles(JarFile.ArchiveType archiveType) {
		// The info subtype names an ArchiveType constant. With ANY_USAGE the short-circuiting ||
		// never reads the subtype, so every stored jar file is returned.
		Class<JarFile> jarClass = JarFile.class;
		
		Collection<ElementInfo> infos = getElementInfos();

		int cnt = infos.size() / 2;
		List<Reference<JarFile>> result = new ArrayList<Reference<JarFile>>(cnt);

		for (ElementInfo info : infos) {
			
			if (jarClass.isAssignableFrom(resolveClass(info))) {
				Reference<JarFile> ref = info.getReference();
				if ( archiveType == JarFile.ArchiveType.ANY_USAGE ||
					 archiveType == JarFile.ArchiveType.valueOf(info.getSubtype())) 
					result.add(ref);
			}
		}

		return result;
	}
	
	
	
	@Override
	public <MemberType extends ScenarioElement> List<ScenarioElementInfo<MemberType>> getInfos(
			Reference<Group<MemberType>> groupRef) {

		// Returns the stored members of the group sorted with the base class comparator; the group
		// ID is narrowed to int to match the info field.
		int groupId = (int) groupRef.getID();

		Collection<ElementInfo> infos = getElementInfos();
		int cnt = infos.size() / 2;
		List<ScenarioElementInfo<MemberType>> result = new ArrayList<ScenarioElementInfo<MemberType>>(
				cnt);

		for (ElementInfo info : infos) {

			if (groupId == info.getGroupId()) {
				result.add(info);
			}

		}

		Collections.sort(result, DEFAULT_COMPARATER);

		return result;
	}

	@Override
	public <T extends ScenarioElement> List<ScenarioElementInfo<T>> getInfos(Class<T> cls) {
		Collection<ElementInfo> infos = getElementInfos();
		int cnt = infos.size();
		List<ScenarioElementInfo<T>> result = new ArrayList<ScenarioElementInfo<T>>(cnt);

		for (ElementInfo info : infos) {

			if (cls.isAssignableFrom(resolveClass(info)))
				result.add(info);

		}

		Collections.sort(result, DEFAULT_COMPARATER);

		return result;

	}

	@Override
	public List<ScenarioElementInfo> getInfos(String typeName) {
		// Matches on the type name only and, unlike the class-based variants, returns the stored
		// infos unsorted.
		Collection<ElementInfo> infos = getElementInfos();
		int cnt = infos.size() / 2;
		List<ScenarioElementInfo> result = new ArrayList<ScenarioElementInfo>(cnt);

		for (ElementInfo info : infos) {

			if (info.hasType(typeName))
				result.add(info);

		}
		return result;
	}

	@Override
	public <ElementType extends ScenarioElement> ElementType lookup(Class<ElementType> cls,
			String name) {

		// Returns the first stored element of the class whose info name equals the given name
		// exactly. The order follows HashMap iteration, so with repeated names it is not defined
		// which element is found.
		for (ElementInfo info : getElementInfos()) {

			if (cls.isAssignableFrom(resolveClass(info))) {

				String elementName = info.getName();
				if (elementName.equals(name))
					return (ElementType) load(info.getReference());
			}
		}

		return null;

	}
	
	/**
	 * Lookup jar files by descriptive name.
	 * 
	 * @param filename name of the jar file element
	 * @return Reference or null
	 */
	public Reference<JarFile> lookupJarFile( String filename ) {
		JarFile jarFile = lookup(JarFile.class, filename);
		return jarFile == null ? null : jarFile.getReference();
	}
	
	@Override
	public <T extends ScenarioElement> void update(ElementInfo<T> info) {
		// The info replaces any existing one and its cached element is dropped, so the next load
		// reads the entry again, using the new info values.
		info.setElement(null);
		referenceMap.put(info.getReference(), info);
	}

	@Override
	public <T extends ScenarioElement> void invalidate(Reference<T> reference) {
		ElementInfo<T> info = referenceMap.get(reference);
		if (info != null)
			info.setElement(null);
	}

	@Override
	public void clearCache() {
		// Drops every cached element; the next load of each one reads its entry again.
		for (ElementInfo info : referenceMap.values()) {
			info.setElement(null);
		}
	}

	/**
	 * A cached element gives its class directly; otherwise the info's simple class name goes
	 * through the class name map. If the mapped class cannot be loaded, message types and mappings
	 * fail with RuntimeException, while other kinds are loaded from their entry and the class of
	 * the cached element is used. A simple name missing from the map always fails with
	 * RuntimeException.
	 */
	public Class resolveClass(ElementInfo info) {
		if (info.getElement() != null) {
			return info.getElement().getClass();
		}

		String simpleClassName = info.getSimpleClassName();
		String fullClassName = fullClassNames.get(simpleClassName);
		if (fullClassName != null) {
			try {
				return Class.forName(fullClassName);
			} catch (ClassNotFoundException e) {
				if (info.hasType("MessageType") || info.hasType("MessageMapping"))
					throw new RuntimeException("Failed to resolve class " + fullClassName
							+ " for scenario element " + info.getName(), e);
				load(info.getReference());

				return info.getElement().getClass();
			}
		}

		throw new RuntimeException("Failed to resolve class " + simpleClassName
				+ " for scenario element " + info.getName());
	}

	@Override
	public void removeAllContentTypes(PrintWriter printer) throws IOException {
		// Collects restricted schemas and content mappings from the stored infos and removes them
		// from the map, writes the info list, and only then deletes their entries, printing the
		// outcome of each step. Removing from the map inside the loop works because the loop walks
		// the snapshot from getElementInfos.
		Collection<ElementInfo> infos = getElementInfos();
		LinkedList<ScenarioEntry> files = new LinkedList<ScenarioEntry>();

		for (ElementInfo info : infos) {

			if (RestrictedXMLSchema.class.isAssignableFrom(resolveClass(info))
					|| ContentMapping.class.isAssignableFrom(resolveClass(info))) {

				Reference<RestrictedXMLSchema> ref = info.getReference();

				// A content mapping named "orders" with ID 42 prints: remove ContentMapping
				// "orders" with ID 42 from directory.
				String message = MessageFormat
						.format("    remove {0} \"{1}\" with ID {2,number,integer} from directory",
								info.getSimpleClassName(), info.getName(), ref.getID());

				printer.println(message);

				ScenarioEntry file = getEntry(info);

				files.add(file);

				referenceMap.remove(ref);
			}
		}

		printer.println("  safe changes");
		safeInfos();

		for (ScenarioEntry file : files) {
			printer.append("    delete file ");
			printer.append(file.getName());

			boolean done = file.delete();
			printer.println(done ? " succeeded" : " failed");
		}

	}

	@Override
	public void replaceMessageInterfaceByServiceInterface(PrintWriter printer) throws IOException {

		// Each MessageInterface info is retyped to ServiceInterface. Because the entry name starts
		// with the type name, the entry names before and after the retyping are taken, and the
		// entries are renamed once the info list is saved. The map is rebuilt with each info filed
		// under its reference taken after the retyping.
		Collection<ElementInfo> values = referenceMap.values();

		LinkedList<ScenarioEntry> oldFiles = new LinkedList<ScenarioEntry>();
		LinkedList<ScenarioEntry> newFiles = new LinkedList<ScenarioEntry>();
		Map<Reference<?>, ElementInfo> newMap = new HashMap<Reference<?>, ElementInfo>();

		for (ElementInfo info : values) {
			if (info.hasType("MessageInterface")) {
				printer.printf("    change type of \"%s\" with ID %d to \"ServiceInterface\"%n",
						info.getName(), info.getID());

				ScenarioEntry oldFile = getEntry(info);

				info.setTypeName("ServiceInterface");

				// Unstored infos have no entry, so only stored ones are queued for renaming.
				if (info.isStored()) {
					ScenarioEntry newFile = getEntry(info);
					oldFiles.add(oldFile);
					newFiles.add(newFile);
				}

			}
			Reference ref = info.getReference();
			newMap.put(ref, info);
		}

		referenceMap = newMap;

		printer.println("  safe changes");
		safeInfos();

		for (ScenarioEntry file : oldFiles) {
			// oldFiles and newFiles were filled in step, so removeFirst yields the new name that
			// belongs to each old entry.
			boolean done = file.renameTo(newFiles.removeFirst());
			printer.printf("    rename of file %s %s%n", file.getName(),
					done ? " succeeded" : " failed");
		}
	}

	@Override
	public void removeDatabaseMessageTargetType() throws Exception {
		// Stored infos of that class are relabelled as MessageType, and its class name mapping is
		// dropped; then the info list and the class names are written.
		Collection<ElementInfo> infos = getElementInfos();

		for (ElementInfo info : infos) {
			if (info.getSimpleClassName().equals("DatabaseMessageTargetType"))
				info.setSimpleClassName("MessageType");
		}

		fullClassNames.remove("DatabaseMessageTargetType");
		classNamesChanged = true;

		safeInfos();
	}

	/**
	 * Resolve import source for a given type in the scenario.
	 * <p>
	 * Here on every access all elements of this type have to be loaded.
	 * 
	 * @param reference
	 *            reference of the imported element
	 * @param type
	 *            in which the element shall be looked up
	 * @return reference to the resolved element or null
	 */
	@Override
	public <T extends ScenarioElement> Reference<T> resolveImportedElementForSource(
			Reference<T> reference, Class<T> type) throws EpiBaseException {

		// Loads every stored element of the type and returns the first importable one whose import
		// source equals the given reference, or null.
		for (Reference<T> ref : getElements(type)) {
			T element = load(ref);

			if (element instanceof ImportableScenarioElement) {
				ImportableScenarioElement imp = (ImportableScenarioElement) element;

				if ((imp.getImportSource() != null) && imp.getImportSource().equals(reference))
					return ref;
			}
		}

		return null;
	}

	/**
	 * Analog to updateClassNames. Here the fully qualified class name is provided
	 * without an existing instance of the element.
	 * 
	 * @param fullClassName fully qualified class name of the element
	 */
	public void updateClassNames(String fullClassName) {

		// The simple name is the text after the last dot, so "a.b.Foo" gives "Foo". A name without
		// a dot is used whole, because lastIndexOf returns -1 and substring starts at 0.
		String simpleName = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);

		if (fullClassNames.containsKey(simpleName)) {
			String full = fullClassNames.get(simpleName);
			if (full.equals(fullClassName))
				return; // already there
		}

		fullClassNames.put(simpleName, fullClassName);
		classNamesChanged = true;
	}

	/**
	 * This operation is required for operations on individual scenario elements.
	 * It is also an update for the class names file.
	 */
	@Override
	public void storeScenarioElementInfo(ScenarioElementInfo<?> info) throws EpiBaseException {
		try {
			// If the map already holds this very info object, only the files are written. An
			// ElementInfo not yet in the map, or a different object under the same reference,
			// replaces the entry first. For other info types nothing is written, although the
			// class name is still recorded in memory.
			updateClassNames(info.getFullClassName());

			if (referenceMap.get(info.getReference()) == info)
				safeInfos();
			else if (info instanceof ElementInfo) {
				referenceMap.put(info.getReference(), (ElementInfo) info);
				safeInfos();
			}

		} catch (IOException e) {
			throw new TechnicalException("Failed to save scenari information", e, true);
		}
	}

	/**
	 * This operation is required for operations on individual scenario elements.
	 */
	@Override
	public ScenarioElementInfo<?> getScenarioElementInfo(Reference<?> elementRef)
			throws EpiBaseException {
		return referenceMap.get(elementRef);
	}

	@Override
	public void registerScenarioHook(ScenarioHook hook) {
		// Replaces any hook registered before.
		this.hook = hook;
	}

	@Override
	public void removeScenarioHook(ScenarioHook hook) {
		this.hook = null;
	}

	@Override
	public Map<Reference<?>, ElementInfo> getReferenceMap() {
		// Returns the live map, not a copy; changes made by callers act on this scenario directly.
		return referenceMap;
	}

	@Override
	public Reference<?> changeElementIdentifier(Reference<?> oldElement, long newIdentifier)
			throws EpiBaseException {

		// Only elements with a dirty identifier may be renumbered, and only to a clean identifier
		// without bit 62: 5 is accepted, 0x4000000000000005 is refused. The new ID is assigned on
		// the loaded element, and store files it under its new reference, with an entry under the
		// clean name.
		if (!oldElement.isReferenceDirty())
			throw new TechnicalException(
					"Only allowed for elements that have a dirty identifier", false);

		// bit 62 marks a dirty identifier
		if ((newIdentifier & 0x4000000000000000L) != (long) 0)
			throw new TechnicalException("The new identifier must not be dirty", false);

		ScenarioElement element = load(oldElement);

		if (!(element instanceof ScenarioElementImpl))
			throw new TechnicalException("Operation is not applicable", false);

		ScenarioElementImpl elementImpl = (ScenarioElementImpl) element;

		elementImpl.assignNewLocalId(newIdentifier);

		store(element);

		return element.getReference();
	}

	@Override
	public void updateReferences(Map<Reference<?>, Reference<?>> referenceMap)
			throws EpiBaseException {

		// Every element is loaded and asked to translate its references; only elements for which
		// the translator reports a change are stored again, and the flag is reset before the next
		// element. The parameter hides the field of the same name, so the final loop removes the
		// associations that point at the old references, the keys of the translation map.
		ReferenceTranslator translator = new ReferenceTranslator(false, referenceMap);

		for (Reference<?> ref : getAllElements(ScenarioElement.class)) {
			ScenarioElement otherElement = load(ref);

			otherElement.updateReferences(this, translator);

			if (translator.isDeliverdTranslation())
				store(otherElement);

			translator.resetTranslationFlag();
		}

		/**
		 * Remove stored association, the store/update operations will
		 * recreate them.
		 */
		for (Reference<?> oldRef : referenceMap.keySet())
			associationHandler.removeAssociationsTo(oldRef);

	}

}
