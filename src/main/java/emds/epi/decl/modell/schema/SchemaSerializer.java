package emds.epi.decl.modell.schema;

import emds.mapping.type.AppInfo;
import emds.mapping.type.EnumRestrictionElement;
import emds.mapping.type.EnumerationRestriction;
import emds.mapping.type.Restriction;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A stream-based serializer for parts of XML schemas.
 */
public class SchemaSerializer extends XMLEncoder {
	/**
	 * Namespace used for the "cont" wrapper elements in appinfo output. Prefix "emds" is bound to
	 * it only after setEmdsNamespace is called.
	 */
	public static final String emdsNamespace = "http://www.emds-ag.de/namespace/";

	/**
	 * Binds "xsd" both in the root namespace context and on the writer. Elements started in the
	 * schema namespace then get the "xsd" prefix, and writeTypeAttribute can hard-code "xsd:".
	 */
	public SchemaSerializer(XMLStreamWriter writer)
			throws XMLStreamException {
		super(writer);
		// Map "xsd:"
		this.rootNamespaceContext.put("xsd", "http://www.w3.org/2001/XMLSchema");
		writer.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
				
	}

	/**
	 * Call this before content that writes "cont" elements if they should use the "emds" prefix.
	 */
	public void setEmdsNamespace() throws XMLStreamException {
		this.setNamespace("emds", emdsNamespace);
	}

	public final void startSchemaElement(String localName)
			throws XMLStreamException {
		this.startElement(localName, "http://www.w3.org/2001/XMLSchema");
	}

	/**
	 * Writes an arbitrary namespace prefix for a namespace other than the standard schema-namespace
	 * and declares this namespace in the current element.
	 * 
	 * <p>
	 * If the given namespace is already used nothing is written.
	 * Otherwise: the namespace-prefix "tns" is preferably used for the
	 * target-namespace. If some other namespace already uses this prefix
	 * a new namespace-prefix is created.
	 * </p>
	 * 
	 * @param targetNamespace - the namespace to be written.
	 * @throws XMLStreamException
	 * 
	 */
	protected void writeTargetNamespacePrefix(String targetNamespace)
			throws XMLStreamException {
		// A namespace that already has a prefix is neither redeclared nor given a second prefix.
		String prefix = this.rootNamespaceContext.getPrefix(targetNamespace);
		if (prefix != null)
			return;
		final String uri;
		prefix = "tns";
		// "tns" is kept only when the context reports no namespace for it. Otherwise newPrefix
		// supplies one that does not clash.
		if( "".equals(uri= this.rootNamespaceContext.getNamespaceURI(prefix)) )	{
			// prefix not used
		} else {
			// Schon verwendet
			prefix = this.rootNamespaceContext.newPrefix();
		}
		// Registering before writing keeps later lookups for this namespace from declaring it
		// again.
		this.rootNamespaceContext.put(prefix, targetNamespace);
		writer.writeNamespace(prefix, targetNamespace);

	}

	/**
	 * Starts the XML Schema. Arguments provide values for the schema-attributes.
	 * The target-namespace is only written if it's non-empty.
	 * 
	 * @throws XMLStreamException
	 */
	public void startXMLSchema(String declaredEncoding, String targetNamespace, String elementFormDefault,
			String attributeFormDefault) throws XMLStreamException {
		// Writes the XML declaration with the given encoding. The newline after it keeps the
		// schema element on its own line.
		writer.writeStartDocument(declaredEncoding,"1.0");
	
		writer.writeCharacters("\n");
		// The namespace declarations and the target namespace must follow this call, so they land
		// on the schema element itself.
		this.startSchemaElement("schema");
		this.rootNamespaceContext.serialize(writer);
		if( targetNamespace != null && targetNamespace.length() > 0 ) {
			this.writeTargetNamespacePrefix(targetNamespace);
			this.writeAttribute("targetNamespace", targetNamespace);
		}
		// Always written, unlike attributeFormDefault, which is written only for "qualified". Any
		// other value, including null, is left out.
		this.writeAttribute("elementFormDefault", elementFormDefault);	
		// Only write attributeFormDefault if its value is "qualified", since unqualified is the default.
		if( attributeFormDefault != null && attributeFormDefault.equals("qualified") )
			this.writeAttribute("attributeFormDefault", attributeFormDefault);
	}

