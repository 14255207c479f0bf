package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.XMLSchemaAnnotation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * helper class to harvest elements from a nested element group structure
 * 
 *
 */
public class ElementGroupVisitor implements ElementCollector {

  /*
   * member fields
   */
  private List<ElementGroupMember> resultList;

  /**
   * Replaced on each collectElements call, together with the result list. One instance must not
   * serve two collections at once.
   */
  private SchemaNavigator navigator;

  /*
   * construction
   */
  public ElementGroupVisitor() {
  }

  @Override
  public List<ElementGroupMember> collectElements(SchemaNavigator navigator,
      ParsedSchema schema, AbstractElementGroup abstractGroup)
      throws EpiBaseException {
    this.navigator = navigator;
    this.resultList = new ArrayList<>();
    // A null group yields an empty list rather than an exception.
    if (abstractGroup != null) {
      // start process
      visitElementGroup(schema, abstractGroup, false, null);
    }
    return this.resultList;
  }


  /**
   * convenience method to start processing with contentDef
   * 
   * @param navigator
   * @param schema
   * @param contentDef
   * @return list of elements in correct (flat) order
   */
  @Override
  public List<ElementGroupMember> collectElements(SchemaNavigator navigator,
      ParsedSchema schema, ContentDef contentDef) throws EpiBaseException {
    // contentDef must not be null. A content def without an element group yields an empty list.
    return collectElements(navigator, schema, contentDef.getElementGroup());
  }


  private int indexOf(AbstractElement element) {
    int index = 0;
    QName elementName = element.getQName();
    for (ElementGroupMember elem : this.resultList) {
      if (elementName.equals(((AbstractElement) elem).getQName())) {
        return index;
      }
      index++;
    }
    return -1;
  }

  private void visitGroupMember(ParsedSchema currentSchema,
      ElementGroupMember member, boolean overrideOptional,
      String overrideMultiple) throws EpiBaseException {
    // Members that are neither elements nor groups are not added to the result.
    if (member instanceof AbstractElement) {
      AbstractElement element = (AbstractElement) member;

      int minOccurs = element.getMinOccurs();
      String maxOccurs = element.getMaxOccurs();
      // A copy is made so that a shared definition keeps its own bounds. For example, an element
      // with minOccurs 1 inside a choice is added as a copy with minOccurs 0, and one with
      // maxOccurs "1" under an unbounded group gets "unbounded".
      if ((overrideOptional && minOccurs > 0)
          || (overrideMultiple != null && !overrideMultiple.equals(maxOccurs))) {
        // we are going to override attributes of element
        // but not on the definition but by clone
        AbstractElement copy = element.clone();
        if (overrideOptional) {
          copy.minOccurs = 0;
        }
        if (overrideMultiple != null) {
          copy.maxOccurs = overrideMultiple;
        }
        this.resultList.add(copy);
      } else {
        // Without overrides the original object goes into the list, so results can share instances
        // with the schema model.
        this.resultList.add(element);
      }
    } else if (member instanceof AbstractElementGroup) {
      visitElementGroup(currentSchema, (AbstractElementGroup) member,
          overrideOptional, overrideMultiple);
    }
  }

  private void visitElementGroup(ParsedSchema currentSchema,
      AbstractElementGroup group, boolean overrideOptional,
      String overrideMultiple) throws EpiBaseException {
    // References and defs are first reduced to the concrete group that holds the members and
    // bounds.
    ElementGroup elementGroup = group.resolveReference(currentSchema, navigator);

    // attributes of current group dominoe children and have to be passed
    // down to children by function args
    String orderType = elementGroup.getOrderType();
    int minOccurs = elementGroup.getMinOccurs();
    String maxOccurs = elementGroup.getMaxOccurs();

    // children of choice become optional and descendant maxOcc overrides
    boolean childOpt = (overrideOptional || orderType.equals("choice")
        || minOccurs == 0);

    // Any maxOccurs other than "1" becomes "unbounded" for all descendants, including null. For
    // example, maxOccurs "3" gives "unbounded", while "1" with no inherited value gives null,
    // which leaves the children's own maxOccurs untouched.
    String childMult = null; // null means that default (xsd") value applies
    if (overrideMultiple != null) {
      childMult = overrideMultiple;
    } else if (!"1".equals(maxOccurs)) { /* null || unbounded */
      // value was null before or
      // unbounded overrides any non-default value
      childMult = "unbounded";
    }

    // A wildcard takes its bounds from the group itself, not the inherited overrides. The
    // placeholder is named UNKNOWN in the current schema's target namespace and is typed as
    // xs:anyType.
    if (elementGroup.isWildcardGroup()) {
      // add an anyType element to within list
      XMLSchemaAnnotation annotation = elementGroup.getAnnotation();
      int anyMinOccurs = elementGroup.getMinOccurs();
      String anyMaxOccurs = elementGroup.getMaxOccurs();
      String ns = currentSchema.getTargetNamespace();
      QName newDummyElementName = new QName(ns, "UNKNOWN");
      QName typeName =
          new QName("http://www.w3.org/2001/XMLSchema", "anyType");
      ElementDef newDummyElement = new ElementDef(annotation,
          newDummyElementName, typeName, anyMinOccurs, anyMaxOccurs);
      this.resultList.add(newDummyElement);
      return;
    }
    for (ElementGroupMember member : elementGroup.getMembers(currentSchema,
        navigator)) {
      visitGroupMember(currentSchema, member, childOpt, childMult);
    }
  }

}
