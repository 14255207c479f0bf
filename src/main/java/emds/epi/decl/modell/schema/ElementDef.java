/*
 * Models a schema element declaration whose type is given either by a qualified type name or by an
 * inline content definition, each set by its own constructor. It also holds key definitions, a
 * default value and a fixed flag. During type expansion, mark returns the expander's recursion
 * check for this element, and unmark resets expandId and calls popName on the same expander.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class ElementDef extends AbstractElement implements
    DefinedSchemaObject {

  /*
   * member fields
   */

  // name and content def are exclusive
  private QName typeName;

  /**
   * The first constructor leaves this null, and the second leaves typeName null.
   */
  private ContentDef typeDef;

  /**
   * Both constructors create this list, so it is never null; getKeyDefs returns the live list.
   */
  private final List<KeyDef> keyDefs;

  private String defaultValue;

  private boolean fixed;

  // used during expansion to detect recursion
  // is >0 if element is being expanded
  transient int expandId;

  /*
   * construction
   */
  public ElementDef(XMLSchemaAnnotation annotation, QName name, QName typeName,
      int minOccurs, String maxOccurs) {
    super(annotation, name, minOccurs, maxOccurs);
    keyDefs = new LinkedList<>();
    this.typeName = typeName;
  }

  public ElementDef(XMLSchemaAnnotation annotation, QName name,
      ContentDef typeDef, int minOccurs, String maxOccurs) {
    super(annotation, name, minOccurs, maxOccurs);
    keyDefs = new LinkedList<>();
    this.typeDef = typeDef;
  }

  @Override
  public String getName() {
    // Drops the namespace, so elements with equal local names in different namespaces give the
    // same name.
    return name.getLocalPart();
  }

  @Override
  public String toString() {
    return "element " + name.getLocalPart();
  }

  final boolean mark(TypeExpander eContext) {
    return eContext.checkRecursion(this);
  }

  final void unmark(TypeExpander eContext) {
    expandId = 0;
    eContext.popName();
  }

  /*
   * getters and setters
   */

  public QName getTypeName() {
    return typeName;
  }

  public ContentDef getTypeDef() {
    return typeDef;
  }

  public List<KeyDef> getKeyDefs() {
    return keyDefs;
  }

  public void addKeyDef(KeyDef keyDef) {
    keyDefs.add(keyDef);
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean isFixed() {
    return fixed;
  }

  public void setFixed(boolean fixed) {
    this.fixed = fixed;
  }
}
