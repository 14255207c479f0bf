package emds.mapping.type;

import emds.mapping.expr.Expression;
import emds.ngraph.model.decl.TextModelInterface;
import emds.util.type.ArgumentType;

/**
 * The common interface for AttributeDefs and Parameter-Specifications
 */
public interface ValueDef extends TextModelInterface {
    /**
     * Get name without prefix.
     *
     * @return the local part of the attribute element's name
     */
    String getSimpleName();

    /**
     * Get the associated simple type.
     *
     * @return the value type
     */
    ArgumentType getValueType();

    /**
     * Returns true if the type of the expression is an instance of the parameter type.
     *
     * @param argExpr the expression which should be tested
     * @return true if the expressions type can be assigned
     */
    boolean isAssignable(Expression argExpr);

    /**
     * Returns true if the entity is optional.
     *
     * @return true if this is an optional entity
     */
    boolean isOptional();
}
