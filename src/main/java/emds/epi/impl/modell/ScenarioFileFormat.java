package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ixvarex.versioning.modell.RepositoryStatus;

/**
 * Responsible for reading and writing scenario- and infos-file. <br>
 * 
 */
public class ScenarioFileFormat {
	/**
	 * The name of the local mapping file between class-names and full class-names.
	 */
	public static final String ENTRY_CLASSNAMES_LOCAL = "classnames.local";

	/**
	 * The name of the local entry for element infos.
	 */
	public static final String ENTRY_INFOS_LOCAL = "infos.local";

	/**
	 * The name of the mapping file between class-names and full class-names.
	 */
	public static final String ENTRY_CLASSNAMES = "classnames";

	/**
	 * The name of the entry for element infos.
	 */
	public static final String ENTRY_INFOS = "infos";

	/**
	 * The name of the property defining the character-set.
	 */
	public static final String PROP_CHARSET = "charset";

	/**
	 * The name of the property defining the scenario name.
	 */
	public static final String PROP_NAME = "name";

	/**
	 * The name of the property defining the scenario description.
	 */
	public static final String PROP_DESC = "description";

	/**
	 * The name of the property defining the scenario UUID.
	 */
	public static final String PROP_UUID = "UUID";

	/**
	 * The name of the property defining the scenario version.
	 */
	public static final String PROP_FORMAT_VER = "formatVersion";

	/**
	 * The name of the property defining the scenario type.
	 */
	public static final String PROP_SCENARIO_TYP = "scenarioType";

	/**
	 * The name of the property file entry.
	 */
	public static final String PROP_FILE_NAME = "props";
	/**
	 * The name of the entry denoting the version of orchestra the scenario was created with.
	 */
	public static final String PROP_ORCH_VERSION = "orchestraVersion";

	/**
	 * The character-set the file is encoded with.
	 */
	private Charset charset;

	/**
	 * The scenario-container.
	 */
	private Container container;

	/**
	 * The scenario unique-id.
	 */
	private String uuid;

	/**
	 * Sets the container and creates the default character-set "ISO-8859-1".
	 * 
	 * @param container the container to set
	 */
	public void setContainer(Container container) {
		this.container = container;
		// setContainer leaves uuid unchanged; only initialize reads the charset and the UUID from
		// the properties entry.
		this.charset = Charset.forName("ISO-8859-1");
	}

	/**
	 * Sets container and unique ID. No further initialization takes place. This is a much faster way
	 * to access specific entries of a {@link Container}.
	 * 
	 * @param uuid the UUID to be returned by {@link #getUuid()}.
	 * @param container the new {@link #container}.
	 */
	public void lazyInit(String uuid, Container container) {
		this.container = container;
		this.uuid = uuid;
		// No properties are read, so entries are decoded as ISO-8859-1 even if the scenario
		// declares another charset.
		this.charset = Charset.forName("ISO-8859-1");
	}

	/**
	 * Gets the UUID assigned to this scenario. Note that this value is only set after a call to
	 * {@link #initialize(Container)} or {@link #lazyInit(String, Container)}.
	 * 
	 * @return the UUID the scenario is identified with.
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns a value indicating if a scenario is loaded in this entry (distinguish existing/new entry).
	 * 
	 * @return {@code true} if a scenario is stored.
	 */
	public boolean isScenarioPresent() {
		ScenarioEntry props;

		props = this.container.createEntry(PROP_FILE_NAME);
		// Presence is decided by the properties entry alone; the infos and classnames entries are
		// not checked.
		return props.exists();
	}

	/**
	 * Copies one entry
	 * 
	 * @param fromEntry the entry to be copied from.
	 * @param toEntry the entry to be copied to.
	 * @throws IOException in case of an I/O failure.
	 */
	private void copyScenarioEntry(ScenarioEntry fromEntry, ScenarioEntry toEntry) throws IOException {
		InputStream in;
		OutputStream out;

		in = fromEntry.getInputStream();
		out = toEntry.getOutputStream();
		StreamHelper.copyToStream(in, out);
		in.close();
		out.close();
	}

