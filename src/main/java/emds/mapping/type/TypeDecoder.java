/*
 * Reads an XML Schema document from a StAX reader into a RootElementDef tree. decode checks the
 * xs:schema root, takes its target namespace, form defaults and optional messageFormat attribute,
 * registers each leading import or include with a TypeExpander, then hands the one top-level
 * xs:element to readElement. readElement fills one element definition from its attributes and
 * either resolves a named or referenced type through the expander, which finds other schemata via
 * a scenario-based resolver, or reads inline content, followed by key definitions. The expander is
 * created in decode, so readElement depends on decode having run first.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageFormat;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.schema.AbstractSchemaResolver;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.modell.schema.TypeExpander;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * KLasse, die eine XML-Datei mit Schema-Definition einliest und
 * daraus ein Mapping-Schema baut. Falls im Original-Schema auf andere Schemata
 * referenziert wird, so werden diese rekursiv bis auf Typebene expandiert.
 */

public class TypeDecoder extends AbstractDecoder {

    /**
     * Locates the schemata named by import, include, type and ref; both constructors build it from
     * a scenario reader.
     */
    private AbstractSchemaResolver schemaResolver;
    private TypeExpander expander=null;

    /**
     * Scratch values for the element being read: readElement sets them, passes them to init and
     * then resets them.
     */
    private int minOccurs=0;
    private String maxOccurs=null;

    private String elementTypeId=null;

    /**
     * Passed unchanged to every expandType and expandContent call; stays -1 unless setMaxDepth is
     * called before decode.
     */
    private int maxDepth=-1;


    public TypeDecoder(XMLStreamReader reader,
    		boolean isSourceType, String attrPrefix,
    		String scenarioID, ProcessScenarioReader scenarioReader)
    {
    	super(reader, isSourceType, attrPrefix);
    	schemaResolver=new ScenarioSchemaResolver(scenarioReader);
    	
    }

    public TypeDecoder(XMLStreamReader reader,
    		boolean isSourceType, String attrPrefix,
    		String scenarioID) throws EpiBaseException
    {
        super(reader, isSourceType, attrPrefix);
        // Looks up the scenario reader through the registered PersistenceService instead of taking
        // it as a parameter.
        PersistenceService persistenceService=(PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",PersistenceService.class);
        ProcessScenarioReader scenarioReader=persistenceService.getProcessScenarioReader(scenarioID);
        schemaResolver=new ScenarioSchemaResolver(scenarioReader);
    }

    /**
     * @return the maxDepth
     */
    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * @param maxDepth the maxDepth to set
     */
    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }


