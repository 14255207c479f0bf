/*
 * Queued work item that, when processed, forwards one protocol notification for a node to the
 * enterprise service registry. It is built with priority, node and quality of service, and
 * setNotifcation must then supply the message, event type, source, action, receiver and sender
 * that process passes on. If the queue propagates an error to the initiator, an ERROR system event
 * with the CALLBACK action is published instead. It asks for no global transaction, no cooperative
 * scheduling and no variable lock.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.EnterpriseServiceRegistry;
import emds.epi.decl.server.esb.EventActionEsb;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.WorkItem;
import emds.util.EventHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class EsbCellOrchestraLinkEvent  extends AbstractWorkItem  implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Given to the superclass as the addressee; it names the same registry that process looks up.
	 */
	private static final QName RECIPIENT = new QName("urn:emds:service", "EnterpriseServiceRegistry");
	private EventType eventType;
	private EventSource eventSource;
	private String message;
	private QualityOfService qos;

	private String node;
	private OrchestraLink source;
	private OrchestraLink target;
	private Enum<?> eventAction;

	@Override
	public ScenarioContext getContext() {
		return new ScenarioContext("RUNTIME","ESB", getClass().getSimpleName());
	}

	@Override
	public String getScenario() {
		return WorkItem.GLOBAL_SCOPE;
	}

	public String getDescription() {
		return "EsbCellCallbackOperation";
	}

	
	public EsbCellOrchestraLinkEvent(int priority, String node, QualityOfService qos) {
		super(priority, System.currentTimeMillis(), EventSource.SERVICE_BUS, RECIPIENT);
		this.node = node;
		this.qos = qos;

	}
	
	/**
	 * All notification fields stay null until this runs, and process passes them on unchanged, so
	 * it must be called before the item is processed.
	 */
	public void setNotifcation(
			OrchestraLink pReceiver,
			EventType pEventType,
			EventSource pEventSource,
			Enum<?> pEventAction, 
			String pMessageText,
			OrchestraLink pSender) {
		message = pMessageText;
		eventType = pEventType;
		eventSource = pEventSource;
		eventAction = pEventAction;
		source = pSender;
		target = pReceiver;
	}
	
	
	@Override
	public void process() throws EpiBaseException {
		// The superclass processing runs first, then the registry is fetched on each call and sent
		// the stored values.
		super.process();
		EnterpriseServiceRegistry serviceRegistry = (EnterpriseServiceRegistry) ServiceRegistry.getServiceInstance("EnterpriseServiceRegistry", EnterpriseServiceRegistry.class);
		serviceRegistry.sendProtocollNotification(node, message, eventType, eventSource, eventAction, target, source);
	}

	@Override
	public boolean supportGlobalTransaction() {
		return false;
	}

	@Override
	protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		// The description becomes the event text, and the exception details are attached under the
		// label "esb cell callback".
		SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.SERVICE_BUS, EventActionEsb.CALLBACK, description, null,  EventHelper.createFromThrowable("esb cell callback", e));
		eventClient.publishEventEnforced(tokenEvent);
	}

	@Override
	public QualityOfService getQualityOfService() {
		return qos;
	}

	@Override
	public VariableContainer getVariablesLock() {
		return null;
	}

	@Override
	public boolean wantCooperativeScheduling() {
		return false;
	}
}
