/*
 * Writes a RootElementDef back out as an XML Schema document through an XMLStreamWriter. encode
 * opens xs:schema with the tree's namespaces, form defaults and optional messageFormat, writes
 * imports when schema references are enabled, then writes the root element recursively: a simple
 * element gets a type attribute or an inline restriction, any other a complexType with a sequence
 * of child elements or simple content plus attributes, followed by its keys. Missing ids of
 * elements, attributes and keys are generated from one counter seeded by searchMaxId and stored
 * back into the definitions.
 */
package emds.mapping.type;

import emds.epi.decl.modell.MessageFormat;
import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.PathExpression;

import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Klasse zum Herausschreiben der Typinformationen als XML-Datei
 */
public class TypeEncoder extends AbstractTypeEncoder {

    private String declaredEncoding;
    /**
     * In export mode ids are still assigned to definitions but are not written.
     */
    private boolean isExport;
    /**
     * When false, imports and ref and type attributes are left out, element content is written
     * inline, and clearReferences is called on each element written.
     */
    private boolean writeSchemaReferences=true;
    /**
     * Shared by element, attribute and key ids: if searchMaxId returns 7, the next new element id
     * is e8 and an attribute after it gets a9.
     */
    private int maxId;
    private String targetNamespace;
    
    /**
     * Standardkonstruktor
     * @param writer Writer, auf den geschrieben wird.
     */
    public TypeEncoder(String declaredEncoding, 
    		XMLStreamWriter writer, boolean export)
    throws XMLStreamException
    {
        super(writer);
        this.declaredEncoding=declaredEncoding;
        isExport=export;
        setEmdsNamespace();
    }

    public void setWriteSchemaReferences(boolean writeReferences) {
        this.writeSchemaReferences=writeReferences;
    }
    
    /**
     * Schreibt die XML-Datei für den übergebenen RootElementDef
     * @param typedef der zu schreibende RootElementDef
     * @throws XMLStreamException im Fehlerfall
     */
    @Override
    public void encode(RootElementDef typedef) throws XMLStreamException {
        maxId=typedef.searchMaxId(0);
        BasicNamespaceContext namespaces=typedef.getNamespaceContext();
        namespaces.addNamespacesTo(rootNamespaceContext);
        targetNamespace=typedef.getTargetNamespace();
        String elementFormDefault=typedef.isElementFormQualified() ? "qualified" : "unqualified";
        String attributeFormDefault=typedef.isAttributeFormQualified() ? "qualified" : "unqualified";
        startXMLSchema(declaredEncoding, targetNamespace, elementFormDefault, attributeFormDefault);
        MessageFormat defaultFormat=typedef.getDefaultFormat();
        // Written right after startXMLSchema, while the schema start tag still accepts attributes.
        if (defaultFormat != null) {
            writer.writeAttribute("http://www.emds-ag.de/namespace/", "messageFormat", defaultFormat.name());
        }

        if (writeSchemaReferences) {
            typedef.serializeImports(this, targetNamespace);
        }

        writeElement(typedef);
        super.endXMLSchema();
    }

    private void writeXMLAttributeDefName(QName attributeName) throws XMLStreamException {
        String namespaceUri=attributeName.getNamespaceURI();
        // Attributes from a namespace other than the target namespace keep a qualified name; one
        // with no namespace or in the target namespace is written by local part only.
        if (namespaceUri!=null && !namespaceUri.equals("") &&
            !namespaceUri.equals(targetNamespace)) {
            // Attribut aus fremdem Namespace: qualifizierter Name
            writeAttribute("name", attributeName);
        } else {
            writeAttribute("name", attributeName.getLocalPart());
        }
    }
    
