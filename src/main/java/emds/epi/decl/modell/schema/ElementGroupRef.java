package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * represents a reference to an element group
 * 
 *
 */
public class ElementGroupRef extends AbstractElementGroup implements
    ElementGroupMember, SchemaReference {

  /*
   * member fields
   */
  private final QName name; /* group name */

  /*
   * construction
   */
  public ElementGroupRef(QName name, int minOccurs, String maxOccurs) {
    super(minOccurs, maxOccurs);
    this.name = name;
  }

  @Override
  public String toString() {
    return "group ref " + name;
  }

  /*
   * getter and setter
   */

  /**
   * implementation of SchemaReference interface method to get qualified name
   */
  @Override
  public QName getQName() {
    // Includes the namespace, which selects the schema that holds the group def.
    return this.name;
  }

  @Override
  public ElementGroup resolveReference(ParsedSchema currentSchema,
      SchemaNavigator navigator) throws EpiBaseException {
    // The namespace URI picks the schema through the navigator, and the local part names the group
    // def inside it.
    String namespaceURI = name.getNamespaceURI();
    ParsedSchema schema = navigator.getSchema(namespaceURI, currentSchema);
    ElementGroupDef groupDef = schema.lookupElementGroup(name.getLocalPart());
    // resolve reference via navigator
    return groupDef.resolveReference(currentSchema, navigator);
  }

}