	/**
	 * Ends the schema that was started. 
	 * Finishes writing the document.
	 * 
	 * @throws XMLStreamException
	 */
	public void endXMLSchema() throws XMLStreamException {
		// Closes the element opened in startXMLSchema. Every element started in between must
		// already be closed, or a different element gets closed here.
		this.endElement(); // End the schema element
		writer.writeCharacters("\n");
		this.writer.writeEndDocument();
	}
	/**
	 * Open a schema-element identified by the parameter and write an "name" attribute to this.
	 * 
	 * @param tag - local name of the schema-element
	 * @param name - value of the "name" attribute
	 * @throws XMLStreamException
	 */
	public void startNamedSchemaElement(String tag, String name) throws XMLStreamException {
		this.startSchemaElement(tag);
		this.writeAttribute("name", name);
	}
	
	/**
	 * The caller must already have opened the enclosing simpleType. The annotation goes first
	 * because XML Schema requires it as the first child.
	 */
	public void writeSimpleType( ContentDef typedef ) throws XMLStreamException {
		this.writeAnnotation(typedef.getAnnotation());
		this.startSchemaElement( typedef.isRestriction() ? "restriction" : "extension");
		this.writeAttribute("base",typedef.getBaseName());
		this.writeFacets(typedef);
		this.endElement();
	}

	/**
	 * Each enumeration value becomes its own element and may carry its own annotation. Every other
	 * restriction is one facet element named by its tag, with a single "value" attribute.
	 */
	private void writeFacets( ContentDef typedef ) throws XMLStreamException {
		for (Restriction restr : typedef.getRestrictions()) {
			if( restr instanceof EnumerationRestriction ) {
				EnumerationRestriction enumRestriction = (EnumerationRestriction)restr;
				for(EnumRestrictionElement enumValue : enumRestriction.getValues()) 
				{
					startSchemaElement("enumeration") ;
					this.writeAttribute("value", enumValue.toString());
					writeAnnotation(enumValue.valueAnnotation);
					this.endElement();
				}	
			} else {
				this.startSchemaElement(restr.getTagname());
				this.writeAttribute("value",restr.getTextValue());
				this.endElement();
			}
		}
	}

	public void writeSimpleTypeDef( String typeName, ContentDef typeDef) throws XMLStreamException {
		this.startNamedSchemaElement( "simpleType", typeName);
		this.writeSimpleType(typeDef);
		this.endElement();
	}

	/**
	 * 
	 * Schreibt den Inhalt eines Complex-Type. 
	 * <p>
	 * Der Content besteht entweder aus einer Menge von Elementen verschiedenen Typs oder aus einem einzelnen
	 * einfachen Typ.
	 * </p>
	 * <pre>
	 *   ContentDef  := simple_type | (AnnotationDef?, ElementGroup?, AttibutesDef*)
	 * </pre>
	 * 
	 * @param contentDef
	 * @throws XMLStreamException
	 */
	public void writeElementContent( ContentDef contentDef) throws XMLStreamException {
		// A simple type becomes an anonymous simpleType. Anything else becomes an anonymous
		// complexType.
		if( contentDef.isSimpleType() ) {
			this.startSchemaElement( "simpleType");
			this.writeSimpleType( contentDef );
			this.endElement();
		} else {
			this.startSchemaElement( "complexType" );
			/* 'baseName!=null' indicates an inheritance. */
			QName baseName = contentDef.getBaseName();
			if( baseName != null ) {
				// With a base type, the annotation goes directly under complexType, ahead of the
				// simpleContent/complexContent wrapper.
				this.writeAnnotation(contentDef.getAnnotation());
				this.startSchemaElement( contentDef.isSimpleContent() ? "simpleContent" : "complexContent" );
				this.startSchemaElement( contentDef.isRestriction() ? "restriction" : "extension" );
				this.writeAttribute("base",baseName);
				// Simple content has no element group. Facets are written first, then the
				// attributes, as the schema order requires.
				if( contentDef.isSimpleContent() ) {
					this.writeFacets( contentDef );
					for( AttributeGroupMember member : contentDef.getAttributeGroupMembers() )
						this.writeAttrGroupMember(member);
				} else {
					this.writeComplexContent( contentDef );
				}
				// The first endElement closes restriction/extension, the second closes the content
				// wrapper. The one after the if closes complexType.
				this.endElement();
				this.endElement();
			} else {
				this.writeComplexContent( contentDef );
			}
			this.endElement();
		}
	}

