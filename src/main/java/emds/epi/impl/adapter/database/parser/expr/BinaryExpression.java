package emds.epi.impl.adapter.database.parser.expr;

import java.util.Set;

/**
 * Base of the expressions with a left and a right operand (comparisons and boolean connections).
 */
public abstract class BinaryExpression extends Expression
{
    protected Expression lhs;
    protected Expression rhs;

    public BinaryExpression(Expression lhs, Expression rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public Expression getLhs()
    {
        return lhs;
    }

    public Expression getRhs()
    {
        return rhs;
    }

    /**
     * A binary expression is passed to the database only if both of its operands are.
     */
    @Override
    public boolean isNative(Set<Integer> exclude)
    {
        return lhs.isNative(exclude) && rhs.isNative(exclude);
    }
}
