/*
 * Gives administrators access to the environment settings by passing calls to the registered
 * EnvironmentSettingsService, with a SecurityContext permission check in front of most operations:
 * Reader for queries and exports, Writer for changes and imports. Settings are addressed as
 * "group.name" keys. Exports build an environmentSettingGroups/group/setting XML tree. Imports
 * parse that same shape back into keys, drop keys outside the chosen groups and keys that cannot
 * be modified, and then hand the rest to the service. The parameters from the latest import are
 * kept in an instance field so they can be read later.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingValues;
import emds.epi.decl.server.baseservices.EnvironmentSettingsAdminService;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.environment.data.EnvironmentSetting;
import emds.epi.decl.server.environment.data.EnvironmentSettingGroup;
import emds.epi.decl.server.environment.data.EnvironmentSettings;
import emds.epi.decl.server.event.EventActionRuntime;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;
import emds.util.LocalizedStringRepository;
import emds.webservice.factory.ExportServiceMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Administration Dienst für die Einstellungen der Umgebung.
 * 
 *
 */
public class EnvironmentSettingsAdminServiceImpl implements EnvironmentSettingsAdminService {

	/**
	 * Looked up once when the instance is created; every read and write in this class goes through
	 * this delegate.
	 */
	private EnvironmentSettingsService service = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance(
			"EnvironmentSettingsService", EnvironmentSettingsService.class);
	
