package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Default implementation of the WorkItem Interface. <br>
 * Please use this default implementation as base for your own workItems.
 */
public abstract class AbstractWorkItem implements DelayedWorkItem, Serializable {
	private static final long serialVersionUID = 1L;

	protected long creationDate;

	protected QName recipient;

	/**
	 * Counted against numberOfExecutions, which process() raises before errors are handled.
	 * Retries continue while the count is <= this value, so the default 3 allows up to 4
	 * executions.
	 */
	protected int maxNumberOfTries = 3;

	/**
	 * Default per-item delay. The actual wait comes from the queue engine's computeErrorDelay.
	 */
	protected Duration errorDelay = new Duration(10, TimeUnit.SECOND);

	/**
	 * null means the default maximum error delay is used.
	 */
	protected Duration maxErrorDelay = null;

	protected boolean isUserDefined = false;

	/**
	 * Only process() raises this. A subclass that overrides process() without calling
	 * super.process() keeps it at 0, and the retry limit is never reached.
	 */
	private int numberOfExecutions = 0;

	/**
	 * return the number of executions for this workItem.
	 * 
	 * @see emds.epi.decl.server.queuing.DelayedWorkItem#getInvocations()
	 */
	public int getInvocations() {
		return numberOfExecutions;
	}

	/**
	 * @see emds.epi.decl.server.queuing.WorkItem#getIdentifier()
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @see emds.epi.decl.server.queuing.WorkItem#setIdentifier(String)
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * defines the sort order of this workItem to other
	 * in a collection with the same recipient
	 */
	private int priority;

	/**
	 * reference time of this workItem
	 */
	private long referenceTime;

	/**
	 * queue ID for this entry
	 */
	private String identifier;

	/**
	 * the identifier of the node (tick), where the correlated process token is
	 * processed
	 */
	private String nodeTick;

	private QName topic;

	protected EventSource eventSource;

	protected String targetNode;

	/**
	 * One-way: setDeleted sets it and nothing clears it.
	 */
	private boolean deleted = false;

	private boolean aquiredCooperativeModeFlag = false;

	public AbstractWorkItem(int priority, long referenceTime, EventSource eventSource, final QName recipient) {
		this(priority, referenceTime, eventSource, recipient, null);
	}

	public AbstractWorkItem(int priority, long referenceTime, EventSource eventSource, final QName recipient,
			String targetNode) {
		// Wall-clock time of construction, kept apart from the referenceTime the caller supplies.
		this.creationDate = System.currentTimeMillis();
		this.recipient = recipient;
		this.eventSource = eventSource;
		this.targetNode = targetNode;
		this.priority = priority;
		this.referenceTime = referenceTime;
	}

	/**
	 * @see emds.epi.decl.server.queuing.WorkItem#getNodeTick()
	 */
	public String getNodeTick() {
		return nodeTick;
	}

	/**
	 * @see emds.epi.decl.server.queuing.WorkItem#setNodeTick(String)
	 */
	public void setNodeTick(String nodeTick) {
		this.nodeTick = nodeTick;
	}

	/**
	 * sets the priority of this workItem
	 */
	public void setPriority(int aktPriority) {
		this.priority = aktPriority;
	}

	/**
	 * @return the priority configured at the queue engine for this workItem class
	 */
	public int getDefaultPriority() {
		// The queue engine is looked up on every call and nothing is cached. The result depends on
		// the concrete class, not on this instance.
		QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);

