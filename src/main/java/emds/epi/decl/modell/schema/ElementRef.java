/*
 * Models a reference to an element by qualified name, with annotation and occurrence bounds kept
 * by AbstractElement.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import javax.xml.namespace.QName;

/**
 * represents a reference to a element
 * 
 *
 */
public class ElementRef extends AbstractElement implements SchemaReference {

  /*
   * construction
   */
  public ElementRef(XMLSchemaAnnotation annotation, QName name, int minOccurs,
      String maxOccurs) {
    super(annotation, name, minOccurs, maxOccurs);
  }

}