    /**
     * Schreibt Elementspezifikation
     * @param nodeTypeDef zu schreibendes Element
     * @throws XMLStreamException bei Schreibfehler
     */
    private void writeElement(XMLElementDef nodeTypeDef) throws XMLStreamException {
        startElement("element", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        boolean referencesElement=nodeTypeDef.referencesElement();
        // A referencing element is written as ref only when references are enabled; otherwise it
        // gets its simple name and its content is written out below.
        if (referencesElement && writeSchemaReferences) {
            QName refName=nodeTypeDef.getName();
            writeAttribute("ref", refName);
        } else {
            writeAttribute("name", nodeTypeDef.getSimpleName());
        }
        writeCardinality(nodeTypeDef.getCardinality());
        String id = nodeTypeDef.getId();
        if (id==null) {
            // The new id is stored on the definition so it is reused when the tree is written
            // again.
            id="e"+(++maxId);
            nodeTypeDef.setId(id);
        }
        writeId(id);

        if (!referencesElement && nodeTypeDef.referencesType() &&
            writeSchemaReferences) {
            String prefixedTypeName=nodeTypeDef.getTypeName();
            writeAttribute("type", prefixedTypeName);
        }
        XMLSchemaAnnotation annotation=nodeTypeDef.getAnnotation();
        // A type taken from an imported schema is left as a reference: the element is closed here,
        // with its annotation written only when it references a type.
        if (writeSchemaReferences && nodeTypeDef.isTypeImported()) {
            if (annotation != null && nodeTypeDef.referencesType()) {
                writeAnnotation(annotation);
            }
            endElement();
            // Rekursion muss hier nicht ausgeführt werden, da die Typenreferenz
            // auf einen bereits vollständigen Typ zeigt.
            return;
        }
        List<BaseContentDef> content = nodeTypeDef.getChildDefs();
        Collection<XMLAttributeDef> attributeDefs=nodeTypeDef.getXMLAttributeDefs(); // Attributes
        boolean isSimple=content.isEmpty() && attributeDefs.isEmpty();
        SimpleTypeDefInterface nodeValueType=nodeTypeDef.getContentType();
        boolean isRestricted=nodeValueType != null && nodeValueType.isRestricted();
        // With no children, no attributes and an unrestricted value type only a type attribute is
        // needed; attributes go before the annotation because writing a child element ends the
        // start tag.
        if (isSimple && nodeValueType != null && !isRestricted) {
            writeTypeAttribute("type", nodeValueType.getBaseType());
            writeDefaultValue(nodeTypeDef);
            if (annotation != null) {
                writeAnnotation(annotation);
            }
            endElement();
            if (!writeSchemaReferences) {
                nodeTypeDef.clearReferences();
            }
            return;
        }
        if (annotation != null) {
            writeAnnotation(annotation);
        }
        // A restricted simple value is written as an inline simple type after the annotation.
        if (isSimple && isRestricted) {
            writeRestrictedSimpleType(nodeValueType);
            endElement();
            if (!writeSchemaReferences) {
                nodeTypeDef.clearReferences();
            }
            return;
        }
        startElement("complexType", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // No child elements but a value type means simple content: the value type becomes the
        // extension base and the attributes are written inside the extension.
        boolean isSimpleContent=content.isEmpty() && nodeValueType != null;
        if (isSimpleContent) {
            startElement("simpleContent", XMLConstants.W3C_XML_SCHEMA_NS_URI);
            startElement("extension", XMLConstants.W3C_XML_SCHEMA_NS_URI);
            writeTypeAttribute("base", nodeValueType.getBaseType());
        } else if (!content.isEmpty()) {
            startElement("sequence", XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Unterelemente
            for (BaseContentDef child: content) {
                // Only element children are written; other content definitions in the list are
                // skipped.
                if (child instanceof XMLElementDef) {
                    XMLElementDef childNodeDef=(XMLElementDef)child;
                    writeElement(childNodeDef);
                }
            }
            endElement(); // sequence
        }
        // Attributelemente
        for (XMLAttributeDef attributeDef: attributeDefs) {
            startElement("attribute", XMLConstants.W3C_XML_SCHEMA_NS_URI);
            QName attributeName=attributeDef.getName();
            writeXMLAttributeDefName(attributeName);
            writeAttribute("use", attributeDef.isOptional() ? "optional" : "required");
            String attrId = attributeDef.getId();
            if (attrId==null) {
                attrId="a"+(++maxId);
                attributeDef.setId(attrId);
            }
            writeId(attrId);
            SimpleTypeDefInterface attrType = attributeDef.getContentType();
            // A restricted attribute type is written inline, and then no default value is written.
            if (!attrType.isRestricted()) {
                writeTypeAttribute("type", attrType.getBaseType());
                writeDefaultValue(attributeDef);
            } else {
                writeRestrictedSimpleType(attrType);
            }
            endElement();   // Attribute
        }
        if (isSimpleContent) {
            endElement();   // extension
            endElement();   // simpleContent
        }
        endElement();   // complexType
        // Keys are written after the complexType closes, still inside the element.
        for(ElementKey key: nodeTypeDef.getKeyDefs()) {
            writeKey(key);
        }
        endElement();
        if (!writeSchemaReferences) {
            nodeTypeDef.clearReferences();
        }

    }

    private void writeKey(ElementKey key) throws XMLStreamException {
        // The key's type string is used as the element name in the XSD namespace.
        startElement(key.getType(), XMLConstants.W3C_XML_SCHEMA_NS_URI);
        writeAttribute("name", key.getName());
        ElementKey referencedKey=key.getReferencedKey();
        if (referencedKey != null) {
            QName referencedKeyName=referencedKey.getQName();
            writeAttribute("refer", referencedKeyName);
        }
        String id = key.getID();
        if (id==null) {
            id="k"+(++maxId);
            key.setID(id);
        }
        writeId(id);
        startElement("selector", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        ChildNodeExpression selectorPath = key.getSelectorPath();
        // The selector uses the abbreviated path form, while fields use toString.
        writeAttribute("xpath", selectorPath.toAbbreviatedString());
        endElement();   // selector
        for(PathExpression fieldPath:key.getFields()) {
            startElement("field", XMLConstants.W3C_XML_SCHEMA_NS_URI);
            writeAttribute("xpath", fieldPath.toString());
            endElement();   // field
        }
        endElement();   // key
    }


    private void writeId(String id) throws XMLStreamException {
        // Ids are omitted only in export mode; a null id is never written.
        if (id!=null && !isExport) {
            writeAttribute("id", id);
        }
    }

}
