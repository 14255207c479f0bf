/*
 * Finds the XMLSchema a namespace and schema location refer to among the schemas a
 * ProcessScenarioReader supplies. A location starting with "orch:" is read as a direct scenario
 * reference. Otherwise every scenario schema is sorted by target namespace into exact matches and
 * chameleons, which have no namespace, and the candidates are narrowed down by comparing
 * normalized location names. getInputStream serves the resolved schema's bytes as a stream. The
 * static normalization helpers are also used by ParsedSchema to key the schemas it has
 * incorporated.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.XMLSchema;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves schema dependencies within a scenario.
 *
 */
public class ScenarioSchemaResolver extends AbstractSchemaResolver {
	private ProcessScenarioReader scenarioReader;
	
	public ScenarioSchemaResolver(ProcessScenarioReader scenarioReader) {
		super();
		this.scenarioReader = scenarioReader;
	}

	/**
	 * baseURI is not used; a ConfigurationException is rethrown as an IOException carrying only
	 * its message.
	 */
	@Override
	protected InputStream getInputStream(String namespaceURI, String schemaLocation, String baseURI) throws IOException {
		try {
			XMLSchema schema = resolveSchema(namespaceURI, schemaLocation);
			byte[] content = schema.getContentBytes();
			return new ByteArrayInputStream(content);		
		} catch (ConfigurationException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * The "targetNamespace" property is tried first so the schema need not be loaded; otherwise
	 * the schema is loaded, and its namespace may still be null.
	 */
	private String getTargetNamespace(ScenarioElementInfo<XMLSchema> info) {
		String targetNamespace = info.getProperty("targetNamespace");
		if(targetNamespace != null)
			return targetNamespace;
		XMLSchema schema = scenarioReader.load(info.getReference());
		return schema.getTargetNamespace();
	}
	
	/**
	 * baseURL plays no part in resolution.
	 */
	@Override
	public XMLSchema resolveSchema(URL baseURL, String namespaceURI, String schemaLocation) throws ConfigurationException {
		return resolveSchema(namespaceURI, schemaLocation);
	}
	
	/**
	 * Strips the five-character "orch:" prefix and loads the reference directly; a missing schema
	 * fails, and the result is passed to checkNamespace with the requested namespace.
	 */
	public XMLSchema resolveSchema(String namespaceURI, String schemaLocation) throws ConfigurationException {
		if(schemaLocation != null && schemaLocation.startsWith("orch:")) {
			String location = schemaLocation.substring(5);
			Reference<XMLSchema> foundRef = ReferenceConverter.unmarshal(location);
			XMLSchema result = scenarioReader.load(foundRef);
			if(result == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.could_not_load_xml_schema_with_namespace_{0}",
						new Object[] { namespaceURI }));
			}

			checkNamespace(result, namespaceURI);
			return result;
		}
		// A null or "" target namespace makes a schema a chameleon; schemas equal to namespaceURI
		// are matches; all others are ignored.
		List<ScenarioElementInfo<XMLSchema>> matchingInfos = new ArrayList<ScenarioElementInfo<XMLSchema>>(4);
		List<ScenarioElementInfo<XMLSchema>> chameleons = new ArrayList<ScenarioElementInfo<XMLSchema>>(4);
		List<ScenarioElementInfo<XMLSchema>> infos = scenarioReader.getInfos(XMLSchema.class);
		for(ScenarioElementInfo<XMLSchema> info : infos) {
			String targetNamespace = getTargetNamespace(info);
			if(targetNamespace == null) {
				chameleons.add(info);
			}
			else if(targetNamespace.equals(namespaceURI)) {
				matchingInfos.add(info);
			}
			else if(targetNamespace.equals("")) { // No target namespace = chameleon
				chameleons.add(info);
			}
		}
		
		// Without a namespace, resolving goes on via the schema location
		if(matchingInfos.isEmpty() && chameleons.isEmpty() && namespaceURI != null && namespaceURI.length() > 0) {
			// Reached only for a non-empty namespace with no candidates at all; an empty or null
			// namespace goes on to resolve by location.
			throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_resolve_namespace_{0}", 
					new Object[] { namespaceURI }));
		}
		
		// If there is exactly one matching info, we SUGGEST that this is the correct schema.
		// But we still have to check the schemaLocation to detect any inconsistencies in the schema structure.
		if(matchingInfos.size() == 1) {
			ScenarioElementInfo<XMLSchema> info = matchingInfos.get(0);
			XMLSchema result = scenarioReader.load(info.getReference());
			if(schemaLocation == null) {
				return result;
			}
			String locationName = getNameFromLocation(schemaLocation);
			String name = getNameFromLocation(info.getName());
			if(name.equals(locationName)) { // This is OK.
				return result;
			}
			else if(chameleons.isEmpty()) {
				String errorMsg = LocalizedStringRepository.get("exception.couldn't_find_schema_{0}_with_namespace_{1}",
						new Object[] { schemaLocation, namespaceURI });
				throw new ConfigurationException(errorMsg);
			}
			// 	If there are chameleon schemas, this might work with a chameleon.
		}
		// Without a location, several matches, or none but chameleons, cannot be told apart.
		if(schemaLocation == null) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.namespace_{0}_is_not_unique!",
				new Object[] { namespaceURI }));
		}
		
		// Now we'll have to resolve ambiguities using the schema location

		for(ScenarioElementInfo<XMLSchema> info : matchingInfos) {
			if(info.getName().equals(schemaLocation)) {
				return scenarioReader.load(info.getReference());
			}
		}
		// Then normalized names, with namespace matches tried before chameleons, so a match wins
		// over a chameleon of the same name.
		String locationName = normalizeLocation(schemaLocation);
		
		// Compare normalized locations: lowercase, without extension ".xsd"
		for(ScenarioElementInfo<XMLSchema> info : matchingInfos) {
			String name = normalizeLocation(info.getName());
			if(name.equals(locationName)) {
				return scenarioReader.load(info.getReference());
			}
		}
		
		for(ScenarioElementInfo<XMLSchema> info : chameleons) {
			String name = normalizeLocation(info.getName());
			if(name.equals(locationName)) {
				return scenarioReader.load(info.getReference());
			}
		}
		
		// The namespace is appended only when it is non-empty.
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append("Couldn't find schema ");
		errorMsg.append(schemaLocation);
		if(namespaceURI != null && namespaceURI.length() > 0) {
			errorMsg.append(" with namespace ");
			errorMsg.append(namespaceURI);
		}
		
		throw new ConfigurationException(errorMsg.toString());
	}
	
	public static String normalizeLocation(String location) {
		location = normalizePath(location);
		if(location.startsWith("http:")) {
			return location;
		}
		return getFileName(location);
	}
	
	/**
	 * Unlike normalizeLocation, this always strips the path, including for "http:" locations.
	 */
	public static String getNameFromLocation(String location) {
		location = normalizePath(location);
		return getFileName(location);
	}
	
	/**
	 * Lowercasing first means ".XSD" is stripped as well.
	 */
	private static String normalizePath(String location) {
		location = location.toLowerCase();
		int len = location.length();
		if(location.endsWith(".xsd")) {
			len -= 4;
			location = location.substring(0, len);
		}
		return location;
	}
	
	private static String getFileName(String location) {
		int len = location.length();
		// Strip leading path
		for(int idx = len - 1; idx >= 0; idx--) {
			// Cuts at the last '/' or '\', so "a\b/c" gives "c"; a location without either
			// separator is returned unchanged.
			char c = location.charAt(idx);
			if(c == '/' || c == '\\') {
				location = location.substring(idx + 1, len);
				break;
			}
		}
		return location;			
	}
}
