package emds.mapping.type;

import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.PathExpression;

import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Creates an XSD type declaration from a TypeDef
 */
public class MappingTypeEncoder extends AbstractTypeEncoder
{
    /**
     * Output shape: the wrapper element named tagname, then xs:schema, then one xs:element for the
     * root.
     */
    private String tagname;
    private int maxId;
    private RootElementDef rootElementDef;

    /**
     * Constructs the serializer.
     * @param writer The stream writer receiving the output
     * @param tagname The name of the enclosing element
     * @throws XMLStreamException if the stream writer isn't able to perform some initialization
     */
    public MappingTypeEncoder(XMLStreamWriter writer, String tagname) throws XMLStreamException
    {
        super(writer);
        rootNamespaceContext.setDefaultNamespace("");
        this.tagname = tagname;
    }

    /**
     * Generates the XML output for a TypeDef. Can be used multiple times without being reinitialized.
     * @param typedef The type being serialized
     * @throws XMLStreamException if the stream writer reports any problem
     */
    public void encode(RootElementDef typedef) throws XMLStreamException
    {
        // Generated IDs continue from the value searchMaxId returns. Elements, attributes and keys
        // share this counter: with maxId 7 the next element gets "se8" and the next attribute
        // "sa9".
        maxId = typedef.searchMaxId(0);

        startElement(tagname);
        writeAttribute("name", typedef.getIdentifyingName());

        if (typedef.getSchemaTypeName() != null)
            writeAttribute("xsitype", typedef.getSchemaTypeName().toString());
        
        startElement("schema", "http://www.w3.org/2001/XMLSchema");

        BasicNamespaceContext namespaces = typedef.getNamespaceContext();
        
        // Namespace declarations go onto the schema element before any of its attributes or
        // children.
        namespaces.addNamespacesTo(rootNamespaceContext);
        rootNamespaceContext.serialize(writer);

        String targetNamespace = typedef.getTargetNamespace();
        // With no target namespace, the form defaults are left out as well. The decoder then reads
        // elementFormDefault as absent, meaning unqualified.
        if (targetNamespace != null && targetNamespace.length() > 0)
        {
            // don't add an empty target namespace
            writeTargetNamespacePrefix(targetNamespace);
            writeAttribute("targetNamespace", targetNamespace);
            String elementFormDefault = typedef.isElementFormQualified() ? "qualified" : "unqualified";
            writeAttribute("elementFormDefault", elementFormDefault);
            if (typedef.isAttributeFormQualified())
                writeAttribute("attributeFormDefault", "qualified"); // default is "unqualified"
        }
        
        // Same "s"/"t" prefix that MappingTypeDecoder passes for source and target types.
        String prefix = typedef.isSource() ? "s" : "t";
        // Must be set before writeElement, which compares against it to skip the root's
        // targetNamespace.
        rootElementDef = typedef;
        writeElement(prefix, typedef);
        endElement(); // schema
        endElement(); // t:type/s:type
    }