	/**
	 * Moves the infos and classnames entries to their local counterparts if no local entries exist yet.
	 * 
	 * @throws IOException in case of an I/O failure.
	 */
	public void adjustScenarioForVersioning() throws IOException {
		ScenarioEntry infoLocal;
		ScenarioEntry classLocal;
		ScenarioEntry infoVersion;
		ScenarioEntry classVersion;

		infoLocal = this.container.createEntry(ENTRY_INFOS_LOCAL);
		classLocal = this.container.createEntry(ENTRY_CLASSNAMES_LOCAL);
		infoVersion = this.container.createEntry(ENTRY_INFOS);
		classVersion = this.container.createEntry(ENTRY_CLASSNAMES);

		// A local entry takes precedence, and when both exist the versioned one is left untouched.
		// The copy runs before the delete, so a failed copy throws before the source is removed.
		if (!infoLocal.exists() && infoVersion.exists()) {
			copyScenarioEntry(infoVersion, infoLocal);
			infoVersion.delete();
		}

		if (!classLocal.exists() && classVersion.exists()) {
			copyScenarioEntry(classVersion, classLocal);
			classVersion.delete();
		}
	}

	/**
	 * Initializes content from container.
	 * 
	 * @param container the originating container.
	 * @throws IOException in case of an I/O failure.
	 * @throws ConfigurationException if the scenario file contains an invalid character-set.
	 */
	public void initialize(Container container) throws IOException, ConfigurationException {
		String charSetName;
		Properties properties;

		this.container = container;
		// Migration runs before anything is read, so the versioned infos and classnames entries
		// have already moved to the local names that loadElementInfos and loadClassNames use.
		adjustScenarioForVersioning();

		properties = loadProperties();
		try {
			charSetName = properties.getProperty(PROP_CHARSET);
			// A missing charset property gives null here, and Charset.forName(null) throws
			// IllegalArgumentException, so it is reported as a ConfigurationException just like an
			// unknown name.
			this.charset = Charset.forName(charSetName);
		} catch (Exception e) {
			throw new ConfigurationException(LocalizedStringRepository
					.get("exception.invalid_character_set_in_scenario_file"), e);
		}

		// May be null when the properties carry no UUID.
		this.uuid = properties.getProperty(PROP_UUID);
	}

	/**
	 * Gets the container used to save this file.
	 * 
	 * @return the {@link #container}
	 */
	public Container getContainer() {
		return this.container;
	}

	/**
	 * Loads the properties file from the scenario-file.
	 * 
	 * @return a {@link Properties} instance for the property-file found within the scenario file.
	 * @throws IOException in case of an I/O failure.
	 */
	public Properties loadProperties() throws IOException {
		ScenarioEntry props;
		BufferedInputStream bis;
		Properties result;

		props = this.container.createEntry(PROP_FILE_NAME);
		bis = new BufferedInputStream(props.getInputStream());
		result = new Properties();
		// Properties.load(InputStream) always decodes ISO-8859-1, whatever the charset field
		// holds. This is required because the charset name is itself stored in this entry.
		result.load(bis);
		bis.close();
		return result;
	}

	/**
	 * Loads the element-informations from the given entry.
	 * 
	 * @param name the entry to load data from.
	 * @return a {@link List} with all {@link ElementInfo}s.
	 * @throws IOException in case of an I/O failure.
	 * @throws EpiBaseException In case of a syntax error.
	 */
	public List<ElementInfo> loadElementInfosByName(String name) throws IOException, EpiBaseException {
		Map<String, String> classNames;
		List<ElementInfo> result;
		int linenr;
		BufferedReader fileReader;
		String line;

		// A missing infos entry returns an empty list without reading the classnames entry.
		if (!this.container.createEntry(name).exists()) {
			return new ArrayList<ElementInfo>();
		}

		classNames = loadClassNames();
		result = new ArrayList<ElementInfo>();

		fileReader = openFile(name);
		// skip the header line
		line = fileReader.readLine();
		linenr = 2;

		for (line = fileReader.readLine(); line != null; line = fileReader.readLine()) {
			parseLine(classNames, result, this.uuid, line, linenr++);
		}

		fileReader.close();

		return result;
	}

	/**
	 * Loads the infos-file from the scenario-file.
	 * 
	 * @return a {@link List} with all {@link ElementInfo}s.
	 * @throws IOException in case of an I/O failure.
	 * @throws EpiBaseException In case of a syntax error.
	 */
	public List<ElementInfo> loadElementInfos() throws IOException, EpiBaseException {
		return loadElementInfosByName(ENTRY_INFOS_LOCAL);
	}

	/**
	 * Loads the class-names from the classnames-file from the scenario-file.
	 * 
	 * @return a key-value {@link Map} with class-names mapped on full-class-names. If the classnames file
	 *         doesn't exist an empty {@link HashMap} is returned.
	 * @throws IOException in case of an I/O failure.
	 */
	public Map<String, String> loadClassNames() throws IOException {
		return loadClassNamesByName(ENTRY_CLASSNAMES_LOCAL);
	}

