package emds.util.type;

import javax.xml.namespace.QName;

/**
 * Obtain relevant type information for a given message type.
 * The information is returned as a list of XML nodes. Depending 
 * on the configured rendering, the list nodes can be displayed
 * in a tree-like manner. 
 *
 */
public class MessageTypeInfo
{
  private String localName;
  private String namespace;
  private String cardinality;
  private String typeName;
  private String ident;
  private String description;

  private boolean isElement;
  /**
   * The length of these patterns sets the column widths in toString. Changing the number of spaces
   * shifts the alignment.
   */
  static final String NAME_FIXED = "                                                                                            ";
  static final String NAME_FIXED_OTHER = "                ";

  /**
   * Constructor.
   *
   * @param localMame
   * @param namespace
   * @param cardinality
   * @param typeName
   * @param ident
   */
  public MessageTypeInfo(String localMame, String namespace, String cardinality, String typeName, String ident)
  {
    // This constructor leaves isElement false and description null, so toString renders the node
    // as an attribute with "@".
    this.localName = localMame;
    this.namespace = namespace;
    this.cardinality = cardinality;
    this.typeName = typeName;
    setIdent(ident);
  }

  /**
   * Constructor a XML attribute / nodes based on XML names.
   *  @param isElement flag to indicate whether it's an element or an attribute 
   *  @param name the XML Name
   *  @param cardinality cardinality, empty for attributes
   *  @param typeName xml type
   *  @param ident ident string
   *  @param description documentation 
   */
  public MessageTypeInfo(boolean isElement, QName name, String cardinality, String typeName, String ident, String description)
  {
    // name must not be null.
    this.localName = name.getLocalPart();
    this.namespace = name.getNamespaceURI();
    this.cardinality = cardinality;
    this.typeName = typeName;
    setIdent(ident);
    this.isElement = isElement;
    this.description = description;
  }

  /**
   * Replace all spaces with non-breaking spaces.
   * @param text
   */
  private void setIdent(String text)
  {
    // text must not be null. Non-breaking spaces keep the indentation from collapsing when the
    // text is rendered as HTML.
    this.ident = text.replace('\u0020', '\u00A0');
  }
  
  /**
   * @return the localName
   */
  public String getLocalName()
  {
    if (this.localName == null)
      return "";
    return this.localName;
  }

  /**
   * @return the namespace
   */
  public String getNamespace()
  {
    if (this.namespace == null)
      return "";
    return this.namespace;
  }

  /**
   * @return the cardinality
   */
  public String getCardinality()
  {
    if (this.cardinality == null)
      return "";
    return this.cardinality;
  }

  /**
   * @return the typeName
   */
  public String getTypeName()
  {
    if (this.typeName == null)
      return "";
    return this.typeName;
  }

  /**
   * Returns the ident.
   * <p>Spaces in the ident are non-breaking spaces.</p>
   * @return the ident
   */
  public String getIdent()
  {
    return this.ident;
  }

  /**
   * @return is element flag. True = element, False = attribute
   */
  public boolean isElement()
  {
    return this.isElement;
  }

  /**
   * Pads or truncates the value to the length of the pattern.
   * @return the fixed length value
   */
  private String makeFixed(String value, String pattern)
  {
    // Example with a four-space pattern: "ab" becomes "ab  ", "abcdef" becomes "abcd", and null
    // becomes four spaces.
    return ((value == null ? "" : value) + pattern).substring(0, pattern.length());
  }

  public String getDescription()
  {
    if (this.description == null)
      return "";
    return this.description;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    String name = this.ident +  (!this.isElement ? "@" : "")  + this.localName + " ";
    return makeFixed(name,MessageTypeInfo.NAME_FIXED) + " | " +
           makeFixed(this.typeName,MessageTypeInfo.NAME_FIXED_OTHER) + " | " +
           makeFixed(this.cardinality,MessageTypeInfo.NAME_FIXED_OTHER) + " | " +
           makeFixed(this.namespace,MessageTypeInfo.NAME_FIXED_OTHER);
  } 
}
