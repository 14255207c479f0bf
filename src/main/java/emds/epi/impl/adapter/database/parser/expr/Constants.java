/*
 * Numeric codes for logical and comparison operators; the and/or codes match
 * BooleanExpression.decodeOp.
 */
package emds.epi.impl.adapter.database.parser.expr;

public class Constants {
   public static final int OP_AND = 0;
   public static final int OP_OR  = 1;

   /**
    * These comparison codes are separate numbers; CompareExpression works from operator strings
    * instead.
    */
   public static final int OP_LESS           = 0;
   public static final int OP_LESS_EQUAL     = 1;
   public static final int OP_GREATER        = 2;
   public static final int OP_GREATER_EQUAL  = 3;
   public static final int OP_NOT_EQUAL      = 4;
   public static final int OP_EQUAL          = 5;


}
