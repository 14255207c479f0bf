package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.Service;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Schnittstelle, über die kompilierte Expressions abgefragt werden können
 */
public interface ExpressionEvaluatorService extends Service {

    /**
     * Key under which AssignmentExpressionEvaluator looks this service up in ServiceRegistry, so
     * changing the value changes the lookup for every caller using this constant. The first
     * compileExpression takes an Expression definition object. The second takes the expression
     * text together with a factory name.
     */
    public static final String NAME = "ExpressionEvaluatorService";

    /**
     * Liefert eine Expression-Factory zurück
     * @param factoryName Name der Factory
     * @return ExpressionFactory
     */
    ExpressionFactory getExpressionFactory(String factoryName);

    /**
     * Kompiliert eine neue Expression.
     * @param ownerElement Scenarioelement das diese Expression besitzt
     * @param expression Zugehöriges Expression-Definitionsobjekt
     * @param inParameter Liste der Eingabeparameter
     * @param returnType Rückgabetyp
     * @param namespaceTable Liste der verfügbaren Namespace-Deklarationen
     * @return Neue Expression, die ausgewertet werden kann
     * @throws EpiBaseException 
     */
    ExpressionEvaluator compileExpression(ScenarioElement ownerElement, Expression expression, 
    		List<Parameter> inParameter, BaseType returnType, 
            List<NamespaceDeclaration> namespaceTable)
            throws EpiBaseException;
    
    /**
     * Kompiliert eine neue Expression.
     * @param ownerElement Scenarioelement das diese Expression besitzt
     * @param expression Ausdruck als Text
     * @param factoryName Name der Expressionfactory
     * @param inParameter Liste der Eingabeparameter
     * @param returnType Rückgabetyp
     * @param namespaceTable Liste der verfügbaren Namespace-Deklarationen
     * @return Neue Expression, die ausgewertet werden kann
     * @throws EpiBaseException 
     */
    ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression, String factoryName,
            List<Parameter> inParameter, BaseType returnType,
            List<NamespaceDeclaration> namespaceTable)
            throws EpiBaseException;

}
