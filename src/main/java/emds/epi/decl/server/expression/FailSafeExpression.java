package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.EventHelper;
import emds.util.LogHelper;

/**
 * Führt Expressions so aus, dass Fehler bei der Auswertung abgefangen werden.
 */
public class FailSafeExpression {

    /**
     *  Führt eine kompilierte Expression aus und captured technischen Fehler.
     * Dazu wird ein Warning Event in the Monitor angelegt.
     * 
     * @param condition Die auszuführende Expression
     * @param data Variable container
     * @param eventAction Name of the Event Action
     * @param scenarioContext Scenario context (für fehler/logging)
     * @param action Name der Aktion (Für Fehler/logging)
     * @return Das Ergebnis des Expressionaufrufs (false wenn ein Fehler auftritt)
     * @throws TechnicalException
     */
    public static boolean executionCondition(ExpressionEvaluator condition, VariableContainer data, 
            Enum<?> eventAction,
            ScenarioContext scenarioContext, 
            String action) throws TechnicalException {

        Boolean bCondition = null;

        try {
            // A result that is not a Boolean throws ClassCastException, which is handled below
            // like any other evaluation failure.
            bCondition = (Boolean) condition.evaluateExpression(data);
        } catch (Exception e) {
            // Only a repeatable TechnicalException reaches the caller. Every other failure is
            // logged, reported as a WARNING event and counts as false.
            if (e instanceof TechnicalException && ((TechnicalException) e).canRepeatAction())
                throw (TechnicalException) e;
            else {
                LogHelper.logWarning(action + " \n" + scenarioContext.toString(), e);
                EventHelper.logException(EventType.WARNING, EventSource.PROCESS_ENGINE, eventAction,
                        action,
                        scenarioContext, EventHelper.createFromThrowable(action, e));
            }
        }
        // A null result and a caught failure both end here as false.
        if (bCondition == null)
            return false;
        return bCondition;
    }
}
