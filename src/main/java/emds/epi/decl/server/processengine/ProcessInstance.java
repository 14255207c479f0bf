package emds.epi.decl.server.processengine;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.message.MessageReference;

import java.util.Date;
import java.util.Set;

/**
 * Interface for a process instance
 */
public interface ProcessInstance
{
   /**
    * Set a global transaction. 
    * @param globalTransaction - GlobalTransaction to set
    * @param owner - indicates, wheather the process holds the global Transaction
    */
   public void setGlobalTransaction(String globalTransaction, boolean owner);

   /**
    * @return <code>true</code> if this is an standalone process
    */
   public boolean isStandalone();

   /**
    * Returns the global transaction. Returns <code>null</code>
    * if no transaction found.
    * 
    * @return the global transaction
    */
   public String getGlobalTransaction();

   /**
    * Returns true if the process is ownered (bounded) to the actual 
    * transaction.
    *
    * @return true if the transaction is ownered otherwise false
    */
   public boolean isOwnerOfTransaction();

   /**
    * Get the root token.
    * @return the root token
    */
   public ProcessToken getRootToken();

   /**
    * Get the model of this process instance.
    * @return ProcessModell
    */
   public ProcessModell getModell();

   /**
    * Return a reference of this process instance
    * @return ProcessReference
    */
   public ProcessReference getProcessReference();

   /**
    * Return the quality of service of this process instance
    * @return quality of service
    */
   public QualityOfService getQualityOfService();

   /**
    * Gets the process identifier.
    * @return the process identifier
    */
   public String getProcessIdentifier();

   /**
    * Assigning a process identifier to this  process group
    * @param processGroup - the process group entry
    */
   public void setProcessGroup(String processGroup);

   /**
    * Return the process group this process is executed for
    * @return the process group entry
    */
   public String getProcessGroup();

   /**
    * Saves a session.
    * @param complete -- indicates, whether a complete save or an incremental save is intended.
    */
   public void save(boolean complete) throws EpiBaseException;

   /**
    * Ends the process.
    */
   public void endProcess() throws EpiBaseException;

   /**
    * Register a process action for this process instance.
    * @param action
    *            -- the process action.
    * @param handler
    *            -- the handler creates the environment for the action.
    * 
    */
   public void registerProcessAction(ProcessAction action, ProcessActionHandler handler);

   /**
    * Signals a process action for this process.
    * @param action
    *           -- the process action,
    * @param variables -- the process variables
    * @param processSignal -- the process signal
    * @param wasRecovered boolean -- indicating the call is signaled after a recovery
    */
   public void signalProcessAction(ProcessAction action, VariableContainer variables, ProcessSignal processSignal, boolean wasRecovered)
      throws EpiBaseException;

   /**
    * Returns whether the process signaled a specified  process action, identified by the parameters type.
    * 
    * @param action
    *            -- the process action.
    * @return true if analyzed type is signaled otherwise it returns false.
    */
   public boolean isSignaled(ProcessAction action);

   /**
    * Abort the process, to be called from external
    * @param errorObject 
    */
   public void abortProcess(ErrorObject errorObject) throws EpiBaseException;

   /**
    * Signal the process as being aborted
    * @param errorObject 
    */
   public void setAborted(ErrorObject errorObject);

   /**
    * Get the error object in case of abort.
    * @return ErrorObject
    */
   public ErrorObject getErrorObject();

   /**
    * Is this process aborted.
    * @return is aborted
    */
   public boolean isAborted();

   /** Abort Message
    * @return a String 
    */
   public String getAbortMessage();

   /**
    * Get the process model (versioned).
    * @return Reference[ProcessModell]
    */
   public Reference<ProcessModell> getProcessModell();

   /**
    * Set a business key value
    * @param name String - name of the key
    * @param value String - the non-null value
    */
   public void setBusinessKey(String name, String value)
      throws EpiBaseException;

   /**
    * Get the business key value
    * @param name String - the name of the business key
    * @return String - the value or <code>null</code> if not set
    */
   public String getBusinessKey(String name);

   /**
    * After first pass of the main application, business key needs to be initialized.
    * @param force boolean - force the initialization
    */
   public void initBusinessKey(boolean force) throws EpiBaseException;

   /**
    * Get the requested priority of the process
    * @return the requested priority (QoS) 
    */
   public int getPriority();

   /**
    * Set the new priority 
    * @param newPriority int - the priority to set
    */
   public void setPriority(int newPriority);

   /**
    * Returns the start time of the process instance
    * 
    * @return start time of the process instance
    */
   public Date getStartTime();

   /**
    * Returns the end time of the process instance
    * 
    * @return end time of the process instance
    */
   public Date getEndTime();

   /**
    * Get token referneced by their unique id
    * @param uuid String
    * @return ProcessToken
    */
   public ProcessToken getToken(String uuid);

   /**
    * Get the owner information from this process
    * @return OrchestraLink
    */
   public OrchestraLink getProcessOwner();

   /**
    * Returns the version release tag of the process model
    * @return the tag of the version release of the process model. Note, this value could be <code>null</code> if
    *         it is not defined or if the process has no known state.
    */
   public String getProcessModellVersionTag();

   /**
    * Returns true if this process is representing an entry point.
    * @return true if the process is in start state
    */
   public boolean isInStartState();

   /**
    * Clear the abort state by transaction rollback. This could be used to suppress event messages. The 
    * final abort state could only be achieved on complete.
    */
   public void rollbackAbort();

   /**
    * To be used inside of migration code to flag a process to be entirely memory based by a value(s) of process variables 
    * @param value boolean - the switch to set.
    */
   public void setInMemoryFinished(boolean value);

   /**
    * This flag is valid only in the lifetime of an in memory execution.
    * @return boolean  - the flag value
    */
   public boolean isInMemoryFinished();

   /**
    * Assign specific an owner nod to the process 
    */
   public void setOwnerNode(String nodeId);

   /**
    * Get the owner node identifier - modification is inside of the process engine only.
    * @return the owner node identifier
    */
   public String getOwnerNode();

   /**
    * Find all referenced messages from the process data, variables and event data log. 
    * @return the set of referenced messages
    */
   public Set<MessageReference> getReferencedMessages();

   /** 
    * Indicates whether the process is finished by success on abort 
    * @return true if process is finished or aborted otherwise false.
    */
   public boolean isProcessFinishedOrAborted();

   /**
    * Create a second copy of a process instance for local operations.
    * 
    * @return <code>null</code> if the cached instance is not available, otherwise return the instance copy.
    */
   public ProcessInstance makeDeepCopy();

   /**
    * Indicates that the process is in a warning state. In that state the user
    * has to check the non-transactional values. The call checks if there is
    * an Object in the non-transaction Part of the Process
    * 
    * @return <code>true<code> if this process is in warning state, otherwise <code>false<code>
    */
   public boolean isInWarningState();

   /**
    * @return boolean
    */
   public boolean hasCallbacksForReUnDeploymentOperation();

   /**
    * @return global session identifier
    */
   public String getGlobalSessionIdentifier();
}
