/*
 * Path expression that reads the value of a named child element. The content is first resolved
 * through the context expression, if there is one. The child is then looked up by the definition's
 * name and converted to the expression's type, falling back to the definition's default value. In
 * text form it is written as the context followed by the qualified name.
 */
package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.XMLElementDef;

import javax.xml.namespace.QName;

public class SimpleNodePathExpression extends PathExpression
{
   public SimpleNodePathExpression(XMLElementDef source, AbstractNodeExpression contextExpr)
   {
      super(source, contextExpr);
   }


   @Override
   public SimpleNodePathExpression makeClone()
   {
      XMLElementDef source = (XMLElementDef) def;
      return new SimpleNodePathExpression(source, contextExpr);
   }


   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof SimpleNodePathExpression)
      {
         SimpleNodePathExpression other = (SimpleNodePathExpression) obj;
         if (!def.equals(other.def))
         {
            return false;
         }
         return AbstractNodeExpression.compareContext(contextExpr, other.contextExpr);
      }
      return false;
   }


   @Override
   public Object evalToValue(StructuredContent sourceNode, MappingContext context, XPath filterExpression)
   throws Exception
   {
      if (contextExpr != null)
      {
         // evalToContext is used here, so the resolved context may be any StructuredContent and
         // need not be a StructuredNode.
         sourceNode = contextExpr.evalToContext(sourceNode, context, filterExpression);
      }

      if (sourceNode == null)
      {
         logger.fine("source node is null");
         return null;
      }

      final QName nodeName = getNodeName();
      // Lookup, type conversion and the fallback to the default value are all done by the
      // content's getChildValue.
      final Object exprValue = sourceNode.getChildValue(nodeName, type, def.getDefaultValue());
      return exprValue;
   }


   @Override
   public void writeTo(final StringBuilder builder)
   {
      AbstractNodeExpression.serializeContext(contextExpr, builder, true);

      final QName qname = getNodeName();

      // The prefix is written only when it is non-empty, so "ns:item" and plain "item" are the two
      // possible forms.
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
