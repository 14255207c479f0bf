package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.impl.processengine.ProcessRuntimeState;

import java.util.List;
import java.util.Set;

/**
 * Common interface for decl.server.process-state-management. Defines which state change operations
 * have to be performed for a decl.server.process.
 * 
 * <p>
 * Implementations should ensure that before {@link #onProcessFinish(ProcessInstance)} and after
 * {@link #onProcessStart(ProcessInstance, int, VariableContainer, Set)} invocation the token
 * is in a consistent state.
 */
public interface ProcessStateManager
{

   /**
    * State codes are plain ints passed to getState, changeState and changeStateAll and held in
    * ProcessState. The values are not contiguous (0, 1, 4, 5, 6, 9), so compare with equality: a
    * test such as state > STATE_FINISHED also matches the scheduled and deactivated codes.
    */
   public static final int STATE_RUNNING = 0;
   /**
    * Per the interface contract the token must be consistent before onProcessFinish is called for
    * a process reaching this state.
    */
   public static final int STATE_FINISHED = 1;

   /**
    * The three scheduled codes are separate values. changeStateAll moves only processes whose
    * state equals fromState, so a sweep from 4 leaves processes in 5 or 6 as they are.
    */
   public static final int STATE_SCHEDULED_FOR_RESTART = 4;
   public static final int STATE_SCHEDULED_AFTER_CLUST_SWITCH = 5;
   public static final int STATE_SCHEDULED_FOR_CLUSTER_RESTART = 6;

   /**
    * Lies outside the 4 to 6 range of the scheduled codes, so a sweep over those codes does not
    * touch it.
    */
   public static final int STATE_DEACTIVATED_SUB_PROCESS = 9;

   /**
    * Key string as it stands. Code that looks the value up by its literal must use
    * "ProcessStateManager.MODE" exactly.
    */
   public static final String THEAD_CONTEXT = "ProcessStateManager.MODE";

   /**
    * Signals to the implementation that a decl.server.process has finished and that the token state
    * should be reset. <br>
    * Executed if the processState is set to FINISHED.
    * 
    * @param process
    *           the finished decl.server.process instance
    */
   public void onProcessFinish(ProcessInstance process) throws EpiBaseException;

   /**
    * QoS DECL_ASYNC_SKIP and DECL_ASYNC_SKIP_IF_ACTIVE do not proceed to wait after having returned the message 
    * to the queue. In some situations, this is not preferred, e.g. for defered actions performed by a
    * decl.server.process. In these situations the SKIP_IF_ACTIVE state is not changed. This method then has to be called.
    * In case the decl.server.process state is not RUNNING, nothing is performed.
    * 
    * @param processModell
    */
  
   public void ignoreFinishSignal(Reference<ProcessModell> processModell);
   
   /**
    * Indicates that a decl.server.process has started.<br>
    * Executed if the processState is set to STARTED.
    * 
    * @param process
    * @param state
    * @param locals
    * @param messages
    * @throws EpiBaseException 
    */
   public void onProcessStart(ProcessInstance process, int state, VariableContainer locals,
         Set<MessageReference> messages) throws EpiBaseException, RuntimeException;

   /**
    * Signals that the decl.server.process restarts <br>
    * Executed if the processState is set to RESTART_PROCESS
    * 
    * @param processIdentifer
    *           the decl.server.process identifier of the decl.server.process
    * @param isclusterSwitch
    */
   public void onProcessRestart(String processIdentifer, boolean isclusterSwitch)
			 throws EpiBaseException, RuntimeException;

   /**
    * Gets the decl.server.processes of the process model in the given state.
    * The value should be an up-to-date information!
    * 
    * @param processModell
    * @param state
    * @param includeDeleted
    * @param maxRevision
    * @param maxProcesses
    */
   public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean includeDeleted, long maxRevision, int maxProcesses) throws EpiBaseException, RuntimeException;
   
   /**
    * This overload lacks the maxProcesses argument. How many entries it returns is left to the
    * implementation.
    */
   public List<ProcessRuntimeState> getState(Reference<ProcessModell> processModell, int state, boolean includeDeleted, long maxRevision) throws EpiBaseException, RuntimeException;
   

   /**
    * Returns the current state of a single process token. 
    * Returns NULL if there is no state found.
    * 
    * @param processIdentifier
    * @throws EpiBaseException
    */
   public ProcessRuntimeState getState(String processIdentifier) throws EpiBaseException, RuntimeException;

   /**
    * Changes all process states from one state to another (as specified by the flags).
    * 
    * Has to perform its task atomic - otherwise the host node could shut down and leave
    * modified states behind which are not giver to other nodes in shutdown process.
    * 
    * In persistent decl.server.processModells the deployment current revision counter has to be incremented.
    * 
    * @param processModell
    * @param fromState
    * @param toState
    * @param fromNewestInstanceID
    */
   public void changeStateAll(Reference<ProcessModell> processModell, int fromState, int toState, long fromNewestInstanceID) throws EpiBaseException, RuntimeException;

   /**
    * Changes the decl.server.process state for a decl.server.process identified by its process identifier.
    * 
    * In persistent decl.server.processModells the deployment current revision counter has to be incremented.
    * 
    * @param processIdentifier
    * @param toState
    */
   public void changeState(String processIdentifier, int toState) throws EpiBaseException, RuntimeException;

   /**
    * Signals that the decl.server.process is undeployed . <br>
    * Implementations should remove any state information for the decl.server.process from the target
    * environment.
    * <p>
    * Executed if the processState is set to UNDEPLOYED <br>
    * 
    * @param processModell
    */
   public void onUnDeploy(Reference<ProcessModell> processModell) throws EpiBaseException;

   /**
    * Called by implementations that trace the decl.server.processes before executing or queueing them
    * to outher nodes. We cannot rely on an onProcessStart() call as this may be too
    * late for a correct trace behaviour.
    * @param processIdentifier
    */
   public void receivedProcessFromOtherNode(String processIdentifier) throws EpiBaseException;
   
   /**
    * Called once during application-server startup. Might be
    * needed by implementations to finish/reschedule uncompleted jobs.
    */
   public void onContainerStartup() throws EpiBaseException;
   
   /**
    * Returns the value of the current, <b>unused</b> revision counter.
    */
   public long getCurrentRevisionCounter();

   /**
    * Increments the revision counter. This counter is used to determine the
    * revision of a decl.server.process for a given point of time.
    */
   public void incrementRevisionCounter()  throws EpiBaseException;

   /**
    * Notifies old state handler about re-deployment 
    * @param processModell
    * @throws EpiBaseException 
    */
   public void onReDeploy(Reference<ProcessModell> processModell) throws EpiBaseException;
   
   /**
    * Returns true if the process state manager supports persitent decl.server.process artefacts.
    */
   public boolean isPersistent();
}
