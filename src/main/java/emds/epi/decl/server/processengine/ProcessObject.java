package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.FlowObject;

import java.util.Map;

/**
 * Interface for a process object. 
 * This allow the implemenatation of routing flows.
 * 
 * 
 */
public interface ProcessObject
{
   /**
    * The DEFAULT transition identifier
    */
   public String DEFAULT_TRANSITION = ProcessSignal.SUCCESS.getOutgoingEdge();

   /**
    * Configure the process object based on the model information.
    * @param modelObject - the model object
    */
   public void configure(FlowObject modelObject)
      throws EpiBaseException;

   /**
    * Initialize the transitions of this flow object
    */
   public void initTransitions(Map<Integer, ProcessObject> obj);

   /**
    * Determine if the given value is a valid signal for this process object.
    * 
    * @return a valid signal
    */
   public boolean hasTransition(String transition);

   /**
    * Calculate the verified object from the transition.
    * E.g. if a user defined one way temination event is waiting,
    * the object was aborted but not terminated. This information
    * is used by the conversation manager to recover from a failed
    * operation
    * 
    * @param signal String - the given verified signal
    */
   public ProcessObject getAnchestorNode(String signal);

   /**
    * Activate the object
    */
   public void activate()
      throws EpiBaseException;

   /**
    * Deactivate the object and release all underlying resources.
    */
   public void deActivate()
      throws EpiBaseException;

   /**
    * Returns the corresponding EPI Flow Object.
    * @return the flow object
    */
   public FlowObject getFlowObject();

   /**
    * Uninstall objects.
    * 
    * Note, there is a hidden magic on undeployment: Undeployment of a process model is possible only if all existing processes are completed or aborted. This
    * in turn indicates that no process token exists anymore and no message subscriptions must be deleted (because also another running model could
    * subscribe to this also if no concurrent subscription would happen. As a result there is no need of a deletion of process relevant resources, even if
    * they could be associated to the model.
    * 
    * @throws EpiBaseException
    */
   public void unInstall()
      throws EpiBaseException;

   /**
    * Called on entering the Process Activities
    * @param token - the process token
    */
   public void onEnterActivity(ProcessToken token)
      throws EpiBaseException;

   /**
    * Called on leaving the Process Activities
    * @param token - the process token
    * @param signal - the token signal
    */
   public void onLeaveActivity(ProcessToken token, String signal)
      throws EpiBaseException;

   /**
    * Leave an object and fire the transition
    * @param signal String - as transition
    * @param token ProcessToken - the token moving over the transition
    * 
    */
   public void leave(ProcessToken token, String signal)
      throws EpiBaseException;

   /**
    * Enter this object
    * @param token ProcessToken - the processes token
    */
   public void enter(ProcessToken token)
      throws EpiBaseException;
}
