/*
 * Queues a fired event with the name of its sender, addressed to a fixed dispatcher recipient.
 * Processing counts the execution in the base class, then hands the event to the MessageDispatcher
 * service; when the base retry handling gives up and the event wants a reply, an error response
 * goes back over the sender's inbound channel.
 */
package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.processengine.dispatcher.MessageDispatcher;
import emds.util.EventHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * System event which triggers a process engine reaction.
 */

public class ExternalEvent extends AbstractWorkItem implements Serializable {
	private static final long serialVersionUID = 1L;

	QName messageSender;

	FiredEvent firedEvent;

	public static final QName RECIPIENT = new QName("urn:dispatcher", "default");

	/**
	 * Reference time is the construction time and the source is always the communication engine;
	 * firedEvent must be non-null, as getContext, getScenario, process and others dereference it
	 * without a check.
	 */
	public ExternalEvent(int priority, QName messageSender, FiredEvent firedEvent, QualityOfService qualityOfService) {
		super(priority, System.currentTimeMillis(), EventSource.COMMUNICATION_ENGINE, RECIPIENT);
		this.messageSender = messageSender;
		this.firedEvent = firedEvent;
	}

	/**
	 * With a sender reference the context is built from its scenario and element; without one a
	 * runtime context uses the sender name, so messageSender must then be non-null.
	 */
	public ScenarioContext getContext() {
		if (firedEvent.getSenderReference() != null) {
			return EventHelper.createScenarioContext(getClass().getSimpleName(), firedEvent.getSenderReference()
					.getProcessScenarioID(), EventHelper.createElementContext(firedEvent.getSenderReference()), null);
		}

		return new ScenarioContext("RUNTIME", "ExternalEvent", messageSender.toString());
	}

	@Override
	public String getScenario() {
		if (firedEvent.getSenderReference() != null) {
			return firedEvent.getSenderReference().getProcessScenarioID();
		}

		return WorkItem.GLOBAL_SCOPE;
	}

	public VariableContainer getVariablesLock() {
		return firedEvent.getEventProperties();
	}

	public String getDescription() {
		StringBuilder b = new StringBuilder();

		b.append("ExternalEvent: \n");
		b.append("  messageSender : ").append(messageSender).append("\n");
		b.append("  firedEvent    : ").append(firedEvent);

		return b.toString();
	}

	public boolean supportGlobalTransaction() {
		return true;
	}

	public QualityOfService getQualityOfService() {
		return firedEvent.getQualityOfService();
	}

	@Override
	public void process() throws EpiBaseException {
		// Counts the execution before dispatching, so a failing dispatch is already included in
		// the count the base retry check compares with maxNumberOfTries.
		super.process();
		MessageDispatcher dispatcher = (MessageDispatcher) ServiceRegistry.getServiceInstance(
				"MessageDispatcher", MessageDispatcher.class);
		dispatcher.onEventOccured(firedEvent);
	}

	@Override
	protected void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException {
		// Send error back to initiator
		if (firedEvent.wantResponse()) {

			// The sender name is resolved as a Channel reference and looked up in the
			// communication engine; the ERROR signal is sent with null as second argument and the
			// event's response object.
			Reference<Channel> channel = ReferenceFactory.createReferenceFromQName(messageSender, Channel.class);
			InboundChannel inboundChannel = (InboundChannel) ((AdapterFramework) ServiceRegistry.getServiceInstance(
					"CommunicationEngine", AdapterFramework.class)).getReference(channel);

			inboundChannel.onResponseMessage(ProcessSignal.ERROR, null, firedEvent.getResonseObject());
		}
	}

	public boolean wantCooperativeScheduling() {
		return false;
	}
}
