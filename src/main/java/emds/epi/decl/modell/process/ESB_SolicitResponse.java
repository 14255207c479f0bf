package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Service call to an external system via some kind of ESB. This object supports
 * almost everything
 */
public class ESB_SolicitResponse extends Task {

	public ESB_SolicitResponse(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public ESB_SolicitResponse clone() {
		// Only the parameter list is copied again. The two references are left as super.clone
		// produced them.
		ESB_SolicitResponse rc = (ESB_SolicitResponse) super.clone();

		// deep copy!
		rc.parameters = TypeHelper.cloneParameterList(parameters);
		return rc;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.ESB_SOLICIT_RESPONSE;
	}

	@Override
	public boolean supportsMessageStrategy() {

		return true;
	}

	private Reference<ServiceProvider> serviceProvider;
	private Reference<ServiceInterface> serviceOperation;

	/**
	 * Service provider, that identifies the remote system.
	 */
	public Reference<ServiceProvider> getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(Reference<ServiceProvider> serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public Reference<ServiceInterface> getServiceOperation() {
		return serviceOperation;
	}

	public void setServiceOperation(Reference<ServiceInterface> serviceOperation) {
		this.serviceOperation = serviceOperation;
	}

	private List<Parameter> parameters;

	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		// Without a scenario, the list cached by the last call is returned. Before any call with a
		// scenario, that is null.
		if (processScenario != null) {
			if (serviceOperation == null) {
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
		}

		return parameters;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		// Uses the list cached by the last getProperties call made with a scenario.
		addReferencedMessageTypes(parameters, referenceList);

		if (serviceProvider != null)
			referenceList.add(serviceProvider);
		if (serviceOperation != null)
			referenceList.add(serviceOperation);
	}

	@Override
	public boolean canHandleGlobalTransaction() {
		return false;
	}

}
