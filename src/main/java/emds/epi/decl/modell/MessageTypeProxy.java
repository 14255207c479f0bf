/*
 * Reads just the start of an XML Schema document: the attributes of the schema element, any
 * leading import or include elements, and the first element declaration, then closes the stream.
 * init must run before any getter; it fills every field, and the getters only read them
 * afterwards. The resulting header facts, such as root name, type name, namespaces, default
 * message format and referenced schemas, stand in for a fully decoded tree.
 */
package emds.epi.decl.modell;

import emds.mapping.type.BasicNamespaceContext;
import emds.util.OrchestraFactoryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MessageTypeProxy implements MessageTypeProperties {
	
	public static Logger logger = Logger.getLogger("emds.epi");

	private QName rootName;
	private BasicNamespaceContext namespaces;
	private String targetNamespace;
	private boolean elementFormDefaultIsQualified;
	private boolean isReference;
	private String typeName;
	private QName typeQName;
	private MessageFormat defaultFormat;
	/**
	 * Maps a namespace to the schema referenced by an import or include whose location starts with
	 * "orch:"; a later entry for the same namespace replaces an earlier one.
	 */
	private Map<String, Reference<XMLSchema>> importedSchemas = new HashMap<>();

	
	/**
	 * The first tag must be xs:schema, and after the imports and includes an xs:element must
	 * follow; reader.require throws XMLStreamException when these checks fail.
	 */
	public void init(byte[] schema) throws XMLStreamException, IOException {
		InputStream input = new ByteArrayInputStream(schema);
		XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
		XMLStreamReader reader = factory.createXMLStreamReader(input);
		int tagtype;
		tagtype = reader.nextTag();
		reader.require(XMLStreamConstants.START_ELEMENT, "http://www.w3.org/2001/XMLSchema", "schema");
		targetNamespace = reader.getAttributeValue(null, "targetNamespace");
		// An empty targetNamespace attribute is treated as absent.
		if (targetNamespace != null && targetNamespace.length() == 0) {
			targetNamespace = null;
		}
		elementFormDefaultIsQualified = "qualified".equals(reader.getAttributeValue(null, "elementFormDefault"));
		
		// An explicit messageFormat attribute in that namespace wins, and valueOf throws
		// IllegalArgumentException for an unknown name. Otherwise the format is inferred from
		// targetNamespace and stays null when no pattern matches.
		String messageFormat = reader.getAttributeValue("http://www.emds-ag.de/namespace/", "messageFormat");
		if(messageFormat != null && messageFormat.length() != 0) {
			defaultFormat = MessageFormat.valueOf(messageFormat);
		} else if(targetNamespace != null) {
			if(targetNamespace.startsWith("http://emds.de/HCM/v1.2/")) {
				defaultFormat = MessageFormat.HCM;
			} else if(targetNamespace.equals("urn:emds:edi")) {
				defaultFormat = MessageFormat.EDI;
			} else if(targetNamespace.equals("urn:hl7-org:v2xml") 
					|| targetNamespace.equals("urn:emds:hl7")) {
				defaultFormat = MessageFormat.HL7;
			} else if(targetNamespace.startsWith("http://emds.de/DICOM/")) {
				defaultFormat = MessageFormat.DICOM;
			}else if(targetNamespace.startsWith("http://xdt.ixvarex.de/")) {
				defaultFormat = MessageFormat.XDT;
			}
		}
		
		NamespaceContext schemaNamespaces = reader.getNamespaceContext();
		String defaultNamespaceURI = schemaNamespaces.getNamespaceURI("");
		if (targetNamespace != null) {
			String targetPrefix = schemaNamespaces.getPrefix(targetNamespace);
			namespaces = new BasicNamespaceContext();
			namespaces.put(targetPrefix, targetNamespace);
		} else {
			// From here on targetNamespace is "" rather than null, so getTargetNamespace does not
			// return null after init.
			targetNamespace = "";
			namespaces = new BasicNamespaceContext();
		}
		String xmlSchemaPrefix = schemaNamespaces.getPrefix("http://www.w3.org/2001/XMLSchema");
		if (xmlSchemaPrefix != null) {
			namespaces.put(xmlSchemaPrefix, "http://www.w3.org/2001/XMLSchema");
		}

		tagtype = reader.nextTag();
		String localName = reader.getLocalName();
		String namespace = null;
		String schemaLocation = null;
		// Loops over consecutive import and include elements; each must be empty, because its end
		// tag must be the next tag. An include is registered under the target namespace.
		while (localName.equals("import") || localName.equals("include")) {
			if (localName.equals("import")) {
				namespace = reader.getAttributeValue(null, "namespace");
				schemaLocation = reader.getAttributeValue(null, "schemaLocation");
				registerSchema(namespace, schemaLocation);
				// A prefix for the imported namespace is added only when the schema binds it to a
				// non-empty prefix.
				String prefix = schemaNamespaces.getPrefix(namespace);
				if (prefix != null && prefix.length() > 0) {
					namespaces.put(prefix, namespace);
				}
			} else {
				schemaLocation = reader.getAttributeValue(null, "schemaLocation");
				registerSchema(targetNamespace, schemaLocation);
			}
			tagtype = reader.nextTag();
			reader.require(XMLStreamConstants.END_ELEMENT, "http://www.w3.org/2001/XMLSchema", localName);
			tagtype = reader.nextTag();
			localName = reader.getLocalName();
		}
		// When ref is present, the root's local name and namespace come from the resolved ref
		// rather than the name attribute.
		isReference = reader.getAttributeValue(null,"ref") != null;
		reader.require(XMLStreamConstants.START_ELEMENT, "http://www.w3.org/2001/XMLSchema", "element");
		String simpleName = reader.getAttributeValue(null, "name");
		QName refQName = null;
		String refName = reader.getAttributeValue(null, "ref");
		if (refName != null) {
			refQName = getQName(schemaNamespaces, defaultNamespaceURI, refName);
			simpleName = refQName.getLocalPart();
		}
		rootName = new QName(refQName != null ? refQName.getNamespaceURI() : targetNamespace, simpleName);
		typeName = reader.getAttributeValue(null, "type");
		if (typeName != null) {
			typeQName = getQName(schemaNamespaces, defaultNamespaceURI, typeName);
			// Built-in XSD types count as no type, so for type="xs:string" referencesType is
			// false.
			if ("http://www.w3.org/2001/XMLSchema".equals(typeQName.getNamespaceURI())) {
				typeName = null;
				typeQName = null;
			}
		}
		reader.close();
		input.close();
		// The target namespace becomes the default only for local declarations with qualified
		// element form.
		if (!isTypeImported() && elementFormDefaultIsQualified) {
			namespaces.setDefaultNamespace(targetNamespace);
		}
	}


	/**
	 * Only locations starting with "orch:" are registered, with those 5 characters removed; e.g.
	 * "orch:abc" is unmarshalled from "abc". Failures are logged and the location is skipped.
	 */
	private void registerSchema(String namespace, String schemaLocation) {
		if (schemaLocation != null && schemaLocation.startsWith("orch:")) {
			String location =  schemaLocation.substring(5);
			try {
				Reference<XMLSchema> schemaRef = ReferenceConverter.unmarshal(location);
				importedSchemas.put(namespace, schemaRef);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "failed to unmarshal " + location, e);
			}
		}
	}


	/**
	 * Splits at the first colon; for "tns:Order" it resolves the tns prefix, yielding "" if the
	 * prefix is unbound, with local part "Order". A name without a colon, or one starting with a
	 * colon, uses the default namespace.
	 */
	private QName getQName(NamespaceContext schemaNamespaces, String defaultNamespaceURI, String typeName) {
		int colonIdx = typeName.indexOf(':');
		if (colonIdx > 0) {
			String prefix = typeName.substring(0, colonIdx);
			String localName = typeName.substring(colonIdx + 1);
			String namespaceUri = schemaNamespaces.getNamespaceURI(prefix);
			if (namespaceUri == null) {
				namespaceUri = "";
			}
			return new QName(namespaceUri, localName, prefix);
		} else {
			return new QName(defaultNamespaceURI, typeName);
		}
	}


	@Override
	public QName getName() {
		return rootName;
	}

	@Override
	public String getTargetNamespace() {
		return targetNamespace;
	}

	@Override
	public boolean isElementFormQualified() {
		return elementFormDefaultIsQualified;
	}
	

	@Override
	public BasicNamespaceContext getNamespaceContext() {
		return namespaces;
	}


	public final boolean referencesType() {
		return typeName != null;
	}


	@Override
	public String getTypeName() {
		return typeName;
	}


	@Override
	public QName getTypeQName() {
		return typeQName;
	}


	@Override
	public boolean isExpandable() {
		// True only when every registered schema namespace equals the target namespace; with none
		// registered it is true.
		for (String namespace : importedSchemas.keySet()) {
			if (!namespace.equals(targetNamespace)) {
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	public boolean isTypeImported() {
		return referencesType() || isElementImported();
	}
	
	
	@Override
	public boolean isElementImported() {
		return isReference;
	}


	@Override
	public Collection<Reference<XMLSchema>> getReferencedSchemas() {
		// Returns the map's live values view.
		return importedSchemas.values();
	}
	

	@Override
	public Reference<XMLSchema> getIncludedSchema() {
		// Looks up by the type's namespace when a type is referenced, otherwise by the target
		// namespace; null when no schema is registered there.
		if (referencesType()) {
			return importedSchemas.get(typeQName.getNamespaceURI());
		}
		
		return importedSchemas.get(getTargetNamespace());
	}


	@Override
	public MessageFormat getDefaultFormat() {
		return defaultFormat;
	}
	
}