	/**
	 * Loads the class-names from the given scenario entry.
	 * 
	 * @param name the entry to load data from.
	 * @return a key-value {@link Map} with class-names mapped on full-class-names. If the entry doesn't
	 *         exist an empty {@link HashMap} is returned.
	 * @throws IOException in case of an I/O failure.
	 */
	public Map<String, String> loadClassNamesByName(String name) throws IOException {
		Map<String, String> result;
		int idx;
		String simpleName;
		String fullName;
		BufferedReader fileReader;

		result = new HashMap<String, String>();
		if (!this.container.createEntry(name).exists()) {
			return result;
		}

		fileReader = openFile(name);
		for (fullName = fileReader.readLine(); fullName != null; fullName = fileReader.readLine()) {
			// The simple name is the text after the last '.'. With no dot, lastIndexOf gives -1
			// and the whole line is kept. "a.b.Foo" maps "Foo" to "a.b.Foo"; when two lines share
			// a simple name, the later one wins.
			idx = fullName.lastIndexOf('.');
			simpleName = fullName.substring(idx + 1);
			result.put(simpleName, fullName);
		}

		fileReader.close();

		return result;
	}

	/**
	 * Opens the given file from container.
	 * 
	 * @param filename the file to be read.
	 * @return a {@link BufferedReader}, which must be close by the caller.
	 * @throws IOException in case of an I/O failure.
	 */
	private BufferedReader openFile(String filename) throws IOException {
		BufferedReader result;
		ScenarioEntry entry;
		InputStreamReader inputReader;

		entry = this.container.createEntry(filename);
		inputReader = new InputStreamReader(entry.getInputStream(), this.charset);
		result = new BufferedReader(inputReader);

		return result;
	}

	/**
	 * Parses a list of properties
	 * 
	 * @param pos the position indicating the first character to parse.
	 * @return the {@link Map} storing the found properties. If no property is found an empty {@link Map}
	 *         is returned.
	 * @throws SyntaxException in case of a syntax-error.
	 */
	private HashMap<String, String> readProperties(SourcePos pos) throws SyntaxException {
		String name;
		HashMap<String, String> props;
		String value;

		props = new HashMap<String, String>();
		while (!pos.atEnd()) {
			name = pos.readName();
			pos.expect('=', "expected '=' in info properties");
			value = pos.readString('"', "invalid element property");
			props.put(name, value);
			// The ';' after a value is optional. The loop stops only at the end of the line, so
			// trailing text that is not name=value makes the next expect fail.
			if (pos.at(';')) {
				pos.skip1();
			}
		}

		return props;
	}

