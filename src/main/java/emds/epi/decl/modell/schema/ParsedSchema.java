/*
 * Holds the definitions parsed from one XML schema, which it inherits as a DefinitionSet, together
 * with its namespace settings, its imports keyed by namespace and its inclusions. Included schemas
 * are merged in through importIncludedMembers, which records each normalized location in a set so
 * that the same location is merged only once. Type redefinitions from an inclusion go into a
 * separate DefinitionSet. lookupSimpleType and lookupComplexTypeDef consult that set first, while
 * getSimpleType and getTypeDef bypass it. serialize writes the schema header, the inclusions, the
 * imports, the own definitions and the closing tag, in that order.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.XMLSchema;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Contains the result of the parsing process.
 * 
 * Type definitions taken over from <xs:redefine> elements take precedence over
 * the schema's own type definitions on lookup.
 *
 */
public class ParsedSchema extends DefinitionSet {
	/**
	 * The schema this was parsed from; null when the name/namespace constructor was used.
	 */
	private final XMLSchema xmlSchema;
	private final String schemaName;
	private final String targetNamespace;
	private String elementFormDefault;
	private String attributeFormDefault;
	/**
	 * Namespace URI mapped to its schema locations, in the order they were added.
	 */
	private final Map<String, List<String>> importedSchemas;
	private final List<Inclusion> includedSchemas;
	private String defaultNamespaceURI = "";
	/**
	 * Normalized locations (see ScenarioSchemaResolver.normalizeLocation) whose members have
	 * already been merged into this set.
	 */
	private final Set<String> incorporated;
	/**
	 * Created on the first non-null redefinition set; while it stays null, lookups go straight to
	 * the own definitions.
	 */
	private DefinitionSet redefinitions;
	
	public boolean hasIncorporated(String locationName) {
		return incorporated.contains(locationName);
	}

	/**
	 * Copies every simple and complex type of redef into the redefinitions set, so they shadow the
	 * own types of the same name on lookup.
	 */
	private void importRedefinitions(DefinitionSet redef) throws ConfigurationException {
		if(redef == null)
			return;
		
		if(redefinitions == null)
			redefinitions = new DefinitionSet();
		
		for(String typeName : redef.getSimpleTypeNames()) {
			TypeDefinition simpleTypeDef = redef.lookupSimpleType(typeName);
			redefinitions.addSimpleTypeDef(typeName, simpleTypeDef);
		}
		for(String typeName : redef.getComplexTypeNames()) {
			TypeDefinition complexTypeDef = redef.lookupComplexTypeDef(typeName);
			redefinitions.addComplexTypeDef(typeName, complexTypeDef);
		}
	}
	
