package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * Schnittstelle für die Erzeugung einer kompilierten Expression
 */
public interface ExpressionFactory {

    /**
     * Kompiliert eine neue Expression
     * 
     * @param ownerElement Scenarioelement das die Expression besitzt
     * @param expression Quelltext des Ausdrucks
     * @param properties Liste der zu lesenden/schreibenden Propertys (die
     *            Ausführungsklasse muss Members mit diesem Namen besitzen).
     * @param returnType Rückgabetyp des Ausdrucks
     * @param namespaceTable Namespace-Deklarationen
     * @return ExpressionEvaluator zum Auswerten
     * @throws EpiBaseException 
     */
    ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression,
            List<Parameter> properties, BaseType returnType,
            List<NamespaceDeclaration> namespaceTable) 
            throws EpiBaseException;

}
