package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scenario element for a channel. It holds a type name, an instance count, a default operation and
 * a set of supported interface operations, all kept as ServiceInterface references.
 */
public abstract class Channel extends ScenarioElementImpl implements InterfaceInquiry {

    private String channelTypeName;
    /**
     * Starts at 1. The setter applies no range check.
     */
    private int numberOfInstances = 1;
    /* stores a reference to the interfaces which this channel supports */
    private Reference<ServiceInterface> defaultOperation;
    private Set<Reference<ServiceInterface>> interfaceOperations = new HashSet<Reference<ServiceInterface>>();

    private String businessGroup;

    /**
     * Creates an empty Channel instance.
     *
     * @param processSenarioID The ID of the process scenario.
     * @param ID The ID of the Channel which has to be unique in the context of
     * a process scenario.
     */
    public Channel(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public boolean supportsCopy() {
        return false;
    }

    @Override
    public List<Reference<?>> getOwnedElements(ProcessScenarioReader scenario) {
        // The default operation is listed first unless it is also in the interface set, so no
        // reference appears twice. The remaining order follows the HashSet and is not fixed.
        List<Reference<?>> ownes = new ArrayList<Reference<?>>();
        if (!interfaceOperations.contains(defaultOperation)) {
            ownes.add(defaultOperation);
        }

        ownes.addAll(interfaceOperations);

        return ownes;
    }

    /**
     * Each operation is copied into a new ServiceInterface stored in the scenario, so the target
     * owns its own operations. If the default operation is also an interface operation, the
     * target's default points to that same copy; otherwise the default gets a separate copy.
     */
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        target.channelTypeName = channelTypeName;
        for (Reference<ServiceInterface> opRef : interfaceOperations) {
            Reference<ServiceInterface> serviceRef = copyOperation(scenario, opRef);
            target.interfaceOperations.add(serviceRef);
            if (opRef.equals(defaultOperation)) {
                target.defaultOperation = serviceRef;
            }
        }
        if (defaultOperation != null && !interfaceOperations.contains(defaultOperation)) {
            target.defaultOperation = copyOperation(scenario, defaultOperation);
        }
        target.numberOfInstances = numberOfInstances;
        target.businessGroup = businessGroup;

    }

    /**
     * The reference is taken from the new element before it is stored. The loaded source operation
     * is left unchanged.
     */
    private static Reference<ServiceInterface> copyOperation(ProcessScenario scenario, Reference<ServiceInterface> opRef) throws EpiBaseException {
        ServiceInterface operation = scenario.load(opRef);
        ServiceInterface serviceIf = scenario.create(ServiceInterface.class);
        operation.copyState(serviceIf);
        Reference<ServiceInterface> serviceRef = serviceIf.getReference();
        scenario.store(serviceIf);
        return serviceRef;
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        // The default operation is added only when it is absent from the set, matching
        // getOwnedElements.
        super.getReferenceElements(scenario, referenceList);

        if (!interfaceOperations.contains(defaultOperation)) {
            referenceList.add(defaultOperation);
        }

        referenceList.addAll(interfaceOperations);
    }

    public void setDefaultInterface(Reference<ServiceInterface> interfaceReference) {
        defaultOperation = interfaceReference;
    }

    public void addInterface(ProcessScenario scenario, Reference<ServiceInterface> interfaceReference) throws EpiBaseException {
        interfaceOperations.add(interfaceReference);
    }

    protected void removeInterface(ProcessScenario scenario, Reference<ServiceInterface> interfaceReference) throws EpiBaseException {
        interfaceOperations.remove(interfaceReference);
    }

    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
    }

    @Override
    public void onRemove(ProcessScenario scenario) throws EpiBaseException {
        // An interface operation that no element refers to any longer is removed from the scenario
        // together with this channel. A default operation outside the set is not visited here.
        for (Reference<? extends ServiceInterface> item : interfaceOperations) {
            /* get all services referring to this service if service is
             * no longer referenced it must be also removed */
            List<ScenarioElementInfo<?>> infos = scenario.getReferrers(item);
            if (infos.size() == 0) {
                scenario.remove(item);
            }
        }
    }

    /**
     * Returns the java class name which is used for this channel.
     *
     * @return The java class name.
     */
    public String getChannelTypeName() {
        return channelTypeName;
    }

    /**
     * Sets the java class name which is used for this channel.
     *
     * @param channelTypeName The java class name.
     */
    public void setChannelTypeName(String channelTypeName) {
        this.channelTypeName = channelTypeName;
    }

    /**
     * Returns a list of the interfaces supported by this channel.
     * {@inheritDoc}
     */
    @Override
    public final List<Reference<ServiceInterface>> getSupportedInterfaces(ProcessScenarioReader processScenario) {
        // Returns a copy, so callers cannot change the channel's set through it.
        return new ArrayList<Reference<ServiceInterface>>(interfaceOperations);
    }

    /**
     * Returns the default operation for this server. {@inheritDoc}
     */
    @Override
    public final Reference<ServiceInterface> getDefaultOperation() {
        return defaultOperation;
    }

    /**
     * Returns the number of instances which will be started for this channel at
     * runtime.
     *
     * @return The number of instances.
     */
    public int getNumberOfInstances() {
        return numberOfInstances;
    }

    /**
     * Sets the number of instances which will be started for this channel at
     * runtime.
     *
     * @param numberOfInstances The number of instances.
     */
    public void setNumberOfInstances(int numberOfInstances) {
        this.numberOfInstances = numberOfInstances;
    }

    @Override
    public Reference<Channel> getReference() {
        return new Reference<Channel>(this);
    }

    @Override
    public final String getType() {
        return Channel.TYPE_NAME;
    }

    public static final String TYPE_NAME = "Channel";

    public String getBusinessGroup() {
        // A null or empty business group falls back to the channel type name.
        if (businessGroup == null || businessGroup.length() == 0) {
            return getChannelTypeName();
        }
        return businessGroup;
    }

    public void setBusinessGroup(String businessGroup) {
        this.businessGroup = businessGroup;
    }

}
