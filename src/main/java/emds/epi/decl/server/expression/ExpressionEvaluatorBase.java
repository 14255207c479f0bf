package emds.epi.decl.server.expression;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Abstrakter Basistyp für kompilierte Expressions.
 */
public abstract class ExpressionEvaluatorBase implements ExpressionEvaluator {

    /**
     * Liste der relevanten Propertys für auswerten.
     */
    protected List<Parameter> properties;

    /**
     * Identifier für den Kontext in dem die Properties zugänglich sind.
     */
    public static final String CONTEXT_PROPERTIES = "_CURRENT_PROPERTIES_";

    /**
     * Identifier für den Kontext in dem die lokalen Variablen des Scenarios zugänglich sind.
     */
    public static final String CONTEXT_LOCAL_VARS = "_CURRENT_LOCAL_VARS_";

    /**
     * Identifier für den Kontext in dem das Scenario-Element zugänglich ist.
     */
    public static final String CONTEXT_SCENARIOELEMENT = "_CURRENT_SCENARIO_ELEMENT_";

    /**
     * Scenarioelement, das die Expression besitzt
     */
    protected ScenarioElement ownerElement;

    /**
     * Reicht die Propertys zum Aufruf der Expression an die Basisklasse weiter.
     * @param ownerElement Scenarioelement das die Expression enthält
     * @param properties Liste der zu lesenden/schreibenden Propertys (die Ausführungsklasse muss Members
     *                     mit diesen Namen besitzen).
     */
    protected ExpressionEvaluatorBase(ScenarioElement ownerElement, List<Parameter> properties) {
        this.properties = properties;
        this.ownerElement = ownerElement;
    }

    /*
     * (non-Javadoc)
     * 
     * @see emds.epi.decl.server.expression.ExpressionEvaluator#evaluateExpression(emds.epi.decl.server.processengine.VariableContainer)
     */
    @Override
    public final Object evaluateExpression(VariableContainer data)
            throws EpiBaseException {
        Object objReturn = null;

        boolean bRemoveOnExit = false;
        // The runtime context is shared with any evaluation nested inside this one.
        RuntimeContext threadContext = RuntimeContext.obtainContext();

        // Kontextobjekte nur beim äußersten Aufruf setzen und danach wieder entfernen
        try {
            // Only the outermost call registers its objects. A nested evaluation sees the outer
            // call's properties, data and owner element, not its own. The presence of
            // CONTEXT_PROPERTIES alone decides this for all three keys.
            if (!threadContext.containsContextObject(CONTEXT_PROPERTIES)) {                
                threadContext.addContextObject(CONTEXT_PROPERTIES, this.properties);
                threadContext.addContextObject(CONTEXT_LOCAL_VARS, data);
                threadContext.addContextObject(CONTEXT_SCENARIOELEMENT, this.ownerElement);
                // Marks this call as the one that must remove the objects again.
                bRemoveOnExit = true;
            }

            objReturn = nativeEvaluateExpression(data);
        } catch (EpiBaseException e) {
            // Rethrown unchanged so the generic catch below does not wrap it.
            throw e;
        } catch (InvocationTargetException e) {           
            // Failures from a reflective call are unwrapped. An EpiBaseException cause is rethrown
            // as is; anything else is wrapped in a TechnicalException.
            if (e.getTargetException() instanceof EpiBaseException)
                throw (EpiBaseException) e.getTargetException();
            else
                throw new TechnicalException(e.getTargetException(), false);
        }
        catch (Exception e) {
            throw new TechnicalException(e, false);
        } finally {
            // Runs on failure too, so a failed outer evaluation leaves no objects that the next
            // evaluation would treat as an enclosing call.
            if (bRemoveOnExit) {
                threadContext.removeContextObject(CONTEXT_PROPERTIES);
                threadContext.removeContextObject(CONTEXT_LOCAL_VARS);
                threadContext.removeContextObject(CONTEXT_SCENARIOELEMENT);
            }
        }

        return objReturn;
    }

    /**
     * Liefert den Szenario-Identifier der aktuell verwendet wird.
     * 
     * @return der aktuelle Szenario-Identifier
     * @throws EpiBaseException
     */
    public static String intGetContextScenarioIdentifier()
            throws EpiBaseException {
        RuntimeContext threadContext = RuntimeContext.obtainContext();

        // Only available while an evaluation is running. Outside one this throws a
        // TechnicalException.
        if (threadContext.containsContextObject(CONTEXT_SCENARIOELEMENT)) {
            ScenarioElement element = threadContext.getContextObject(
                    CONTEXT_SCENARIOELEMENT, ScenarioElement.class);

            return element.getProcessScenarioID();
        } else
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.failed_to_obtain_scenario_identifier"),
                    false);
    }

    /**
     * Liefert das aktuelle Scenarioelement zurück
     * 
     * @return das aktuelle Scenarioelement
     * @throws EpiBaseException
     */
    public static ScenarioElement intGetScenarioElement()
            throws EpiBaseException {
        // Same rule and same error message as intGetContextScenarioIdentifier.
        RuntimeContext threadContext = RuntimeContext.obtainContext();

        if (threadContext.containsContextObject(CONTEXT_SCENARIOELEMENT)) {
            return threadContext.getContextObject(CONTEXT_SCENARIOELEMENT,
                    ScenarioElement.class);
        } else
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.failed_to_obtain_scenario_identifier"),
                    false);
    }

    /**
     * Liefert den Szenario-Identifier der aktuell verwendet wird.
     * 
     * @return der aktuelle Szenario-Identifier
     * @throws EpiBaseException
     */
    public String getContextScenarioIdentifier() throws EpiBaseException {
        // Instance form of the static lookup; both read the same context key.
        return intGetContextScenarioIdentifier();
    }

    /**
     * Liefert das aktuelle Scenarioelement zurück
     * @return das aktuelle Scenarioelement
     * @throws EpiBaseException
     */
    public ScenarioElement getScenarioElement() throws EpiBaseException {
        return intGetScenarioElement();
    }

    /**
     * Liefert das Ergebnis des Aufrufs zurück.
     * 
     * @param data der Container in dessen Kontext die Expression ausgewertet wird.
     * @throws Exception
     * @return das Ergebnis der Auswertung oder null.
     */
    protected abstract Object nativeEvaluateExpression(VariableContainer data)
            throws Exception;

}
