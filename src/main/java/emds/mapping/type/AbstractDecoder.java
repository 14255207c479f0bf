/*
 * Base for readers that build element, attribute and key definitions from an XML Schema document
 * by pulling events from a shared `XMLStreamReader`. Each read method expects the reader on a
 * particular tag, checks it with `require`, and leaves it on a matching end tag or returns the
 * next tag type. Callers must therefore advance the cursor in the order the schema nests.
 * `schemaNamespaces`, `defaultNamespaceURI` and `rootElementDef` are not assigned here and must
 * hold values before `getQName`, `getXMLAttributeName` or `readElementKey` use them.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.DefaultIdGenerator;
import emds.mapping.IdGenerator;
import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.InternalParserFactory;
import emds.mapping.expr.PathExpression;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class AbstractDecoder implements Decoder 
{
	protected final static String emdsNamespace = "http://www.emds-ag.de/namespace/";

	/**
	 * The shared cursor: every read method moves it, so where one call leaves it is the
	 * precondition for the next call.
	 */
	protected XMLStreamReader reader;
	
	protected NamespaceContext schemaNamespaces;
	protected String defaultNamespaceURI;
	/**
	 * Prepended to both generated and explicit ids of keys and attributes.
	 */
	protected String attrPrefix;
	/**
	 * Passed to every `XMLElementDef` created for a sequence child.
	 */
	protected boolean isSourceType;

	/**
	 * Supplies the suffix for ids when the schema gives no id attribute.
	 */
	private IdGenerator idGenerator = new DefaultIdGenerator();

	protected RootElementDef rootElementDef = null;
	
	protected AbstractDecoder(XMLStreamReader reader, boolean isSourceType, String attrPrefix)
	{
		this.reader = reader;
		this.attrPrefix = attrPrefix;
		this.isSourceType = isSourceType;
	}

	// read the complete list of attributes of the current tag
	// as a Map indexed with the local name => value
	protected HashMap<String, String> readAttributes()
	{
		HashMap<String, String> result = new HashMap<String, String>();

		int attrCount = reader.getAttributeCount();

		for ( int idx = 0; idx < attrCount; idx++)
		{
			String key =  reader.getAttributeLocalName(idx);
			String value = reader.getAttributeValue(idx);
			// Keys are local names only, so two attributes that differ just in namespace collide,
			// and the one at the higher index wins.
			result.put(key, value);
		}
		return result;
	}

	/**
	 * returns the value of the attribute <code>localName</code> with empty namespace-URI
	 */
	protected String readAttributeValue(String localName)
	{
		String result =  reader.getAttributeValue(null, localName);
		return result;
	}

	/**
	 * A missing attribute yields `defaultValue`; a present but non-numeric value throws
	 * `NumberFormatException` from `Integer.parseInt`.
	 */
	protected int readIntAttribute(String attrname, int defaultValue)
	{
		String text = readAttributeValue(attrname);
		if ( text == null)
			return defaultValue;
		return Integer.parseInt(text);
	}

	protected QName getQName(String typeName) throws EpiBaseException
	{
		// A prefixed name is resolved through `schemaNamespaces`, and an unbound or empty-URI
		// prefix throws `ConfigurationException`. A name with no colon, or with a colon at index
		// 0, takes `defaultNamespaceURI` whole. Example: xs:string with xs bound gives local part
		// string, prefix xs.
		int colonIdx = typeName.indexOf(':');
		if ( colonIdx > 0)
		{
			String prefix = typeName.substring( 0, colonIdx);
			String localName = typeName.substring( colonIdx+1);
			String namespaceUri = schemaNamespaces.getNamespaceURI(prefix);
			if ( namespaceUri == null || namespaceUri.equals(""))
				throw new ConfigurationException( LocalizedStringRepository.get("exception.unknown_prefix_{0}", new Object[]{ prefix}));
			return new QName( namespaceUri, localName, prefix);
		}
		
		return new QName( defaultNamespaceURI, typeName);
	}
	
	protected String readId(String rolePrefix, char typePrefix)
	{
		// Example: role prefix s, type prefix 'a', no id attribute and generator value 7 give
		// "sa7". Id "x1" gives "sx1", and id "sx1" is kept as is. Only generated ids draw a value
		// from the generator.
		String result = readAttributeValue("id");
		if ( result == null)
		{
			StringBuilder builder = new StringBuilder(6);
			builder.append(rolePrefix);
			builder.append(typePrefix);
			builder.append(idGenerator.nextId());
			return builder.toString();
		}
		if ( !result.startsWith(rolePrefix))
			result = rolePrefix + result;
		return result;
	}
	
	// - - - - - Reading key and keyref elements 
	
	// <key name="key">
	//  <selector xpath=""/>
	//  <field xpath=""/>
	// </key>
	protected int readElementKey(XMLElementDef context) throws XMLStreamException, EpiBaseException
	{
		// Called with the reader on a key-like start tag; keyref additionally resolves the key it
		// refers to. The method reads one selector and any number of fields, registers the key
		// through `XMLElementDef.addKeyDef`, and returns the tag type that follows the closing
		// tag. Selector paths are parsed relative to `context`, field paths relative to the
		// element definition the key reports.
		final String tagname = reader.getLocalName();
		boolean isKeyRef = tagname.equals("keyref");
		
		//  <key name="key"> ...
		String keyname = readAttributeValue("name");
		String keyId = readId(attrPrefix, 'k');
		ElementKey referencedKey = null;
		if ( isKeyRef)
		{
			// refer is a prefixed name. Only its local part is used to look the key up in
			// `context`, but the prefix must still be bound or `getQName` throws.
			String prefixedName = readAttributeValue("refer");
			QName qName = getQName(prefixedName);
			String referencedName = qName.getLocalPart();
			referencedKey = context.lookupKeyByName( referencedName);
		}
		
		reader.nextTag(); //  <selector xpath= ...

		reader.require( XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "selector");
		String selectorpath = readAttributeValue("xpath");
		reader.nextTag(); // </selector>

		reader.require( XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "selector");

		XMLElementDef elementDef = null;
		ElementKey key = null;
		String defaultNamespace = "";
		// With qualified element form, unprefixed names in the selector and field paths belong to
		// the context's target namespace; otherwise they stay in no namespace.
		if ( rootElementDef.isElementFormQualified())
			defaultNamespace = context.getTargetNamespace();

		BasicNamespaceContext expressionNamespaces = rootElementDef.getNamespaceContext();
		SourcePos sourcePos = new SourcePos(selectorpath, 1);
		ChildNodeExpression selectPath = InternalParserFactory.parseChildNodeExpression( sourcePos, expressionNamespaces, defaultNamespace, context);
		
		key = new ElementKey( tagname, context, keyname, selectPath, keyId);
		key.setReferencedKey(referencedKey);
		elementDef = key.getElementDef();
		
		int tagtype = reader.nextTag();
		while ( tagtype == XMLStreamConstants.START_ELEMENT)
		{
			// <field xpath=" ... "/> 
			String keyPath = readKeyField();
			// The next tag is read before the path is parsed so the loop condition can tell
			// whether another field follows.
			tagtype = reader.nextTag();
			
			if ( key == null)
				continue;

			sourcePos = new SourcePos( keyPath, 1);
			
			PathExpression fieldExpr = InternalParserFactory.parsePathExpression( sourcePos, expressionNamespaces, defaultNamespace, elementDef, null);
			key.addField( fieldExpr);
		}
		if ( key != null)
			XMLElementDef.addKeyDef( key);

		// The loop ends on the closing tag with the name read at entry.
		reader.require( XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, tagname);
		return reader.nextTag();
	}
	
	private String readKeyField() throws XMLStreamException
	{
		// Expects an empty field element and leaves the reader on its end tag; a field with
		// children fails the second `require`.
		reader.require( XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "field");
		String fieldpath = readAttributeValue("xpath"); 
		reader.nextTag(); // </field>
		reader.require( XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "field");
		return fieldpath;
	}
	
	//  {namespace}localName or namespace-prefix:localName
	protected  QName getXMLAttributeName( String attrEncodedName)  throws EpiBaseException
	{
		QName attrName;
		// Handles three forms. Clark notation {uri}local goes through `QName.valueOf`, prefixed
		// names go through `getQName`, and bare names take the target namespace only when
		// attribute form is qualified. Example: "id" with unqualified form gives a `QName` in no
		// namespace.
		if ( attrEncodedName.startsWith("{"))
		{
			attrName = QName.valueOf( attrEncodedName);
		}
		else
		{
			int colonIdx = attrEncodedName.indexOf(':');
			if ( colonIdx >= 0)
			{
				attrName  = getQName(attrEncodedName);
			}
			else
			{
				String localName = attrEncodedName;
				if ( rootElementDef.isAttributeFormQualified())
				{
					String targetNamespace = rootElementDef.getTargetNamespace();
					attrName = new QName( targetNamespace, localName);
				}
				else
				{
					attrName = new QName( localName);
				}
			}
		}
		return attrName;
	}

	// - - - - - layout the element pointed at by the reader		
	protected abstract void readElement(XMLElementDef element) throws XMLStreamException, EpiBaseException;
	
	// - - - - -  reading type definitions
	
	protected XMLSchemaAnnotation readAnnotation() throws XMLStreamException 
	{
		// Expects the reader on the annotation start tag and leaves it on the annotation end tag.
		// It collects the documentation text and one `AppInfo` per appinfo child. For any other
		// child, the reader is still on its start tag when the end-tag `require` below runs, which
		// throws.
		XMLSchemaAnnotation annotation = new XMLSchemaAnnotation();
		// annotation: <documentation/> <appinfo/>
		reader.require(XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "annotation");
		
		int tagtype = reader.nextTag();
		while ( tagtype == XMLStreamConstants.START_ELEMENT)
		{
			String localName = reader.getLocalName();
			if ( localName.equals("documentation"))
			{
				String documentation = reader.getElementText();
				annotation.setDocumentation( documentation);
			}
			else if ( localName.toLowerCase().equals("appinfo"))
			{
				HashMap<String,String> attrs = readAttributes();
				String source = attrs.remove("source");
				URI sourceURI = null;
				
				if ( source != null)
				{
					try
					{
						// A malformed source URI leaves `sourceURI` null instead of aborting the
						// read.
						sourceURI = new URI(source);
					}
					catch ( URISyntaxException e)
					{
					}
				}

				// read the content of the appinfo: either a single cont element or plain text
				tagtype = reader.next();
				// Whitespace after the appinfo start tag is skipped so that the first meaningful
				// event decides between the two content forms.
				while ( tagtype == XMLStreamConstants.SPACE ||
				   tagtype == XMLStreamConstants.CHARACTERS && reader.isWhiteSpace())
				{
					tagtype = reader.next();
				}

				String content = "";
				// Element content must be a single cont element in the namespace above. Its
				// attributes replace those of appinfo, and its text becomes the content.
				if ( tagtype == XMLStreamConstants.START_ELEMENT)
				{
					reader.require(XMLStreamConstants.START_ELEMENT, emdsNamespace, "cont");
					attrs = readAttributes();
					content = reader.getElementText();

					reader.require(XMLStreamConstants.END_ELEMENT, emdsNamespace, "cont");
					tagtype = reader.nextTag(); // consume the appinfo close tag
				}
				else
				{
					// pure external appinfo, all tags are concatenated to one string
					int depth = 0;
					// `depth` counts open nested tags, so only the end tag at depth 0, which is
					// appinfo's own, stops the loop. Tags are dropped and only text is kept:
					// a<x>b</x>c yields "abc", and an empty appinfo yields "".
					while ( tagtype != XMLStreamConstants.END_ELEMENT || depth > 0)
					{
						if ( tagtype == XMLStreamConstants.START_ELEMENT)
							depth++;
						else if ( tagtype == XMLStreamConstants.END_ELEMENT)
							depth--;
						else if ( reader.hasText())
							content += reader.getText();
						tagtype = reader.next();
					}
				}

				annotation.addAppInfo( new AppInfo( sourceURI, content, attrs));
			}

			reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, localName);
			tagtype = reader.nextTag();
		}
		reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "annotation");
		return annotation;
	}

	protected SimpleTypeDef readSimpleType() throws XMLStreamException, EpiBaseException
	{
		reader.require(XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "simpleType");

		XMLSchemaAnnotation annotation = null;		
		int tagtype = reader.nextTag();

		String localName = reader.getLocalName();
		if ( localName.equals("annotation"))
		{
			annotation = readAnnotation();
			tagtype = reader.nextTag();
		}

		reader.require(XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "restriction");

		String baseTypeName = readAttributeValue("base"); // format namespaceprefix:localName
		QName baseTypeQName = getQName( baseTypeName);
		String baseTypeURI = baseTypeQName.getNamespaceURI();
		String localTypeName = baseTypeQName.getLocalPart();

		BaseTypeDef baseTypeDef = BaseTypeDef.lookupSimpleType( localTypeName);
		// Both namespace and local name are checked, so a built-in local name bound to another
		// namespace is rejected.
		if ( !baseTypeURI.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				|| baseTypeDef == null)
		{
			throw new XMLStreamException("unknown typename " + baseTypeName, reader.getLocation());
		}

		tagtype = reader.nextTag(); // first <enumeration> or <appInfo>

		String tagName = reader.getLocalName();
		// An annotation may also be the first child of restriction; if present, it replaces one
		// read before restriction.
		if ( tagName.equals("annotation"))
		{
			annotation = readAnnotation();
			tagtype = reader.nextTag();
		}

		SimpleTypeDef simpleTypeDef = new SimpleTypeDef( baseTypeDef);

		simpleTypeDef.setAnnotation( annotation);

		// read facets from the restriction
		String strValue;
		EnumerationRestriction enumRestriction = new EnumerationRestriction( baseTypeDef.getBaseType());

		while ( tagtype == XMLStreamConstants.START_ELEMENT) // <enumeration ...>
		{
			tagName = reader.getLocalName();
			strValue = readAttributeValue("value");

			if ( tagName.equals("enumeration"))
			{
				tagtype = reader.nextTag();
				XMLSchemaAnnotation valueAnnotation = null;
				// An enumeration may hold one nested child, read as its annotation, after which
				// the reader moves to the enumeration end tag.
				if ( tagtype == XMLStreamConstants.START_ELEMENT)
				{
					valueAnnotation = readAnnotation();
					tagtype = reader.nextTag();
				}

				enumRestriction.addValue( strValue, valueAnnotation);
			}
			else
			{
				// Facets for which `parse` returns null are skipped.
				NumericRestriction restriction = NumericRestriction.parse( tagName, strValue);
				if ( restriction != null)
					simpleTypeDef.setRestriction( restriction);
				tagtype = reader.nextTag(); // End tag of restriction
			}

			reader.require( XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, tagName);
			tagtype = reader.nextTag();
		}

		// The enumeration restriction is applied only when at least one value was read, and after
		// any numeric facets.
		if ( !enumRestriction.isEmpty())
			simpleTypeDef.setRestriction(enumRestriction);

		reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "restriction");

		reader.nextTag(); // </simpleType>

		reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "simpleType");

		return simpleTypeDef;
	}

	protected void readContentDef( XMLElementDef parent) throws XMLStreamException, EpiBaseException 
	{
		// (annotation?,(complexType|simpleType)?,(key|keyref|unique)*))
		// annotation
		String localName = reader.getLocalName();

		// Expects the reader on the child of an element definition. complexType is laid out into
		// `parent`, simpleType becomes its content type, and any other tag is left unread for the
		// caller.
		if ( localName.equals("complexType"))
		{
			readComplexType( parent);
		}
		else if ( localName.equals("simpleType"))
		{
			SimpleTypeDef type =  readSimpleType();
			parent.setContentType(type);
		}
	}

	protected void readComplexType(XMLElementDef parent) throws XMLStreamException, EpiBaseException
	{
		// Only two shapes are read: simpleContent with an extension of a built-in base, or an
		// optional sequence of child elements. Either may be followed by attribute declarations,
		// and the reader ends on the complexType end tag. Any other first child reaches the final
		// `require` still on its start tag.
		reader.require( XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "complexType");

		int tagtype = reader.nextTag();
		String localName = reader.getLocalName();
		// (simpleContent|group|all|choice|sequence)
		// (attribute|attributeGroup)*, anyAttribute?))?)
		// 
		// simpleContent?,(sequence?,(attribute|attributeGroup)*,anyAttribute?)
		// , (attribute|attributeGroup)*, anyAttribute? )
		boolean simpleContent = localName.equals("simpleContent");

		if ( simpleContent)
		{
			// simpleContent, restriction, extension
			reader.nextTag(); // <extension ... >
			reader.require(XMLStreamConstants.START_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "extension");
			String baseTypeName = readAttributeValue("base");
			QName baseTypeQName = getQName(baseTypeName);
			String baseTypeURI = baseTypeQName.getNamespaceURI();
			String localTypeName = baseTypeQName.getLocalPart();
			SimpleTypeDefInterface baseType = BaseTypeDef.lookupSimpleType(localTypeName);
			if ( !baseTypeURI.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)
					|| baseType == null)
			{
				throw new javax.xml.stream.XMLStreamException("unknown typename " + baseTypeName, reader.getLocation());
			}

			parent.setContentType(baseType);
			tagtype = reader.nextTag(); // attribute
		}
		else
		{
			// parse the content
			if ( localName.equals("sequence"))
			{
				reader.nextTag(); // first content

				// Children are numbered from 0 in document order, so the third child element of
				// the sequence gets position 2.
				int pos = 0;
				XMLElementDef newElement = new XMLElementDef( parent, pos++, isSourceType);
				// `readElement` must leave the reader on the child's end tag so that the following
				// `nextTag` lands on the next child or on the sequence end.
				readElement(newElement);
				tagtype = reader.nextTag();
				while ( tagtype == XMLStreamConstants.START_ELEMENT)
				{
					newElement = new XMLElementDef( parent, pos++, isSourceType);
					readElement(newElement);
					tagtype = reader.nextTag();
				}

				reader.require( XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "sequence");
				tagtype = reader.nextTag();
			}
		}

		// parse the attributes
		while ( tagtype == XMLStreamConstants.START_ELEMENT
				&& reader.getLocalName().equals("attribute"))
		{
			String attrEncodedName = readAttributeValue("name");
			QName attrName = getXMLAttributeName( attrEncodedName);

			String typename = readAttributeValue("type");
			SimpleTypeDefInterface attrType = null;
			if ( typename != null)
			{
				QName typeQName = getQName(typename);
				String typeURI = typeQName.getNamespaceURI();
				String localTypeName = typeQName.getLocalPart();
				attrType = BaseTypeDef.lookupSimpleType(localTypeName);
				if ( !typeURI.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)
						|| attrType == null)
				{
					throw new javax.xml.stream.XMLStreamException("unknown attribute type " + typename, reader.getLocation());
				}
			}

			String use = readAttributeValue("use");
			// A missing use counts as optional. Any other value, such as required, makes the
			// attribute mandatory.
			boolean isOptional = use == null || use.equals("optional");

			String defaultRepr = readAttributeValue("default");
			// default takes precedence over fixed. `fixed` is true only when default is absent and
			// fixed is given.
			boolean fixed = false;
			if ( defaultRepr == null)
			{
				defaultRepr = readAttributeValue("fixed");
				fixed = (defaultRepr != null);
			}

			String attrId = readId( attrPrefix, 'a');

			tagtype = reader.nextTag();

			// Without a type attribute the declaration must contain an inline simpleType. After
			// reading it, `nextTag` moves to the attribute end tag.
			if ( attrType == null)
			{
				attrType = readSimpleType();
				tagtype = reader.nextTag(); // </simpleType>				
			}

			parent.addAttribute( attrName, attrId, attrType, isOptional, defaultRepr, fixed);

			reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "attribute");
			tagtype = reader.nextTag();
		}

		// close the simleContent tag if exists 
		if ( simpleContent)
		{
			// Attributes of simpleContent are declared inside extension, so extension closes only
			// after the attribute loop.
			reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "extension");
			tagtype = reader.nextTag();

			reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "simpleContent");
			tagtype = reader.nextTag();
		}

		reader.require(XMLStreamConstants.END_ELEMENT, XMLConstants.W3C_XML_SCHEMA_NS_URI, "complexType");
	}

	protected void setDefaultValue( XMLElementDef newType)
	{
		// Uses the same precedence as attributes: default over fixed. `setFixed` is called only
		// when there is no default, and `setDefaultRepr` receives null when neither is present.
		String defaultRepr = readAttributeValue("default");
		if ( defaultRepr == null)
		{
			defaultRepr = readAttributeValue("fixed");
			newType.setFixed( defaultRepr != null);
		}
		newType.setDefaultRepr(defaultRepr);
	}
}
