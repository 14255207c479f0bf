package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * Schnittstelle, die kompilierte Expressions implementieren, um auf Variablen zugreifen zu können
 */
public interface ExpressionEvaluator {

    /**
     * Identifier für den Kontext in dem die Properties zugänglich sind.
     */
    public static final String CONTEXT_PROPERTIES = "_CURRENT_PROPERTIES_";

    /**
     * Identifier für den Kontext in dem die lokalen Variablen der Scenarios zugänglich sind.
     */
    public static final String CONTEXT_LOCAL_VARS = "_CURRENT_LOCAL_VARS_";

    /**
     * Identifier für den Kontext in dem das Scenario-Element zugänglich ist.
     */
    public static final String CONTEXT_SCENARIOELEMENT = "_CURRENT_SCENARIO_ELEMENT_";

    /**
     * Führt die kompilierte Expression aus
     * @param data Variablen-Container zum auslesen von Daten
     * @return Rückgabe der Expression
     * @throws EpiBaseException
     */
    Object evaluateExpression(VariableContainer data) throws EpiBaseException;

}
