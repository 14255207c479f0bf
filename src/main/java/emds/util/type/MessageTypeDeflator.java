/*
 * Flattens a message type tree into a list of MessageTypeInfo rows, one for the root, each element
 * and each attribute, in depth-first document order. createTypeInfo resets the shared list, adds
 * the root row and its attribute rows, then calls traverseElement, which appends each element, its
 * attributes and its children recursively to that same list. Each row's ident holds an ASCII tree
 * prefix such as "|  +--", so printing the rows in order draws the tree.
 */
package emds.util.type;

import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Message type deflator.
 *
 */
public class MessageTypeDeflator
{
  private RootElementDef rootDef;
  /**
   * Public and replaced on every createTypeInfo call, so a list returned earlier is not changed by
   * later calls.
   */
  public List<MessageTypeInfo> typeInfo = new ArrayList<>(512);

  public List<MessageTypeInfo> createTypeInfo(RootElementDef messageTypeTree)
  {
    this.rootDef = messageTypeTree;
    this.typeInfo = new ArrayList<>(512);
    // The root row has empty cardinality, no type name and an empty ident.
    this.typeInfo.add(new MessageTypeInfo(true, this.rootDef.getName(), "",  null, "",this.rootDef.getDocumentation() ));
    for(XMLAttributeDef attrib : this.rootDef.getXMLAttributeDefs())
    {
      this.typeInfo.add(new MessageTypeInfo(false, attrib.getName(), "",  attrib.getValueType().toString(), "+--", attrib.getDocumentation() ));
    }

    int count = this.rootDef.getChildDefCount();
    int index = 0;

    for (BaseContentDef base: this.rootDef.getChildDefs())
    {
      index++;
      XMLElementDef child = (XMLElementDef)base;
      // index == count marks the final child: with three children, only the third is passed isLast
      // true.
      traverseElement("", child, index == count);
    }
    return this.typeInfo;
  }

  /**
   * Traverses a message type and adds the information to the list of nodes.
   *
   * @param superPrefix the indentation prefix of the parent
   * @param elementDef the element definition
   * @param isLast true if this is the last child of its parent
   */
  private void traverseElement(String superPrefix, XMLElementDef elementDef, boolean isLast)
  {
    if (elementDef.isSimple())
    {
      SimpleTypeDefInterface contentType = elementDef.getContentType();
      String typName = null;
      if (contentType != null)
      {
        // typName stays null without a content type; MessageTypeInfo.getTypeName later turns that
        // null into "".
        typName = contentType.getBaseType().getTypename();
      }

      this.typeInfo.add(new MessageTypeInfo(true,
                                            elementDef.getName(),
                                            elementDef.getCardinality().getLabel(),
                                            typName,
                                            superPrefix +"+--",
                                            elementDef.getDocumentation() ));
    }
    else
    {
      this.typeInfo.add(new MessageTypeInfo(true,
                                            elementDef.getName(),
                                            elementDef.getCardinality().getLabel(),
                                            elementDef.getTypeName(),
                                            superPrefix +"+--",
                                            elementDef.getDocumentation() ));

      // A last child's descendants get blank padding, since no later sibling needs a vertical bar.
      // Otherwise "|  " continues the bar, so a non-last child under the root gives its children
      // "|  +--".
      String prefix = superPrefix + (isLast ? "   " : "|  ");

      for(XMLAttributeDef attrib : elementDef.getXMLAttributeDefs())
      {
        // Attribute rows are flagged false, so MessageTypeInfo.toString prefixes their names with
        // '@'.
        this.typeInfo.add(new MessageTypeInfo(false,
                                              attrib.getName(),
                                              "",
                                              attrib.getValueType().toString(),
                                              prefix +"+--",
                                              attrib.getDocumentation() ));
      }

      int count = elementDef.getChildDefCount();
      int index = 0;

      for (BaseContentDef base: elementDef.getChildDefs())
      {
        index++;
        XMLElementDef child = (XMLElementDef)base;
        traverseElement(prefix, child, index == count);
      }
    }
  }
}
