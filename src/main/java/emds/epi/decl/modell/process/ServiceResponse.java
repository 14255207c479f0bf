/*
 * A process-model task that holds a reference to a service provider, a reference to an operation
 * and a binding name. It builds its parameter list from the participant and operation through
 * InterfaceHelper, and reports the participant, the operation and the message types of its
 * parameters as references. Sequence edges are checked by the base rules alone. Message edges must
 * also lead to an external system whose participant is a ServiceProvider.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.util.type.InterfaceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

import javax.xml.namespace.QName;

public class ServiceResponse extends Task {
    public static final String ROLE_NAME = "ServiceResponse";
    
    private Reference<ServiceProvider> participant;
	private Reference<ServiceInterface> operation;
    private QName binding;

    private List<Parameter> properties;
	/**
	 * Allows at most one message edge and one sequence edge where this node has the SOURCE role,
	 * and any number of sequence edges where it has the DESTINATION role.
	 */
	static final transient Restriction[] RESTRICTIONS = {
        new Restriction(EdgeMessage.class, 1, NodeRole.SOURCE),
        new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
        new Restriction(EdgeSequence.class, java.lang.Integer.MAX_VALUE, NodeRole.DESTINATION)};

	public ServiceResponse(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public ServiceResponse clone() {
		final ServiceResponse cloned = (ServiceResponse) super.clone();
		// The parameter list gets its own copy from TypeHelper, so edits to a clone's parameters
		// do not reach the original; the other fields are left as super.clone set them.
		cloned.properties = TypeHelper.cloneParameterList(properties);

		return cloned;
	}

	
	@Override
	public Restriction[] getRestrictions() {
		return RESTRICTIONS;
	}


	//                GETTER and SETTER
	//---------------------------------------------------

    @Override
    public Task.TaskType getTaskType() {
        return TaskType.RESPONSE;
    }


    @Override
    public boolean supportsMessageStrategy() {
        return false;
    }

    /**
	 * A ServiceResponse is invoking the given Operation.
	 * @return the participant
	 */
	public Reference<ServiceProvider> getParticipant() {
		return participant;
	}

	/**
	 * A ServiceResponse is invoking the given Operation.
	 * @param participant the Participant to set
	 */
	public void setParticipant(Reference<ServiceProvider> participant) {
		this.participant = participant;
	}


	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		// The inferred parameters and the operation chosen by the helper are written back into the
		// fields. Each call can therefore change what getOperation returns, and the result depends
		// on what the last call left behind.
		final InterfaceHelper helper = new InterfaceHelper(participant, operation, properties);
		properties = helper.inferParameters(processScenario);
		operation = helper.getOperation();

		return properties;
	}


    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        addReferencedMessageTypes(properties, referenceList);
        referenceList.add(participant);
        referenceList.add(operation);
    }
    
    @Override
    public boolean isAllowed (Edge edge) {
        // A message edge must end at an ExternalSystem whose participant type name is exactly
        // "ServiceProvider"; a "Channel" participant, for example, is refused.
        if (edge instanceof EdgeSequence)
            return super.isAllowed(edge);
        
        if (!super.isAllowed(edge))
            return false;  // Is this a valid connection?
        
        final FlowObject start = edge.getNode(NodeRole.DESTINATION);
        if (!(start instanceof ExternalSystem))
            return false; // Here only external systems must be placed
        final ExternalSystem extSystem = (ExternalSystem) start;
        return extSystem.getParticipant().getTypeName().equals("ServiceProvider");

    }

    public Reference<ServiceInterface> getOperation() {
        return operation;
    }


    public void setOperation(Reference<ServiceInterface> operation) {
        this.operation = operation;
    }


    public QName getBinding() {
        return binding;
    }


    public void setBinding(QName binding) {
        this.binding = binding;
    }

    @Override
    public boolean canHandleGlobalTransaction() {
        return false;
    }

}
