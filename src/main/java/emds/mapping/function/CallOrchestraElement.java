package emds.mapping.function;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.Map;

/**
 * Call of a scenario element (lookup table, process, channel) from a mapping: takes the argument values
 * by parameter name and returns the result values by parameter name.
 */
public abstract class CallOrchestraElement
{
    private final String mappingName;
    private final Reference<? extends ScenarioElement> elementRef;


    protected CallOrchestraElement(String mappingName, Reference<? extends ScenarioElement> elementRef)
    {
        this.mappingName = mappingName;
        this.elementRef = elementRef;
    }


    /**
     * @return the name of the mapping that calls the element
     */
    public String getMappingName()
    {
        return mappingName;
    }


    /**
     * Calls the element.
     *
     * @param arguments the argument values by input parameter name
     * @return the result values by output parameter name
     */
    public abstract Map<String, Object> executeCall(Map<String, Object> arguments) throws EpiBaseException;


    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " " + elementRef + " from mapping " + mappingName;
    }
}