	/**
	 * Copy of the parameters passed to the service by the latest readXMLImport; it stays null
	 * until the first import and is replaced as a whole by each later one.
	 */
	private Map<String,String> lastImported = null;
	
	
	/**
	 * Nothing is configured or released here; the only dependency is the delegate obtained at
	 * construction.
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		
	}

	@Override
	public void releaseService() {		
	}

	/**
	 * Groups appear in the order the service reports them, each filled from getValuesForGroup; a
	 * group for which the service returns no values stays empty.
	 */
	@Override
	@ExportServiceMethod(parameterNames="")
	public EnvironmentSettings getAllEnvironmentSettings() throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		EnvironmentSettings result = new EnvironmentSettings();
		for(String groupName: service.getAllGroupNames()) {
			EnvironmentSettingGroup group = new EnvironmentSettingGroup(groupName);
			for(EnvironmentSettingValues envValue: service.getValuesForGroup(groupName)) {
				// The stored full name carries the group prefix, and extractParameterName drops
				// everything up to the first dot, so "mail.host" is shown as "host" inside group
				// "mail".
				EnvironmentSetting settings = new EnvironmentSetting(
						EnvironmentSettingsServiceHelper.extractParameterName(envValue.getFullName()),
						envValue.getConfigValue(),
						envValue.isModifiable(),
						envValue.isRuntimeModifiable(),
						envValue.getType(),
						envValue.isChangedForNextStartup(),
						envValue.getNextStartupValue());
				group.addSetting(settings);
			}
			result.addGroup(group);
		}
		return result;
	}

	/**
	 * These query methods only add the Reader permission check; their results come unchanged from
	 * the service.
	 */
	@Override
	public String getParameterValue(String name) throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		return service.getParameterValue(name);
	}


	@Override
	public List<String> getAllGroupNames() throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		return service.getAllGroupNames();
	}

	@Override
	public Map<String, String> getGroup(String name) throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		return service.getGroup(name);
	}

	@Override
	public List<String> updateParameters(Map<String, String> parameters)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Writer");
		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		UserPrincipal principal = SecurityContext.getCurrentPrincipal();
		String user = principal.getUserName();
		// The event text is the localized description, a space, then the user name of the current
		// principal.
		SystemEvent sys = new SystemEvent(EventType.INFO, EventSource.RUNTIME, EventActionRuntime.ENVIRONMENT_SETTINGS,
				LocalizedStringRepository.get("description.environment_setting_changed")+" "+user, null, null);
		// The event is published before the update is delegated, so it is recorded even if
		// service.updateParameters then throws.
		eventClient.publishEventEnforced(sys);
		return service.updateParameters(parameters);
	}

	@Override
	public boolean isParameterModifiable(String name) throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		return service.isParameterModifiable(name);
	}

	@Override
	public boolean isParameterRuntimeModifiable(String name) throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		return service.isParameterRuntimeModifiable(name);
	}

	@Override
	public String getParameterType(String name) throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		return service.getParameterType(name);
	}
	
	/**
	 * getGroup below repeats the Reader check for every group; groups are written in the given
	 * order, and a repeated group name is written twice.
	 */
	public byte[] writeXMLExport(List<String> groups) throws EpiBaseException{
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("environmentSettingGroups");
			doc.appendChild(rootElement);
			
			for(String groupName: groups) {
				Map<String,String> group = getGroup(groupName);
				Element groupElem = doc.createElement("group");
				groupElem.setAttribute("name", groupName);
				List<String> settingNames = new ArrayList<String>();
				// Settings are sorted by name so the output does not depend on map order, e.g.
				// keys "port" and "host" are written as host, then port.
				settingNames.addAll(group.keySet());
				Collections.sort(settingNames);
				for(String setting: settingNames) {
					Element settingElem = doc.createElement("setting");
					settingElem.setAttribute("name", setting);
					settingElem.setAttribute("value", group.get(setting));
					groupElem.appendChild(settingElem);
				}
				rootElement.appendChild(groupElem);
			}
			
			// A default transformer with indentation switched on serializes the DOM into memory;
			// the bytes are the whole XML document.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(bos);
			transformer.transform(source, result);
			byte[] array = bos.toByteArray();
			return array;		
		} catch(Exception e) {
			// Any exception raised inside the try, including one from getGroup, is wrapped into a
			// TechnicalException.
			throw new TechnicalException(e,true);
		}
	}
	
	public List<String> readXMLImport(InputStream xmlStream, List<String> groups) throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Writer");
		// readXML closes the stream whether or not parsing succeeds.
		Map<String,String> importedParameters = readXML(xmlStream);
		List<String> keys = new ArrayList<String>(importedParameters.keySet());
		// The keys are copied first so that entries can be removed from the map while iterating
		// over them.
		for(String key: keys) {
			// The group is the text before the first dot, e.g. key "mail.host" is kept only if
			// groups contains "mail".
			if (!groups.contains(EnvironmentSettingsServiceHelper.extractGroupName(key))) {
				importedParameters.remove(key);
			}
		}
		
		keys = new ArrayList<String>(importedParameters.keySet());
		// Each key is checked through isParameterModifiable, so the Reader permission is also
		// needed; the keys found are removed and returned to the caller.
		List<String> notModifiables = checkNotModifiables(keys);
		for(String key: notModifiables) {
			importedParameters.remove(key);
		}
		
		//Keep last imported parameters
		lastImported = new HashMap<String, String>();
		// Assigned before the update, so lastImported holds the filtered set even when
		// service.updateParameters fails.
		lastImported.putAll(importedParameters);
		// This calls the service directly, so unlike updateParameters no system event is
		// published, and the list the service returns is discarded.
		service.updateParameters(importedParameters);
		return notModifiables;
	}
	
	/**
	 * Returns, in input order, the keys whose isParameterModifiable result is false.
	 */
	private List<String> checkNotModifiables(List<String> keySet) throws EpiBaseException {
		List<String> result = new ArrayList<String>();
		for(String key: keySet) {
			if (!isParameterModifiable(key)) {
				result.add(key);
			}
		}
		return result;
	}

	private static Map<String,String> readXML(InputStream xmlStream) throws EpiBaseException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			// Keine DTDs zulassen (Schutz vor externen Entitaeten)
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// A HashMap keeps no document order, and a setting repeated within a group keeps its
			// last value.
			Map<String, String> result = new HashMap<String, String>();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(xmlStream);
			doc.getDocumentElement().normalize();
			
			// The root must match the name written by writeXMLExport.
			if(!doc.getDocumentElement().getNodeName().equals("environmentSettingGroups")) {
				throw new TechnicalException("Document has not the right format!", true);
			}
			
			// getElementsByTagName searches the whole document, so group elements at any depth are
			// read.
			NodeList groups = doc.getElementsByTagName("group");
			for(int i=0;i<groups.getLength();i++) {				
				Node group = groups.item(i);
				if(group.getNodeType() != Node.ELEMENT_NODE) {
					throw new TechnicalException("Node has to be an element!", true);
				}
				Element groupElem = (Element) group;
				// DOM getAttribute yields an empty string for a missing attribute, which the
				// isEmpty test rejects.
				String groupName = groupElem.getAttribute("name");
				if(groupName == null || groupName.isEmpty()) {
					throw new TechnicalException("Group is empty", true);
				}				
				
				NodeList settings = groupElem.getElementsByTagName("setting");
				for(int j=0;j<settings.getLength();j++) {
					Node setting = settings.item(j);
					if(setting.getNodeType() != Node.ELEMENT_NODE) {
						throw new TechnicalException("Node has to be an element!", true);
					}
					Element settingElem = (Element) setting;
					String settingName = settingElem.getAttribute("name");
					// A missing value attribute is imported as an empty string.
					String settingValue = settingElem.getAttribute("value");
					if(settingName == null || settingName.isEmpty()) {
						throw new TechnicalException("Setting has no name", true);
					}
					// Builds the flat key, e.g. group "mail" and setting "host" give "mail.host".
					result.put(groupName+"."+settingName, settingValue);
				}
			}
			
			return result;		
		} catch(Exception e) {
			// The TechnicalExceptions thrown above are caught here too and wrapped once more.
			throw new TechnicalException(e,true);
		} finally {
			try {
				// The stream is always closed here, so callers must not reuse it; a failure while
				// closing is ignored.
				xmlStream.close();
			} catch(IOException e1) {
				//Try close!
			}
		}
	}
	
	/**
	 * Returns the stored map itself, not a copy, or null if nothing has been imported yet.
	 */
	public Map<String,String> getLastImportedParameters() {
		return lastImported;
	}
	
	public void writeToFile(List<String> groupsToWrite, String path) throws EpiBaseException {	
		SecurityContext.checkUserPermission("EnvironmentSettings.Reader");
		// The timestamp goes down to milliseconds and gives file names of the form
		// settings<yyyy-MM-dd-HH-mm-ss-SSS>.xml.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		byte[] xml = writeXMLExport(groupsToWrite);		
		FileOutputStream stream = null;
		//Handle path in windows or linux format
		if (path.indexOf("\\")>-1) {
			// A path containing a backslash gets a trailing backslash, otherwise one containing a
			// slash gets a trailing slash; a path with neither, such as "out", becomes a bare
			// prefix, giving outsettings<timestamp>.xml in the working directory.
			if (!path.endsWith("\\")) {
				path = path + "\\";
			}
		} else if (path.indexOf("/")>-1) {
			if (!path.endsWith("/")) {
				path = path + "/";
			}
		}
		try {			
			// FileOutputStream creates the file or truncates an existing one.
			stream = new FileOutputStream(new File(path+"settings"+format.format(new Date())+".xml"));
			stream.write(xml);
		} catch(Exception e) {
			throw new TechnicalException(e, true);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				//Try close!
			}
		}
	}

	/**
	 * Applies the same format checks as readXML but returns only the group names, in document
	 * order and with duplicates; the stream is always closed.
	 */
	@Override
	public List<String> getGroupNamesFromFile(InputStream xmlStream)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("EnvironmentSettings.Writer");
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			// Keine DTDs zulassen (Schutz vor externen Entitaeten)
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			List<String> result = new ArrayList<String>();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(xmlStream);
			doc.getDocumentElement().normalize();
			
			if(!doc.getDocumentElement().getNodeName().equals("environmentSettingGroups")) {
				throw new TechnicalException("Document has not the right format!", true);
			}
			
			NodeList groups = doc.getElementsByTagName("group");
			for(int i=0;i<groups.getLength();i++) {				
				Node group = groups.item(i);
				if(group.getNodeType() != Node.ELEMENT_NODE) {
					throw new TechnicalException("Node has to be an element!", true);
				}
				Element groupElem = (Element) group;
				String groupName = groupElem.getAttribute("name");
				if(groupName == null || groupName.isEmpty()) {
					throw new TechnicalException("Group is empty", true);
				}				
				result.add(groupName);
			}
			
			return result;		
		} catch(Exception e) {
			throw new TechnicalException(e,true);
		} finally {
			try {
				xmlStream.close();
			} catch(IOException e) {
				//Try close!
			}
		}	
	}

}
