package emds.epi.decl.server.queuing;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A unit of work that the queue engine stores in a queue and processes later, possibly on
 * another node. Base implementation: {@link AbstractWorkItem}.
 */
public interface WorkItem extends Serializable
{
    /** Scenario of work items that belong to no scenario. */
    String GLOBAL_SCOPE = "GLOBAL";

    /** Returns the queue identifier of the entry. */
    String getIdentifier();

    /** Sets the queue identifier of the entry. */
    void setIdentifier(String identifier);

    /** Returns the node tick of the node that processes the correlated process token. */
    String getNodeTick();

    /** Sets the node tick of the node that processes the correlated process token. */
    void setNodeTick(String nodeTick);

    /** Returns the creation time in milliseconds. */
    long getCreationTime();

    /** Returns the time the work item is ordered by. */
    long getReferenceTime();

    /** Returns the sort order among the work items of the same recipient. */
    int getPriority();

    /** Returns the recipient of the work item. */
    QName getRecipient();

    /** Returns the topic (queue) of the work item. */
    QName getTopic();

    /** Sets the topic (queue) of the work item. */
    void setTopic(QName topic);

    /** Returns the scenario the work item belongs to, or {@link #GLOBAL_SCOPE}. */
    String getScenario();

    /** Returns the scenario context for events about the work item. */
    ScenarioContext getContext();

    /** Returns the source for events about the work item. */
    EventSource getEventSource();

    /** Returns the quality of service of the work item. */
    QualityOfService getQualityOfService();

    /** Returns the variables to be locked while the work item is processed, or null. */
    VariableContainer getVariablesLock();

    /** Returns the node that must process the work item, or null. */
    String getRequiredTargetNode();

    /** Returns true if the work item can be processed now. */
    boolean isAllowedToProcess() throws EpiBaseException;

    /** Does the work. */
    void process() throws EpiBaseException;

    /**
     * Handles an error of {@link #process()}.
     *
     * @return 0 if the work item is executed again, else 1
     */
    int onErrorOccured(Exception e, boolean isFirstTime) throws EpiBaseException;

    /** Returns true if a persistent work item may be retried after the given error. */
    boolean overwriteRetyWhenPersistent(Exception e) throws EpiBaseException;

    /** Tells the work item that it is executed again. */
    void setWorkItemIsReEexecuted();

    /** Returns true if the work item takes part in the global transaction. */
    boolean supportGlobalTransaction();

    /** Returns true if the work item wants cooperative scheduling. */
    boolean wantCooperativeScheduling();

    /** Marks the work item to require the cooperative mode. */
    void setCooperativeModeRequired();

    /** Returns true if the work item requires the cooperative mode. */
    boolean isCooperativeModeRequired();

    /** Marks the work item as deleted. */
    void setDeleted();

    /** Returns true if the work item was deleted. */
    boolean isDeleted();
}