	public void writeComplexContent( ContentDef typeDef ) throws XMLStreamException {
		this.writeAnnotation(typeDef.getAnnotation());
		final AbstractElementGroup group = typeDef.getElementGroup();
		// A group reference needs its own "group" element. Any other group is cast to
		// ElementGroup.
		if( group instanceof ElementGroupRef ) {
			this.startSchemaElement("group");
			this.writeElementGroupRef((ElementGroupRef)group);
			this.endElement();
		} else {
			this.writeElementGroup((ElementGroup)group);
		}
		// Attributes come after the model group, as XML Schema requires.
		for( AttributeGroupMember member : typeDef.getAttributeGroupMembers() )
			this.writeAttrGroupMember(member);
	}

	public void writeAttributeGroupDef( String groupDefName, AttributeGroupDef groupDef ) throws XMLStreamException {
		this.startNamedSchemaElement( "attributeGroup", groupDefName);
		this.writeAnnotation(groupDef.getAnnotation());
		for( AttributeGroupMember member : groupDef.getMembers() )
			this.writeAttrGroupMember(member);
		this.endElement();
	}

	private void writeAttributeGroupRef( AttributeGroupRef groupRef ) throws XMLStreamException {
		final QName refName = groupRef.getQName();
		this.writeAttribute("ref",refName );
	}

	private void writeAttrGroupMember( AttributeGroupMember member ) throws XMLStreamException {
		// Any member that is not an attribute is cast to AttributeGroupRef. Another type fails
		// with ClassCastException.
		if( member instanceof AbstractAttribute ) 
			this.writeAttribute( (AbstractAttribute)member );
		else {
			this.startSchemaElement("attributeGroup");
			this.writeAttributeGroupRef( (AttributeGroupRef)member );
			this.endElement();
		}
	}

	public void writeAttributeDef( AttributeDef attributeDef) throws XMLStreamException {
		final String attrName = attributeDef.getQName().getLocalPart();
		this.startNamedSchemaElement( "attribute", attrName);
		final QName typeName = attributeDef.getTypeName();
		if( typeName != null )
			this.writeAttribute("type", typeName);
		this.writeValue( attributeDef );
		if( attributeDef.getSimpleTypeDef() != null ) {
			this.startSchemaElement("simpleType");
			this.writeSimpleType( attributeDef.getSimpleTypeDef() );
			this.endElement();
		}
		this.endElement();
	}

	/**
	 * Write an Attribute-Definition
	 * @param attribute - the attribute to be written.
	 * @throws XMLStreamException
	 */
	public void writeAttribute( AbstractAttribute attribute ) throws XMLStreamException {
			this.startSchemaElement( "attribute");
			QName attributeName;
			final QName typeName;
			attributeName = attribute.getQName();
			// A reference carries "ref" and never "name". The referenced definition supplies use
			// unless the reference sets it.
			if( attribute instanceof AttributeRef ) {
				this.writeAttribute("ref",attributeName);
				AttributeRef attrRef = (AttributeRef)attribute;
				/* Write 'use' only if explicitly defined in attribute-ref. Otherwise leave it away,
						   since the used attribute-def will overwrite anyway */
				if( attrRef.definedUse() ) {
					this.writeUsage( attribute );
				}
				this.writeValue( attribute );
				
			} else {
				this.writeAttribute("name",attributeName.getLocalPart() );
				AttributeDef attrDef = (AttributeDef)attribute;
				/* if a named type is referenced */
				if( (typeName = attrDef.getTypeName()) != null ) {
					this.writeAttribute("type", typeName);
					this.writeUsage(attribute);
					this.writeValue(attribute);
				} else {
					// No named type - write usage and default-value, then the anonymous simple type
					this.writeUsage(attribute);
					this.writeValue( attribute );
					// Without a named type, a simpleType definition is expected here to be written
					// as an anonymous type.
					final ContentDef attrType = attrDef.getSimpleTypeDef();
					this.startSchemaElement("simpleType");
					this.writeSimpleType( attrType );
					this.endElement();
				}
			}
			this.endElement();
	}
	
