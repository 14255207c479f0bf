package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ein Runtime-Objekt das eine Zuweisungsoperation durchführen kann
 */
public class AssignmentExpressionEvaluator {

    private static Logger logger = Logger.getLogger("emds.runtime");
    
    /**
     * Compiled assignments in the order of the assignment list. evaluate runs them in that order,
     * and getTargetForVariable returns the first entry for a name.
     */
    List<ExpressionTarget> expressions = new ArrayList<>();

    /**
     * Erzeugt eine Zuweisungsoberation mit vordefinierten Source und Target-Typen
     * @param ownerElement Scenarioelement das die Expression besitzt (zugeordnet wird)
     * @param assignments Liste der Zuweisungen
     * @param source Quellvariablen
     * @param target Zielvariable
     * @param namespaceContext Namespace-Deklarationen
     * @throws EpiBaseException 
     */
    public AssignmentExpressionEvaluator(ScenarioElement ownerElement, List<Assignment> assignments,
            List<Parameter> source, List<Parameter> target,
            List<NamespaceDeclaration> namespaceContext)
            throws EpiBaseException {

        if (assignments != null && assignments.size() >= 0) {
            // The service is looked up only when there is an assignment list. With null the
            // evaluator stays empty and evaluate does nothing.
            ExpressionEvaluatorService expressionFactory = (ExpressionEvaluatorService) ServiceRegistry.getServiceInstance(
                    ExpressionEvaluatorService.NAME, ExpressionEvaluatorService.class);
            ExpressionEvaluator eval;
            // target must not be null here. If parameter names repeat, the last one in the list
            // wins.
            Map<String, Parameter> targetMap = buildPropertyMap(target);

            eval = null;
            for (Assignment assignment : assignments) {               
                Expression rhs = assignment.getSourceExpression();
                // An assignment whose target name is not declared is skipped with a warning, not
                // rejected.
                Parameter returnProperty = targetMap.get(assignment.getTargetName());

                if (returnProperty != null) {
                    // Compiled against the declared type of the target parameter.
                    eval = (ExpressionEvaluator) expressionFactory.compileExpression(ownerElement, rhs, source, returnProperty.getType(), namespaceContext);
                    expressions.add(new ExpressionTarget(eval, assignment.getTargetName()));
                } else {
                	logger.warning("Skipping assignment: " + assignment.getTargetName() + " = " + rhs.getExpression() + "; Target property not defined");
                }
            }

        }

    }

    /**
     * Liefert den ExpressionTarget für eine Variable zurück
     * @param variable Variablenname
     * @return ExpressionTarget oder null
     */
    public ExpressionTarget getTargetForVariable(String variable) {
        for (ExpressionTarget expr : expressions) {
            // variable must not be null.
            if (variable.equals(expr.getToVariable()))
                return expr;
        }
        return null;
    }

    /**
     * Führt die kompilierten Zuweisungen aus und speichert sie in target
     * @param source Quellvariablen
     * @param target Zielvariablen
     * @throws EpiBaseException
     */
    public void evaluate(VariableContainer source,
            VariableContainer target) throws EpiBaseException {
        for (ExpressionTarget expr : expressions) {
            String varname = expr.getToVariable();
            logger.log(Level.CONFIG, "Assign to {0}", varname);

            // TODO: Wir sollten hier überlegen ob eine sinnvolle ersatzinstanz genutzt wird
            // wenn die Variable nicht existiert - v.a. im Fall von Strukturen!!
            ExpressionEvaluator evaluator = expr.getFromExpr();
            // An exception here stops the loop. Assignments that already ran stay written to
            // target.
            Object objValue = evaluator.evaluateExpression(source);

            target.setVariable(varname, objValue);
            // The guard keeps the parameter arrays from being built when CONFIG is off.
            if (logger.isLoggable(Level.CONFIG)) {
                if (objValue == null)
                    logger.log(Level.CONFIG, "Assigned <null> to {0}", varname);
                else if (objValue instanceof String || objValue instanceof Number)
                    logger.log(Level.CONFIG, "Assigned: {0} = {1}", new Object[]{varname, objValue});
                else
                    logger.log(Level.CONFIG, "Assigned <{0}> to {1}", new Object[]{objValue.getClass().getSimpleName(), varname});
            }
        }
    }

    private static Map<String, Parameter> buildPropertyMap(List<Parameter> properties) {
        Map<String, Parameter> propertyMap = new HashMap<String, Parameter>();

        for (Parameter property : properties) {
            propertyMap.put(property.getName(), property);
        }

        return propertyMap;
    }

    /**
     * Liefert die Expression-Zuordnungen zurück
     * @return Zuweisungen
     */
    public List<ExpressionTarget> getExpressions() {
        // Returns the live list, not a copy, so changes by the caller affect evaluate.
        return expressions;
    }

}
