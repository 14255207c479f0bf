package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The "mixed" mode cannot be described with the given properties. The SignalTrigger supports the following
 * two different working modes:
 * <ul>
 * <li>If the process acts as <b>subscriber</b> for an event, the SubscrptionTrigger is handled as IntermediateCatchEvent
 * with a subscription with durable independency.</li>
 * <li>The SubscriptionTrigger acts as publisher for an event that is send over the bus. For
 * the subscriber this is an incoming event.</li>
 * </ul>
 * If a process needs both modes to send a signal to another process, two different signals must be defined in
 * the external interface.
 * <p>
 * The signal trigger uses a operation from the external interface as template to create a valid signal. If the
 * process has a matching <i>incoming</i> message/properties for the given operation, it should "type match"
 * the process event to get auto mapping instead of manually mapping the process properties.
 *
 */
public class SignalTrigger extends Trigger {
    private Reference<ServiceInterface> serviceInterface; // Ref to the external interface which contains the requested operation
    private Reference<ServiceDeclaration> serviceDeclaration;
	private Reference<?> notificationResponse; // Ref to the signal (*) which is send back from the other party
	private List<Parameter> parameters;
	private boolean isThrowing;
	private boolean isDurable;
    private QName subscription; // Ref to the subscription object in the other party
	
	/**
	 * A null parameters list stays null in the copy, so the copy's getProperties() also falls back
	 * to the superclass until parameters are prepared.
	 */
	@Override
	public SignalTrigger clone() {
		final SignalTrigger cloned = (SignalTrigger) super.clone();
		if (parameters != null)
			cloned.parameters = TypeHelper.cloneParameterList(parameters);
		return cloned;
	}

	/**
	 * Build the topic under which the event is published.
	 * @param event event that is published to that topic
	 * @return qualified name
	 */
	public static QName makeTopicName (Event event) {
		return event.getUniqueName();
	}
	
	/**
	 * @return the externalInterface
	 */
	@Override
	public Reference<?> getExternalParticipant() {
		return serviceInterface;
	}

	@Override
	public void getReferenceElements (ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (serviceInterface != null)
			referenceList.add(serviceInterface);
	}

	/**
	 * All selected parameters are re-marked OUTPUT, and a "Signal" parameter is appended last.
	 * prepareProperties() only calls this when isThrowing is false, so isServiceProvider is always
	 * false here and the input filter is the one applied.
	 */
	private static List<Parameter> prepareCatchParameters (ServiceInterface serficeInterface, boolean isServiceProvider) {
		final List<Parameter> result = TypeHelper.filterParameters(serficeInterface.getParameter(), 
															isServiceProvider ? TypeHelper.OUTPUT_FILTER : TypeHelper.INPUT_FILTER, true);
		for (Parameter parameter : result) {
			parameter.setUsagePattern(Parameter.UsagePattern.OUTPUT);
		}
		result.add(new Parameter("Signal", PropertyTypes.SIGNAL, 
									Parameter.UsagePattern.OUTPUT, true, 
									"Correlation signal received from enterprise bus"));
		return result;
	}
	
	/**
	 * A null interface yields an empty list, not null. Every selected parameter is re-marked
	 * INPUT.
	 */
	private static List<Parameter> prepareThrowParameters (ServiceInterface serviceInterface, 
											boolean isThrowing) {
		if (serviceInterface == null)
			return new ArrayList<>();
		
		// If this is "throw", then look for "input" parameters. Otherwise for output  
		List<Parameter> result = TypeHelper.filterParameters(serviceInterface.getParameter(), 
					isThrowing ? TypeHelper.INPUT_FILTER : TypeHelper.OUTPUT_FILTER, true);
		for (Parameter parameter : result) {
			parameter.setUsagePattern(Parameter.UsagePattern.INPUT);
		}
		return result;
	}
	
	/**
	 * A throwing trigger takes the interface inputs as INPUT parameters. A catching trigger takes
	 * them as OUTPUT parameters plus the "Signal" parameter.
	 */
	public static List<Parameter> prepareProperties (ServiceInterface serficeInterface, 
											boolean isThrowing) {
		
		if (isThrowing)
			return prepareThrowParameters (serficeInterface, isThrowing);
		else
			return prepareCatchParameters (serficeInterface, isThrowing);
			
	}
	
	/**
	 * With both an interface and a scenario given, the parameters are rebuilt and stored on every
	 * call. Otherwise the last stored list is returned, or the superclass result if none was ever
	 * set. pinnedActivity is not used.
	 */
	@Override
	public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity) {	
		if ((serviceInterface != null) && (processScenario != null)) {
			parameters = prepareProperties (processScenario.load(serviceInterface), isThrowing());
		}
		if (parameters == null)
			return super.getProperties(processScenario, null);
		else
			return parameters;
	}
	
	@Override
	public boolean isThrowingEvent() {
		return isThrowing;
	}
	
	@Override
	public List<Assignment> getDefaultAssignment(boolean wantInput) {
		return new ArrayList<>();
	}
	
	/**
	 * @return the parameters
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}


	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public Reference<ServiceInterface> getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(Reference<ServiceInterface> externalInterface) {
		this.serviceInterface = externalInterface;
	}

	public boolean isThrowing() {
		return isThrowing;
	}

	public void setThrowing(boolean isThrowing) {
		this.isThrowing = isThrowing;
	}
	
	/**
	 * Signal triggers cannot be pinned, unlike TimerTrigger.
	 */
	@Override 
	public boolean canBePinned() {
	    return false;
	}

    /** {@inheritDoc} */
    @Override
    public String getRoleName() {
        return ROLE_NAME;
    }

    /**
     * Evaluates to "SignalTrigger", so renaming the class changes the role name.
     */
    public static final String ROLE_NAME = SignalTrigger.class.getSimpleName();

    public boolean isDurable() {
        return isDurable;
    }

    public void setDurable(boolean isDurable) {
        this.isDurable = isDurable;
    }

    public QName getSubscription() {
        return subscription;
    }

    public void setSubscription(QName subscription) {
        this.subscription = subscription;
    }
	
}
