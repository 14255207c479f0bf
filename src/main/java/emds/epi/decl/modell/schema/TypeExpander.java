/*
 * Builds a tree of XMLElementDef objects, with their attributes, content types, annotations and
 * keys, from parsed XML Schema declarations, starting from a global element, a named element's
 * content or a named type. Control runs from expandRoot, expandContent or expandType through
 * initNode, initContent and initType, which calls initAttributes and initSimpleContent and then
 * initNode again for each child element, with maxDepth bounding how deep that cycle goes. Each
 * element and type is bracketed by mark and unmark with this expander, and a false result from
 * mark stops expanding it. checkRecursion stamps definitions with this instance's expansion id and
 * builds a message showing the path of element names when an id repeats. Warnings and recursion
 * messages collect in lists that callers read through getWarnings and getMessages.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.InternalParserFactory;
import emds.mapping.expr.PathExpression;
import emds.mapping.type.BaseTypeDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.ElementKey;
import emds.mapping.type.Restriction;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SimpleTypeDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.EmptyList;
import emds.util.ListImpl;
import emds.util.LocalizedStringRepository;
import emds.util.OneWayList;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class TypeExpander extends SchemaNavigator {
	public static Logger logger = Logger.getLogger("emds.epi");

	public static final int EXPAND_UNLIMITED = -1;
	private RootElementDef rootElementDef;
	/**
	 * Shared by all instances; each constructor increments it, so every expander gets its own
	 * expansionId to stamp definitions with.
	 */
	private static int expansionCount = 0;
	private final int expansionId;
	private ArrayList<String> messages;
	private ArrayList<String> warnings;
	/**
	 * Stack of element names being expanded, newest first; checkRecursion pushes to it and
	 * writePathName prints it oldest first.
	 */
	private OneWayList<QName> names;

	public TypeExpander(RootElementDef rootElementDef,
						AbstractSchemaResolver resolver) {
		super(resolver, ElementGroupVisitor.class);
		expansionId= ++expansionCount;
		messages= new ArrayList<String>();
		warnings= new ArrayList<String>();
		names= EmptyList.getInstance();
		this.rootElementDef= rootElementDef;
	}
	
	/**
	 * Unlike the other constructor, this one also registers the given schema as the root schema
	 * before any expansion.
	 */
	public TypeExpander(RootElementDef rootElementDef, ParsedSchema schema,
						AbstractSchemaResolver resolver)
												throws EpiBaseException {
		super(resolver, ElementGroupVisitor.class);
		super.setRootSchema(schema);
		expansionId= ++expansionCount;
		messages= new ArrayList<String>();
		warnings= new ArrayList<String>();
		names= EmptyList.getInstance();
		this.rootElementDef= rootElementDef;
	}
	
	/**
	 * Looks up the global element startName in the schema for targetNamespace and expands it into
	 * rootElementDef as a source element, then records that schema as included.
	 */
	public void expandRoot(String targetNamespace, 
							String startName, int maxDepth)
			throws EpiBaseException {
		ParsedSchema schema= getSchema(targetNamespace, null);
		ElementDef startElement= schema.lookupElementDef(startName);
		
		initNode(schema, rootElementDef, true, startElement, true, maxDepth);
		rootElementDef.setIncludedSchema(schema.getXMLSchema());
	}
	
	/**
	 * Expands only the content of the global element elementName into an existing definition;
	 * maxDepth is not decremented first, so 0 still expands this content but leaves its children
	 * empty.
	 */
	public void expandContent(XMLElementDef xmlElementDef, boolean isSource,
							QName elementName, int maxDepth)
								throws EpiBaseException {
		String elementNamespace= elementName.getNamespaceURI();
		String localElementName= elementName.getLocalPart();
		ParsedSchema schema= getSchema(elementNamespace, null);
		ElementDef schemaElementDef= schema.lookupElementDef(localElementName);
		
		initContent(schema, xmlElementDef, isSource, schemaElementDef, false, maxDepth);
	}
	
	/**
	 * Expands the named type directly into elementDef, reading its attributes and content without
	 * creating an element node for the type itself.
	 */
	public void expandType(XMLElementDef elementDef, boolean isSource,
							QName typeName, int maxDepth)
								throws EpiBaseException {
		String typeNamespace= typeName.getNamespaceURI();
		String localTypeName= typeName.getLocalPart();
		ParsedSchema schema= getSchema(typeNamespace, null);
		
		ContentDef typeElement= schema.lookupTypeDef(localTypeName);
		
		initType(schema, elementDef, isSource, typeElement, localTypeName, maxDepth);
	}
	
	/**
	 * Sets name and occurrence bounds on result, then expands its content unless maxDepth is 0.
	 * Each element level uses up one unit: with maxDepth 2 the root and its children get content,
	 * while grandchildren get only their name and bounds. EXPAND_UNLIMITED (-1) goes to -2, -3 and
	 * so on, never reaching 0, so depth is not limited.
	 */
	private void initNode(ParsedSchema schema, XMLElementDef result, boolean isSource,
							AbstractElement elementDescr, boolean isGlobal, int maxDepth)
								throws EpiBaseException {
		int minOccurs= elementDescr.getMinOccurs();
		String maxOccurs= elementDescr.getMaxOccurs();

		QName qname= elementDescr.getQName();
		String localName= qname.getLocalPart();
		String elementNamespace= qname.getNamespaceURI();
		// A reference may point into another namespace, so the declaration and its content are
		// resolved in the schema for the element's own namespace.
		ParsedSchema refSchema= getSchema(elementNamespace, schema);

		ElementDef elementDef= null;
		if (elementDescr instanceof ElementRef) {
			elementDef= refSchema.lookupElementDef(localName);
		} else {
			// must be embedded type definition
			elementDef= (ElementDef)elementDescr;
		}
		
		result.init(localName, null, minOccurs, maxOccurs);
		if (elementDef.getTypeName() != null) {
			result.setSchemaTypeName(elementDef.getTypeName());
		}
		boolean elementHasNoNamespace= elementNamespace.isEmpty();
		if (maxDepth == 0) {
			return;
		}
		initContent(refSchema, result, isSource, elementDef, elementHasNoNamespace, maxDepth-1);
	}

	/**
	 * Sets the target namespace before the mark check, so an element refused by mark still gets
	 * its namespace. Decides the content from the declaration's type name: an XML Schema built-in,
	 * a named simple type, a named complex type, or, with no name, the inline type definition.
	 */
	private void initContent(ParsedSchema schema, XMLElementDef result, boolean isSource,
								ElementDef elementDef, boolean elementHasNoNamespace, int maxDepth)
									throws EpiBaseException {
		String targetNamespace= "";

		// avoid default namespace for elements without namespace
		if (elementHasNoNamespace) {
			// When setTargetNamespace("") returns true, the root's default namespace is cleared so
			// that the unqualified element is not put in a default namespace.
			if (result.setTargetNamespace("")) {
				rootElementDef.setDefaultNamespace(null);
			}
		} else {
			targetNamespace= schema.getTargetNamespace();
			result.setTargetNamespace(targetNamespace);
		}
		
		if (! elementDef.mark(this)) {
			return;
		}

		XMLSchemaAnnotation annotation= elementDef.getAnnotation();
		
		QName typeName= elementDef.getTypeName();
		if (typeName != null) {
			// handle case where element declaration references: a simple type,
			// a complex type or a built-in type
			String typeNamespace= typeName.getNamespaceURI();
			String localTypeName= typeName.getLocalPart();
			String prefixedName= getPrefixedName(typeName);

			SimpleTypeDefInterface simpleContentType= null;
			if (typeNamespace.equals("http://www.w3.org/2001/XMLSchema") ) {
				// Only anyType records a warning here; for "UNKNOWN" the text names an <any>
				// declaration instead of the element.
				if ("anyType".equals(localTypeName)) {
					String localName= elementDef.getName();
					String errMsg= "UNKNOWN".equals(localName) ? 
										"<any> element declared" :
										String.format("element %s is declared as " +
												"'%s'; replacing it with 'string'",
												localName, prefixedName);
					addWarning(errMsg);
				}
				// Built-in names that translateSimpleType does not know lead to a
				// ConfigurationException.
				simpleContentType= translateSimpleType(localTypeName);
				if (simpleContentType == null) {
					throw new ConfigurationException(
							LocalizedStringRepository.get(
								"exception.unknown_type_{0}", new Object[] {prefixedName}));
				}
			} else {
				ParsedSchema typeSchema= getSchema(typeNamespace, schema);
				ContentDef simpleTypeDesc= 
							typeSchema.lookupSimpleType(localTypeName);
				if (simpleTypeDesc != null) {
					// here the element declaration references a
					// defined simple type. Handle the type specification
					simpleContentType= inferSimpleContent(typeSchema, simpleTypeDesc);
				}
			}
			// A simple type finishes this element: the element's own annotation wins over the
			// type's, the default value is copied, and the element is unmarked before the early
			// return.
			if (simpleContentType != null) {
				// set simple type for the current element
				if (annotation == null) {
					annotation= simpleContentType.getAnnotation();
				}
				result.setContentType(simpleContentType);
				setDefaultValue(result, elementDef);
				
				if (annotation != null) {
					result.setAnnotation(annotation);
				}
				
				elementDef.unmark(this);
				return;
			}
			ParsedSchema typeSchema= getSchema(typeNamespace, schema);
			ContentDef complexTypeDef= 
						typeSchema.lookupComplexTypeDef(localTypeName);
			
			if (complexTypeDef == null) {
				throw new ConfigurationException(
						LocalizedStringRepository.get(
							"exception.unknown_complex_type_definition_{0}",
							new Object[] {prefixedName}));
			}
			// The complex type keeps its prefix as written, e.g. "tns:Address", through
			// getPrefixedName.
			result.setTypename(prefixedName);
			initType(typeSchema, result, isSource, complexTypeDef, localTypeName, maxDepth);
		} else {
			// otherwise we have two possibilities: the type is a builtin
			// compound type (e.g., anyType) or it is a constructed type
			// (where the definitions occur as children of the element
			// definition). Even if in case 1 the type can be referenced by a
			// qualified name, we cannot resolve that to an element definition,
			// since the definition of anyType (e.g.) is not given in the
			// schema. So we do not need to use getTypeDef() here.
			ContentDef typeDescr= elementDef.getTypeDef();
			// "anonymous" is the name used in a recursion message for an inline type.
			initType(schema, result, isSource, typeDescr, "anonymous", maxDepth);
		}
		
		KeyDef keyDef;
		for (Iterator<KeyDef> iter= elementDef.getKeyDefs().iterator(); 
												iter.hasNext(); ) {
			keyDef= iter.next();
			// targetNamespace is still "" for elements without a namespace, so their key paths are
			// parsed without a namespace.
			addKey(targetNamespace, result, keyDef);
		}

		if (annotation != null) {
			result.setAnnotation(annotation);
		}

		elementDef.unmark(this);
	}

	/**
	 * Parses the key's selector and field paths against elementDef and registers the key. A
	 * SyntaxException is logged and the key is not registered, so expansion goes on without it.
	 */
	private void addKey(String targetNamespace, XMLElementDef elementDef, KeyDef keyDef) {
		String keyName= keyDef.getKeyName();
		String type= keyDef. getKeyType();
		String selectorpath= keyDef.getSelector();
		SourcePos sourcePos= new SourcePos(selectorpath, 1);
		BasicNamespaceContext targetNamespaceContext= new BasicNamespaceContext(targetNamespace);
		try {
		ChildNodeExpression selectPath= InternalParserFactory.parseChildNodeExpression(
									sourcePos, targetNamespaceContext, targetNamespace, elementDef);
		ElementKey newKey= new ElementKey(type, elementDef, keyName, selectPath, null);
		// For a reference key, the key it refers to is looked up by name through elementDef.
		if (newKey.isReference()) {
			String referencedName= keyDef.getReferencedKeyName();
			ElementKey referencedKey= elementDef.lookupKeyByName(referencedName);
			newKey.setReferencedKey(referencedKey);
		}
		XMLElementDef selectorElementDef= newKey.getElementDef();
		// Field paths are parsed relative to the element the new key reports, not relative to
		// elementDef.
		for (String keyPath : keyDef.getFields()) {
			sourcePos= new SourcePos(keyPath, 1);
			PathExpression fieldExpr= InternalParserFactory.parsePathExpression(
											sourcePos, targetNamespaceContext,
											targetNamespace, selectorElementDef, null);
			newKey.addField(fieldExpr);
		}
		XMLElementDef.addKeyDef(newKey);
		} catch (SyntaxException e) {
			logger.log(Level.SEVERE , "couldn't parse path", e);
		}
	}

	/**
	 * Adds one XMLAttributeDef per attribute that inferAttributes reports for the type.
	 */
	private void initAttributes(ParsedSchema schema, XMLElementDef result,
								ContentDef complexTypeElement) throws EpiBaseException {
		
		List<AbstractAttribute> attributes= inferAttributes(schema, complexTypeElement);
		
		for (AbstractAttribute attributeDescr : attributes) {
			QName attrName= attributeDescr.getQName();
			AttributeDef attributeDef= null;
			boolean isOptional;
			boolean isFixed;
			String defaultRepr;
			if (attributeDescr instanceof AttributeRef) {
				// distinguish local case from global case
				String attrNamespace= attrName.getNamespaceURI();
				String localName= attrName.getLocalPart();
				AttributeRef attrRef= (AttributeRef)attributeDescr;
				ParsedSchema refSchema= getSchema(attrNamespace, schema);
				attributeDef= refSchema.lookupAttributeDef(localName);
				
				// The ref's own use and value settings win over the referenced global declaration;
				// only when the ref leaves them out does the declaration decide.
				if (attrRef.definedUse()) {
					isOptional= attrRef.isOptional();
				} else {
					isOptional= attributeDef.isOptional();
				}
				if (attrRef.definedValue()) {
					// the XMLElementDef for the complex type
					// referencing this attribute redefines its default value
					isFixed= attrRef.isFixed();
					defaultRepr= attrRef.getDefaultRepr();
				} else {
					// the attribute definition determines the default
					// value of this attribute
					isFixed= attributeDef.isFixed();
					defaultRepr= attributeDef.getDefaultRepr();
				}
			} else {
				attributeDef= (AttributeDef)attributeDescr;
				isOptional= attributeDef.isOptional();
				isFixed= attributeDef.isFixed();
				defaultRepr= attributeDef.getDefaultRepr();
			}
			XMLSchemaAnnotation attrAnnotation= attributeDef.getAnnotation();
			QName typeName= attributeDef.getTypeName();
			SimpleTypeDefInterface attrType= null;
			// An attribute without a type name uses its inline simple type, or string when it has
			// none.
			if (typeName == null) {
				ContentDef simpleTypeDesc= attributeDef.getSimpleTypeDef();
				if (simpleTypeDesc == null) {
					attrType= BaseTypeDef.lookupSimpleType(SimpleTypes.STRING);
				} else {
					attrType= inferSimpleContent(schema, simpleTypeDesc);
				}
			} else {
				attrType= findSimpleTypeDef(schema, typeName);
				if (attrType == null) {
                    throw new ConfigurationException(
                            LocalizedStringRepository.get(
                                                "exception.unknown_attribute_type_{0}",
                                                new Object[] {typeName.getLocalPart()}));
                }
			}
			
			if (attrAnnotation == null) {
				attrAnnotation= attrType.getAnnotation();
			}
			XMLAttributeDef newAttr= result.addAttribute(attrName, null, attrType,
											isOptional, defaultRepr, isFixed);
			if (attrAnnotation != null) {
				// A null result from addAttribute is reported as a duplicate attribute, but only
				// when there is an annotation to set.
				if (newAttr == null) {
					logger.warning("double attribute " + attrName);
				} else {
					newAttr.setAnnotation(attrAnnotation);
				}
			}
		}
	}
	
	/**
	 * Sets resultDef's content type from a simpleContent derivation. A base that
	 * findSimpleBaseTypeDef does not return is looked up in its own namespace's schema, must not
	 * be complex, and is followed recursively until a simple base is reached.
	 */
	private void initSimpleContent(ParsedSchema schema, XMLElementDef resultDef,
					ContentDef simpleContent) throws EpiBaseException {
		QName baseName= simpleContent.getBaseName();
		SimpleTypeDefInterface baseDef= findSimpleBaseTypeDef(schema, baseName);
		if (baseDef == null) {
			// the base type is a defined type in a schema;
			// get the definition for the base type
			String baseNamespace= baseName.getNamespaceURI();
			ParsedSchema baseSchema= getSchema(baseNamespace, schema);
			String typeName= baseName.getLocalPart(); // the argument for the base type
			ContentDef baseTypeDescr= baseSchema.getTypeDef(typeName);
			
			if (baseTypeDescr.isComplexContent()) {
				throw new ConfigurationException(
						LocalizedStringRepository.get(
							"exception.invalid_definition:_expected_simple_base_type" +
							"_{0}_but_is_a_complex_type!", new Object[] {typeName}));
			}
			initSimpleContent(baseSchema, resultDef, baseTypeDescr);
		} else {
			List<Restriction> restrictions= simpleContent.getRestrictions();
			// A new SimpleTypeDef is built only when there are restrictions to add: the base's
			// come first, then the local ones. With none, the base definition is used as it is.
			if (baseDef.isRestricted() || ! restrictions.isEmpty()) {
				SimpleTypeDef simpleType= new SimpleTypeDef(baseDef);
				for (Restriction restr : baseDef.getRestrictions()) {
					simpleType.setRestriction(restr);
				}
				for (Restriction restr : restrictions) {
					simpleType.setRestriction(restr);
				}
				resultDef.setContentType(simpleType);
			} else {
				resultDef.setContentType(baseDef);
			}
		}
	}
	
	/**
	 * Attributes are added before the content. Simple content sets the content type; otherwise
	 * child elements are appended in schema order.
	 */
	public void initType(ParsedSchema schema, XMLElementDef result,
							boolean isSource, ContentDef complexTypeElement,
							String complexTypName, int maxDepth) throws EpiBaseException {

		if (! complexTypeElement.mark(this, complexTypName)) {
			return;
		}

		initAttributes(schema, result, complexTypeElement);
		
		XMLSchemaAnnotation annotation= null;
		
		if (complexTypeElement.isSimpleContent()) {
			initSimpleContent(schema, result, complexTypeElement);
		} else {
			// first get rid of the simple content type in case the
			// complex element definition was derived by extending
			// a simple type
			result.setContentType(null);
			
			List<ElementGroupMember> elements= inferElements(schema, complexTypeElement);
			// Numbering starts after any existing children, so children added by an extended base
			// or an earlier call keep their positions; with 3 existing children the first new one
			// gets position 3.
			int childPos= result.getChildDefCount();
			for (ElementGroupMember childDescr : elements) {
				XMLElementDef childElementDef= new XMLElementDef(result,
						childPos++, isSource);
				boolean isGlobal= childDescr instanceof ElementRef;
				// Children get the same maxDepth; initNode is where the depth goes down.
				initNode(schema, childElementDef, isSource,
							(AbstractElement)childDescr,
							isGlobal, maxDepth);
			}
		}
		annotation= inferAnnotation(schema, complexTypeElement);
		if (annotation != null) {
			result.setAnnotation(annotation);
		}
		complexTypeElement.unmark();
	}
	
	/**
	 * Returns "prefix:local", e.g. "xs:string"; with a null or empty prefix only the local name.
	 */
	private String getPrefixedName(QName qname) {
		String localName= qname.getLocalPart();
		String prefix= qname.getPrefix();
		if (prefix == null || prefix.equals("")) {
			return localName;
		}
		return prefix + ':' + localName;
	}

	
	/**
	 * The fixed flag changes only when a default exists, but the default text is always set, so a
	 * null default clears any earlier one.
	 */
	private static void setDefaultValue(XMLElementDef result, ElementDef elementDef)
	{
		String defaultRepr= elementDef.getDefaultValue();
		if (defaultRepr != null) {
			result.setFixed(elementDef.isFixed());
		}
		result.setDefaultRepr(defaultRepr);
	}
	
	private void addWarning(String errMsg) {
		warnings.add(errMsg);
	}
	
	public List<String> getWarnings() {
		return warnings;
	}
	
	private void pushName(QName name) {
		names= new ListImpl<QName>(name, names);
	}
	
	void popName() {
		names= names.rest();
	}
	
	/**
	 * Recurses on the rest before appending, so the newest-first list comes out oldest first:
	 * names [b, a] give "/a/b", and an empty list adds nothing.
	 */
	private void writePathName(StringBuilder builder, OneWayList<QName> names) {
		if (names.isEmpty()) {
			return;
		}
		writePathName(builder, names.rest());
		builder.append('/');
		QName name= names.first();
		builder.append(name.getLocalPart());
	}
	
	/**
	 * Message text is e.g. "element item" followed by the localized phrase and the current name
	 * path.
	 */
	private void addMessage(String nameType, String name) {
		StringBuilder builder= new StringBuilder(200);
		builder.append(nameType);
		builder.append(' ');
		builder.append(name);
		builder.append(LocalizedStringRepository.get("description._recursively_used:_"));
		writePathName(builder, names);
		String line= builder.toString();
		messages.add(line);
	}
	
	private void addMessage(ElementDef elementDef) {
		addMessage("element", elementDef.getQName().getLocalPart());
	}
	
	private void addMessage(String typeName) {
		addMessage("type", typeName);
	}
	
	public List<String> getMessages() {
		return messages;
	}

	/**
	 * A matching id means this expander has already stamped the element, so a message is recorded
	 * and false is returned; otherwise the element is stamped and its name pushed onto the path.
	 */
	public boolean checkRecursion(ElementDef elementDef) {
		if (elementDef.expandId == expansionId) {
			// attempt to expand already running expansion -> recursion!
			addMessage(elementDef);
			return false;
		}
		elementDef.expandId= expansionId;
		pushName(elementDef.getQName());
		return true;
	}

	/**
	 * Same check for types, but no name is pushed, so recursion paths list only elements.
	 */
	public boolean checkRecursion(ContentDef contentDef,
			String typeName) {
		if (contentDef.expandId == expansionId) {
			// attempt to expand already running expansion -> recursion!
			addMessage(typeName);
			return false;
		}
		contentDef.expandId= expansionId;
		return true;
	}
}
