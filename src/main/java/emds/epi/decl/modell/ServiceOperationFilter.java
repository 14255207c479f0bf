/*
 * Selects ServiceInterface elements of a scenario by two optional criteria: membership in a
 * restriction list of references and an exchange pattern in an allowed set. A null criterion
 * imposes no constraint, while an empty pattern array rejects every element.
 */
package emds.epi.decl.modell;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceOperationFilter implements ScenarioFilter<ServiceInterface>
{
    Set<ServiceExchangePattern> filterSet = null;
    List<Reference<ServiceInterface>> restriction = null;

    /**
     * Either argument may be null to disable that check.
     */
    public ServiceOperationFilter(ServiceExchangePattern[] filter, List<Reference<ServiceInterface>> restriction)
    {
        setPattern(filter);
        this.restriction = restriction;
    }

    /**
     * Replaces the allowed pattern set; duplicates in the array collapse, and null removes the
     * pattern check entirely.
     */
    public void setPattern(ServiceExchangePattern[] filter)
    {
        if (filter != null){
            filterSet = new HashSet<ServiceExchangePattern>();
            for (int i=0; i< filter.length; i++){
                filterSet.add(filter[i]);
            }
        }else{
            filterSet = null;
        }
    }
    
    /**
     * Loads the interface to read its effective pattern, so an interface extending a REQUEST
     * parent is rejected by a filter allowing only REQUEST_RESPONSE even if its own pattern field
     * differs.
     */
    public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<ServiceInterface> scenarioElement)
    {
        ServiceInterface serviceInterface = scenario.load(scenarioElement.getReference());
        ServiceExchangePattern pattern = serviceInterface.getExchangePattern();
        
        if (restriction != null && !restriction.contains(serviceInterface.getReference())){
            return false;
        }
        if (filterSet != null && !filterSet.contains(pattern)){
            return false;
        }
        return true;
    }

}
