package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageFormat;
import emds.epi.decl.modell.MessageTypeProperties;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.XMLSchema;
import emds.util.LocalizedStringRepository;
import emds.util.XMLEncoder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents the root element of an xml document. It has additional information like default namespace in
 * case of no prefix, default format of its message document class.
 */
public class RootElementDef extends XMLElementDef implements MessageTypeProperties
{
  /**
   * default namespace for <code>not_recognized</code> root element type
   */
  public static final String EMPTY_TYPE_NAMESPACE = "emds:default";

  /**
   * default root element type name for <code>not_recognized</code> root element type
   */
  public static final String EMPTY_TYPE_NAME = "empty";

  private BasicNamespaceContext namespaces;

  private Map<String, Reference<XMLSchema>> importedSchemas;

  private boolean isReference;  // late import of definitional type
  private boolean elementFormQualified;
  private boolean attributeFormQualified;
  private MessageFormat defaultFormat;
  private String includedNamespace;  // namespace of the included schema, if set explicitly


  public RootElementDef(String targetNamespace, boolean isSource, boolean isReference)
  {
    super(targetNamespace, isSource);
    this.namespaces = new BasicNamespaceContext(targetNamespace);
    this.isReference = isReference;
    this.importedSchemas = new HashMap<String, Reference<XMLSchema>>();
    // Known target namespaces select a default message format. A null or unrecognised namespace
    // leaves defaultFormat null.
    if(targetNamespace != null) {
      if(targetNamespace.startsWith("http://emds.de/HCM/v1.2/"))
        this.defaultFormat = MessageFormat.HCM;
      else if(targetNamespace.equals("urn:hl7-org:v2xml")
              || targetNamespace.equals("urn:emds:hl7"))
        this.defaultFormat = MessageFormat.HL7;
      else if(targetNamespace.equals("urn:emds:edi"))
        this.defaultFormat = MessageFormat.EDI;
      else if(targetNamespace.startsWith("http://emds.de/DICOM/"))
        this.defaultFormat = MessageFormat.DICOM;
      else if(targetNamespace.startsWith("http://xdt.ixvarex.de/"))
        this.defaultFormat = MessageFormat.XDT;
    }
  }

  /**
   * Use for initialization of deserialized objects.
   */
  public void init(String name, String id)
  {
    super.init(name, id, 1, "1");
  }

  /**
   * This method makes a deep copy of this instance, including element/attribute form settings and key definitions.
   *
   * @return a deep copy of this instance
   */
  @Override
  public RootElementDef makeClone()
  {
    // The constructor starts the clone with isReference false. The form flags are set before the
    // content and key copies.
    RootElementDef result = new RootElementDef(targetNamespace, super.isSource(), false);
    result.setElementFormQualified(isElementFormQualified());
    result.setAttributeFormQualified(isAttributeFormQualified());
    result.copyDeepFrom(this);
    result.copyFrom(this);
    result.copyKeysFrom(this);
    return result;
  }

  private void copyKeysFrom(RootElementDef other)
  {
    // The same definition is passed twice, once as the source of the keys and once as the tree
    // they resolve against.
    super.copyKeysFrom(other, other);
  }

  public void setIncludedSchema(XMLSchema schema)
  {
    String namespaceURI = schema.getTargetNamespace();
    // Registering first ensures the included namespace has a prefix. The map entry replaces any
    // earlier schema for that namespace.
    registerNamespace(namespaceURI);

    importedSchemas.put(namespaceURI, schema.getReference());
    includedNamespace = namespaceURI;
  }

  public String registerNamespace(String namespaceURI)
  {
    // An existing prefix is reused, so repeated calls for one URI return the same prefix.
    String prefix = namespaces.getRealPrefix(namespaceURI);
    if(prefix == null) {
      prefix = namespaces.newPrefix();
      namespaces.put(prefix, namespaceURI);
    }
    return prefix;
  }

