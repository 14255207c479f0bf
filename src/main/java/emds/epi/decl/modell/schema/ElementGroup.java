package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.LinkedList;
import java.util.List;

/**
 * represents any of
 * <ul>
 * <li>anonymous element group within a compositor</li>
 * <li>anonymous extension to group def</li>
 * </ul>
 */
public class ElementGroup extends AbstractElementGroup implements
    ElementGroupMember {


  /*
   * member fields
   */

  private final List<ElementGroupMember> members;

  /**
   * This initializer is always replaced by the constructor argument, even when that argument is
   * null.
   */
  private String orderType = "sequence";

  /*
   * construction
   */
  public ElementGroup(String orderType, int minOccurs, String maxOccurs) {
    super(minOccurs, maxOccurs);
    this.members = new LinkedList<>();
    this.orderType = orderType;
  }

  /**
   * @return true if this is a wildcard group
   */
  public boolean isWildcardGroup() {
    // A group with order type "any" is collected as a single anyType placeholder element, never as
    // its members.
    return "any".equals(orderType);
  }


  @Override
  public String toString() {
    return String.format("<%s> of %d", orderType, members.size());
  }

  public List<ElementGroupMember> getMembers() {
    return this.members;
  }

  /**
   * Schema and navigator are ignored. This returns the same live list as getMembers().
   */
  public Iterable<ElementGroupMember> getMembers(ParsedSchema currentSchema,
      SchemaNavigator navigator) {
    return members;
  }

  /**
   * True for a group without members, including a wildcard group.
   */
  public boolean isEmpty() {
    return this.members.isEmpty();
  }

  public void addElement(ElementGroupMember groupElement) {
    this.members.add(groupElement);

  }

  /*
   * getters and setters
   */

  public String getOrderType() {
    return this.orderType;
  }

  public void setOrderType(String type) {
    this.orderType = type;
  }


  /**
   * @return this, as an anonymous group element is ready to deliver members
   */
  @Override
  public ElementGroup resolveReference(ParsedSchema currentSchema,
      SchemaNavigator navigator) throws EpiBaseException {
    return this;
  }
}
