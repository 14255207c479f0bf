/*
 * Wraps another work item and forwards each call to it, so the queue can hold one stable object
 * while the wrapped item is read back or replaced. The inner item is the only state: every getter,
 * setter and processing call acts on whichever item is current at the time of the call.
 */
package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

/**
 * Decorator which delegates all WorkItem calls to an inner workItem.
 */
public class DecoratedWorkItem implements WorkItem {
	private static final long serialVersionUID = 1L;

	/**
	 * Never checked for null; a null item makes every forwarded call throw NullPointerException.
	 */
	private WorkItem item;

	public DecoratedWorkItem(WorkItem item) {
		this.item = item;
	}

	/**
	 * Later calls reach the new item only; an identifier, node tick, topic or deleted flag set
	 * earlier stays on the replaced item and is not copied over.
	 */
	public void overwriteWorkItem(WorkItem item) {
		this.item = item;
	}

	public long getCreationTime() {
		return item.getCreationTime();
	}

	public QualityOfService getQualityOfService() {
		return item.getQualityOfService();
	}

	public QName getRecipient() {
		return item.getRecipient();
	}

	public String getNodeTick() {
		return item.getNodeTick();
	}

	public void setNodeTick(String nodeTick) {
		item.setNodeTick(nodeTick);
	}

	public String getIdentifier() {
		return item.getIdentifier();
	}

	public void setIdentifier(String identifier) {
		item.setIdentifier(identifier);
	}

	public String getScenario() {
		return item.getScenario();
	}

	public void process() throws EpiBaseException {
		item.process();
	}

	/**
	 * Returns the same reference as getInnerItem, the item set last by the constructor or
	 * overwriteWorkItem.
	 */
	public WorkItem getDecoratedItem() {
		return item;
	}

	/**
	 * Priority is read from the inner item on each call, so ordering follows a replacement at
	 * once.
	 */
	@Override
	public int getPriority() {
		return item.getPriority();
	}

	@Override
	public int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException {
		return item.onErrorOccured(e, isFirstTime);
	}

	@Override
	public boolean supportGlobalTransaction() {
		return item.supportGlobalTransaction();
	}

	@Override
	public String getRequiredTargetNode() {
		return item.getRequiredTargetNode();
	}

	public EventSource getEventSource() {
		return item.getEventSource();
	}

	public ScenarioContext getContext() {
		return item.getContext();
	}

	public WorkItem getInnerItem() {
		return item;
	}

	public VariableContainer getVariablesLock() {
		return item.getVariablesLock();
	}

	@Override
	public long getReferenceTime() {
		return item.getCreationTime();
	}

	public QName getTopic() {
		return item.getTopic();
	}

	@Override
	public void setTopic(QName topic) {
		item.setTopic(topic);

	}

	@Override
	public boolean wantCooperativeScheduling() {
		return item.wantCooperativeScheduling();
	}

	@Override
	public boolean isAllowedToProcess() throws EpiBaseException {
		return item.isAllowedToProcess();
	}

	@Override
	public boolean overwriteRetyWhenPersistent(Exception e) throws EpiBaseException {
		return item.overwriteRetyWhenPersistent(e);
	}

	/**
	 * Marks the inner item; the wrapper reads as deleted only while that item stays installed.
	 */
	@Override
	public void setDeleted() {
		item.setDeleted();
	}

	@Override
	public boolean isDeleted() {
		return item.isDeleted();
	}

	@Override
	public void setCooperativeModeRequired() {
		item.setCooperativeModeRequired();
	}

	@Override
	public boolean isCooperativeModeRequired() {
		return item.isCooperativeModeRequired();
	}

	@Override
	public void setWorkItemIsReEexecuted() {
		item.setWorkItemIsReEexecuted();
	}
}
