package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Service call to an external system via some kind of ESB. This object supports
 * almost everything
 */
public class ESB_Call extends Task
{

	public ESB_Call(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public ESB_Call clone() {
		ESB_Call rc = (ESB_Call) super.clone();

		// deep copy!
		rc.parameters = TypeHelper.cloneParameterList(parameters);
		return rc;
	}

	/**
	 * Per edge type and role of this node: at most one outgoing sequence edge, any number of
	 * incoming ones (Integer.MAX_VALUE), and one message edge in each direction.
	 */
	static final transient Restriction[] RESTRICTIONS = new Restriction[] {
			new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
			new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION),
			new Restriction(EdgeMessage.class, 1, NodeRole.SOURCE),
			new Restriction(EdgeMessage.class, 1, NodeRole.DESTINATION) };

	@Override
	public Restriction[] getRestrictions() {
		return RESTRICTIONS;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.ESB_CALL;
	}

	@Override
	public boolean supportsMessageStrategy() {

		return true;
	}

	private Reference<ServiceDeclaration> serviceDeclaration;
	private Reference<ServiceInterface> serviceOperation;

	/**
	 * Service declaration, that identifies the remote system.
	 */
	public Reference<ServiceDeclaration> getServiceDeclaration() {
		return serviceDeclaration;
	}

	public void setServiceDeclaration(Reference<ServiceDeclaration> serviceDeclaration) {
		this.serviceDeclaration = serviceDeclaration;
	}

	public Reference<ServiceInterface> getServiceOperation() {
		return serviceOperation;
	}

	public void setServiceOperation(Reference<ServiceInterface> serviceOperation) {
		this.serviceOperation = serviceOperation;
	}

	/**
	 * If the Process is allow for dynamic endpoint addresses, it must get the
	 * endpoint-address in an INPUT parameter. This parameter is transient. The
	 * user does not see it, and most user may not know it.
	 */
	public static final String ENDPOINT_PARAM = "ctrl_endpoint";

	/**
	 * If the Process support dynamic credentials, it must get a Realm name in
	 * an INPUT parameter. This parameter is transient. The user does not see
	 * it, and most user may not know it.
	 */
	public static final String CREDENTIAL_PARAM = "ctrl_credential";

	/**
	 * Add the parameter of the remote System. The Remote system see this part
	 * of the parameter. The controlling parameters are not transmitted.
	 * 
	 * @param parameters
	 *            The base parameters. This list is not modified.
	 * @param isDynamicEndpoint
	 *            Add the endpoint address as parameter
	 * @param isDynamicCredential
	 *            Add a credential parameter
	 * @return A new list with the augmented parameters
	 */
	static public List<Parameter> decorateParameters(List<Parameter> parameters,
			boolean isDynamicEndpoint, boolean isDynamicCredential) {
		// Copy the base list so the caller's list stays unchanged. Control parameters go after the
		// base ones, endpoint before credential. Example: base [a, b] with both flags gives [a, b,
		// ctrl_endpoint, ctrl_credential].
		List<Parameter> result = new ArrayList<>(parameters);
		if (isDynamicEndpoint) {
			result.add(new Parameter(ENDPOINT_PARAM,
					PropertyTypes.ENDPOINT, Parameter.UsagePattern.INPUT, false,
					LocalizedStringRepository.get("description.dynamic_endpoint_information")));
		}
		if (isDynamicCredential) {
			result.add(new Parameter(CREDENTIAL_PARAM, PropertyTypes.STRING,
					Parameter.UsagePattern.INPUT, true, LocalizedStringRepository.get("description.credential_name")));
		}
		return result;
	}

	private boolean isDynamicMode;
	private boolean isDynamicCredential;

	private List<Parameter> parameters;

	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		// Without a scenario, nothing is reloaded and the list cached by the last call is
		// returned. Before any call with a scenario, that is null.
		if (processScenario != null) {
			if (serviceOperation == null) {
				// With no operation, the base is empty, but the control parameters below are still
				// added.
				parameters = new ArrayList<>();
			} else {
				// Has any service operation been defined at all?
				if (serviceOperation != null) {
					// get it from the ProcessScenario...
					ServiceInterface serviceInterface = processScenario
							.load(serviceOperation);

					// Now just get the parameter from the operation descriptor
					parameters = serviceInterface.getParameter();
				}
			}

			// The control parameters are appended to a base freshly taken in this call, so
			// repeated calls do not add them twice.
			parameters = decorateParameters(parameters, isDynamicMode, isDynamicCredential);
		}

		return parameters;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		// Uses the list cached by the last getProperties call made with a scenario.
		addReferencedMessageTypes(parameters, referenceList);

		if (serviceDeclaration != null)
			referenceList.add(serviceDeclaration);
		if (serviceOperation != null)
			referenceList.add(serviceOperation);
	}

	private boolean roleProvider;

	public boolean isRoleProvider() {
		return roleProvider;
	}

	public void setRoleProvider(boolean roleProvider) {
		this.roleProvider = roleProvider;
	}

	private String port;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public static final String ROLE_NAME = "ServiceCall";

	/**
	 * Dynamic mode for the endpoint URL.
	 * <p>
	 * If the service call makes use of dynamic endpoint configuration, i.e. the
	 * endpoint addresses must be obtained during process execution, the
	 * {@link #isDynamicMode()} mode must be true.
	 */
	public boolean isDynamicMode() {
		return isDynamicMode;
	}

	public void setDynamicMode(boolean isDynamicEndpoint) {
		this.isDynamicMode = isDynamicEndpoint;
	}

	/**
	 * Whether the (most probably static) endpoint-address uses some
	 * authentification credentials, which must be obtained from a realm service
	 * in the scenario. The credential information must be passed by the
	 * launcher client.
	 */
	public boolean isDynamicCredential() {
		return isDynamicCredential;
	}

	public void setDynamicCredential(boolean isDynamicCredential) {
		this.isDynamicCredential = isDynamicCredential;
	}

	@Override
	public boolean canHandleGlobalTransaction() {
		return false;
	}

	@Override
	public boolean isAllowed(Edge edge) {
		// The restriction check comes first. A destination that is an external system must also
		// have a ServiceDeclaration participant. Any other destination is accepted.
		if (super.isAllowed(edge)) {
			FlowObject end = edge.getNode(NodeRole.DESTINATION);
			if (end instanceof ExternalSystem) {
				// only service declarations may be called
				ExternalSystem extSystem = (ExternalSystem) end;
				Reference<?> calledElement = extSystem.getParticipant();
				return calledElement.getTypeName().equals("ServiceDeclaration");
			} else {
				return true;
			}
		}
		return false;
	}

}
