/*
 * Publishes events to the process engine and, for synchronous calls, blocks the caller until a
 * response arrives, the timeout passes or inbound channels are stopped. A synchronous call takes a
 * fresh identifier (prefix plus counter) and registers a SignalContainer for it in a shared map.
 * It then tags the event to answer to that identifier and node, publishes it, commits and closes
 * the context, and waits on the container. A responding thread calls signalReceivedData with the
 * identifier to store the data and signal type and wake the waiter. assignEventPublisher must be
 * called before any signal method.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.LocalVars;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signals the occurrence of an event and can wait for its response.
 */
public class ProcessStandardhandler {
	private static Logger logger = Logger.getLogger("emds.runtime");
	
	/**
	 * Open synchronous calls keyed by response identifier; every access locks this map.
	 */
	private Map<String, SignalContainer> synchronizeMap = new HashMap<String, SignalContainer>();
	private long counter;
	private String prefix;
	/**
	 * Set only when the constructor asks for the same response node; otherwise it stays null and
	 * is passed as null to aquireResponse.
	 */
	private String nodeID;
	private EventPublisher publisher;

	public ProcessStandardhandler(String prefix, boolean needSameResponseNode) {
		this.prefix = prefix;
		if(needSameResponseNode)
		{
			EnvironmentSettingsService masterDataService = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
			nodeID = masterDataService.getParameterValue("runtime.nodeid");	
		}
	}
	
	
	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;
	}
	

	/**
	 * Publishes the event, commits and closes the context, and returns without waiting for a response.
	 * @param contextHandle
	 * @param event
	 * @param qosLevel
	 * @throws EpiBaseException
	 */
	public void signalAsynchronousMessage(RuntimeContextHandle contextHandle , FiredEvent event, ChannelQOSLevel qosLevel) throws EpiBaseException {
		publisher.publishEvent(event, qosLevel);
		contextHandle.commit();
		contextHandle.close();
		logger.finer("Signaled external event from " + event.getSender());

	}

	public void signalAsynchronousMessage(FiredEvent event, ChannelQOSLevel qosLevel) throws EpiBaseException {
		publisher.publishEvent(event, qosLevel);
		logger.finer("Signaled external event from " + event.getSender());

	}	
	/**
	 * Synchronized so that concurrent calls never get the same counter value; with prefix "req"
	 * the identifiers run req0, req1, and so on.
	 */
	private synchronized String createIndentifier(){
		return prefix+counter++;
	}
	
	/**
	 * Signals the event and waits for its response
	 * @param contextHandle
	 * @param event
	 * @param timeout
	 * @param qosLevel
	 * @return the container holding the received response
	 * @throws InterruptedException
	 * @throws EpiBaseException
	 */

	public SignalContainer signalSynchronousMessage(RuntimeContextHandle contextHandle, FiredEvent event, long timeout, ChannelQOSLevel qosLevel)
	throws EpiBaseException, InterruptedException {
		SignalContainer signalContainer = null;
		String identifier = createIndentifier();
		try {
			// schedule response
			// all events from this message will return to this node
			event.aquireResponse(identifier, nodeID);
			// The container is registered before publishing, so a response that arrives before the
			// wait starts still finds it.
			signalContainer =  registerNotification(identifier);
			publisher.publishEvent(event, qosLevel);
			contextHandle.commit();
			contextHandle.close();

			logger.finer("Signaled external event from " + event.getSender()+ ". Response identifier: " + identifier);
			// Returns on notification, timeout or interrupt. After a timeout the container still
			// holds TIMEOUT and null data, and a timeout of 0 waits without limit, as Object.wait
			// does.
			waitForNotification(identifier, signalContainer, timeout);

		} finally {
			// The entry is removed in finally, so a late response finds no entry and
			// signalReceivedData logs and drops it.
			removeNotification(identifier);
		}
		return signalContainer;
	}
	private void removeNotification(String identifier) {
		synchronized (synchronizeMap) {
			synchronizeMap.remove(identifier);
			logger.finer("Remove: notification for " + identifier + " will be removed from table");
		}
	}
	
	public void signalStopOfInboundChannels() {
		// Wakes every pending synchronous call with an ERROR signal whose default error reports
		// the stop, then empties the map.
		ErrorObject errorObject = new ErrorObject("Aborted","Channel has been stopped due to deactivation", null, null);
		synchronized (synchronizeMap) {
			for(SignalContainer signalContainer:synchronizeMap.values()) {
				LocalVars result = new LocalVars();
				result.setDefaultError(errorObject);
				signalContainer.setData(result);
				signalContainer.setSignalType(ProcessSignal.ERROR);
				synchronized (signalContainer) {
					signalContainer.notify();
					signalContainer.setNotified();
				}
			}
			synchronizeMap.clear();
		}
	}

	public void signalReceivedData(ProcessSignal signalType, String identifier, VariableContainer objData) {
		SignalContainer signalContainer = null;
		synchronized (synchronizeMap) {
			if (!synchronizeMap.containsKey(identifier)) {
				logger.log(Level.WARNING, "signalReceivedData: Identifier {0} not registered in lookup table. Maybe another process has signaled the response or a timeout occurred.", identifier);
				return;
			}
			signalContainer = synchronizeMap.get(identifier);
			// Data and signal type are set before notify so that the woken waiter reads them;
			// setNotified covers a waiter that has not reached wait yet.
			signalContainer.setData(objData);
			signalContainer.setSignalType(signalType);
			synchronized (signalContainer) {
				logger.log(Level.FINER, "signalReceivedData: Identifier {0} received Notification.", identifier);
				signalContainer.notify();
				signalContainer.setNotified();
			}
		}

	}
	private SignalContainer registerNotification(String identifier) {
		SignalContainer signalCounter = new SignalContainer();
		synchronized (synchronizeMap) {
			synchronizeMap.put(identifier, signalCounter);
		}
		return signalCounter;
	}

	private void waitForNotification(String identifier, SignalContainer signalContainer, long timeout) throws InterruptedException {
		// signal has timed out after this time
		synchronized (signalContainer) {
			// Because the notified flag is checked under the container's lock, a response that
			// came in between publishing and this point does not leave the caller waiting out the
			// timeout.
			if (!signalContainer.isNotified()) {
				logger.finer("Waiting: Awaiting notification for identifier " + identifier);
				signalContainer.wait(timeout);
			} else {
				logger.finer("Waiting: Notification already received for " + identifier);
			}
		}
	}
}
