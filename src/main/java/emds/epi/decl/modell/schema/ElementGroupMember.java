package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

/**
 * ElementGroupMember represents any group element which is possibly member of an
 * {@link ElementGroup}
 * 
 *
 */
public interface ElementGroupMember {

  /**
   * The visitor tells elements from nested groups by their concrete class, not through this
   * interface.
   */
  public XMLSchemaAnnotation getAnnotation();

  /**
   * @return minOccurs
   */
  public int getMinOccurs();

  /**
   * @return String representation of maxOccurs
   */
  public String getMaxOccurs();

}
