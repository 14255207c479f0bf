package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.InterfaceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/**
 * A SendTask is calling the previously configured backend channel.
 *
 */
public class SendTask extends Task {
    /**
     * Shared by every instance and returned as is by getRestrictions(), so callers must not change
     * the array. It allows one EdgeMessage and one EdgeSequence in the SOURCE role and up to
     * Integer.MAX_VALUE EdgeSequence edges in the DESTINATION role.
     */
    static final transient Restriction[] RESTRICTIONS = {
            new Restriction(EdgeMessage.class, 1, NodeRole.SOURCE),
            new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
            new Restriction(EdgeSequence.class, java.lang.Integer.MAX_VALUE, NodeRole.DESTINATION)};

	private Reference<Channel> channel;
	private Reference<ServiceInterface> operation;
	private Reference<MessageMapping> outgoingMapping;
	private List<Parameter> properties;

	public SendTask(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public SendTask clone() {
		// Only properties is replaced here. channel, operation and outgoingMapping stay the same
		// Reference objects that super.clone() left in the copy.
		final SendTask cloned = (SendTask) super.clone();
		cloned.properties = TypeHelper.cloneParameterList(properties);

		return cloned;
	}

	
	@Override
	public Task.TaskType getTaskType () {
	    return TaskType.SEND;
	}
	
    @Override
    public boolean supportsMessageStrategy() {
        return true;
    }
	
	@Override
	public Restriction[] getRestrictions() {
		return RESTRICTIONS;
	}


	public String getImplementation() {
		return "EMDS.MSG.PROTOCOL";
	}

	/**
	 * A SendTask is invoking the given Operation.
	 * @return the operation
	 */
	public Reference<ServiceInterface> getOperation() {
		return operation;
	}

	/**
	 * A SendTask is invoking the given Operation.
	 * @param operation the operation to set
	 */
	public void setOperation(Reference<ServiceInterface> operation) {
		this.operation = operation;
	}

	/**
	 * Message mapping be used before the actual call is executed. This mapping may be used to
	 * convert and interpret data from local message format of the process into the format of the
	 * specific service interface.
	 * @return the mapping
	 */
	public Reference<MessageMapping> getOutgoingMapping() {
		return outgoingMapping;
	}

	/**
	 * Message mapping be used before the actual call is executed. This mapping may be used to
	 * convert and interpret data from local message format of the process into the format of the
	 * specific service interface.
	 * @param inputMapping the mapping to set
	 */
	public void setOutgoingMapping(Reference<MessageMapping> inputMapping) {
		this.outgoingMapping = inputMapping;
	}

	public Reference<Channel> getParticipant() {
		return channel;
	}

	/**
	 * The old properties and operation were derived from the previous channel. Clearing them makes
	 * the next getProperties() infer both again from the new channel.
	 */
	public void setParticipant(Reference<Channel> sender) {
		this.channel = sender;
		// Remove the old properties
		properties = null;
		operation = null;
	}

	/**
	 * Not a plain getter: each call overwrites properties and operation with what InterfaceHelper
	 * infers for the current channel, so the operation can change as a side effect.
	 */
	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		final InterfaceHelper helper = new InterfaceHelper(channel, operation, properties);
		properties = helper.inferParameters(processScenario);
		operation = helper.getOperation();
		
		return properties;
	}


    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        // The fields are added even when unset, so the list can receive null entries.
        addReferencedMessageTypes(properties, referenceList);
        referenceList.add(channel);
        referenceList.add(operation);
        referenceList.add(outgoingMapping);
    }
    
    /**
     * Sequence edges pass once the base check passes. Every other edge must end at an
     * ExternalSystem whose participant type name is exactly "Channel".
     */
    @Override
    public boolean isAllowed (Edge edge) {
        if (!super.isAllowed(edge))
            return false;  // Is this a valid connection?
        final FlowObject end = edge.getNode(NodeRole.DESTINATION);
        if (edge instanceof EdgeSequence)
            return true; // This element may handle everything as target
        if (!(end instanceof ExternalSystem))
            return false; // Here only external systems must be placed
        final ExternalSystem extSystem = (ExternalSystem) end;
        // Case-sensitive match. A null participant or null type name throws NullPointerException
        // here.
        return extSystem.getParticipant().getTypeName().equals("Channel");
    }

    @Override
    public boolean canHandleGlobalTransaction() {
        return true;
    }

}
