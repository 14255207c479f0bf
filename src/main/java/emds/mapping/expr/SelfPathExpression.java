/*
 * Path expression of the form "self::name" that reads the value of the current element itself. The
 * context expression, if any, resolves the node first. The node's name must then match the
 * definition's name, and the node value is converted to the expression's type, using the
 * definition's default value as a fallback. writeTo prints the context followed by the self axis
 * and the qualified name.
 */
package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.XMLElementDef;

import javax.xml.namespace.QName;

public class SelfPathExpression extends PathExpression
{

   public SelfPathExpression(XMLElementDef self, AbstractNodeExpression contextExpr)
   {
      super(self, contextExpr);
   }


   @Override
   public SelfPathExpression makeClone()
   {
      // The constructor only accepts XMLElementDef, so this cast recovers the definition for the
      // copy, which reuses the same contextExpr reference.
      XMLElementDef self = (XMLElementDef) def;
      return new SelfPathExpression(self, contextExpr);
   }


   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof SelfPathExpression)
      {
         SelfPathExpression other = (SelfPathExpression) obj;
         if (!def.equals(other.def))
         {
            return false;
         }
         return AbstractNodeExpression.compareContext(contextExpr, other.contextExpr);
      }
      return false;
   }


   @Override
   public Object evalToValue(final StructuredContent source, MappingContext context, XPath filterExpression)
   throws Exception
   {
      // The source must be a StructuredNode; other content makes this cast throw.
      StructuredNode sourceNode = (StructuredNode) source;
      if (contextExpr != null)
      {
         sourceNode = contextExpr.evalToNode(sourceNode, context, filterExpression);
      }

      if (sourceNode == null)
      {
         logger.fine("source node is null");
         return null;
      }

      final QName nodeName = getNodeName();
      // A node whose name differs from the definition's name is logged as a warning and yields
      // null rather than its value.
      if (!nodeName.equals(sourceNode.getName()))
      {
         logger.warning("wrong node name");
         return null;
      }

      final Object exprValue = sourceNode.getNodeValue(type, def.getDefaultValue());
      return exprValue;
   }


   @Override
   public void writeTo(final StringBuilder builder)
   {
      // Output is the context text followed by, for example, "self::ns:item" for prefix "ns" and
      // local part "item", or "self::item" without a prefix.
      AbstractNodeExpression.serializeContext(contextExpr, builder, true);

      builder.append("self::");

      final QName qname = getNodeName();

      final String prefix = qname.getPrefix();
      if (prefix != null && prefix.length() > 0)
      {
         builder.append(prefix);
         builder.append(":");
      }

      final String local = qname.getLocalPart();
      builder.append(local);
   }
}
