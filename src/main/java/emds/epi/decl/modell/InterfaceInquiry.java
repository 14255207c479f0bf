package emds.epi.decl.modell;

import java.util.List;

/**
 * Object that is interested in the possible interface elements that a service element can present.
 */
public interface InterfaceInquiry {

    /**
     * Gets a list of available interfaces.
     * @param scenario The scenario the inquiry shall look into for interface classes.
     * @return A list of available interfaces. Each element in the returned list must belong to the given scenario
     * and can be cast to the type ServiceInterface.
     */
    public List<Reference<ServiceInterface>> getSupportedInterfaces(ProcessScenarioReader scenario);
    
    /**
     * Must return the reference to the operation object which shall be the default operation. This is only called if
     * an interface element is marked as operation and if at least one element is present in the interface list,
     * returned by getSupportedInterfaces().
     * @return The reference to the default operation. Must not be null.
     */
    public Reference<ServiceInterface> getDefaultOperation();
}
