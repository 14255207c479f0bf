package emds.epi.decl.modell.process;

/**
 * Represents an assignment of a target variable using a source expression.
 */
public class Assignment implements Cloneable
{
    /**
     * The reference to the target parameter,
     */
    private final String targetPropertyName;
    /**
     * The source expression and its type.
     */
    private final Expression sourceExpr;

    /**
     * Create simple assignment with given strings.
     * @param targetVarName name of the target variable
     * @param sourceExpr  expression to assign
     */
    public Assignment(String targetVarName, Expression sourceExpr)
    {
        this.targetPropertyName = targetVarName;
        this.sourceExpr = sourceExpr;
    }

    /**
     * Create simple assignment with given strings.
     * @param targetVarName name of the target variable
     * @param expressionText text describing the expression to assign
     * @param expressionLanguage language of the expression
     */
    public Assignment(String targetVarName, String expressionText, String expressionLanguage)
    {
        this(targetVarName, new Expression(expressionText, expressionLanguage));
    }

    /**
     * Clone the entry.
     * Only the expression will be cloned.
     */
    @Override
    public Assignment clone()
    {
        // Only the expression is copied, while the immutable target name is shared. A null
        // expression stays null.
        Expression expression = sourceExpr;
        if (sourceExpr != null)
            expression = new Expression(sourceExpr.getExpression(), sourceExpr.getLanguage());
        return new Assignment(targetPropertyName, expression);
    }

    /** {@inheritDoc}  */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(100);
        builder.append(targetPropertyName);
        builder.append(" = ");
        // A missing expression prints as "x =  ?" for target x.
        if (sourceExpr != null)
            builder.append(sourceExpr.getExpression());
        else
            builder.append(" ?");
        return builder.toString();
    }

    /**
     * @return the targetName
     */
    public String getTargetName()
    {
        return targetPropertyName;
    }

    public Expression getSourceExpression() {
        return sourceExpr;
    }
}