  /**
   * Binds the specified prefix to the specified namespaceURI. If prefix is null this method creates a new prefix
   * as needed and binds it to the namespaceURI. If prefix is an empty string and the namespaceURI is also an empty
   * string nothing is done, if prefix is an empty string and the namespaceURI is not empty, a ConfigurationException
   * is thrown. An already bound prefix is not rebound.
   *
   * @param prefix       the namespace prefix, or null for automatic prefix.
   * @param namespaceURI the new namespace uri.
   */
  public void registerNamespace(String prefix, String namespaceURI) throws ConfigurationException
  {
    if(prefix == null) {
      this.registerNamespace(namespaceURI);
    } else if(prefix.equals("")) {
      // Precondition: namespaceURI must be non-null when the prefix is empty.
      if(namespaceURI.equals(""))
        return;
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_bind_namespace_{0}_with_empty_prefix",
              new Object[]{namespaceURI}));
    } else {
      String boundURI = namespaces.getNamespaceURI(prefix);
      // A prefix bound to an empty URI counts as unbound. Any other existing binding is kept
      // silently, not overwritten.
      if(boundURI == null || boundURI.equals("")) {
        namespaces.put(prefix, namespaceURI);
      }
    }
  }

  /**
   * @see ContentDef#getIncludedSchema()
   */
  @Override
  public Reference<XMLSchema> getIncludedSchema()
  {
    // An explicitly included namespace takes precedence. Otherwise the schema registered under the
    // target namespace is used, or "" when none is set.
    if(includedNamespace != null)
      return importedSchemas.get(includedNamespace);

    return importedSchemas.get(getTargetNamespace());
  }

  /**
   * Gets a collection of references to schemas which are imported/included from this.
   */
  @Override
  public Collection<Reference<XMLSchema>> getReferencedSchemas()
  {
    return importedSchemas.values();
  }

  public void serializeImports(XMLEncoder writer, String targetNamespace) throws XMLStreamException
  {
    // export import declarations in 'xml-schema' namespace
    for(String namespaceURI : importedSchemas.keySet()) {
      Reference<XMLSchema> schemaRef = importedSchemas.get(namespaceURI);
      String location = ReferenceConverter.marshal(schemaRef);

      // A schema in the caller's target namespace is an xs:include and carries no namespace
      // attribute. Every other schema becomes an xs:import.
      if(namespaceURI.equals(targetNamespace)) {
        writer.startElement("include", "http://www.w3.org/2001/XMLSchema");
      } else {
        writer.startElement("import", "http://www.w3.org/2001/XMLSchema");
        writer.writeAttribute("namespace", namespaceURI);
      }
      writer.writeAttribute("schemaLocation", "orch:" + location);
      writer.endElement();
    }
  }

  /**
   * Tells if the given meta data includes default xml namespace.
   */
  public boolean hasDefaultNamespace()
  {
    return namespaces.hasDefaultNamespace();
  }

  /**
   * Sets the default namespace.
   *
   * @param uri the new default namespace URI.
   * @return true iff the default namespace changed
   */
  public boolean setDefaultNamespace(String uri)
  {
    boolean changed = namespaces.setDefaultNamespace(uri);
    // avoid event notification when not changed
    if(changed) {
      super.logChanged();
      super.notifyViews();
    }
    return changed;
  }

  /**
   * @return the schema target namespace, or "" if not defined.
   */
  @Override
  public String getTargetNamespace()
  {
    // The field itself stays null. Code that reads the field directly, such as isExpandable, sees
    // null, not "".
    return (targetNamespace == null) ? "" : targetNamespace;
  }

  /**
   * Sets the schema target namespace.
   *
   * @param uri the new target namespace URI.
   * @return true iff the target namespace changed.
   */
  @Override
  public boolean setTargetNamespace(String uri)
  {
    // avoid event notification when not changed
    boolean same = (targetNamespace == null) ? (uri == null) : targetNamespace.equals(uri);
    // The raw field is compared, so null and "" count as different namespaces here.
    if(same)
      return false;

    targetNamespace = uri;
    super.logChanged();
    super.notifyViews();
    return true;
  }

  /**
   * Tells if this element is a reference to a global element definition.
   *
   * @return true if this element references a global element definition.
   */
  @Override
  public boolean referencesElement()
  {
    return isReference;
  }

  void setIsReference(boolean val)
  {
    isReference = val;
  }

  /**
   * Tells if the represented element is imported from another schema.
   *
   * @return true iff the represented element references a global element definition.
   */
  @Override
  public boolean isElementImported()
  {
    return referencesElement();
  }

  /**
   * Tells if the represented element is assigned to a named type or references an element.
   *
   * @return true iff an existing type is assigned to
   */
  @Override
  public boolean isTypeImported()
  {
    return referencesType() || referencesElement();
  }

  /**
   * Gets the QName of the referenced type
   *
   * @return the type QName, or a null if an unnamed type is assigned.
   */
  @Override
  public QName getTypeQName()
  {
    if(referencesType()) {
      // check if prefix not null
      int colIdx = typename.indexOf(':');
      if(colIdx > -1) {
        String prefix = typename.substring(0, colIdx);
        String namespace = namespaces.getNamespaceURI(prefix);
        String localTypeName = ((colIdx > -1) ? typename.substring(colIdx + 1) : typename);
        return new QName(namespace, localTypeName, prefix);
      } else {
        String namespace = namespaces.getDefaultNamespace();
        return new QName(namespace, typename);
      }
    }

    return null;
  }

  @Override
  void clearReferences()
  {
    // includedNamespace is kept. With the map emptied, getIncludedSchema then returns null.
    this.typename = null;
    isReference = false;
    importedSchemas.clear();
  }

  // class methods

  /**
   * Provides the empty type declaration. If the appInfo of modules is not properly configured. The empty type is used
   * temporarily.
   */
  public static RootElementDef createEmptyType()
  {
    // The empty type is a source type with the fixed id "se0".
    RootElementDef result = new RootElementDef(EMPTY_TYPE_NAMESPACE, true, false);
    result.init(EMPTY_TYPE_NAME, "se0");
    return result;
  }

  /**
   * Tells whether this is an empty type, i.e. it has the empty type namespace and neither children nor attributes.
   *
   * @return true iff this is an empty type.
   */
  public boolean isEmptyType()
  {
    String targetNamespace = getTargetNamespace();
    // The namespace alone is not enough: any child or attribute makes this a normal type.
    if(!EMPTY_TYPE_NAMESPACE.equals(targetNamespace))
      return false;

    if(getChildDefCount() > 0)
      return false;

    if(getXMLAttributeCount() > 0)
      return false;

    return true;
  }

  @Override
  public boolean isElementFormQualified()
  {
    return elementFormQualified;
  }

  public void setElementFormQualified(boolean qualified)
  {
    elementFormQualified = qualified;
  }

  public boolean isAttributeFormQualified()
  {
    return attributeFormQualified;
  }

  public void setAttributeFormQualified(boolean qualified)
  {
    attributeFormQualified = qualified;
  }

  /**
   * The method checks if this ContentDef is a BO type. This BO definition is a hard constraint for storage in tables.
   * It mandates that each child element is marked tablename, each child is itself a BO type, and attributes are
   * forbidden.
   *
   * @return <code>true</code> iff this ContentDef is a BO type.
   */
  @Override
  public boolean isBoType()
  {
    // no attributes allowed
    if(hasXMLAttributeDefs())
      return false;

    // must have at least one child
    if(childDefs.isEmpty())
      return false;

    for(BaseContentDef child : childDefs) {
      // Only element children need the tablename annotation. Every child, of any kind, must itself
      // be a BO type, so the check recurses.
      if(child instanceof XMLElementDef) {
        XMLElementDef elementTypeDef = (XMLElementDef) child;
        if(!elementTypeDef.hasOrchestraAnnotation("tablename")) {
          return false;
        }
      }
      if(!child.isBoType()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Tells whether this module defines a CSV type. CSV types are types with a single child element, which has only
   * simple children.
   */
  public final boolean isCSVType()
  {
    // This needs exactly one line element with at least one column, and every column simple.
    // Deeper nesting is rejected.
    if(getChildDefCount() != 1)
      return false;

    // the line element must have columns
    BaseContentDef lineDef = childDefs.get(0);
    if(lineDef.getChildDefCount() == 0)
      return false;

    // check columns for primitives
    for(BaseContentDef child : lineDef.getChildDefs()) {
      if(!child.isSimple())
        return false;
    }
    return true;
  }

  /**
   * Sets the default format for newly created documents based on this module.
   *
   * @param newFormat the new default message format.
   * @return true iff the format changed because of this call.
   */
  public boolean setDefaultFormat(MessageFormat newFormat)
  {
    // From null, this returns true only when a non-null format is set; null to null reports no
    // change.
    if(defaultFormat == null) {
      defaultFormat = newFormat;
      return newFormat != null;
    }

    boolean isEqual = defaultFormat.equals(newFormat);
    defaultFormat = newFormat;
    return !isEqual;
  }

  /**
   * @see MessageTypeProperties#getDefaultFormat()
   */
  @Override
  public MessageFormat getDefaultFormat()
  {
    return defaultFormat;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Only the name is hashed while equals compares structure. Equal modules must therefore have
    // equal names for hash-based collections to work.
    return getName().hashCode();
  }

  /**
   * Two modules are equal iff they have equal structure.
   *
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(!(obj instanceof RootElementDef))
      return false;

    RootElementDef other = (RootElementDef) obj;

    return hasEqualStructure(other);
  }

  /**
   * @return the name by which this module may be identified within a project.
   */
  public String getIdentifyingName()
  {
    return getDisplayName();
  }

  public void setIdentifyingName(String name)
  {
    setDisplayName(name);
  }

  /**
   * Serializes the given complex element.
   *
   * @param streamWriter the XML stream writer where the serialization is written to.
   * @throws XMLStreamException in case of XML stream processing errors.
   */
  public final void writeXMLMessageDocument(
          String declaredEncoding,
          XMLStreamWriter streamWriter,
          boolean export) throws XMLStreamException
  {
    Encoder encoder = new TypeEncoder(declaredEncoding, streamWriter, export);
    encoder.encode(this);
  }

  /**
   * This type is expandable iff all imported schemas have the target namespace.
   *
   * @see Expandable#isExpandable()
   */
  @Override
  public boolean isExpandable()
  {
    for(String namespace : importedSchemas.keySet()) {
      // This compares against the raw field. With a null target namespace, any imported schema
      // makes the type non-expandable.
      if(!namespace.equals(targetNamespace))
        return false;
    }
    return true;
  }

  /**
   * Serializes the given complex element without schema references.
   *
   * @param streamWriter the XML stream writer where the serialization is written to.
   * @throws XMLStreamException in case of XML stream processing errors.
   */
  public final void writeExpandedXMLMessageDocument(
          String declaredEncoding,
          XMLStreamWriter streamWriter,
          boolean export) throws XMLStreamException
  {
    TypeEncoder encoder = new TypeEncoder(declaredEncoding, streamWriter, export);
    // This is the same encoding as writeXMLMessageDocument, minus schema references.
    encoder.setWriteSchemaReferences(false);
    encoder.encode(this);
  }


  /**
   * A root element has no parent.
   *
   * @see ContentDef#isChildOf(ContentDef)
   */
  @Override
  public boolean isChildOf(ContentDef parent)
  {
    return false;
  }

  /**
   * Tells if the specified ContentDef is an ancestor of this ContentDef. This implementation always returns false
   * (no ancestors).
   *
   * @param ancestor the potential ancestor ContentDef
   * @return <code>true</code> iff ancestor is a parent, grandparent, ...
   */
  @Override
  public boolean isDescendantOf(ContentDef ancestor)
  {
    return false;
  }

  /**
   * Gets the version number of this schema. Always 0.
   */
  public int getVersion()
  {
    return 0;
  }

  /**
   * Gets the namespace context for this ContentDef
   */
  @Override
  public BasicNamespaceContext getNamespaceContext()
  {
    return namespaces;
  }

  /**
   * @return the namespace context for this mapping tree
   */
  public final BasicNamespaceContext getMappingNamespaceContext()
  {
    // Unlike getNamespaceContext, this does not return the live field but the result of clone().
    return namespaces.clone();
  }

  /**
   * Add the mappings from parameter to this class name spaces.
   *
   * @param newNamespaces the namespace declarations to add
   */
  public void setNamespaceDeclarations(BasicNamespaceContext newNamespaces)
  {
    // The direction is from the argument into this context. The argument is the source.
    newNamespaces.addNamespacesTo(namespaces);
  }

  public void apply(TypeReplacementTree replacementTree, RootElementDef treeType)
  {
    // Attribute replacements run before the type replacements, which get their position in
    // iteration order starting at 0.
    for(AttributeReplacementNode attrReplacement : replacementTree.getAttributeReplacements()) {
      apply(attrReplacement);
    }

    int pos = 0;
    for(TypeReplacementNode replacement : replacementTree.getReplacements()) {
      apply(pos++, replacement, treeType);
    }

    // Key definitions are dropped and copied from treeType only after all replacements have run,
    // so they follow treeType, not the old keys.
    this.removeAllKeyDefs();
    copyKeysFrom(treeType, this);
  }
}
