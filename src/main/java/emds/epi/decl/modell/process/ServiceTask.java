package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.InterfaceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/**
 * A service task is synchronously invoking an operation from an configured service provider.
 * The service provider and the service must match exactly the service interface and the
 * participant of the corresponding operation.
 *
 * <pre><svg xmlns="http://www.w3.org/2000/svg" width="563" height="501" viewBox="1 62 562 500">
        <defs>
            <marker orient="auto" refY="5" refX="5" viewBox="0 0 10 10" markerUnits="strokeWidth" id="svg_6" markerWidth="5" markerHeight="5" fill-opacity="0">
                <path id="svg_7" d="m-1.96,8.14l0,-6.28l8.28,3.14l-8.28,3.14z" stroke="#d21414" fill="#d21414" stroke-opacity="0"/>
            </marker>
            <marker orient="auto" refY="5" refX="5" viewBox="0 0 10 10" markerUnits="strokeWidth" id="svg_8" markerWidth="5" markerHeight="5" fill-opacity="0">
                <path id="svg_9" d="m-2.09,8.23l0,-6.45l8.45,3.22l-8.45,3.23z" stroke-width="0.2" stroke="#3614d2" fill="#3614d2" stroke-opacity="0"/>
            </marker>
            <marker orient="auto" refY="5" refX="5" viewBox="0 0 10 10" markerUnits="strokeWidth" id="svg_12" markerWidth="5" markerHeight="5" fill-opacity="0">
                <path id="svg_13" d="m-1.87,8.75l8.75,-3.75l-8.75,-3.75l0,7.5z" stroke-width="0.2" stroke="#3614d2" fill="#3614d2"/>
            </marker>
            <marker orient="auto" refY="5" refX="5" viewBox="0 0 10 10" markerUnits="strokeWidth" id="svg_14" markerWidth="5" markerHeight="5">
                <path id="svg_15" d="m-1.87,8.75l8.75,-3.75l-8.75,-3.75l0,7.5z" stroke-width="0.2" stroke="#3614d2" fill="#aaaaff"/>
            </marker>
        </defs>
        <g>
            <title>Layer 1</title>
            <text font-weight="bold" xml:space="preserve" text-anchor="start" font-family="Times New Roman" font-size="24" id="svg_16" y="65" x="197.91" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">ServiceTask SVG Sample</text>
            <path marker-start="url(#svg_6)" stroke="#d21414" id="svg_1" d="m276.45,168.77l0,41.22" stroke-width="1.5" fill="none"/>
            <g id="svg_2">
                <path marker-start="url(#svg_8)" id="svg_3" d="m81.5,257.73l403,-0.17l0,36.15" stroke="#3614d2" stroke-width="1.5" fill="none"/>
                <path id="svg_4" marker-end="url(#svg_12)" d="m483.55,402.12l-360.45,0l-42,0l0,-10" fill="none" stroke="#5e610a" stroke-width="3.5" marker-start="url(#svg_14)"/>
                <rect x="14.07" y="169.07" width="119.37" height="54.66" stroke-width="1.5" id="svg_11" fill="none" stroke="#000000"/>
                <text x="33.91" y="203.91" font-family="Helvetica" stroke-width="0" stroke="#000000" fill="#000000" font-size="24" id="svg_17" font-weight="bold">Call</text>
                <rect x="221.5" y="211" width="144.48" height="54.66" stroke-width="1.5" id="svg_18" fill="none" stroke="#000000"/>
                <rect x="423.69" y="269.59" width="119.37" height="54.66" stroke-width="1.5" id="svg_19" fill="none" stroke="#000000"/>
                <text x="440" y="305.36" font-family="Helvetica" stroke-width="0" stroke="#000000" fill="#000000" font-size="24" id="svg_21" font-weight="bold">Service</text>
            </g>
            <rect fill-opacity="0" x="155" y="305.5" width="173" height="84" stroke-width="3.5" id="svg_26" fill="none" stroke="#000000"/>
            <path marker-start="url(#svg_6)" stroke="#d21414" id="svg_25" d="m-62,188.66l50,0m-50,24.34l50,0" stroke-width="3.5" fill="none"/>
            <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_27" y="148.34" x="34" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">ServiceTask with setOperation(&lt;op&gt;) for using the upper EdgeMessage</text>
            <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_28" y="127.34" x="34" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">ServiceTask with setParticipant(&lt;part&gt;) for using the lower EdgeMessage</text>
            <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="24" id="svg_29" y="320" x="184.5" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">Only one</text>
            <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="24" id="svg_30" y="348" x="180.5" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">active in debug</text>
            <text font-weight="bold" xml:space="preserve" text-anchor="start" font-family="Times New Roman" font-size="24" id="svg_31" y="402" x="136" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">Has to stay</text>
            <text font-weight="bold" xml:space="preserve" text-anchor="start" font-family="Times New Roman" font-size="24" id="svg_32" y="430" x="118.9" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">bidirectional</text>
            <text font-weight="bold" xml:space="preserve" text-anchor="start" font-family="Times New Roman" font-size="24" id="svg_33" y="460" x="144" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">in model</text>
        </g>
    </svg></pre>
 *
 *
 *
 */