	/**
	 * The location is normalized before the duplicate check, so "Types/Common.XSD" and
	 * "common.xsd" both become "common" and count as one inclusion. Members are merged first, then
	 * the redefinitions of the inclusion, then the included schema's imports are copied with
	 * putAll, which replaces this schema's location list for any namespace both schemas import. A
	 * location already incorporated skips all three steps.
	 */
	public void importIncludedMembers(ParsedSchema included, Inclusion inclusion) throws ConfigurationException {
		String schemaLocation = inclusion.getSchemaLocation();
		String locationName = ScenarioSchemaResolver.normalizeLocation(schemaLocation);
		
		if(hasIncorporated(locationName)) {
			return;
		}
		
		importIncludedMembers(locationName, included);
		
		importRedefinitions(inclusion.getRedefinitions());
		
		// Take over the imports of the included schema
		importedSchemas.putAll(included.importedSchemas);
	}
	
	
	/**
	 * The included schema must share this schema's target namespace or have none, null or "", in
	 * which case its definitions are taken over into this namespace. A missing simple type,
	 * complex type or attribute group definition aborts with a ConfigurationException. Element,
	 * attribute and element group definitions are copied without a null check.
	 */
	public void importIncludedMembers(String locationName, ParsedSchema included) throws ConfigurationException {
		
		String includedNamespace = included.getTargetNamespace();
		if(!targetNamespace.equals(includedNamespace) && includedNamespace != null && (! includedNamespace.equals(""))) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.namespace_of_included_schema_is_{0}_but_must_be_{1}",
					new Object[] { includedNamespace, targetNamespace }));
		}
		
		for(String simpleTypeName : included.getSimpleTypeNames()) {
			TypeDefinition simpleTypeDef = included.lookupSimpleType(simpleTypeName);
			if(simpleTypeDef == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_simple_type_definition_{0}",
					new Object[] { simpleTypeName }));
			}
			addSimpleTypeDef(simpleTypeName, simpleTypeDef);
		}
		for(String complexTypeName : included.getComplexTypeNames()) {
			TypeDefinition complexTypeDef = included.lookupComplexTypeDef(complexTypeName);
			if(complexTypeDef == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_complex_type_definition_{0}",
					new Object[] { complexTypeName }));
			}
			addComplexTypeDef(complexTypeName, complexTypeDef);
		}
		for(String elementDefName : included.getElementDefNames()) {
			ElementDef elementDef = included.lookupElementDef(elementDefName);
			addElementDef(elementDefName, elementDef);
		}
		for(String attrName : included.getAttributeDefNames()) {
			AttributeDef attributeDef = included.lookupAttributeDef(attrName);
			addAttributeDef(attrName, attributeDef);	
		}
		for(String groupName : included.getAttributeGroupNames()) {
			AttributeGroupDef attributeGroupDef = included.lookupAttributeGroup(groupName);
			if(attributeGroupDef == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_attribute_group_{0}",
					new Object[] { groupName }));
			}
			addAttributeGroup(groupName, attributeGroupDef);
		}
		for(String groupName : included.getElementGroupNames()) {
			ElementGroupDef elementGroupDef = included.lookupElementGroup(groupName);
			addElementGroup(groupName, elementGroupDef);
		}
		// Recorded only after every member is copied, so if an exception is thrown the location
		// stays unrecorded and a later call merges it again.
		incorporated.add(locationName);
	}
	
	private ParsedSchema(XMLSchema xmlSchema, String schemaName, String targetNamespace) {
		super();
		this.xmlSchema = xmlSchema;
		this.schemaName = schemaName;
		this.targetNamespace = targetNamespace;
		this.importedSchemas = new HashMap<String, List<String>>();
		this.includedSchemas = new ArrayList<Inclusion>(4);
		this.incorporated = new HashSet<String>();
	}
	
	public ParsedSchema(XMLSchema xmlSchema) {
		// Name and target namespace are read from the given schema.
		this(xmlSchema, xmlSchema.getName(), xmlSchema.getTargetNamespace());
	}
	
	public ParsedSchema(String schemaName, String targetNamespace) {
		this(null, schemaName, targetNamespace);
	}
	
	public XMLSchema getXMLSchema() {
		return xmlSchema;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}
	
	@Override
	public String toString() {
		// For example, name "orders" and namespace "urn:o" give "Parsed Schema orders (target
		// namespace = urn:o)"; a null or empty namespace leaves off the parenthesis.
		String result = "Parsed Schema " + schemaName;
		if(targetNamespace != null && ! targetNamespace.equals(""))
			return result + " (target namespace = " + targetNamespace + ')';
		return result;
	}
	
	public void setElementFormDefault(String elementFormDefault) {
		this.elementFormDefault = elementFormDefault;
	}
	
	public String getElementFormDefault() {
		return elementFormDefault;
	}
	
	public String getAttributeFormDefault() {
		return attributeFormDefault;
	}
	
	public void setAttributeFormDefault(String attributeFormDefault) {
		this.attributeFormDefault = attributeFormDefault;
	}
	
	public void setDefaultNamespaceURI(String uri) {
		defaultNamespaceURI = uri;
	}
	
	/**
	 * Returns the default name space of this XML schema. This is an empty string,
	 * if no default name space was set.
	 */
	public String getDefaultNamespace() {
		return defaultNamespaceURI;
	}
	
	/**
	 * Adds the specified schema location URI for the specified target name space.
	 * 
	 * @param namespaceURI
	 * @param schemaLocation
	 */
	public void addImportedSchema(String namespaceURI, String schemaLocation) {
		// Duplicate locations are not filtered out: adding the same pair twice stores it twice,
		// and serialize then writes it twice.
		List<String> locations = importedSchemas.get(namespaceURI);
		if(locations == null) {
			locations = new ArrayList<String>(4);
			importedSchemas.put(namespaceURI, locations);
		}
		locations.add(schemaLocation);
	}
	
	/**
	 * Returns the live map, so changes made by the caller change this schema's imports.
	 */
	public Map<String, List<String>> getImports() {
		return importedSchemas;
	}

	public void addIncludedSchema(Inclusion schemaLocation) {
		includedSchemas.add(schemaLocation);
	}
	
	public List<Inclusion> getInclusions() {
		return includedSchemas;
	}
	
	/**
	 * Null when nothing was ever added for the namespace.
	 */
	public List<String> lookupSchemaLocations(String namespaceURI) {
		return importedSchemas.get(namespaceURI);
	}
	
	/**
	 * Returns the simple type with the specified name, ignoring redefinitions.
	 * 
	 * @param typeName
	 * @return
	 */
	public final TypeDefinition getSimpleType(String typeName) {
		// Bypasses the override below, so a redefinition of the name is not seen.
		return super.lookupSimpleType(typeName);
	}
	
	@Override
	public TypeDefinition lookupSimpleType(String typeName) {
		// A redefinition of the name wins over the schema's own definition.
		if(redefinitions != null) {
			TypeDefinition typeDef = redefinitions.lookupSimpleType(typeName);
			if(typeDef != null)
				return typeDef;
		}
		return super.lookupSimpleType(typeName);
	}
	
	@Override
	public TypeDefinition lookupComplexTypeDef(String typeName) {
		if(redefinitions != null) {
			TypeDefinition typeDef = redefinitions.lookupComplexTypeDef(typeName);
			if(typeDef != null)
				return typeDef;
		}
		return super.lookupComplexTypeDef(typeName);
	}
	
	/**
	 * Retrieves a type definition (no matter if simple or complex) by name,
	 * ignoring redefinitions.
	 * 
	 * Complex type definitions will be looked up first.
	 * 
	 * @param typeName
	 * @return
	 * @throws ConfigurationException 
	 */
	public final TypeDefinition getTypeDef(String typeName) throws ConfigurationException {
		// Complex types are tried before simple types, both in the own definitions only; unlike
		// the lookup methods it throws instead of returning null.
		TypeDefinition result = super.lookupComplexTypeDef(typeName);
		if(result == null) {
			result = super.lookupSimpleType(typeName);
			
		}
		if(result == null) {
			String msg = LocalizedStringRepository.get("exception.schema_{0}_doesn't_contain_type_{1}",
					new Object[] { schemaName, typeName });
			throw new ConfigurationException(msg);
		}
		return result;
	}
	
	/**
	 * Uses the overridden lookups, so the search order is redefined complex, own complex,
	 * redefined simple, own simple; a simple redefinition therefore does not hide an own complex
	 * type of the same name.
	 */
	public final TypeDefinition lookupTypeDef(String typeName) throws ConfigurationException {
		TypeDefinition result = lookupComplexTypeDef(typeName);
		if(result == null) {
			result = lookupSimpleType(typeName);
			
		}
		if(result == null) {
			String msg = LocalizedStringRepository.get("exception.schema_{0}_doesn't_contain_type_{1}",
					new Object[] { schemaName, typeName });
			throw new ConfigurationException(msg);
		}
		return result;
	}
	
	/**
	 * Serialize this parsed schema.
	 * 
	 * 
	 * @param declaredEncoding
	 * The encoding that is declared in the <code>&lt;xml&gt;</code> header, typically
	 * <code>UTF-8</code>.
	 * 
	 * @param serializer
	 * The serializer that writes the resulting schema.
	 * @throws ConfigurationException 
	 */
	public void serialize(String declaredEncoding, SchemaSerializer serializer) throws ConfigurationException, IOException, XMLStreamException {

		// The header carries the target namespace and both form defaults, which may still be null
		// if never set.
		serializer.startXMLSchema(declaredEncoding, targetNamespace, elementFormDefault, attributeFormDefault);

		for(Inclusion inclusion : includedSchemas) {
			String schemaLocation = inclusion.getSchemaLocation();

			serializer.startSchemaElement(inclusion.getType());
			
			// Both branches write schemaLocation; a redefine additionally writes its redefinition
			// set as child content before the element is closed.
			if(inclusion.isRedefine()) {
				serializer.writeAttribute("schemaLocation", schemaLocation);
				
				DefinitionSet redefinitions = inclusion.getRedefinitions();
				redefinitions.serialize(serializer);
			}
			else {
				serializer.writeAttribute("schemaLocation", schemaLocation);
			}
			serializer.endElement();
		}
		
		for(Map.Entry<String,List<String>> entry : importedSchemas.entrySet()) {
			String namespaceURI = entry.getKey();
			List<String> locations = entry.getValue();
			for(String location : locations) {
				// The "orch:" prefix makes ScenarioSchemaResolver.resolveSchema take the rest of
				// the location as a scenario reference; an import of this schema's own target
				// namespace is written as an include without a namespace attribute.
				location = "orch:" + location;
				if(namespaceURI.equals(targetNamespace)) {
					serializer.startSchemaElement("include");
				}
				else {
					serializer.startSchemaElement("import");
					serializer.writeAttribute("namespace", namespaceURI);
				}
				serializer.writeAttribute("schemaLocation", location);
				serializer.endElement();
			}
		}
		
		// Writes this schema's own definitions through the one-argument serialize, which this
		// class does not define.
		serialize(serializer);
		
		serializer.endXMLSchema();
	}
}