	/**
	 * Write a named group definition.
	 * 
	 * @param groupDefName - the name of the group
	 * @param groupDef - the group definition
	 * @throws XMLStreamException
	 * 
	 */
	public void writeElementGroupDef( String groupDefName, ElementGroupDef groupDef ) throws XMLStreamException {
		this.startNamedSchemaElement( "group", groupDefName);
		// write minOccurs only if it differs from the default value (1).
		final int minOccurs = groupDef.getMinOccurs();
		
		if( minOccurs != 1  ) {
			this.writeAttribute("minOccurs",minOccurs);
		}
		/*write maxOccurs only if it differs from "1".*/
		this.writeMaxOccurs(groupDef.getMaxOccurs());
		final AbstractElementGroup group = groupDef.getGroup();
		// A group definition must contain a model group, so a bare reference is wrapped in a
		// "sequence".
		if( group instanceof ElementGroupRef  ) {
			this.startSchemaElement("sequence");
			this.startSchemaElement("group");
			this.writeElementGroupRef( (ElementGroupRef)group);
			this.endElement();
			this.endElement();
		} else // must be element-group
			this.writeElementGroup( (ElementGroup)group);
		this.endElement();
	}

	private void writeElementGroupRef( ElementGroupRef groupRef ) throws XMLStreamException {
		final QName refName = groupRef.getQName();
		this.writeAttribute("ref",refName );
		final int minOccurs = groupRef.getMinOccurs();
		if( minOccurs != 1 ) {
			this.writeAttribute("minOccurs",minOccurs);
		}
		/*Write the often occuring string-value "1" only if there is another value for maxOccur */
		this.writeMaxOccurs(groupRef.getMaxOccurs());
	}

	private void writeElementGroup( ElementGroup group ) throws XMLStreamException {
		final String orderType = group.getOrderType();
		// The order type is used directly as the element's local name, so it must be a valid
		// schema compositor name.
		this.startSchemaElement(orderType);
		final int minOccurs = group.getMinOccurs();
		/* write minOccurs only if it differs from the default value (1). */
		if( minOccurs != 1 ) {
			this.writeAttribute("minOccurs",minOccurs);
		}
		/*write maxOccurs only if it differs from "1".*/
		this.writeMaxOccurs(group.getMaxOccurs());
		// Nested groups are handled by recursion. Members that are neither elements nor group
		// references must be ElementGroup, or the cast fails.
		for( ElementGroupMember element : group.getMembers() ) {
			if( element instanceof AbstractElement )
				this.writeElement( (AbstractElement)element );
			else
				if( element instanceof ElementGroupRef ) {
					this.startSchemaElement("group");
					this.writeElementGroupRef( (ElementGroupRef)element );
					this.endElement();
				} else {
					this.writeElementGroup( (ElementGroup)element );
				}
		}
		this.endElement();
	}

	public void writeComplexTypeDef( String typeName, ContentDef typeDef ) throws XMLStreamException {
		this.startNamedSchemaElement( "complexType", typeName);
		this.writeComplexContent( typeDef );
		this.endElement();
	}

	private void writeUsage( AbstractAttribute attribute ) throws XMLStreamException {
		this.writeAttribute( "use", attribute.isOptional() ? "optional" : "required");		
	}
	private void writeValue( AbstractAttribute attribute ) throws XMLStreamException {
		String defaultRepr = attribute.getDefaultRepr();
		if( defaultRepr != null)
			this.writeAttribute( attribute.isFixed() ? "fixed" : "default", defaultRepr);
	}
	
