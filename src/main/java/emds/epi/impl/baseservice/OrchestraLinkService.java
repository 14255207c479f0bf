package emds.epi.impl.baseservice;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellCommunicationService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.core.ProcessEventHelper;

/**
 * Static helpers that route a process event to the process node an OrchestraLink points at, either
 * directly or through the work queue when the target lives on another node.
 */
public class OrchestraLinkService {

	/**
	 * Sendet ein Nachricht, falls es sich beim Target-Objekt um ein Prozess-Token handelt.
	 * 
	 * @param target Objekt auf das sich die Operation bezieht
	 * @param eventType Typ des Events
	 * @param eventSource Quelle des Events
	 * @param eventAction Handlung des Prozesses
	 * @param description Beschreibung
	 * @param source Dieses Objekt ist das eigentliche auslösende Objekt (wird nur als Referenz mitgeschickt!)
	 * @throws EpiBaseException
	 */
	public static void sendLocalEvent(OrchestraLink target, EventType eventType, EventSource eventSource, Enum<?> eventAction, String description, OrchestraLink source) throws EpiBaseException {
		// Only links whose reference type is exactly "ProcessModell" identify a process token; any
		// other target is ignored and no event is published.
		if (!target.getRefType().equals("ProcessModell"))
			return;

		// The token and the activity ID both come from the same link, so the event reaches that
		// activity of that token.
		TokenReference processToken = OrchestraLinkFactory.createFromLink(target);
		int activity = OrchestraLinkFactory.getActivityID(target);
		ProcessEventHelper.publishProcessTokenEvent(eventType, eventSource, eventAction, processToken, activity, description, null, source);
	}

	/**
	 * Sendet ein Nachricht, falls es sich beim Target-Objekt um ein Prozess-Token handelt.
	 * 
	 * @param target Objekt welches den Prozess-Knoten der über das Event informiert wird angibt
	 * @param eventType Typ des Events
	 * @param eventSource Quelle des Events
	 * @param eventAction Handlung des Prozesses
	 * @param description Beschreibung
	 * @param source Dieses Objekt ist das eigentliche auslösende Objekt (wird nur als Referenz mitgeschickt!)
	 * @throws EpiBaseException
	 */
	public static void sendEvent(OrchestraLink target, EventType eventType, EventSource eventSource, Enum<?> eventAction, String description, OrchestraLink source) throws EpiBaseException {
		// Targets that cannot publish to their owner process are dropped without an error.
		if (!OrchestraLinkFactory.canPublishToOwnerProcess(target))
			return;

		CellCommunicationService cellService = ServiceRegistry.getServiceInstance("CellCommunicationService",
			CellCommunicationService.class);
		// Remote delivery needs the cell communication service; when it is not registered, a
		// non-local target also falls back to local publishing.
		if (!target.isLocal() && cellService != null) {
			MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService",
				MasterdataService.class);
			// The sending node's ID is put before the description so the receiver can tell where
			// the event came from, e.g. "Node: [n1],started".
			String nodeID = masterdataService.getParameterValue("runtime.nodeid");

			// The event is wrapped in a queued operation that carries the current context's
			// quality of service, instead of being published here.
			EsbCellOrchestraLinkEvent callbackOperation = new EsbCellOrchestraLinkEvent(0, target.getNode(),	RuntimeContext.obtainContext().getQualityOfService());
			callbackOperation.setNotifcation(target,  eventType,  eventSource,  eventAction,	"Node: [" + nodeID + "]," + description,  source);

			QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
			WorkQueueClient wQueue = queueFactory.lookupQueue(null);
			wQueue.addWorkItem(callbackOperation);
		} else {
			// Local targets, and all targets when no cell service exists, are published in this
			// node's process engine.
			sendLocalEvent(target, eventType, eventSource, eventAction, description, source);
		}
	}
}
