package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * An expression evaluated at run time against a context object (e.g. a message) to a string value.
 */
public interface DynamicExpression
{
    /**
     * Evaluates the expression.
     *
     * @param baseContext the context the expression is evaluated against
     * @return the resulting text, <code>null</code> if the expression selects nothing
     * @throws EpiBaseException if the evaluation fails
     */
    public String evaluate(Object baseContext) throws EpiBaseException;

    /**
     * @return true if the expression needs a message as its context
     */
    public boolean requiresMessage();
}