	/**
	 * Null and "1" are both omitted, since 1 is the schema default. For example "unbounded" is
	 * written and "1" is not.
	 */
	private void writeMaxOccurs( String maxOccurs ) throws XMLStreamException {
		// Write '1' only if another value should be written. Otherwise '1' is default.
		if( maxOccurs != null && !maxOccurs.equals( "1") ) {
			this.writeAttribute("maxOccurs",maxOccurs);
		}

	}

	public void writeElement( AbstractElement element) throws XMLStreamException {
		this.startSchemaElement("element");
		if( element instanceof ElementRef ) {
			this.writeAttribute("ref", element.getQName());
		} else
			this.writeAttribute("name", element.getQName().getLocalPart());
		
		final int minOccurs = element.getMinOccurs();
		if( minOccurs != 1 ) { // only write it if it is different to default-value
			this.writeAttribute("minOccurs", minOccurs);
		}
		this.writeMaxOccurs(element.getMaxOccurs());
		
		// Only definitions get a type or inline content. References end after their occurrence
		// attributes.
		if( element instanceof ElementDef ) {
			this.writeElementContent((ElementDef)element);
		}
		this.endElement();
	}
	
	public void writeElementContent(ElementDef elementDef) throws XMLStreamException {
		final QName typeName = elementDef.getTypeName();
		// Attributes have to come before any child element on the stream. So "type" precedes the
		// annotation, and the anonymous type follows it.
		if( typeName == null ) {
			this.writeAnnotation(elementDef.getAnnotation());
			final ContentDef type = elementDef.getTypeDef();
			this.writeElementContent(type);
		} else {
			this.writeAttribute( "type", typeName);
			this.writeAnnotation(elementDef.getAnnotation());
		}
		
	}

	/**
	 * Only maxOccurs is written here. minOccurs is never written for an element definition.
	 */
	public void writeElementDef( String elementDefName, ElementDef elementDef) throws XMLStreamException {
		this.startNamedSchemaElement( "element", elementDefName);
		this.writeMaxOccurs( elementDef.getMaxOccurs());
		this.writeElementContent(elementDef);
		this.endElement();
	}

	/**
	 * Schreibe eine Annotation.
	 * 
	 * Schreibt nur Annotationen, die mindestens ein zu schreibendes Element besitzen.
	 * 
	 * @param annotation
	 * @throws XMLStreamException
	 */
	protected void writeAnnotation( XMLSchemaAnnotation annotation ) throws XMLStreamException {
		// appInfos must not be null when an annotation is passed in, since isEmpty is called on
		// it.
		if( annotation == null) return;
        String doc = annotation.getDocumentation();
        List<AppInfo> appInfos = annotation.getAppInfos();
        // An annotation with no documentation text and no appinfo would be an empty element, so
        // nothing is written.
        if( (doc == null || doc.length() == 0 ) && appInfos.isEmpty() )
        	/* Keine Elemente - keine Annotations */
        		return; 
        this.startElement("annotation","http://www.w3.org/2001/XMLSchema");
        if( doc != null && doc.length() > 0 ) {
        	this.startElement("documentation","http://www.w3.org/2001/XMLSchema");
        	this.writeTextContent(doc);
        	this.endElement();
        }
        for( AppInfo appInfo : appInfos ) {
        	URI sourceURI = appInfo.getSourceURI();
        	String infoText = appInfo.getContent();
        	Map<String, String> attrs = appInfo.getAttributes();
        	this.startElement("appinfo","http://www.w3.org/2001/XMLSchema");
        	if( sourceURI != null)
        		this.writeAttribute("source",sourceURI.toString());
        	// '<cont>' wird nur geschrieben, wenn es zusãtzliche Attribute gibt.
        	boolean attrsOpened = false;
        	// Extra attributes go onto a "cont" child in the emds namespace, opened only on the
        	// first non-source entry. "source" is skipped because it was already written on
        	// appinfo itself.
        	if( attrs != null ) {
        		for( Map.Entry<String,String> entry : attrs.entrySet() ) {
    				// Die Source-Komponente wird oben geschrieben. 
    				if( entry.getKey().equals("source"))
    					continue;
    				if( ! attrsOpened ) {
    					this.startElement("cont",emdsNamespace);
    					attrsOpened = true;
    				}
    				this.writeAttribute( entry.getKey(), entry.getValue() );
        		}
        	}
        	// The text goes inside "cont" when one was opened, and directly into appinfo
        	// otherwise.
        	this.writeTextContent(infoText);
        	if( attrsOpened ) this.endElement();
        	this.endElement();
        }
        this.endElement();
	}

