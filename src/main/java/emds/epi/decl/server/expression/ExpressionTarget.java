package emds.epi.decl.server.expression;

/**
 * Zuordnung einer Expression zu einer Zielvariable
 */
public class ExpressionTarget {

    /**
     * Pairs a compiled expression with the name of the variable its result is written to. Within
     * this class both fields are set only by the constructor.
     */
    ExpressionEvaluator fromExpr;
    String toVariable;

    /**
     * Ordnet eine Expression dem zugehörigen Variablennamen zu
     * @param fromExpr zu lesende Expression
     * @param toVariable Name der Variable, in die gespeichert wird
     */
    public ExpressionTarget(ExpressionEvaluator fromExpr, String toVariable) {
        this.fromExpr = fromExpr;
        this.toVariable = toVariable;
    }

    public ExpressionEvaluator getFromExpr() {
        return fromExpr;
    }

    public String getToVariable() {
        return toVariable;
    }

}