	/**
	 * Parses a line with the element-info file.
	 * 
	 * @param classNames a {@link Map} with simple class-names mapped on their fully qualified counter-part.
	 * @param result the {@link List} to be filled with the loaded {@link ElementInfo}. It is filled using
	 *          {@link List#add(Object)}.
	 * @param uniqueID the unique scenario-identifier under which the {@link Reference}s are to be created.
	 * @param line the line to be parsed.
	 * @param linenr the line number (only used if an error is reported).
	 * @throws EpiBaseException In case of a syntax error.
	 */
	private void parseLine(Map<String, String> classNames, List<ElementInfo> result, String uniqueID, String line,
			int linenr) throws EpiBaseException {
		final String errorMessage="expected semicolon";
		SourcePos pos;
		long elementId;
		long revisionNumber;
		String typeName;
		String subtype;
		String className;
		String fullClassName;
		long groupId;
		String elementName;
		String elementDescr;
		HashMap<String, String> props;
		ElementInfo info;
		String versioningState;

		// Each data line has the form
		// "id[/revision[/state]];type[/subtype];class;[group];name;refcount[;tail]", where the
		// tail is either one quoted description or name="value" pairs. For example
		// "42/3;Flow;Foo;;Main;0" gives id 42, revision 3, state UNVERSIONED, no subtype, group -1
		// and no description or properties.
		pos = new SourcePos(line, linenr);

		elementId = pos.readLong();
		
		// Lines without a revision part load as revision 1; writeLine always writes one.
		revisionNumber = 1;
		if (pos.at('/')) {
			pos.skip1();
			revisionNumber = pos.readLong();
		}
		
		versioningState = null;
		// The state is only recognised after a revision, because this second '/' is checked only
		// after the first one was consumed.
		if (pos.at('/')){
			pos.skip1();
			versioningState = pos.readName();
		}
		
		pos.expect(';', errorMessage);

		typeName = pos.readName();
		
		subtype = null;
		if (pos.at('/')){
			pos.skip1();
			subtype = pos.readName();
		}
		pos.expect(';', errorMessage);
		
		className = pos.readUntil(';');
		
		pos.expect(';', errorMessage);

		// An empty group field loads as -1, matching writeLine, which leaves the field empty for
		// -1.
		groupId = -1;
		if (pos.atNumber()) {
			groupId = pos.readLong();
		}
		
		pos.expect(';', errorMessage);

		elementName = pos.readUntil(';');

		pos.expect(';', errorMessage);

		// The count is parsed and discarded. writeLine always writes 0, but the field must still
		// be a valid integer.
		pos.readInt(); // read deprecated reference-count
		elementDescr = null;
		props = null;
		// After the count, a '"' selects the single-description tail and anything else is read as
		// properties, so one line never fills both the description and the properties.
		if (pos.at(';')) {
			pos.skip1();

			if (pos.at('"')) {
				elementDescr = pos.readString('"', "invalid element description");
			} else {
				props = readProperties(pos);
			}
		}

		// Null when the simple name is missing from the classnames entry; the info is still
		// created with it.
		fullClassName = classNames.get(className);
		info = new ElementInfo<ScenarioElement>(uniqueID, elementId, typeName, groupId, elementName, elementDescr,
				props, className, fullClassName);
		if (subtype != null){
			info.setSubType(subtype);
		}
		info.setRevisionNumber(revisionNumber);
		// A missing state and the literal text "null" both map to UNVERSIONED. Any other text must
		// match an enum constant name exactly, otherwise valueOf throws IllegalArgumentException,
		// which is not an EpiBaseException.
		if (versioningState!=null && !versioningState.equals("null")) {
			info.setVersioningState(RepositoryStatus.RepositoryState.valueOf(versioningState));
		}else{
			info.setVersioningState(RepositoryStatus.RepositoryState.UNVERSIONED);
		}
		
		result.add(info);
	}

