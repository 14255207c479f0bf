/*
 * Adapts scenario migration to a scenario stored as named entries in a Container, with bookkeeping
 * (properties, the element info list, the class-name map) kept through a ScenarioFileFormat
 * handler. The constructor reads the migration history and the scenario's name, UUID and format
 * version once; after that, each operation that touches elements reloads the info list from the
 * handler, changes it and writes it back, so no element list is cached between calls. Element
 * entry names come from getEntry, which builds them from the type name, a masked ID and a suffix
 * for dirty references. Read, write, create, retype and remove operations all resolve entries
 * through that same naming.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.impl.modell.transform.ScenarioTransformer;
import emds.epi.impl.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileSystemTransformer extends ScenarioTransformer {

	/**
	 * Must be initialized with the container, which the constructor does, before any load or save
	 * call on it.
	 */
	private ScenarioFileFormat formatHandler = new ScenarioFileFormat();

	private String name;

	private Container container;

	private String uuid;

	/**
	 * Read once at construction; setScenarioFormatVersion writes the stored property but does not
	 * change this field.
	 */
	private int formatVersion;
	
	/**
	 * The order matters: the history is read first, then the handler is bound to the container,
	 * and only then can the properties be loaded.
	 */
	public FileSystemTransformer(Container container, PrintWriter printWriter) throws Exception {
		super(printWriter);
		ClassLoader classLoader = getClass().getClassLoader();
		// Loaded from the classpath next to this package, so the history travels with the code
		// rather than with the scenario.
		InputStream inputStream = classLoader
				.getResourceAsStream("emds/epi/impl/modell/scenario_history.xml");
		
		super.readHistory(inputStream);

		this.container = container;
		this.formatHandler.initialize(container);
		Properties properties = this.formatHandler.loadProperties();
		// A missing formatVersion property yields 0; a non-numeric value makes parseInt throw a
		// NumberFormatException out of the constructor.
		this.formatVersion = Integer
				.parseInt(properties.getProperty("formatVersion", "0"));
		this.name = properties.getProperty("name");
		this.uuid = properties.getProperty("UUID");
	}

	@Override
	public String getScenarioName() {
		return this.name;
	}
	
	public String getUniqueID() {
		return uuid;
	}
	
	@Override
	public int getScenarioFormatVersion() {
		return this.formatVersion;
	}

	@Override
	public void setScenarioFormatVersion(int version) throws Exception {
		// Loads the current properties fresh and saves them back, so other keys such as name and
		// UUID are kept.
		Properties props = this.formatHandler.loadProperties();
		props.setProperty("formatVersion", "" + version);
		this.formatHandler.safeProperties(props);
	}
	
	@Override
	public <T extends ScenarioElement> InputStream getInputStream(String fileName)
			throws Exception {
		ScenarioEntry entry = this.container.createEntry(fileName);
		this.printWriter.println("      file: " + entry.getName());
		InputStream stream = entry.getInputStream();
		return stream;
	}

	/**
	 * Builds the entry name as typeName, '_', masked ID, plus "_D" for a dirty reference; for
	 * example type "Group", masked ID 7 and a dirty reference give "Group_7_D", a clean one gives
	 * "Group_7".
	 */
	ScenarioEntry getEntry(Reference reference) {
		StringBuilder nameBuilder = new StringBuilder(30);
		nameBuilder.append(reference.getTypeName());
		nameBuilder.append('_');
		// The same mask is applied to IDs in getNextLocalIdentifier and inferNextFreeIdentifier,
		// so names and ID comparisons use the same masked value.
		nameBuilder.append(0xbfffffffffffffffL & reference.getID());

		if (reference.isReferenceDirty()) {
			nameBuilder.append('_');
			nameBuilder.append('D');
		}

		String fileName = nameBuilder.toString();
		ScenarioEntry file = this.container.createEntry(fileName);
		return file;

	}

	@Override
	public <T extends ScenarioElement> InputStream getInputStream(
			Reference<T> reference) throws Exception {
		ScenarioEntry entry = getEntry(reference);
		this.printWriter.println("      file: " + entry.getName());
		InputStream stream = entry.getInputStream();
		return stream;
	}

	@Override
	public <T extends ScenarioElement> OutputStream getOutputStream(String fileName)
			throws Exception {
		ScenarioEntry entry = this.container.createEntry(fileName);
		OutputStream stream = entry.getOutputStream();
		return stream;
	}

	@Override
	public <T extends ScenarioElement> OutputStream getOutputStream(
			Reference<T> reference) throws Exception {
		ScenarioEntry entry = getEntry(reference);
		OutputStream stream = entry.getOutputStream();
		return stream;
	}

	@Override
	public <T extends ScenarioElement> String getContent(Reference<T> reference)
			throws Exception {
		ScenarioEntry entry = getEntry(reference);
		byte[] bytes = entry.getContent();
		// Decodes with the platform default charset, since no charset is given to the String
		// constructor.
		String contentString = new String(bytes);
		return contentString;
	}

	/**
	 * A base group is an ordinary group with a null parent name passed on to addGroup.
	 */
	@Override
	public void addBaseGroup(String type, String name) throws IOException,
			TransformerException, Exception {
		addGroup(type, name, null);
	}

	@Override
	public void addGroup(String type, String name, String parentGroup)
			throws IOException, TransformerException, Exception {

		// The group element is registered first so its generated ID can be written into the XML
		// below.
		Reference parentGroupRef = resolveGroupByName(parentGroup);			
		Reference reference = createNewScenarioElement(name, "Group", null, "Group", "emds.epi.decl.modell.Group", null, parentGroupRef);
				
		DocumentBuilder documentBuilder = XMLHelper.getDocumentBuilder();
		Document document = documentBuilder.newDocument();
		Element rootElement = document.createElement("Group");
		document.appendChild(rootElement);

		XMLHelper.createChildElementAndContent(document, rootElement, "memberTypeName", type);
		XMLHelper.createChildElementAndContent(document, rootElement, "name", name);
		XMLHelper.createChildElementAndContent(document, rootElement, "processSenarioID", getUniqueID());
		XMLHelper.createChildElementAndContent(document, rootElement, "ID", "" + reference.getID());
		// Stores -1 when no parent group was resolved, matching the -1 default used for groupId in
		// createNewScenarioElement.
		XMLHelper.createChildElementAndContent(document, rootElement, "groupId", parentGroupRef != null ? ""+parentGroupRef.getID(): "" + -1);
		
		storeDocument(document, reference);		
	}

	@Override
	public List<ElementInfo<?>> getScenarioElementInfo(String typeName,
			String className) throws IOException, EpiBaseException {
		List<ElementInfo<?>> myInfos = new ArrayList<ElementInfo<?>>();
		List<ElementInfo> infos = this.formatHandler.loadElementInfos();
		for (ElementInfo info : infos) {
			if (info.getReference().getTypeName().equals(typeName)) {
				// A null className matches every class, so only the type name filters.
				if (className == null
						|| className.equals(info.getSimpleClassName())) {
					myInfos.add(info);
				}
			}
		}
		return myInfos;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void removeScenarioElement(Reference<?> toRemove, PrintWriter out)
			throws Exception {
		// Only the first matching info is removed, together with its entry, before the loop stops.
		List<ElementInfo> infos = this.formatHandler.loadElementInfos();
		for (int index = 0; index < infos.size(); index++) {
			ElementInfo info = infos.get(index);
			if (info.getReference().equals(toRemove)) {
				ScenarioEntry file = getEntry(info.getReference());
				file.delete();
				infos.remove(index);
				String message = java.text.MessageFormat.format("    remove {0} \"{1}\" with ID {2,number,integer} from directory", info.getSimpleClassName(), info.getName(), info.getReference().getID());
				out.println(message);
				// Leaving at once after the removal also keeps the index from pointing past the
				// shifted list.
				break;
			}
		}
		// The list is saved even when nothing matched, which rewrites it unchanged.
		this.formatHandler.safeInfos(infos);
	}

	/**
	 * Returns true as soon as one info has a dirty reference; an empty list gives false.
	 */
	public boolean isScenarioOffline() throws IOException, EpiBaseException {
		 List<ElementInfo> infos = this.formatHandler.loadElementInfos();
		 for (ElementInfo info : infos) {
			if(info.getReference().isReferenceDirty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes the largest masked ID, starting from 1, and adds one; IDs 3 and 9 give 10, and an
	 * empty list gives 2.
	 */
	private long getNextLocalIdentifier() throws IOException, EpiBaseException {
		long ident = 1L;
		List<ElementInfo> infos = this.formatHandler.loadElementInfos();
		for (ElementInfo info : infos) {
			long currentId = 0xbfffffffffffffffL & info.getID(); 
			if(currentId > ident) {
				ident = currentId;
			}
		}
		return ident + 1L; 
	}
	
	public long inferNextFreeIdentifier() throws IOException,
			EpiBaseException {
		// In offline mode the local scan decides the ID; otherwise the scan below runs over the
		// same info list.
		if (isScenarioOffline()) {
			return getNextLocalIdentifier();
		}

		long ident = 1L;
		List<ElementInfo> infos = this.formatHandler.loadElementInfos();
		for (ElementInfo info : infos) {
			long elementId = 0xbfffffffffffffffL & info.getID();
			if (elementId > ident) {
				ident = info.getID();
			}
		}
		return ident + 1L;
	}

	@Override
	public Reference createNewScenarioElement(String fileName, String typeName,
			String elementType, String className, String modellClass,
			String linkedID, Reference groupReference)
			throws Exception {

		// Loaded before the new info is appended; inferNextFreeIdentifier loads its own copy, so
		// the new ID is based on the list as stored.
		List<ElementInfo> elementInfos = formatHandler.loadElementInfos();

		Reference reference = new Reference(this.uuid, typeName,
				inferNextFreeIdentifier(), linkedID);

		int groupId = -1;
		// Without an explicit group the element falls back to the group resolved for its type
		// name; if that also yields null, groupId stays -1.
		if (groupReference == null) {
			groupReference = resolveGroupByType(typeName);
		}

		if (groupReference != null) {
			// The group ID is narrowed to int because ElementInfo takes it as an int here.
			groupId = (int) groupReference.getID();
		}

		ElementInfo aInfo = new ElementInfo(this.uuid, reference.getID(),
				typeName, groupId, fileName, "", new HashMap<String, String>(),
				className, modellClass);
		elementInfos.add(aInfo);

		formatHandler.safeInfos(elementInfos);

		Map<String, String> classNames = formatHandler.loadClassNames();
		// The class-name map is only written when the class name is new, so an existing mapping is
		// never overwritten here.
		if (!classNames.containsKey(className)) {
			classNames.put(className, modellClass);
			formatHandler.safeClassNames(classNames);
		}

		Properties props = formatHandler.loadProperties();
		formatHandler.safeProperties(props);
		return reference;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void moveTypeName(String fromTypeName, String toTypeName,
			PrintWriter out) throws IOException, EpiBaseException {
		// Matches are collected first and applied in a second pass, since adding to and removing
		// from elementInfos inside its own for-each loop would throw a
		// ConcurrentModificationException.
		LinkedList<ElementInfo> extractedElementInfos = new LinkedList<ElementInfo>();
		LinkedList<ElementInfo> changedElementInfos = new LinkedList<ElementInfo>();
		List<ElementInfo> elementInfos = formatHandler.loadElementInfos();
		for (ElementInfo info : elementInfos) {
			if (info.hasType(fromTypeName)) {
				out.printf("    change type of \"%s\" with ID %d to \"ServiceInterface\"%n", info.getName(), info.getReference().getID());
				ElementInfo newInfo = new ElementInfo(info);
				newInfo.setTypeName(toTypeName);
				extractedElementInfos.add(info);
				changedElementInfos.add(newInfo);
			}
		}
		
		out.println("  safe changes");
		for (ElementInfo elementInfo : extractedElementInfos) {
			// Both lists were filled in the same order, so each removeFirst returns the changed
			// copy that belongs to the current original.
			ElementInfo newInfo = changedElementInfos.removeFirst();
			ScenarioEntry oldEntry = getEntry(elementInfo.getReference());
			ScenarioEntry newEntry = getEntry(newInfo.getReference());
			// The entry is renamed because getEntry derives its name from the type name, which has
			// just changed; the info list is updated whether or not the rename succeeded.
			boolean done = oldEntry.renameTo(newEntry);
			out.printf("    rename of file %s %s%n", oldEntry.getName(), done?" succeeded":" failed");
			elementInfos.remove(elementInfo);
			elementInfos.add(newInfo);
		}
		this.formatHandler.safeInfos(elementInfos);
	}

	@Override
	public void changeClass(String type, String oldClassName,
			String newClassName, PrintWriter out) throws IOException,
			EpiBaseException {
		// Changes the infos in place and saves the whole list, whether or not any entry matched.
		List<ElementInfo> elementInfos = formatHandler.loadElementInfos();
		for (ElementInfo info : elementInfos) {
			if (info.hasType(type)) {
				if (info.getSimpleClassName().equals(oldClassName)) {
					info.setSimpleClassName(newClassName);
				}
			}
		}
		this.formatHandler.safeInfos(elementInfos);
	}

	@Override
	public void removeElements(String type, String className, PrintWriter out)
			throws Exception {
		// Each removal reloads and resaves the info list through removeScenarioElement, so the
		// cost grows with the number of matches.
		List<ElementInfo<?>> toRemove = getScenarioElementInfo(type, className);
		for (ElementInfo info : toRemove) {
			String message = java.text.MessageFormat.format("    remove {0} \"{1}\" with ID {2,number,integer} from directory", info.getSimpleClassName(), info.getName(), info.getReference().getID());
			out.println(message);
			removeScenarioElement(info.getReference(), out);
		}
	}

	@Override
	public String getScenarioID() {
		return this.uuid;
	}

	/**
	 * The association map entry is deleted only after the migration returns normally; if it
	 * throws, the entry stays.
	 */
	@Override
	public void perform(int targetVersion) throws Exception {
		super.perform(targetVersion);
		// delete the association map after the migration
		this.container.createEntry("association.map").delete();
	}

	@Override
	public void perform(int targetVersion, StreamBasedFileSystemScenario streamScenario) throws Exception {
		super.perform(targetVersion, streamScenario);
		// delete the association map after the migration
		this.container.createEntry("association.map").delete();
	}

	/**
	 * Entries in the given map replace existing mappings with the same class name; others are
	 * kept.
	 */
	@Override
	public void remapClassNames(Map<String, String> classNameMap) throws Exception {
		Map<String, String> classNames = formatHandler.loadClassNames();
		classNames.putAll(classNameMap);
		formatHandler.safeClassNames(classNames);
	}
}
