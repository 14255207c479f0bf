/*
 * Path expression that reads the value of a named XML attribute. The content is first resolved
 * through the context expression, if there is one. The attribute is then looked up by the
 * definition's name and converted to the expression's type, falling back to the definition's
 * default value. In text form it is written as the context followed by "@" and the attribute's
 * local name.
 */
package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.XMLAttributeDef;

import javax.xml.namespace.QName;

public class XMLAttributePathExpression extends PathExpression
{
   public XMLAttributePathExpression(XMLAttributeDef source, AbstractNodeExpression contextExpr)
   {
      super(source, contextExpr);
   }


   @Override
   public XMLAttributePathExpression makeClone()
   {
      XMLAttributeDef source = (XMLAttributeDef) def;
      return new XMLAttributePathExpression(source, contextExpr);
   }


   @Override
   public boolean equals(final Object obj)
   {
      if (obj instanceof XMLAttributePathExpression)
      {
         XMLAttributePathExpression other = (XMLAttributePathExpression) obj;
         if (!def.equals(other.def)) return false;
         return AbstractNodeExpression.compareContext(contextExpr, other.contextExpr);
      }
      return false;
   }


   public Object evalToValue(StructuredContent sourceNode,
                             final MappingContext context,
                             final XPath filterExpression)
   throws Exception
   {
      if (contextExpr != null)
      {
         // evalToContext is used, so the resolved content need not be a StructuredNode.
         sourceNode = contextExpr.evalToContext(sourceNode, context, filterExpression);
      }
      
      if (sourceNode == null)
      {
         logger.fine("source node is null");
         return null;
      }

      final QName nodeName = getNodeName();
      // Lookup, conversion and the fallback to the default value are done by the content's
      // getAttrValue.
      final Object exprValue = sourceNode.getAttrValue(nodeName, type, def.getDefaultValue());
      return exprValue;
   }


   @Override
   public void writeTo(final StringBuilder builder)
   {
      AbstractNodeExpression.serializeContext(contextExpr, builder, true);

      builder.append('@');

      final QName qname = getNodeName();

      // Only the local part is written: an attribute named ns:id appears as "@id", unlike the
      // element forms, which keep the prefix.
      final String local = qname.getLocalPart();
      builder.append(local);
   }
}
