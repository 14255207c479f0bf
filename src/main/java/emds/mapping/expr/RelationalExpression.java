/*
 * Compares two numeric subexpressions with one of four ordering operators and yields a Boolean.
 * toString joins the operands' own string forms around the operator symbol, while
 * getHumanReadableInfo uses their human-readable forms. evalToValue evaluates both sides against
 * the same source and context, then compares them as ints or doubles depending on the declared
 * type. Source attributes are collected from both operands.
 */
package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Set;

public class RelationalExpression extends BooleanExpression
{
   public enum Operator
   {
      lower, lowerOrEqual, greaterOrEqual, greater
   }


   private Expression left;

   private Expression right;

   /**
    * The declared type picks integer or floating-point comparison in evalToValue.
    */
   private SimpleType type;

   private Operator operator;


   public RelationalExpression(SimpleType type, Expression left, Operator op, Expression right)
   {
      this.type = type;
      this.left = left;
      this.operator = op;
      this.right = right;
   }


   @Override
   public String toString()
   {
      final StringBuilder builder = new StringBuilder(60);
      builder.append(left);
      switch (operator)
      {
      case lower:
         builder.append(" < ");
         break;

      case lowerOrEqual:
         builder.append(" <= ");
         break;

      case greater:
         builder.append(" > ");
         break;

      case greaterOrEqual:
         builder.append(" >= ");
         break;
      }
      builder.append(right);
      return builder.toString();
   }


   @Override
   public String getHumanReadableInfo()
   {
      final StringBuilder builder = new StringBuilder(60);
      builder.append(left.getHumanReadableInfo());

      switch (operator)
      {
      case lower:
         builder.append(" < ");
         break;

      case lowerOrEqual:
         builder.append(" <= ");
         break;

      case greater:
         builder.append(" > ");
         break;

      case greaterOrEqual:
         builder.append(" >= ");
         break;
      }
      builder.append(right.getHumanReadableInfo());

      return builder.toString();
   }


   @Override
   public Object evalToValue(final StructuredContent source, final MappingContext context) throws Exception
   {
      final Object leftVal = left.evalToValue(source, context);
      final Object rightVal = right.evalToValue(source, context);

      // If either side evaluates to null the result is false for every operator, including
      // lowerOrEqual and greaterOrEqual.
      if (leftVal != null && rightVal != null)
      {
         // Both values must be Numbers; any other non-null value makes these casts throw
         // ClassCastException.
         final Number leftValue = (Number) leftVal;
         final Number rightValue = (Number) rightVal;

         // For integer subtypes both values are truncated by intValue, so 2.9 < 2.1 compares 2 < 2
         // and gives false. Every other type compares doubleValue instead, which would give false
         // here too but true for 2.1 < 2.9.
         if (type.isSubtype(SimpleTypes.INTEGER))
         {
            switch (operator)
            {
            case lower:
               return leftValue.intValue() < rightValue.intValue();

            case lowerOrEqual:
               return leftValue.intValue() <= rightValue.intValue();

            case greater:
               return leftValue.intValue() > rightValue.intValue();

            case greaterOrEqual:
               return leftValue.intValue() >= rightValue.intValue();

            }
         }
         else
         {
            switch (operator)
            {
            case lower:
               return leftValue.doubleValue() < rightValue.doubleValue();

            case lowerOrEqual:
               return leftValue.doubleValue() <= rightValue.doubleValue();

            case greater:
               return leftValue.doubleValue() > rightValue.doubleValue();

            case greaterOrEqual:
               return leftValue.doubleValue() >= rightValue.doubleValue();

            }
         }
      }

      return false;
   }


   /**
    * Both operands add to the same caller-supplied set, so an attribute used on both sides appears
    * once.
    */
   public void getSourceAttributes(final Set<AttributeDef> result)
   {
      left.getSourceAttributes(result);
      right.getSourceAttributes(result);
   }
}