		return queueFactory.getPriority(this.getClass());
	}

	/**
	 * assigns the default priority to this workItem
	 */
	public void assignDefaultPriority() {
		this.priority = getDefaultPriority();
	}

	/**
	 * @return the user defined property
	 */
	public boolean isUserDefined() {
		return isUserDefined;
	}

	/**
	 * set the user defined property
	 * 
	 * @param isUserDefined
	 *            true is set by the user
	 */
	public void setUserDefined(boolean isUserDefined) {
		this.isUserDefined = isUserDefined;
	}

	/**
	 * Override the default value
	 * 
	 * @param maxNumberOfTries
	 */
	public void setMaxNumberOfTries(int maxNumberOfTries) {
		this.maxNumberOfTries = maxNumberOfTries;
	}

	/**
	 * Override the default value
	 * 
	 * @param errorDelay
	 */
	public void setErrorDelay(Duration errorDelay) {
		this.errorDelay = errorDelay;
	}

	/**
	 * @return the maximum number of tries
	 */
	public int getMaxNumberOfTries() {
		return maxNumberOfTries;
	}

	/**
	 * @return the delay until trying the operation again after an occurred error
	 */
	public Duration getErrorDelay() {
		return errorDelay;
	}

	/**
	 * @return the recipient from this work item.
	 */
	public QName getRecipient() {
		return recipient;
	}

	/**
	 * @return the creationTime.
	 */
	public long getCreationTime() {
		return creationDate;
	}

	/**
	 * @return the eventSource.
	 */
	public EventSource getEventSource() {
		return eventSource;
	}

	/**
	 * Publishes a system event from this item's event source with publishEventEnforced.
	 */
	public void sendNotification(EventType type, EventAction action, String message) {
		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		SystemEvent tokenEvent = new SystemEvent(type, eventSource, EventAction.UNDEFINED, message, null, null);

		eventClient.publishEventEnforced(tokenEvent);
	}

	/**
	 * propagate the error to the initiator of this workitem
	 * 
	 * @param e
	 *            the occurred exception
	 * @param description
	 * @throws EpiBaseException
	 */
	protected abstract void onPropagateErrorToInitiator(Exception e, String description) throws EpiBaseException;

	/**
	 * if processing causes an Exception, the error is handled here.
	 * 
	 * @param e
	 *            the occurred exception
	 * @param isFirstTime
	 *            is the workitem executed for the first time
	 * @return 0 if the workitem is executed again, else 1
	 * @throws EpiBaseException
	 */
	public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException {
		// Only a TechnicalException that reports canRepeatAction is retried. Every other exception
		// goes straight to the initiator.
		boolean canRetry = false;

		if (e instanceof TechnicalException) {
			canRetry = ((TechnicalException) e).canRepeatAction();
		}

		if (canRetry) {
			// Returning 0 asks for another execution after the computed delay. Returning 1 means
			// the error was handed to the initiator.
			if (numberOfExecutions <= maxNumberOfTries) {
				QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
				Duration delay = queueFactory.computeErrorDelay(this);
				// After the second execution, for example, the message starts with "2. retry." and
				// is followed by the delay value and its unit name.
				sendNotification(EventType.WARNING, EventAction.UNDEFINED, "" + numberOfExecutions
						+ ". retry. Workitem will be executed again in " + delay.getValue() + " "
						+ TimeUnit.unitNames[delay.getUnit().ordinal()]);
				return 0;
			}
			// Send error back to initiator
			onPropagateErrorToInitiator(e, "Max number of error retrys exceeded");
		} else {
			onPropagateErrorToInitiator(e, "Operation failed");
		}

		return 1;
	}

	/**
	 * Increment the number of executions
	 * 
	 * @see emds.epi.decl.server.queuing.WorkItem#process()
	 */
	public void process() throws EpiBaseException {
		// Subclasses call this first so every run counts toward the retry limit.
		numberOfExecutions++;
	}

	public String getRequiredTargetNode() {
		return targetNode;
	}

	/**
	 * Copies the retry limit and the current execution count into whichever of the processor and
	 * initiator contexts are present. A null context changes nothing.
	 */
	public void injectRetrySettings(ScenarioContext context) {
		if (context == null)
			return;
		ElementContext processor = context.getProcessor();
		if (processor != null) {
			processor.setMaxRetries(maxNumberOfTries);
			processor.setRetry(numberOfExecutions);

		}
		ElementContext initiator = context.getInitiator();
		if (initiator != null) {
			initiator.setMaxRetries(maxNumberOfTries);
			initiator.setRetry(numberOfExecutions);
		}
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public long getReferenceTime() {
		return referenceTime;
	}

	@Override
	public QName getTopic() {
		return topic;
	}

	@Override
	public void setTopic(QName topic) {
		this.topic = topic;
	}

	@Override
	public boolean isAllowedToProcess() throws EpiBaseException {
		// this workItem can process in the default case now
		return true;
	}

	@Override
	public void setWorkItemIsReEexecuted() {
		// ignore here
	}

	@Override
	public boolean overwriteRetyWhenPersistent(Exception e) throws EpiBaseException {
		return true;
	}

	public void setDeleted() {
		this.deleted = true;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	@Override
	public Duration getMaxErrorDelay() {
		return maxErrorDelay;
	}

	/**
	 * @param maxErrorDelay
	 *            Parameter maxErrorDelay setzen.
	 */
	public void setMaxErrorDelay(Duration maxErrorDelay) {
		this.maxErrorDelay = maxErrorDelay;
	}

	public void setCooperativeModeRequired() {
		// One-way flag: nothing here resets it.
		aquiredCooperativeModeFlag = true;
	}

	public boolean isCooperativeModeRequired() {
		return aquiredCooperativeModeFlag;
	}
}
