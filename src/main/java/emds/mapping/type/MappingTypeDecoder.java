package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads an xs:schema that holds exactly one xs:element and builds a RootElementDef from it.
 */
public class MappingTypeDecoder extends AbstractDecoder
{
    private int minOccurs = 0;
    private String maxOccurs = null;
    private String elementTypeId = null;

    public MappingTypeDecoder(XMLStreamReader reader, boolean isSourceType)
    {
        // "s" or "t" is the ID prefix, the same one MappingTypeEncoder writes.
        super(reader, isSourceType, isSourceType ? "s" : "t");
    }

    /**
     * Decodes the XML stream to a RootElementDef
     * @return The decoded TypeDef
     * @throws XMLStreamException if the document is corrupt
     * @throws EpiBaseException if the application cannot read the content
     */
    public RootElementDef decode() throws XMLStreamException, EpiBaseException
    {
        // nextTag skips whitespace and comments; require throws if the first element is not
        // xs:schema.
        reader.nextTag(); // start element schema
        reader.require(XMLStreamConstants.START_ELEMENT, "http://www.w3.org/2001/XMLSchema", "schema");

        String targetNamespace = readAttributeValue("targetNamespace");
        String targetPrefix = null;
        
        // Taken at the schema element; nested element namespaces are later resolved to prefixes
        // through this context.
        schemaNamespaces = reader.getNamespaceContext();
        defaultNamespaceURI = schemaNamespaces.getNamespaceURI("");
        
        if (targetNamespace != null)
            targetPrefix = schemaNamespaces.getPrefix(targetNamespace);
        else
            targetNamespace = ""; // "" instead of null is suited better
        
        String elementFormDefault = readAttributeValue("elementFormDefault"); // "qualified" or "unqualified"
        String attributeFormDefault = readAttributeValue("attributeFormDefault"); // "qualified" or "unqualified"

        // readElement requires the reader to stand on an xs:element start tag.
        int tagtype = reader.nextTag(); // the root element def, name is irrelevant
        rootElementDef = new RootElementDef(targetNamespace, isSourceType, false);
        rootElementDef.setElementFormQualified("qualified".equals(elementFormDefault));
        rootElementDef.setAttributeFormQualified("qualified".equals(attributeFormDefault));
        if (targetPrefix != null)
            rootElementDef.registerNamespace(targetPrefix, targetNamespace);
        
        readElement(rootElementDef);
        
        // The root xs:element must be followed directly by the schema end tag; a second top-level
        // element makes require throw.
        tagtype = reader.nextTag(); // closing schema element tag
        reader.require(XMLEvent.END_ELEMENT, "http://www.w3.org/2001/XMLSchema", "schema");

        return rootElementDef;
    }


    /**
     * Read a whole element including embedded elements. This is the top level complextype element, thus containing
     * any number of embedded elements or complextypes or even subtypedefs in the proprietory syntax.
     * @param newType the TypeDef being associated with this element
     * @throws XMLStreamException if there is a problem with the XML document or its stream
     * @throws EpiBaseException due to technical problems
     */
    protected void readElement(XMLElementDef newType) throws XMLStreamException, EpiBaseException
    {
        reader.require(XMLStreamConstants.START_ELEMENT, "http://www.w3.org/2001/XMLSchema", "element");
        String localName = readAttributeValue("name");
        String refNamespace = null;

        /* In element definitions the targetNamespace is connected to the element name, not to the schema.
         * It is usually not in use, but may appear on the root element.
         * In a parse process the type->name namespace must be registered as prefix in the schema level.
         */

        refNamespace = readAttributeValue("targetNamespace");

        elementTypeId = readId(attrPrefix, 'e');

        // A missing minOccurs counts as 1 and a missing maxOccurs as "1". maxOccurs stays a String
        // because XSD also allows "unbounded".
        minOccurs = readIntAttribute("minOccurs", 1);
        maxOccurs = readAttributeValue("maxOccurs");
        if (maxOccurs == null)
            maxOccurs = "1";

        String typeName = readAttributeValue("type"); // this can only be a builtin simple type
        String schemaType = readAttributeValue("xsitype");
        if (schemaType != null)
            newType.setSchemaTypeName(QName.valueOf(schemaType));

        String typeURI = null;
        String localTypeName = null;
        String typePrefix = null;
        SimpleTypeDefInterface elementType = null;
        if (typeName != null)
        {
            QName typeQName = getQName(typeName);
            typeURI = typeQName.getNamespaceURI();
            localTypeName = typeQName.getLocalPart();
            typePrefix = typeQName.getPrefix();
            // Only types from the XSD namespace are accepted; any other namespace throws.
            if (!typeURI.equals("http://www.w3.org/2001/XMLSchema"))
                throw new XMLStreamException("unknown typename "+typeName, reader.getLocation());

            // An unknown local name leaves elementType null; the check below then stores the type
            // only by its name.
            elementType = BaseTypeDef.lookupSimpleType(localTypeName);
        }

        newType.init(localName, elementTypeId, minOccurs, maxOccurs);
        newType.setContentType(elementType);

        setDefaultValue(newType);
        
        // setTargetNamespace is called only for a non-root element that has the attribute, and its
        // result decides whether the namespace gets registered.
        if ((newType != rootElementDef) && (refNamespace != null) && newType.setTargetNamespace(refNamespace))
        {
            // below the root element all elements have been marked for having their own target namespace
            // register this namespace at the parent node
            String elementPrefix = "";
            // An empty namespace clears the root's default namespace and is registered under the
            // empty prefix.
            if (refNamespace.equals(""))
                rootElementDef.setDefaultNamespace(null);
            else
                elementPrefix = schemaNamespaces.getPrefix(refNamespace);
            rootElementDef.registerNamespace(elementPrefix, refNamespace);
        }

        // Reset so this element's occurrence values don't carry over to the next element read.
        minOccurs = 0;
        maxOccurs = null;
        int tagtype = reader.nextTag();

        // An annotation is recognized only as the first child.
        if (tagtype == XMLEvent.START_ELEMENT)
        {
            String tagname = reader.getLocalName();
            if (tagname.equals("annotation"))
            {
                XMLSchemaAnnotation annotation = readAnnotation();
                newType.setAnnotation(annotation);
                tagtype = reader.nextTag();
            }
        }

        // For an XSD type name that is not known, no content definition is read; its namespace is
        // registered on the root.
        if (typeName != null && elementType == null) // unknown type
        {
            newType.setTypename(typeName);
            rootElementDef.registerNamespace(typePrefix, typeURI);
        }
        else
        {
            if (tagtype == XMLEvent.START_ELEMENT)
            {
                readContentDef(newType);
                tagtype = reader.nextTag();
            }
        }

        // Any remaining child start elements are read as keys. readElementKey returns the tag type
        // that follows.
        while (tagtype == XMLEvent.START_ELEMENT)
        {
            tagtype = readElementKey(newType);
        }

        // Each call must end on its own xs:element end tag.
        reader.require(XMLEvent.END_ELEMENT, "http://www.w3.org/2001/XMLSchema", "element");
    }

}