    /*
     * Writes an element tag and all subelements.
     * @param prefix A prefix for all IDs, e.g. "s" for source, "t" for target
     * @param nodeTypeDef The element definition to be written
     * @throws XMLStreamException
     */
    private void writeElement(String prefix, XMLElementDef nodeTypeDef) throws XMLStreamException
    {
        startElement("element", "http://www.w3.org/2001/XMLSchema");

        String targetNamespace = nodeTypeDef.targetNamespace;
        // The root's namespace is already on the schema element. Both branches write the same
        // name.
        if (targetNamespace != null && nodeTypeDef != rootElementDef)
        {
            // only write the targetNamespace if this wouldn't be the same used above
            writeAttribute("name", nodeTypeDef.getSimpleName());
            writeAttribute("targetNamespace", targetNamespace);
        }
        else
            writeAttribute("name", nodeTypeDef.getSimpleName());

        if (nodeTypeDef.getSchemaTypeName() != null)
            writeAttribute("xsitype", nodeTypeDef.getSchemaTypeName().toString());

        writeCardinality(nodeTypeDef.getCardinality());

        String id = nodeTypeDef.getId();
        // A missing ID is generated and stored back on the definition, so a repeated encode keeps
        // the same ID.
        if (id == null)
        {
            id = prefix+'e'+(++maxId);
            nodeTypeDef.setId(id);
        }

        writeAttribute("id", id);

        List<BaseContentDef> content = nodeTypeDef.getChildDefs();
        Collection<XMLAttributeDef> attributeDefs = nodeTypeDef.getXMLAttributeDefs();

        // Without children or attributes, the element gets either a type attribute or an inline
        // restricted simpleType, and no complexType.
        boolean isSimple = content.isEmpty() && attributeDefs.isEmpty();
        XMLSchemaAnnotation annotation = nodeTypeDef.getAnnotation();
        SimpleTypeDefInterface nodeValueType = nodeTypeDef.getContentType();
        if (isSimple && nodeValueType != null)
        {
            // Attributes must be written before any child element, so the annotation follows the
            // type attribute here. In the restricted branch it precedes the simpleType.
            if (!nodeValueType.isRestricted())
            {
                // A simple type element corresponds to simple content (element, but not containing subelements)
                // This may be simple content too, e.g. x="123"
                writeTypeAttribute("type", nodeValueType.getBaseType());
                writeDefaultValue(nodeTypeDef);
                writeAnnotation(annotation);
            }
            else
            {
                writeAnnotation(annotation);
                writeRestrictedSimpleType(nodeValueType);
            }
            endElement();
            return;
        }

        writeAnnotation(annotation);

        startElement("complexType", "http://www.w3.org/2001/XMLSchema");
        
        // Reached with empty content only when attributes exist or no content type is set. With
        // attributes, the content type becomes the base of a simpleContent extension.
        boolean isSimpleContent = (content.isEmpty() && nodeValueType != null);

        if (isSimpleContent)
        {
            // if we have something to write as element attributes we have to use
            // simpleContent i.e. an element with attributes containing character data
            startElement("simpleContent", "http://www.w3.org/2001/XMLSchema");
            startElement("extension", "http://www.w3.org/2001/XMLSchema");
            writeTypeAttribute("base", nodeValueType.getBaseType());
        }
        else
		// complex type with subelements or partly simple type
        if (!content.isEmpty())
		{
			startElement("sequence", "http://www.w3.org/2001/XMLSchema");
			
			for (BaseContentDef child : content)
			{
				// Only XMLElementDef children are written; other content definitions are skipped.
				if (child instanceof XMLElementDef)
				{
					XMLElementDef childNodeDef = (XMLElementDef)child;
					writeElement(prefix, childNodeDef);
				}
			}
			endElement();
		}

        // Attributes come after the sequence, or inside the extension when the element has simple
        // content.
        for (XMLAttributeDef attributeDef : attributeDefs)
        {
            startElement("attribute", "http://www.w3.org/2001/XMLSchema");

            QName attributeName = attributeDef.getName();
            writeAttribute("name", attributeName.toString());

            String use = attributeDef.isOptional() ? "optional" : "required";
            writeAttribute("use", use);

            String attrId = attributeDef.getId();
            if (attrId == null)
            {
                attrId = prefix + 'a' + (++maxId);
                attributeDef.setId(attrId);
            }

            writeAttribute("id", attrId);

            SimpleTypeDefInterface attrType = attributeDef.getContentType();
            // Every attribute definition is expected to carry a content type.
            if (!attrType.isRestricted())
            {
                writeTypeAttribute("type", attrType.getBaseType());
                writeDefaultValue(attributeDef);
            }
            else
            {
                writeRestrictedSimpleType(attrType);
            }

            endElement();
        }

        if (isSimpleContent)
        {
            endElement(); // extension
            endElement(); // simpleContent
        }

        endElement(); // complexType
        
        // Identity constraints follow the complexType inside the element, as XSD orders them.
        for (ElementKey key : nodeTypeDef.getKeyDefs())
            writeKey(prefix, key);

        endElement();
    }

    /*
     * Write <key> definition for this element
     * @param prefix A prefix for all IDs
     * @param key The key definition to be written
     * @throws XMLStreamException
     */
    private void writeKey(String prefix, ElementKey key) throws XMLStreamException
    {
        // key.getType() supplies the local name of the constraint element.
        startElement(key.getType(), "http://www.w3.org/2001/XMLSchema");

        writeAttribute("name", key.getName());

        ElementKey referencedKey = key.getReferencedKey();
        // refer is written only when this key points at another key.
        if (referencedKey != null)
        {
            QName referencedKeyName = referencedKey.getQName();
            writeAttribute("refer", referencedKeyName);
        }

        String keyId = key.getID();
        if (keyId == null)
        {
            // Key IDs use the 'k' marker and the same counter as elements and attributes.
            keyId = prefix + 'k' + (++maxId);
            key.setID(keyId);
        }
        writeAttribute("id", keyId);

        startElement("selector", "http://www.w3.org/2001/XMLSchema");
            ChildNodeExpression selectorPath = key.getSelectorPath();
            writeAttribute("xpath", selectorPath.toAbbreviatedString());
        endElement();
        
        for (PathExpression fieldPath : key.getFields())
        {
            startElement("field", "http://www.w3.org/2001/XMLSchema");
            writeAttribute("xpath", fieldPath.toString());
            endElement();
        }
        
        endElement();
    }

}
