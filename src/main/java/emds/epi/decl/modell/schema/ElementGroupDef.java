package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * represents any more or less of these 3
 * <ul>
 * <li>group definition in schema</li>
 * <li>named extension of group def</li>
 * <li>group sequence referenced directly (group ref is used but directly points
 * to sequence)</li>
 * </ul>
 * 
 *
 */
public class ElementGroupDef extends AbstractElementGroup implements
    DefinedSchemaObject {

  /*
   * member fields
   */
  private AbstractElementGroup group;

  /**
   * Plain local name, without namespace. References find this def by the local part of their
   * QName.
   */
  private final String name;

  /*
   * construction
   */
  public ElementGroupDef(String name, int minOccurs, String maxOccurs) {
    super(minOccurs, maxOccurs);
    this.name = name;
  }

  @Override
  public String toString() {
    return "group def " + name;
  }

  @Override
  public String getName() {
    return this.name;
  }

  /*
   * getters and setters
   */

  public AbstractElementGroup getGroup() {
    return this.group;
  }

  /**
   * Must be called before resolveReference, because the wrapped group is null until then.
   */
  public void setGroup(AbstractElementGroup group) {
    this.group = group;
  }

  /**
   * @return the ElementGroup resolved from the wrapped group
   */
  @Override
  public ElementGroup resolveReference(ParsedSchema currentSchema,
      SchemaNavigator navigator) throws EpiBaseException {
    // The visitor reads occurrence bounds from the returned group, so the bounds given to this def
    // are not applied when collecting elements.
    return group.resolveReference(currentSchema, navigator);
  }


}
