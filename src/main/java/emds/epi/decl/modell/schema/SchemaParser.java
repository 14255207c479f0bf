/*
 * Turns an XML Schema held as bytes into a ParsedSchema model. A constructor parses the bytes with
 * JDOM and checks that the root is xs:schema. parseSchemaDefinition then reads the form defaults
 * and the default namespace, records import, include and redefine entries, and walks the top-level
 * definitions into the result. The set*Def methods store their output in currentDefinitions, which
 * points to a fresh DefinitionSet while each redefine is parsed and to the result afterwards.
 * Namespace fields and form flags set by parseSchemaDefinition are read by every nested parse
 * method, so it must run first; unsupported wildcards only add entries to warnings.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.XMLSchema;
import emds.mapping.type.AppInfo;
import emds.mapping.type.EnumerationRestriction;
import emds.mapping.type.NumericRestriction;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class SchemaParser {
    /**
     * Shared logger; in the shown code it is used only by formatDocText when SourcePos reports a
     * SyntaxException.
     */
    public static Logger logger = Logger.getLogger("emds.epi");
    /**
     * Returned by parseSchemaDefinition; it is also assigned to currentDefinitions, so top-level
     * definitions are stored directly in it.
     */
    private final ParsedSchema result;
    /**
     * Target of every set*Def method; null until parseSchemaDefinition assigns it.
     */
    private DefinitionSet currentDefinitions;
    private final Element schemaRoot;
    /**
     * Namespace given to global names and to local names whose form is qualified.
     */
    private String targetNamespace;
    /**
     * Namespace used by getQName for unprefixed references; null until parseSchemaDefinition sets
     * it.
     */
    private String defaultNamespaceURI;
    /**
     * Namespace of the schema root, used to look up every XSD child element; null until
     * parseSchemaDefinition runs.
     */
    private Namespace xmlSchemaNamespace = null;
    /**
     * Prefix bound to the XSD namespace on the root, normalized to null when that namespace is the
     * default one.
     */
    private String simpleTypePrefix;
    /**
     * Starting values are replaced by parseSchemaDefinition from the root's elementFormDefault;
     * the flag affects only local element declarations.
     */
    private boolean elementFormDefaultIsQualified = true;
    /**
     * Replaced from attributeFormDefault; affects only local attribute declarations, since global
     * ones are always qualified.
     */
    private boolean attributeFormDefaultIsQualified = false;
    /**
     * LinkedHashSet keeps messages in the order they were raised and drops a repeated message, so
     * several wildcards of the same kind yield one warning.
     */
    private Set<String> warnings;
    
    /**
     * Uses the caller's target namespace instead of the document's. It writes that value onto the
     * root so that the tree and the parser agree on it.
     */
    public SchemaParser(String schemaName, String targetNamespace, byte[] schemaContent) throws EpiBaseException {
        this.result = new ParsedSchema(schemaName, targetNamespace);
        this.schemaRoot = buildXMLTree(schemaName, schemaContent);
        assertElement(schemaRoot, "schema", XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // Overwrites any targetNamespace already present in the schema document.
        schemaRoot.setAttribute("targetNamespace", targetNamespace);
        this.targetNamespace = targetNamespace;
        this.warnings = new LinkedHashSet<String>();
    }
    
    /**
     * Here the target namespace comes from the document itself; a schema without the attribute
     * gets the empty namespace.
     */
    public SchemaParser(XMLSchema xmlSchema) throws EpiBaseException {
        this.result = new ParsedSchema(xmlSchema);
        this.schemaRoot = buildXMLTree(xmlSchema.getName(), xmlSchema.getContentBytes());
        assertElement(schemaRoot, "schema", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        this.targetNamespace = schemaRoot.getAttributeValue("targetNamespace", "");
        this.warnings = new LinkedHashSet<String>();
    }

    /**
     * Parses the bytes into a JDOM tree and returns its root. Malformed XML becomes a
     * ConfigurationException and read failures become a TechnicalException, both naming the
     * schema.
     */
    private Element buildXMLTree(String schemaName, byte[] schemaContent) throws EpiBaseException {
        ByteArrayInputStream in = new ByteArrayInputStream(schemaContent);
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Parameter entities are turned off as well as general ones, so neither kind of
            // external entity is fetched while building.
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(in);
            if (doc == null)
                throw new ConfigurationException("Failed to parse XML schema " + schemaName + "; no XML found");
            return doc.getRootElement();
        }
        catch (JDOMException je) {
            throw new ConfigurationException("Failed to parse XML schema " + schemaName, je);
        }
        catch (IOException ioe) {
            throw new TechnicalException("Failed to read XML schema " + schemaName, ioe, false);
        }
    }
    
    /**
     * Returns the live set, not a copy; parseSchemaDefinition clears it, so callers should read it
     * after parsing.
     */
    public Set<String> getWarnings() {
        return this.warnings;
    }
    
    /**
     * Fills the result in a fixed order: form defaults and namespaces first, because the nested
     * parsers read them; then import, include and redefine; and last the top-level definitions.
     */
    public ParsedSchema parseSchemaDefinition() throws EpiBaseException {
        // Clearing lets the method be called again without carrying over warnings from an earlier
        // run.
        this.warnings.clear();
        this.xmlSchemaNamespace = this.schemaRoot.getNamespace();
        this.simpleTypePrefix = this.xmlSchemaNamespace.getPrefix();
        // Only checked when assertions are enabled; both constructors give result and parser the
        // same target namespace.
        assert this.targetNamespace.equals(result.getTargetNamespace());
        
        // XSD defaults both forms to unqualified. For example, elementFormDefault="qualified"
        // makes local elements use targetNamespace, while an absent attribute leaves them in the
        // empty namespace.
        String elementFormDefault = this.schemaRoot.getAttributeValue("elementFormDefault", "unqualified");
        result.setElementFormDefault(elementFormDefault);
        this.elementFormDefaultIsQualified = elementFormDefault.equals("qualified");
        
        String attributeFormDefault = this.schemaRoot.getAttributeValue("attributeFormDefault", "unqualified");
        result.setAttributeFormDefault(attributeFormDefault);
        this.attributeFormDefaultIsQualified = attributeFormDefault.equals("qualified");
        
        // A missing default namespace binding is stored as the empty string, so later code never
        // sees a null default URI.
        Namespace defaultns = this.schemaRoot.getNamespace("");
        this.defaultNamespaceURI = defaultns == null ? "" : defaultns.getURI();
        result.setDefaultNamespaceURI(this.defaultNamespaceURI);
        
        // An empty prefix means XSD is the default namespace; it is stored as null instead of "".
        if (this.simpleTypePrefix.equals(""))
            this.simpleTypePrefix = null;

        // An import without a namespace attribute is stored as an Inclusion of kind "import". An
        // import with one is stored by namespace URI. In both cases schemaLocation may be null.
        for (Object obj : this.schemaRoot.getChildren("import", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String namespaceURI = child.getAttributeValue("namespace");
            String schemaLocation = child.getAttributeValue("schemaLocation");
            if (namespaceURI == null) {
                result.addIncludedSchema(new Inclusion("import", schemaLocation));
            }
            else {
                result.addImportedSchema(namespaceURI, schemaLocation);
            }
        }
        for (Object obj : this.schemaRoot.getChildren("include", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String schemaLocation = child.getAttributeValue("schemaLocation");
            result.addIncludedSchema(new Inclusion("include", schemaLocation));
        }
        // Each redefine gets its own DefinitionSet, which is filled by running parseDefinitions on
        // the redefine element. The set is attached only when it is non-empty, so a redefine with
        // no definitions carries no redefinitions.
        for (Object obj : this.schemaRoot.getChildren("redefine", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String schemaLocation = child.getAttributeValue("schemaLocation");
            Inclusion inclusion = new Inclusion("redefine", schemaLocation);
            this.currentDefinitions = new DefinitionSet();
            // TODO in theory redefine can contain annotation etc
            parseDefinitions(child);
            if (!this.currentDefinitions.isEmpty()) {
                inclusion.setRedefinitions(this.currentDefinitions);
            }
            result.addIncludedSchema(inclusion);
        }
        // This must follow the redefine loop; otherwise top-level definitions would go into the
        // last redefine's set instead of the result.
        this.currentDefinitions = result;
        parseDefinitions(this.schemaRoot);
        return result;
    }

    private void addWarning(String string) {
        this.warnings.add(string);
    }

    /**
     * Walks children kind by kind, not in document order: simple types, attribute groups, named
     * groups, complex types, elements and then attributes. A definition without a name attribute
     * is stored with a null name.
     */
    private void parseDefinitions(Element defRoot) throws EpiBaseException {
        for (Object obj : defRoot.getChildren("simpleType", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String simpleTypeName = child.getAttributeValue("name");
            setSimpleTypeDef(simpleTypeName, child);
        }
        for (Object obj : defRoot.getChildren("attributeGroup", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String groupName = child.getAttributeValue("name");
            setAttributeGroupDef(groupName, child);
        }
        for (Object obj : defRoot.getChildren("group", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String groupName = child.getAttributeValue("name");
            setElementGroupDef(groupName, child);
        }
        for (Object obj : defRoot.getChildren("complexType", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String complexTypeName = child.getAttributeValue("name");
            setComplexTypeDef(complexTypeName, child);
        }
        for (Object obj : defRoot.getChildren("element", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String elementName = child.getAttributeValue("name");
            setElementDef(elementName, child);
        }
        for (Object obj : defRoot.getChildren("attribute", this.xmlSchemaNamespace)) {
            Element child = (Element) obj;
            String attributeName = child.getAttributeValue("name");
            setAttributeDef(attributeName, child);
        }
    }

    /**
     * TypeDefinition is filled through the ContentDef overload, so named simple types share
     * parsing with anonymous ones.
     */
    private void setSimpleTypeDef(String simpleTypeName, Element element)
            throws EpiBaseException {
        TypeDefinition typeDef = new TypeDefinition(simpleTypeName);
        parseSimpleTypeDef(typeDef, element);
        this.currentDefinitions.addSimpleTypeDef(simpleTypeName, typeDef);
    }

    /**
     * Named complex types reuse the same parser used for inline complexType elements.
     */
    private void setComplexTypeDef(String complexTypeName, Element descr) throws EpiBaseException {
        TypeDefinition typeDef = new TypeDefinition(complexTypeName);
        parseComplexTypeDef(typeDef, descr);
        this.currentDefinitions.addComplexTypeDef(complexTypeName, typeDef);
    }

    /**
     * Attribute group members are parsed as local declarations, so their form follows
     * attributeFormDefault.
     */
    private void setAttributeGroupDef(String groupName, Element groupElement) throws EpiBaseException {
        AttributeGroupDef groupDef = new AttributeGroupDef(groupName);
        parseAttributes(groupDef, groupElement);
        this.currentDefinitions.addAttributeGroup(groupName, groupDef);
    }

    /**
     * parseGroupDef returns null when the group has no model group child, and that null is stored
     * under the name as it is.
     */
    private void setElementGroupDef(String groupName, Element groupElement) throws EpiBaseException {
        ElementGroupDef group = parseGroupDef(groupElement);
        this.currentDefinitions.addElementGroup(groupName, group);
    }

    /**
     * Parsed with global set to true, so the name is always in targetNamespace. A top-level
     * element with ref gives an ElementRef and is rejected with a SyntaxException.
     */
    private void setElementDef(String elementName, Element descr) throws EpiBaseException {
        AbstractElement element = parseElementDef(descr, true);
        if (element instanceof ElementDef)
            this.currentDefinitions.addElementDef(elementName, (ElementDef) element);
        else
            throw new SyntaxException(LocalizedStringRepository.get("exception.expected_element_definition_for_{0}", new Object[]{elementName}));
    }

    /**
     * A top-level attribute declared with ref instead of name gives an AttributeRef, which is
     * rejected here.
     */
    private void setAttributeDef(String attributeName, Element attributeDescr) throws EpiBaseException {
        AbstractAttribute attribute = parseAttributeDef(attributeDescr, true);
        if (attribute instanceof AttributeDef)
            this.currentDefinitions.addAttributeDef(attributeName, (AttributeDef) attribute);
        else
            throw new SyntaxException(LocalizedStringRepository.get("exception.expected_attribute_definition_for_{0}", new Object[]{attributeName}));
    }

    /**
     * Wraps anonymous simpleType elements found inside element and attribute declarations.
     */
    private ContentDef parseSimpleTypeDef(Element element) throws EpiBaseException {
        ContentDef result = new ContentDef();
        parseSimpleTypeDef(result, element);
        return result;
    }
    
    /**
     * Only a restriction child is interpreted. Without one, the base is xs:string and no
     * restriction flag or facets are set.
     */
    private void parseSimpleTypeDef(ContentDef result, Element element) throws EpiBaseException {
        Element restrictionElem = element.getChild("restriction", this.xmlSchemaNamespace);
        String prefixedBasename = null;
        if (restrictionElem != null)
            prefixedBasename = restrictionElem.getAttributeValue("base"); 
        QName baseName = null;
        // For example, base="xs:int" resolves through getQName to the XSD namespace with local
        // name int and prefix xs.
        if (prefixedBasename == null)
            baseName = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "string");
        else
            baseName = getQName(prefixedBasename, restrictionElem);
        result.setBaseName(baseName);
        // The simpleType's own annotation is set first; an annotation inside the restriction calls
        // setAnnotation again later.
        Element annotationElement = element.getChild("annotation", this.xmlSchemaNamespace);
        if (annotationElement != null) {
            XMLSchemaAnnotation annotation = translateAnnotation(annotationElement);
            result.setAnnotation(annotation);
        }
        
        // Returning here leaves the restriction flag at whatever ContentDef starts with.
        if (restrictionElem == null)
            return;
        result.setRestriction(true); //TODO could be list as well
        
        // All enumeration facets are collected lazily into one restriction and added after the
        // loop, whatever their position among the other facets.
        EnumerationRestriction enumRestriction = null;
        // getChildren() returns children in any namespace, so facets are matched by local name
        // only.
        List<Element> children = restrictionElem.getChildren();
        for (Element child : children) {
            String localName = child.getName();
             if (localName.equals("annotation")) {
                XMLSchemaAnnotation annotation = translateAnnotation(child);
                result.setAnnotation(annotation);
            }
            else if (localName.equals("enumeration")) {
                String strValue = child.getAttributeValue("value");
                XMLSchemaAnnotation valueAnnotation = null;
                Element localAnnElem = child.getChild("annotation", this.xmlSchemaNamespace);
                if (localAnnElem != null)
                    valueAnnotation = translateAnnotation(localAnnElem);
                if (enumRestriction == null)
                    enumRestriction = new EnumerationRestriction(SimpleTypes.STRING); // TODO emulate qname
                enumRestriction.addValue(strValue, valueAnnotation);
            }
            else {
                // Any other child is passed as a facet name and value, for example maxInclusive
                // with "10". When parse returns null, the child adds no restriction.
                String strValue = child.getAttributeValue("value");
                NumericRestriction restriction = NumericRestriction.parse(localName, strValue);
                if (restriction != null) {
                    result.addRestriction(restriction);
                }
            }
        }
        if (enumRestriction != null)
            result.addRestriction(enumRestriction);  
    }
    
    /**
     * Returns null when there is no ref attribute. minOccurs goes through parseInt and fails on
     * non-numeric text; maxOccurs stays a string so that "unbounded" can be carried.
     */
    private ElementGroupRef parseGroupRef(Element groupElement) throws EpiBaseException {
        Attribute refAttr = groupElement.getAttribute("ref");
        if (refAttr != null) {
            String strMinOccurs = groupElement.getAttributeValue("minOccurs", "1");
            String maxOccurs = groupElement.getAttributeValue("maxOccurs", "1");
            int minOccurs = Integer.parseInt(strMinOccurs);
            String refName = refAttr.getValue();
            QName groupName = getQName(refName, groupElement);
            return new ElementGroupRef(groupName, minOccurs, maxOccurs);
        }
        else {
            return null;
        }
    }

    /**
     * Skips annotation children, then parses the first other child as the group's single model
     * group and returns at once. Returns null when no such child exists.
     */
    private ElementGroupDef parseGroupDef(Element groupElement) throws EpiBaseException {
        String strMinOccurs = groupElement.getAttributeValue("minOccurs", "1");
        String maxOccurs = groupElement.getAttributeValue("maxOccurs", "1");
        int minOccurs = Integer.parseInt(strMinOccurs);
        String groupName = groupElement.getAttributeValue("name");
        List<Element> children = groupElement.getChildren();
        ElementGroupDef group = new ElementGroupDef(groupName, minOccurs, maxOccurs);
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            Element childDescr = (Element) iterator.next();
            String elementName = childDescr.getName();
            if ("annotation".equals(elementName)) {
                XMLSchemaAnnotation annotation = translateAnnotation(childDescr);
                group.setAnnotation(annotation);
                continue;
            }
            AbstractElementGroup childGroup = parseElementGroup(childDescr);
            group.setGroup(childGroup);
            return group; // group definition contains exactly one group
        }
        return null;
    }
        
    /**
     * The child's local name becomes the order type, such as sequence, choice, all or any. Nested
     * model groups are handled by recursion, so the result is a tree mirroring the XSD nesting.
     */
    private ElementGroup parseElementGroup(Element element) throws EpiBaseException {
        String orderType = element.getName();
        String strMinOccurs = element.getAttributeValue("minOccurs", "1");
        String maxOccurs = element.getAttributeValue("maxOccurs", "1");
        int minOccurs = Integer.parseInt(strMinOccurs);
        ElementGroup group = new ElementGroup(orderType, minOccurs, maxOccurs);
        List<Element> children = element.getChildren();
        XMLSchemaAnnotation annotation = null;
        for (Element childDescr : children) {
            String childname = childDescr.getName();
            if ("element".equals(childname)) {
                AbstractElement elementDef = parseElementDef(childDescr, false);
                group.addElement(elementDef);
            }
            else if ("annotation".equals(childname)) {
                annotation = translateAnnotation(childDescr);
                continue; // needs to be added afterwards to avoid loops
            }
            else if ("group".equals(childname)) {
                ElementGroupRef groupRef = parseGroupRef(childDescr);
                group.addElement(groupRef);
            }
            else if ("any".equals(childname)) {
                ElementGroup wildcardGroup = parseElementGroup(childDescr);
                group.addElement(wildcardGroup);
                addWarning(LocalizedStringRepository.get("exception.orchestra_doesn't_support_{0}", new Object[]{childDescr.getQualifiedName()}));
            }
            else {
                ElementGroup childGroup = parseElementGroup(childDescr);
                group.addElement(childGroup);
            }
        }
        // If several annotation children occur, only the last one read is applied.
        if (annotation != null)
            group.setAnnotation(annotation);
        
        return group;
    }

    /**
     * Shared by attributeGroup, complexType and extension/restriction elements. Children of other
     * kinds, such as sequence, are skipped here and handled elsewhere.
     */
    private void parseAttributes(AttributeGroup attrGroup, Element groupElement) throws EpiBaseException {
        List<Element> children = groupElement.getChildren();
        for (Element attrElement : children) {
            String elementName = attrElement.getName();
            if ("annotation".equals(elementName)) {
                XMLSchemaAnnotation annotation = translateAnnotation(attrElement);
                attrGroup.setAnnotation(annotation);
            }
            else if ("attribute".equals(elementName)) {
                AbstractAttribute attribute = parseAttributeDef(attrElement, false);
                attrGroup.addMember(attribute);
            }
            else if ("attributeGroup".equals(elementName)) {
                // The reference is stored as a name only; the group it names is looked up later.
                String refName = attrElement.getAttributeValue("ref");
                QName groupName = getQName(refName, attrElement);
                AttributeGroupRef attrGroupRef = new AttributeGroupRef(groupName);
                attrGroup.addMember(attrGroupRef);
            }
            else if ("anyAttribute".equals(elementName)) {
                // anyAttribute adds no member and only raises a warning.
                addWarning(LocalizedStringRepository.get("exception.orchestra_doesn't_support_{0}", new Object[]{attrElement.getQualifiedName()}));
            }
        }        
    }

    /**
     * Attributes directly under the complexType are added first. Then one of three forms fills the
     * content: simpleContent, complexContent, or a model group placed directly under the type.
     */
    private void parseComplexTypeDef(ContentDef result, Element complexTypeElement)
            throws EpiBaseException {

        parseAttributes(result.getAttributeGroup(), complexTypeElement);
        // Read now but applied at the end, after any annotation set by the recursion below, so the
        // complexType's own annotation is the last one set.
        Element annotationElement = complexTypeElement.getChild("annotation", this.xmlSchemaNamespace);

        Element simpleContentElement = complexTypeElement.getChild("simpleContent", this.xmlSchemaNamespace);
        if (simpleContentElement != null) {
            // extension is tried before restriction; when both are missing, the type is rejected.
            // Attributes inside it join the same attribute group as those on the complexType.
            Element typeElement = simpleContentElement.getChild("extension", this.xmlSchemaNamespace);
            boolean isRestriction = false;
            if (typeElement == null) {
                isRestriction = true;
                typeElement = simpleContentElement.getChild("restriction", this.xmlSchemaNamespace);
                if (typeElement == null)
                    throw new SyntaxException(LocalizedStringRepository.get(
                        "exception.error_in_definition_of_simplecontent._no_extension_or_restriction_element_present."));
            }
            String baseName = typeElement.getAttributeValue("base");
            QName baseTypeName = getQName(baseName, typeElement);
            parseAttributes(result.getAttributeGroup(), typeElement);
            result.setBaseName(baseTypeName);
            result.setRestriction(isRestriction);
        }
        else {
            result.setComplexContent();
            Element complexContentElement = complexTypeElement.getChild("complexContent", this.xmlSchemaNamespace);
            Element typeElement = null;
            if (complexContentElement == null) {
                // mixed is only touched when present, and only the literal "true" makes it true.
                Attribute mixedAttr = complexTypeElement.getAttribute("mixed");
                if (mixedAttr != null)
                    result.setMixed("true".equals(mixedAttr.getValue()));
                List<Element> children = complexTypeElement.getChildren();
                // The first group, sequence, choice or all child becomes the content and ends the
                // loop; an any child sets a wildcard but does not stop the loop, so a later model
                // group replaces it.
                for (Element childDescr : children) {
                    String elementName = childDescr.getName();
                    if (elementName.equals("group")) {
                        ElementGroupRef groupRef = parseGroupRef(childDescr);
                        result.setElementGroup(groupRef);
                        break;
                    }
                    else if (elementName.equals("any")) {
                        ElementGroup wildcardGroup = parseElementGroup(childDescr);
                        result.setElementGroup(wildcardGroup);
                        addWarning(LocalizedStringRepository.get("exception.orchestra_doesn't_support_{0}", new Object[]{childDescr.getQualifiedName()}));
                    }
                    else if (elementName.equals("sequence") || elementName.equals("choice") || elementName.equals("all")) {
                        AbstractElementGroup group = parseElementGroup(childDescr);
                        result.setElementGroup(group);
                        break;
                    }
                    // attributes are handled above, annotations later on
                }
            }
            else {
                // On complexContent, mixed is read from the complexContent element, not from the
                // complexType.
                Attribute mixedAttr = complexContentElement.getAttribute("mixed");
                if (mixedAttr != null)
                    result.setMixed("true".equals(mixedAttr.getValue()));
                
                typeElement = complexContentElement.getChild("extension", this.xmlSchemaNamespace);
                boolean isRestriction = false;
                if (typeElement == null) {
                    isRestriction = true;
                    typeElement = complexContentElement.getChild("restriction", this.xmlSchemaNamespace);
                    if (typeElement == null)
                        throw new SyntaxException(LocalizedStringRepository.get(
                            "exception.error_in_definition_of_complexcontent._no_extension_or_restriction_element_present."));
                }
                String typeName = typeElement.getAttributeValue("base");
                QName baseTypeName = getQName(typeName, typeElement);
                
                // The extension or restriction element is parsed as if it were a complexType body.
                // Its attributes and model group go into the same ContentDef, and the base name
                // and restriction flag are then set here.
                parseComplexTypeDef(result, typeElement);
                result.setBaseName(baseTypeName);
                result.setRestriction(isRestriction);
            }
        }
        if (annotationElement != null) {
            XMLSchemaAnnotation annotation = translateAnnotation(annotationElement);
            result.setAnnotation(annotation);
        }
    }

    /**
     * A default value takes precedence over a fixed one. With ref, an AttributeRef is returned
     * whose use may be null; a named attribute defaults use to "optional".
     */
    private AbstractAttribute parseAttributeDef(Element attributeDescr, boolean global) throws EpiBaseException {
        String attrName = attributeDescr.getAttributeValue("name");
        XMLSchemaAnnotation attrAnnotation = null;
        Element annotationElement = attributeDescr.getChild("annotation", this.xmlSchemaNamespace);
        if (annotationElement != null)
            attrAnnotation = translateAnnotation(annotationElement);
        
        boolean fixed = false;
        String defaultRepr = attributeDescr.getAttributeValue("default");
        // fixed becomes true only when default is absent and fixed is present, and the fixed text
        // is then carried as the default value.
        if (defaultRepr == null) {
            defaultRepr = attributeDescr.getAttributeValue("fixed");
            if (defaultRepr != null)
                fixed = true;
        }
        
        if (attrName == null) {
            String refName = attributeDescr.getAttributeValue("ref");
            QName attrQName = getQName(refName, attributeDescr);
            String use = attributeDescr.getAttributeValue("use");
            AttributeRef attrRef = new AttributeRef(attrQName, use, defaultRepr, fixed);
            if (attrAnnotation != null)
                attrRef.setAnnotation(attrAnnotation);
            return attrRef;
        }
        String use = attributeDescr.getAttributeValue("use", "optional");
        String typeName = attributeDescr.getAttributeValue("type");
        ContentDef attrType = null;
        QName typeQName = null;
        // With neither a type attribute nor an inline simpleType, both attrType and typeQName stay
        // null.
        if (typeName == null) {
            Element typeDescr = attributeDescr.getChild("simpleType", this.xmlSchemaNamespace);
            if (typeDescr != null)
                attrType = parseSimpleTypeDef(typeDescr);
        }
        else {
            typeQName = getQName(typeName, attributeDescr);
        }
        
        // Global attributes are always qualified. Local ones follow attributeFormDefault unless
        // their own form attribute overrides it.
        boolean formIsQualified = true;
        if (!global) {
            formIsQualified = this.attributeFormDefaultIsQualified;
            
            String form = attributeDescr.getAttributeValue("form");
            if (form != null) {
                formIsQualified = "qualified".equals(form);
            }
        }
        // For example, a local attribute "id" with attributeFormDefault unqualified and no form
        // gets QName("", "id").
        String attributeNamespace = formIsQualified ? this.targetNamespace : "";
        QName attrQName = new QName(attributeNamespace, attrName);
        
        AttributeDef attrDef = null;
        if (attrType == null)
            attrDef = new AttributeDef(attrQName, typeQName, use, defaultRepr, fixed);
        else
            attrDef = new AttributeDef(attrQName, attrType, use, defaultRepr, fixed);
        if (attrAnnotation != null)
            attrDef.setAnnotation(attrAnnotation);
        return attrDef;
    }
    
    /**
     * A ref returns an ElementRef straight away, so default, fixed and identity constraints are
     * only read for named declarations.
     */
    private AbstractElement parseElementDef(Element elementDescr, boolean global) throws EpiBaseException {
        XMLSchemaAnnotation annotation = null;
        Element annotationElement = elementDescr.getChild("annotation", this.xmlSchemaNamespace);
        if (annotationElement != null)
            annotation = translateAnnotation(annotationElement);
        
        String strMinOccurs = elementDescr.getAttributeValue("minOccurs", "1");
        String maxOccurs = elementDescr.getAttributeValue("maxOccurs", "1");
        // Unlike maxOccurs, minOccurs must be numeric; parseInt throws on text such as
        // "unbounded".
        int minOccurs = Integer.parseInt(strMinOccurs);
        Attribute refAttr = elementDescr.getAttribute("ref");
        
        if (refAttr != null) {
            String refName = refAttr.getValue();
            assert refName != null;
            QName name = getQName(refName, elementDescr);
            return new ElementRef(annotation, name, minOccurs, maxOccurs);
        }

        String localName = elementDescr.getAttributeValue("name");
        
        boolean formIsQualified = true;
        // Global elements always use targetNamespace; local ones use elementFormDefault, or their
        // own form attribute when it is present.
        if (!global) {
            formIsQualified = this.elementFormDefaultIsQualified;
            
            String form = elementDescr.getAttributeValue("form");
            if (form != null) {
                formIsQualified = "qualified".equals(form);
            }
        }
        String namespace = formIsQualified ? this.targetNamespace : ""; 
        QName name = new QName(namespace, localName);
        
        ElementDef result = null;
        // The type is chosen in this order: the type attribute, an inline simpleType, an inline
        // complexType, and otherwise xs:string.
        String typeStr = elementDescr.getAttributeValue("type");
        if (typeStr != null) {
            QName typeName = getQName(typeStr, elementDescr);
            result = new ElementDef(annotation, name, typeName, minOccurs, maxOccurs);
        }
        else {
            Element typeDescr = elementDescr.getChild("simpleType", this.xmlSchemaNamespace);
            if (typeDescr != null) {
                ContentDef valueType = parseSimpleTypeDef(typeDescr);
                result = new ElementDef(annotation, name, valueType, minOccurs, maxOccurs);
            }
            else {
                typeDescr = elementDescr.getChild("complexType", this.xmlSchemaNamespace);
                if (typeDescr == null)
                    // error according to spec, but xsd schema cannot check due to xsi:type
                    result = new ElementDef(annotation, name, new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "string"), minOccurs, maxOccurs);
                else {
                    ContentDef elementType = new ContentDef();
                    parseComplexTypeDef(elementType, typeDescr);
                    result = new ElementDef(annotation, name, elementType, minOccurs, maxOccurs);
                }
            }
        }
        // When default is present, setFixed is not called. When both are absent, the default value
        // set is null.
        String defaultRepr = elementDescr.getAttributeValue("default");
        if (defaultRepr == null) {
            defaultRepr = elementDescr.getAttributeValue("fixed");
            result.setFixed(defaultRepr != null);
        }
        result.setDefaultValue(defaultRepr);

        // Identity constraints of all three kinds are collected onto the element in the order key,
        // unique, keyref.
        addKeys(result, "key", elementDescr);
        addKeys(result, "unique", elementDescr);
        addKeys(result, "keyref", elementDescr);
        return result;
    }

    /**
     * Each child of the given constraint kind is parsed and added in document order.
     */
    private void addKeys(ElementDef result, String type, Element elementDescr) {
        List<Element> keyList = elementDescr.getChildren(type, this.xmlSchemaNamespace);
        for (Element keyDescr : keyList) {
            KeyDef keyDef = parseKey(type, keyDescr, result);
            result.addKeyDef(keyDef);
        }
    }

    /**
     * The selector child's xpath becomes the key's selector, and each field xpath is added in
     * order. For keyref, refer is stored as the raw attribute text without resolving a prefix.
     */
    private KeyDef parseKey(String type, Element keyDescr, ElementDef elementDef) {
        String keyName = keyDescr.getAttributeValue("name");
        Element selectorDesc = keyDescr.getChild("selector", this.xmlSchemaNamespace);
        String selector = selectorDesc.getAttributeValue("xpath");
        KeyDef keyDef = new KeyDef(type, keyName, selector);
        if (type.equals("keyref")) {
            String referencedName = keyDescr.getAttributeValue("refer");
            keyDef.setReferencedKey(referencedName);
        }
        List fieldList = keyDescr.getChildren("field", this.xmlSchemaNamespace);
        for (Object obj : fieldList) {
            Element fieldDescr = (Element) obj;
            String xpath = fieldDescr.getAttributeValue("xpath");
            keyDef.addField(xpath);
        }
        return keyDef;
    }

    /**
     * Returns null for null and "" when only whitespace is present. Otherwise each line is read up
     * to a newline, trimmed, and joined to the next with a single newline. If SourcePos throws,
     * the error is logged and the text built so far is returned.
     */
    public static String formatDocText(String docText) {
        if (docText == null)
            return null;
        StringBuilder builder = new StringBuilder();
        try {
            SourcePos pos = new SourcePos(docText, 1);
            pos.skipSpace();
            if (pos.atEnd())
                return "";
            String line = pos.readUntil('\n');
            builder.append(line.trim());
            pos.skipSpace();
            while (!pos.atEnd()) {
                builder.append('\n');
                line = pos.readUntil('\n');
                builder.append(line.trim());
                pos.skipSpace();
            }
        } catch (SyntaxException e) {
            logger.log(Level.SEVERE, "couldn't format " + docText, e);
        }
        return builder.toString();
    }
    
    /**
     * Only the first documentation child's text is used, after formatDocText. Every appinfo child
     * becomes an AppInfo holding its source as a URI, its text, and a map of its other attributes.
     */
    private XMLSchemaAnnotation translateAnnotation(Element element) throws EpiBaseException {
        Element docElement = element.getChild("documentation", this.xmlSchemaNamespace);
        String docText = null;
        if (docElement != null) {
            docText = formatDocText(docElement.getText());
        }
        XMLSchemaAnnotation result = new XMLSchemaAnnotation(docText);
        for (Object child : element.getChildren("appinfo", this.xmlSchemaNamespace)) {
            Element el = (Element) child;

            HashMap<String, String> attrs = new HashMap<String, String>();
            for (Object obj : el.getAttributes()) {
                Attribute attr = (Attribute) obj;
                String key = attr.getName();
                // source is left out of the map because it is carried separately as the URI.
                if (!key.equals("source"))
                    attrs.put(key, attr.getValue());
            }
            String strSource = el.getAttributeValue("source");
            URI uri = null;
            // A source that is not a valid URI leaves uri null instead of failing the annotation.
            if (strSource != null)
                try {
                    uri = new URI(strSource);
                }
                catch (URISyntaxException e) {
                    // ignore
                }
            // JDOM getText returns the element's own text and CDATA content, not text inside
            // nested child elements.
            String text = el.getText();
            AppInfo appInfo = new AppInfo(uri, text, attrs);
            result.addAppInfo(appInfo);
        }
        return result;
    }
    
    /**
     * A prefixed name is resolved against the namespaces in scope at the owner element. An
     * unprefixed name takes defaultNamespaceURI from the schema root. For example, "xs:string"
     * gives the XSD namespace with local name string and prefix xs, while "Address" gives
     * defaultNamespaceURI with local name Address.
     */
    private QName getQName(String typeName, Element owner) throws EpiBaseException {
        int colonIdx = typeName.indexOf(':');
        // A name starting with a colon has its colon at index 0, so it takes the unprefixed branch
        // with the colon kept in the local name.
        if (colonIdx > 0) { // not found (-1), empty prefix is illegal (0)
            String prefix = typeName.substring(0, colonIdx);
            String localName = typeName.substring(colonIdx + 1);
            Namespace namespace = owner.getNamespace(prefix);
            // A prefix not declared on the owner or its ancestors raises a SyntaxException naming
            // the prefix.
            if (namespace == null)
                throw new SyntaxException(LocalizedStringRepository.get("exception.unknown_prefix_{0}", new Object[]{prefix}));
            String namespaceUri = namespace.getURI();
            return new QName(namespaceUri, localName, prefix);
        }
        else {
            return new QName(this.defaultNamespaceURI, typeName);
        }
    }

    /**
     * The local name is checked before the namespace URI, so a wrong name is reported even when
     * the namespace is also wrong.
     */
    private static void assertElement(Element element, String name, String namespace) throws EpiBaseException {
        if (!element.getName().equals(name))
            throw new SyntaxException(LocalizedStringRepository.get("exception.expected_element_{0}", new Object[]{name}));
        if (!element.getNamespaceURI().equals(namespace))
            throw new SyntaxException(LocalizedStringRepository.get(
                "exception.expected_element_with_namespace_{0}", new Object[]{namespace}));
    }
}
