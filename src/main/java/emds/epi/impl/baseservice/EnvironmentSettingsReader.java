package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.EnvironmentSettingValues;
import emds.epi.decl.server.baseservices.RuntimePluginService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.util.Description;
import emds.epi.impl.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Diese Klasse liest die Umgebungseinstellungen aus einer XML Datei.
 * 
 *
 */
public class EnvironmentSettingsReader  {
	
	/** Liste aller Elemente */
	private List<EnvironmentSettingValues> parameterList = new ArrayList<EnvironmentSettingValues>();
	
	/** Zuordnung von Gruppen zu ihren Elementen */
	private Map<String, List<EnvironmentSettingValues>> parameterElements = new HashMap<String, List<EnvironmentSettingValues>>();
	
	/** Umgebungseinstellungen sind standardmaessig zur Laufzeit managebar */
	private boolean defaultRuntimeModifiable;
	
	/** Umgebungseinstellungen sind standardmaessig modifizierbar */
	private boolean defaultModifiable;

	/**
	 * Ctor
	 * @param defaultRuntimeModifiable ist die Umgebung standardmaessig zur Laufzeit aenderbar?
	 * @param defaultModifiable ist die Umgebung standardmaessig modifizierbar?
	 */
	public EnvironmentSettingsReader(boolean defaultRuntimeModifiable, boolean defaultModifiable) {
		this.defaultRuntimeModifiable = defaultRuntimeModifiable;
		this.defaultModifiable = defaultModifiable;
	}
	
	
	/**
	 * Liest die Konfigurationsdatei aus dem Classpath ein.
	 * 
	 * @param ressourceName
	 *            der Name der Konfig Datei im Classpath
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws ConfigurationException
	 */
	public void initialize(String ressourceName)
			throws SAXException, IOException, ParserConfigurationException, ConfigurationException {
		// If the resource is not on the classpath the stream is null and nothing is read. The
		// stream is not closed here.
		initialize(EnvironmentSettingsReader.class.getClassLoader().getResourceAsStream(ressourceName));
	}

	/**
	 * Liest die Konfigurationsdatei aus dem Stream ein.
	 * 
	 * @param input
	 *            der Input Stream der Konfigurationsdatei. Kann <b>null</b> sein,
	 *            dann wird er ignoriert.
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws ConfigurationException 
	 */
	public void initialize(InputStream input)
			throws SAXException, IOException, ParserConfigurationException, ConfigurationException {
		// Entries accumulate across calls. Reading a group name again replaces its list in
		// parameterElements but keeps the earlier entries in parameterList.
		if (input == null)
			return;
		RuntimePluginService runtimePluginService = (RuntimePluginService) ServiceRegistry.getServiceInstance("RuntimePluginService", RuntimePluginService.class);
		
		Document parameterDocument = XMLHelper.getDocumentBuilder().parse(input);
		Element group = XMLHelper.getFirstChildElement(parameterDocument.getDocumentElement(), "group");
		while (group != null) {
			boolean mustProcess = true;
			// A group without enabled is processed. Any other value than true, in any case, skips
			// the group with all its parameters.
			if (group.hasAttribute("enabled")) {
				String enabled = group.getAttribute("enabled");
				if (!enabled.equalsIgnoreCase("true")) {
					mustProcess = false;
				}
			}
			if (mustProcess) {
				Element parameter = XMLHelper.getFirstChildElement(group, "parameter");
				String groupName = group.getAttribute("name");
				String groupMode = group.getAttribute("updateMode");
				boolean runtimeModifable = defaultRuntimeModifiable;
				// Any non-empty updateMode other than RUNTIME turns runtime changes off. An empty
				// or absent one keeps the default.
				if (groupMode != null && groupMode.length() > 0) {
					if (groupMode.equalsIgnoreCase("RUNTIME")) {
						runtimeModifable = true;
					} else {
						runtimeModifable = false;
					}
				}
				// Descriptions are only registered when the plugin service is available.
				if (runtimePluginService != null)
					runtimePluginService.registerDescription("environmentSettings.group_" + groupName, readDescription(group));
				
				parameterElements.put(groupName, new ArrayList<EnvironmentSettingValues>());
				
				while (parameter != null) {
					// The full name has the form group.parameter, which the helper methods split
					// at the first dot.
					String paramName = groupName + "." + parameter.getAttribute("name");
					String value = parameter.getAttribute("value");
					String type = parameter.getAttribute("type");
					boolean modifiableParam = defaultModifiable;
					boolean runtimeModParam = runtimeModifable;
					// Wenn kein Typ angegeben ist dann einen bestimmen!
					if(type == null || type.length() == 0) {
						// The type is inferred from the value, e.g. 08:30 gives TIME.
						type = EnvironmentSettingsServiceHelper.analyseValueType(value);
					} else if (type.equalsIgnoreCase("FIXED")) {
						modifiableParam=false;
						runtimeModParam=false;
					}
					if (runtimePluginService != null)
						runtimePluginService.registerDescription("environmentSettings." + paramName, readDescription(parameter));
					
					EnvironmentSettingValues envValue = new EnvironmentSettingValues(paramName, value, modifiableParam, runtimeModParam, type);
					parameterElements.get(groupName).add(envValue);
					parameterList.add(envValue);
					
					parameter = XMLHelper.getNextSiblingElement(parameter, "parameter");
				}
			}
			group = XMLHelper.getNextSiblingElement(group, "group");
		}
	}
	
	/**
	 * Beschreibung einlesen und zurueck geben
	 * @param parent Parent Element (group oder parameter)
	 * @return die Beschreibung oder <code>null</code> wenn nicht gefunden
	 */
	private Description readDescription(Element parent) {
		// Returns one Description holding an entry per description child, keyed by its lang
		// attribute.
		Element description = XMLHelper.getFirstChildElement(parent, "description");
		if (description == null)
			return null;

		Description desc = new Description();
		while (description != null) {
			desc.addDescription(description.getAttribute("lang"), XMLHelper.getTextContent(description));
			description = XMLHelper.getNextSiblingElement(description, "description");
		}
		return desc;
	}
	
	/**
	 * @return alle einglesenen Eintraege
	 */
	public List<EnvironmentSettingValues> getAllEntries() {
		return parameterList;
	}

}
