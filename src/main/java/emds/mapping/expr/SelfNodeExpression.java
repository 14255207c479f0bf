/*
 * Node expression for the current node, written as ".". It returns its input unchanged unless an
 * XPath filter rejects it. equals compares by the stored name, and both serialize forms write a
 * single dot.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.jaxen.XPath;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class SelfNodeExpression extends AbstractNodeExpression
{
   private QName name;

   
   public SelfNodeExpression(QName nodeName)
   {
      this.name = nodeName;
   }

   
   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof SelfNodeExpression)
      {
         SelfNodeExpression other = (SelfNodeExpression)obj;
         // Two instances with null names are equal, and a null name never equals a non-null one.
         if (name == null) return other.name == null;
         return name.equals(other.name);
      }
      return false;
   }


   @Override
   public StructuredContent evalToContext(StructuredContent source, 
                                          MappingContext context, 
                                          XPath filterExpression)
   throws Exception
   {
      // Without a filter, the source is passed through as it is. A null source is returned as null
      // without the filter being run.
      if (filterExpression != null && source != null)
      {
         // The mapping context is set on the filter before booleanValueOf so that the predicate is
         // evaluated with it.
         filterExpression.setMappingContext(context);
         if (!filterExpression.booleanValueOf(source))
         {
            return null;
         }         
      }
      return source;
   }


   @Override
   public StructuredNode evalToNode(StructuredContent source, 
                                    MappingContext context, 
                                    XPath filterExpression)
   throws Exception
   {
      StructuredNode result = null;
      // The source is returned as a node only when it passes the filter and is a StructuredNode;
      // filtered-out or non-node content gives null.
      if (evalToContext(source, context, filterExpression) instanceof StructuredNode)
      {
         result = (StructuredNode)source;
      }
      return result;
   }


   @Override
   public void serialize(StringBuilder output, boolean abbreviated)
   {
      output.append('.');
   }


   @Override
   public void serialize(MappingEncoder encoder) throws XMLStreamException
   {
      encoder.writeTextContent(".");
   }
}