	/**
	 * Stores properties into scenario file. If the original properties in the scenario strongly differ from
	 * the input none of its content is preserved as this method creates a complete new one.
	 * 
	 * @param properties the properties to be stored.
	 * @throws EpiBaseException in case of an I/O failure.
	 */
	public void safeProperties(Properties properties) throws EpiBaseException {
		ScenarioEntry propertiesFile;
		OutputStream outputStream;
		BufferedOutputStream props;

		propertiesFile = this.container.createEntry(PROP_FILE_NAME);
		try {
			outputStream = propertiesFile.getOutputStream();
			props = new BufferedOutputStream(outputStream);
			// Properties.store flushes its writer before returning, so closing the underlying
			// stream afterwards still writes all of the data.
			properties.store(props, "scenario properties");
			outputStream.close();
		} catch (IOException ioe) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.cannot_write_scenario_properties"), ioe,
					true);
		}
	}

	/**
	 * Writes elements infos into scenario file. Properties have only the fraction
	 * {@link ElementInfo#getProperties()}. If the original properties strongly differ from the input, none of
	 * its content is preserved as this new ones are created on the fly.
	 * 
	 * @param infos the elements to be stored.
	 * @throws IOException in case of an I/O failure.
	 */
	public void safeInfos(Collection<ElementInfo> infos) throws IOException {
		ScenarioEntry elementsFile;
		OutputStream fileOutput;
		OutputStreamWriter outputWriter;
		BufferedWriter bufferedWriter;
		PrintWriter output;

		elementsFile = this.container.createEntry(ENTRY_INFOS_LOCAL);
		fileOutput = elementsFile.getOutputStream();
		outputWriter = new OutputStreamWriter(fileOutput, this.charset);
		bufferedWriter = new BufferedWriter(outputWriter);
		output = new PrintWriter(bufferedWriter);

		// This header describes the columns written by writeLine; loadElementInfosByName skips it
		// without parsing it.
		output.println("ID/revision/VersioningState;Typename/Subtype;Classname;GroupID;Name;Refcount[;\"<description>\"]");
		for (ElementInfo info : infos) {
			// Infos that were never stored are left out of the entry and keep their changed flag.
			if (info.isStored()) {
				writeLine(output, info);
			}
		}

		output.close();
		// PrintWriter swallows IOExceptions, so checkError after close is the only way to see a
		// failed write. The changed flags below are cleared only when this check passes, so a
		// failed save leaves them set.
		if (output.checkError()) {
			throw new IOException("cannot write " + ENTRY_INFOS_LOCAL);
		}
		for (ElementInfo info : infos) {
			if (info.isStored()) {
				info.setChanged(false);
			}
		}
	}

	/**
	 * Writes class-names to scenario file.
	 * 
	 * @param fullClassNames a key-value {@link Map} with simple class-names mapped on their fully qualified
	 *          counterpart.
	 * @throws IOException in case of an I/O failure.
	 */
	public void safeClassNames(Map<String, String> fullClassNames) throws IOException {
		ScenarioEntry classnamesFile;
		OutputStream fileOutput;
		OutputStreamWriter outputWriter;
		BufferedWriter bufferedWriter;

		classnamesFile = this.container.createEntry(ENTRY_CLASSNAMES_LOCAL);
		fileOutput = classnamesFile.getOutputStream();
		outputWriter = new OutputStreamWriter(fileOutput, this.charset);
		bufferedWriter = new BufferedWriter(outputWriter);

		// Only the values are written. loadClassNamesByName rebuilds the keys from the text after
		// the last '.', so a key that differs from that suffix does not survive a round trip.
		for (String fullName : fullClassNames.values()) {
			bufferedWriter.write(fullName);
			bufferedWriter.newLine();
		}

		bufferedWriter.close();
	}

	/**
	 * Writes quoted string into output.
	 * 
	 * @param output the output to be written to
	 * @param value the string value to be written.
	 */
	private static void writeString(PrintWriter output, String value) {
		String content;

		output.print('\"');
		content = value;
		// Backslashes are doubled first; doing it later would also double the backslashes added by
		// the other escapes. For example a"b is written as "a\"b".
		content = content.replace("\\", "\\\\");
		content = content.replace("\"", "\\\"");
		content = content.replace("\n", "\\n");
		content = content.replace("\r", "\\r");
		content = content.replace("\t", "\\t");

		output.print(content);
		output.print('\"');
	}

	/**
	 * Writes properties into output.
	 * 
	 * @param output the output to be written to
	 * @param info the element-info to be written.
	 */
	private static void writeProperties(PrintWriter output, ElementInfo info) {
		Map<String, String> properties;
		String elementDescription;
		boolean hasDescription;

		properties = info.getProperties();
		elementDescription = info.getElementDescr();
		// An empty description counts as absent, so it is neither written nor kept as a "desc"
		// property.
		hasDescription = elementDescription != null && elementDescription.length() > 0;

		// beware of the distinction between null and empty properties.
		if (properties != null) {
			// here the properties are not null, desc is maybe needed
			if (hasDescription) {
				properties.put("desc", elementDescription);
			} else {
				properties.remove("desc");
			}

			// write the including properties
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				String key;
				String val;

				key = entry.getKey();
				val = entry.getValue();
				// Entries with null or empty values are skipped. If nothing is written, the line
				// has no tail and reloads with null properties, so an empty map comes back as
				// null.
				if (val != null && val.length() != 0) {
					// Each pair is preceded by ';'. parseLine skips the first one, and
					// readProperties skips the ones that follow.
					output.write(';');
					output.write(key);
					output.write('=');
					writeString(output, val);
				}
			}
		}
		// if there are no properties then we need to cope with description
		else if (hasDescription) {
			output.write(';');
			writeString(output, elementDescription);
		}
	}

	/**
	 * Writes an elements ID and properties into scenario file.
	 * 
	 * @param output the output-file to write the element to.
	 * @param info the information to be written.
	 */
	private void writeLine(PrintWriter output, ElementInfo info) {
		Reference ref;

		ref = info.getReference();
		output.print(ref.getID());
		output.print('/');
		output.print(info.getRevisionNumber());
		// The state is written after the revision, which is always present, in the order parseLine
		// expects.
		if(info.getVersioningState()!=null){
			output.print('/');
			output.print(info.getVersioningState());
		}
		output.print(';');
		output.print(ref.getTypeName());
		if (info.getSubtype()!=null){
			output.print('/');
			output.print(info.getSubtype());
		}
		output.print(';');
		output.print(info.getSimpleClassName());
		output.print(';');
		// -1 is written as an empty field, which parseLine reads back as -1.
		if (info.getGroupId() != -1) {
			output.print(info.getGroupId());
		}
		output.print(';');
		output.print(info.getName());
		output.print(';');
		// write deprecated reference-count nr
		output.print('0');

		writeProperties(output, info);

		output.println();
	}
}