    /**
     * Einstieg: Wird immer inkl. Initialisierung aufgerufen
     * @throws XMLStreamException
     * @throws EpiBaseException
     */
    @Override
	public RootElementDef decode() throws XMLStreamException, EpiBaseException {
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT,
                XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");
        String targetNamespace=readAttributeValue("targetNamespace");
        // An empty targetNamespace is handled like a missing one: no prefix lookup is made and the
        // root gets "" as its namespace.
        if (targetNamespace != null && targetNamespace.length() == 0) {
            targetNamespace=null;
        }
        String targetPrefix=null;
        String elementFormDefault=readAttributeValue("elementFormDefault");
        String attributeFormDefault=readAttributeValue("attributeFormDefault");
        this.schemaNamespaces=reader.getNamespaceContext();
        this.defaultNamespaceURI=schemaNamespaces.getNamespaceURI(XMLConstants.DEFAULT_NS_PREFIX);
        if (targetNamespace != null) {
            targetPrefix=schemaNamespaces.getPrefix(targetNamespace);
        } else {
            targetNamespace="";
        }
        boolean isReference=false;
        rootElementDef=new RootElementDef(targetNamespace, isSourceType, isReference);
        String messageFormat=reader.getAttributeValue("http://www.emds-ag.de/namespace/", "messageFormat");
        // The messageFormat attribute in the emds namespace must name a MessageFormat constant;
        // valueOf rejects any other text.
        if (messageFormat != null && messageFormat.length() > 0) {
            MessageFormat defaultFormat=MessageFormat.valueOf(messageFormat);
            rootElementDef.setDefaultFormat(defaultFormat);
        }
        expander=new TypeExpander(rootElementDef, schemaResolver);
        
        // Mögliche Links auf andere Schema lesen
        int tagtype=reader.nextTag();
        String localName=reader.getLocalName();
        // Only imports and includes placed before the first other child are registered, and each
        // must be empty, since the very next tag has to be its end tag.
        while (localName.equals("import") ||
               localName.equals("include")) {
            if (localName.equals("import")) {
                String namespace=readAttributeValue("namespace");
                String schemaLocation=readAttributeValue("schemaLocation");
                expander.registerSchema(namespace, schemaLocation);
            } else {
                String schemaLocation=readAttributeValue("schemaLocation");
                // An include shares this schema's target namespace, and the form defaults of the
                // included schema replace the ones read from this schema's root.
                ParsedSchema includedSchema=expander.registerSchema(targetNamespace, schemaLocation);
                elementFormDefault=includedSchema.getElementFormDefault();
                attributeFormDefault=includedSchema.getAttributeFormDefault();
            }
            reader.nextTag();
            reader.require(XMLStreamReader.END_ELEMENT,
                    XMLConstants.W3C_XML_SCHEMA_NS_URI, localName);
            tagtype=reader.nextTag();
            localName=reader.getLocalName();
        }
        // Any value other than "qualified", including a missing attribute, yields unqualified.
        rootElementDef.setElementFormQualified("qualified".equals(elementFormDefault));
        rootElementDef.setAttributeFormQualified("qualified".equals(attributeFormDefault));
        // Read from the first child after the imports, which is the top-level xs:element that
        // readElement reads next.
        isReference=(readAttributeValue("ref") != null);
        rootElementDef.setIsReference(isReference);
        String xmlSchemaPrefix=schemaNamespaces.getPrefix(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        if (xmlSchemaPrefix != null) {
            rootElementDef.registerNamespace(xmlSchemaPrefix, XMLConstants.W3C_XML_SCHEMA_NS_URI);
        }
        if (targetPrefix != null) {
            rootElementDef.registerNamespace(targetPrefix, targetNamespace);
        }

        // readElement requires an xs:element here and the tag after it must close xs:schema, so
        // the schema may hold only one top-level element after its imports.
        readElement(rootElementDef);
        tagtype=reader.nextTag();
        reader.require(XMLStreamReader.END_ELEMENT,
                XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");
        return rootElementDef;
    }



    /**
     * Einlesen der Elementdefinition für ein Element
     * @param newType Elementtyp, der gefüllt werden soll
     * @throws XMLStreamException Exception bei Lesefehler
     * @throws EpiBaseException Semantikfehler in XSD
     */
    @Override
	protected final void readElement(XMLElementDef newType) throws XMLStreamException, EpiBaseException {
        reader.require(XMLStreamReader.START_ELEMENT,
                XMLConstants.W3C_XML_SCHEMA_NS_URI, "element");

        String localName = readAttributeValue("name");
        QName refQName=null;
        String refNamespace=null;
        ParsedSchema refSchema=null;
        String refName=readAttributeValue("ref");
        // With ref, the local name and namespace come from the referenced QName, and the schema
        // holding it is recorded on the root.
        if (refName != null) {
            refQName=getQName(refName);
            localName=refQName.getLocalPart();
            refNamespace=refQName.getNamespaceURI();
            refSchema=expander.getSchema(refNamespace, null);
            rootElementDef.setIncludedSchema(refSchema.getXMLSchema());
        } else {
            // Nested elements under an unqualified element form get the empty namespace, but only
            // when the schema declares no default namespace.
            if (newType != rootElementDef) {
                if (!rootElementDef.isElementFormQualified()) {
                    if (defaultNamespaceURI == null ||
                        defaultNamespaceURI.equals("")) {
                        refNamespace = "";
                    }
                }
            }
        }

        elementTypeId=readId(attrPrefix, 'e');

        // Missing occurrence attributes fall back to 1 for both bounds.
        minOccurs = readIntAttribute("minOccurs", 1);
        maxOccurs = readAttributeValue("maxOccurs");
        if (maxOccurs == null) {
            maxOccurs = "1";
        }
        
        String typeName = readAttributeValue("type");
        ParsedSchema typeSchema=null;
        String typeURI = null;
        QName typeQName=null;
        SimpleTypeDefInterface elementType = null;  // Ursprünglicher Elementtyp bei einfachen Typen
        
        if (typeName != null) {
            typeQName=getQName(typeName);
            newType.setSchemaTypeName(typeQName);
            typeURI = typeQName.getNamespaceURI();
            // Namensraum, Typ und ggf. Prefix aufschlüsseln
            String localTypeName = typeQName.getLocalPart();
            // Built-in XSD types resolve directly; a type from another namespace gets its prefix
            // registered and is searched in its schema, where only a simple type yields a non-null
            // result.
            if (typeURI.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
                elementType = BaseTypeDef.lookupSimpleType(localTypeName);
            } else {
                rootElementDef.registerNamespace(typeQName.getPrefix(), typeURI);
                typeSchema=expander.getSchema(typeURI, null);
                elementType=expander.findSimpleTypeDef(typeSchema, typeQName);
            }
        }

        newType.init(localName, elementTypeId, minOccurs, maxOccurs);
        newType.setContentType(elementType);
        setDefaultValue(newType);

        if (refNamespace != null) {
            newType.setTargetNamespace(refNamespace);
        }
        minOccurs = 0;
        maxOccurs = null;

        // An optional annotation comes first among the children, so it is consumed before the
        // content is examined.
        int tagtype=reader.nextTag();
        String tagname;
        if (tagtype==XMLStreamReader.START_ELEMENT) {
            tagname=reader.getLocalName();
            if (tagname.equals("annotation")) {
                XMLSchemaAnnotation annotation=readAnnotation();
                newType.setAnnotation(annotation);
                tagtype=reader.nextTag();
            }
        }
        // Elementtyp und ggf. Ableitungen
        if (typeName!=null && elementType==null) {
            newType.setTypename(typeName);
            expander.expandType(newType, isSourceType, typeQName, maxDepth);
            rootElementDef.setIncludedSchema(typeSchema.getXMLSchema());
        } else 
        if (tagtype==XMLStreamReader.START_ELEMENT) {
            readContentDef(newType);
            tagtype=reader.nextTag();
        } else if (refQName != null) {
            // Nun den Inhalt des referenzierten Typs laden
            newType.setSchemaTypeName(refQName);
            // An element given only by ref and without inline content takes the content of the
            // referenced element.
            expander.expandContent(newType, isSourceType, refQName, maxDepth);
        }
        // Keys definieren
        while (tagtype == XMLStreamReader.START_ELEMENT) {
            tagtype=readElementKey(newType);
        }
        reader.require(XMLStreamReader.END_ELEMENT,
                XMLConstants.W3C_XML_SCHEMA_NS_URI, "element");
    }


}