public class ServiceTask extends Task {
    /**
     * Shared array returned as is by getRestrictions(). It allows one EdgeMessage and one
     * EdgeSequence as SOURCE, and any number of EdgeSequence edges as DESTINATION.
     */
    static final transient Restriction[] RESTRICTIONS = {
            new Restriction(EdgeMessage.class, 1, NodeRole.SOURCE),
            new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
            new Restriction(EdgeSequence.class, java.lang.Integer.MAX_VALUE, NodeRole.DESTINATION)};

	private Reference<ServiceInterface> operation;
	private Reference<MessageMapping> requestMapping;
	private Reference<MessageMapping> responseMapping;
	/**
	 * Kept as Reference<?> because isAllowed() accepts participants of type "Channel" as well as
	 * "RestServiceClient".
	 */
	private Reference<?> channel;

	private List<Parameter> properties;

	public ServiceTask(int id, String displayText) {
		super(id, displayText);
	}

	/**
	 * Only properties is replaced. operation, requestMapping, responseMapping and channel remain
	 * the Reference objects that super.clone() left in the copy.
	 */
	@Override
	public ServiceTask clone() {
		final ServiceTask cloned = (ServiceTask) super.clone();
		cloned.properties = TypeHelper.cloneParameterList(properties);

		return cloned;
	}
	
	@Override
	public Task.TaskType getTaskType () {
	    return Task.TaskType.SERVICE;
	}

	@Override
	public Restriction[] getRestrictions() {
		return RESTRICTIONS;
	}

	/**
	 * Returns the same constant as SendTask.getImplementation().
	 */
	public String getImplementation() {
		return "EMDS.MSG.PROTOCOL";
	}

	/**
	 * A Service Task is invoking the given Operation.
	 * @return the operation
	 */
	public Reference<ServiceInterface> getOperation() {
		return operation;
	}

	/**
	 * A Service Task is invoking the given Operation.
	 * @param operation the operation to set
	 */
	public void setOperation(Reference<ServiceInterface> operation) {
		this.operation = operation;
	}

	/**
	 * Unlike ServiceResponse, this task supports a message size strategy.
	 */
	@Override
	public boolean supportsMessageStrategy() {
	    return true;
	}
	
	public Reference<?> getParticipant() {
		return channel;
	}

	/**
	 * Only operation is cleared. The old properties stay and are handed to InterfaceHelper on the
	 * next getProperties() call, together with the null operation, so it can infer the operation
	 * anew for the new participant.
	 */
	public void setParticipant(Reference<?> callee) {
		this.channel = callee;
		operation = null;
	}

	/**
	 * Not side-effect free: properties and operation are overwritten with what InterfaceHelper
	 * infers for the current participant. Two calls can therefore return different lists if the
	 * scenario changed in between.
	 */
	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		final InterfaceHelper helper = new InterfaceHelper(channel, operation, properties);
		properties = helper.inferParameters(processScenario);
		operation = helper.getOperation();

		return properties;
	}

	/**
	 * channel and operation are added even when unset, so null entries can reach the list. The
	 * request and response mappings are not added here.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		addReferencedMessageTypes(properties, referenceList);
		referenceList.add(channel);
		referenceList.add(operation);
	}

	/**
	 * Sequence edges are checked first and decided by the base class alone. Other edges must pass
	 * the base check and then end at an ExternalSystem.
	 */
	@Override
	public boolean isAllowed (Edge edge) {
		if (edge instanceof EdgeSequence)
			return super.isAllowed(edge);  // This element may handle everything as target
		if (!super.isAllowed(edge))
			return false;  // Is this a valid connection?

		final FlowObject end = edge.getNode(NodeRole.DESTINATION);
		if (!(end instanceof ExternalSystem))
			return false; // Here only external systems must be placed

		final ExternalSystem extSystem = (ExternalSystem) end;
		final Reference<?> part = extSystem.getParticipant();
		// Putting the literal first keeps a null type name from throwing. A null participant still
		// throws NullPointerException. The names "Channel" and "RestServiceClient" must match
		// exactly, including case.
		return "Channel".equals(part.getTypeName()) || "RestServiceClient".equals(part.getTypeName());
	}

	/**
	 * Returns true, as SendTask does; ServiceResponse returns false.
	 */
	@Override
	public boolean canHandleGlobalTransaction() {
		return true;
	}
}