	/**
	 * Schreibe ein speziell für den Typ passendes Attribut in die Strem-Schema-Ausgabe.
	 * 	 
	 * Projektions-intern wird der Namespace 'xsd:' immer auf dem Namespace der
	 * Schema-Sprache gemappt.
	 * 
	 * @param attributeName - der Name des Attributs                
	 * @param type - der Datentyp des Attributs
	 * @throws XMLStreamException
	 */
	protected void writeTypeAttribute( String attributeName, SimpleType type) throws XMLStreamException {
       	// Relies on the "xsd" prefix bound in the constructor. For example the type name "string"
       	// gives "xsd:string".
       	String typename = type.getTypename();
       	final String strtypename =  "xsd"+":"+typename;
    	this.writeAttribute( attributeName, strtypename );        		
	}

	/**
	 * Schreibe Restriktionen in die Stream-Schema-Ausgabe.
	 * 
	 * @param typedef - Type Definition (mit Restriktionen).
	 * @throws XMLStreamException falls ein Schemafheler bei der weiter vererbten Annotation-Ausgabe entstanden ist.
	 */
	protected void writeRestrictions( SimpleTypeDefInterface typedef ) throws XMLStreamException {
		/* Der Base-Type wird im Wrapper-Element 'restriction' deklariert. */
		this.startElement("restriction","http://www.w3.org/2001/XMLSchema");
        // Unlike writeFacets, the base here comes from a SimpleType and is written as a prefixed
        // string instead of a QName.
        SimpleType baseType = typedef.getBaseType();
        this.writeTypeAttribute("base", baseType);
       	
		List<Restriction> restrictions = typedef.getRestrictions();

        for( Restriction restr : restrictions ) {
        	if( restr instanceof EnumerationRestriction ) {
        		EnumerationRestriction enumRestriction = (EnumerationRestriction)restr;
           		for( Iterator<EnumRestrictionElement> enumIter = enumRestriction.getValues().iterator();
           		enumIter.hasNext();  ) {
           			EnumRestrictionElement enumElement = enumIter.next();
           			this.startElement("enumeration","http://www.w3.org/2001/XMLSchema");
           			// Uses the element's value field directly, whereas writeFacets uses the
           			// element's toString.
           			this.writeAttribute("value", enumElement.value.toString() );
           			if( enumElement.valueAnnotation != null) this.writeAnnotation(enumElement.valueAnnotation);
           			this.endElement();
           		}	
        	} else {
        		this.startElement(restr.getTagname(),"http://www.w3.org/2001/XMLSchema");
        		this.writeAttribute( "value", restr.getTextValue());
        		this.endElement();
        	}
        }
        this.endElement();
	}

	/**
	 * Schreibe einen einfachen Typ mit Annotation und Restriktionen in die Stream-Schema-Ausgabe.
	 * 
	 * @param typedef - Type Definition (mit Restriktionen).
	 * @throws XMLStreamException falls ein Schemafheler bei der weiter vererbten Annotation-Ausgabe entstanden ist.
	 */
	protected void writeRestrictedSimpleType( SimpleTypeDefInterface typedef ) throws XMLStreamException {
		this.startElement("simpleType","http://www.w3.org/2001/XMLSchema");
		XMLSchemaAnnotation annotation = typedef.getAnnotation();
		if( annotation != null ) {
			this.writeAnnotation(annotation);
		}
		this.writeRestrictions(typedef);
        this.endElement();
	}

}
