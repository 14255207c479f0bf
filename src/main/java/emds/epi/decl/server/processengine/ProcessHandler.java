package emds.epi.decl.server.processengine;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.List;

/**
 * With the help of this interface a component could provide specific needs
 * for handling process instances.
 * In specific the lifecycle of the creating of process ids, process instance,
 * persistence ...
 * 
 */
public interface ProcessHandler
{

   /**
    * Gives the handler the ProcessEngine it works for and may throw EpiBaseException to refuse it.
    * onActivate, onDeActivate and abortRunningProcessesOnReOrUnDeploy also receive the engine as a
    * parameter, so an implementation may use either source.
    */
   void assignProcessEngine(ProcessEngine engine)
      throws EpiBaseException;

   /**
    * Create a specific process instance. Called during the creating of the 
    * process start within the {@link ProcessEngine}
    * 
    * @param preCreatedIdentifier String - the pre created identifier
    * @param processModell ProcessModell - the underlying process model
    * @param priority int - the priority choosen
    * @param owner  OrchestraLink - the node / instance owning this identifier
    * @return the created proces instance
    */
   ProcessInstance createProcessInstance(String preCreatedIdentifier,
                                         ProcessModell processModell, int priority, OrchestraLink owner, String globalSessionIdentifier,
                                         boolean volatileProcess, String processGroup)
      throws EpiBaseException;

   /**
    * Create a unique process identifier from the process model
    * 
    * @param processModell ProcessModell - the process model
    * @return a precalculated and reserved process Identifier
    */
   public String preCreateProcessIdentifier(ProcessModell processModell)
      throws EpiBaseException;

   /**
    * Called by the process engine when the process started
    * 
    * @param uuid String - the processes UUID
    * @param pi   ProcessInstance  - the process instance itself
    */
   public void onProcessStart(String uuid, ProcessInstance pi)
      throws TechnicalException;

   /**
    * Called by the process engine when the process finished
    * 
    * @param uuid        String  - the process UUID
    * @param pi          ProcessInstance - the process instance itself
    * @param model       ProcessModell - the process model
    * @throws EpiBaseException
    */
   public void onProcessFinish(String uuid, ProcessInstance pi,
                               ProcessModell model)
      throws EpiBaseException;

   /** 
    * Get a process instance by its external identifier
    * 
    * @param pid String  - processIdentifier
    * @return ProcessInstance - the process instance with the given identifier
    *         or <code>null</code> if no instance could be found.
    */
   public ProcessInstance getProcessInstanceByExtID(String pid)
      throws EpiBaseException;

   /**
    * Clean internal structures for a ProcessModell after redeployment
    * 
    * @param processModell  ProcessModell  - the process model
    * @param depMan    DeploymentManager - the deployment manager
    * @throws EpiBaseException
    */
   public void onCleanupInteralStructures(ProcessModell processModell,
                                          DeploymentManager depMan)
      throws EpiBaseException;

   /**
    * Install / deploy the process model. This callback method allows the handler to initialize
    * it's internal structures if needed
    * 
    * @param processModell ProcessModell - the process model to install
    * @throws EpiBaseException
    */
   void onInstallProcessModell(ProcessModell processModell)
      throws EpiBaseException;

   /**
    * UnInstall / undeploy the Process Model. This callback method allows to clean intermediate structures
    * 
    * @param refModel Reference[ProcessModell]  - the process model to undeploy
    * @throws EpiBaseException
    */
   void onUnInstallProcessModell(Reference<ProcessModell> refModel)
      throws EpiBaseException;

   /**
    * This method is called on startup of the server and allows the implementation
    * to create internal structures.
    * @throws EpiBaseException
    */
   void onStartup()
      throws EpiBaseException;

   /**
    * This method is called by the server on shutdown
    */
   void onShutdown();

   /**
    * Notification of the Process Engine on access to this process instance. The handler [this object] can take actions for example
    * creating informations for the distributed process cache.
    * 
    * @param reference - the process reference retrieved for this process instance
    * @throws EpiBaseException
    */
   void onEnsureAccessPolicyProcessInstance(ProcessReference reference) throws EpiBaseException;

   /**
    * Get the number of active process, sharing a specific process model
    * 
    * @param processModell
    *            -- the reference to the process model.
    * @return number of running processes sharing the same process model
    * @throws TechnicalException
    *             -- where servicerelated error could happen
    * @throws EpiBaseException
    *             -- handle misuse of this service
    */
   public int getActiveProcessesCount(Reference<ProcessModell> processModell)
      throws TechnicalException, EpiBaseException;

   /**
    * Get a list of active processes with a given processModell reference
    * 
    * @param processModell
    *            -- the reference
    * @return the list of processElements related to this
    */
   public List<String> getActiveProcessWithCallback(
      Reference<ProcessModell> processModell)
      throws EpiBaseException, RuntimeException;

   /**
    * Activate the model, including its sub models and the flow objects. To activate the terminal node
    * of a path, the flow object 0 originates from the start flow object. All  activities
    * along the path might be activated.
    * 
    * @param engine ProcessEngine - the process engine
    * @param dep DeploymentManager
    * @param processModell ProcessModell - the process model
    * @throws EpiBaseException
    */
   void onActivate(ProcessEngine engine, DeploymentManager dep, ProcessModell processModell)
      throws EpiBaseException;

   /**
    * De-Activate the model, including its sub models and the flow objects. 
    * 
    * @param engine ProcessEngine - the process engine
    * @param dep DeploymentManager 
    * @param processModell ProcessModell  - the process model
    * @throws EpiBaseException
    */
   void onDeActivate(ProcessEngine engine, DeploymentManager dep, ProcessModell processModell)
      throws EpiBaseException;

   /**
    * Abort running processes of a model.
    * 
    * @param dep DeploymentManager 
    * @param engine ProcessEngine - the process engine
    * @param processModell ProcessModell  - the process model
    * @param systemError boolean
    * @param timeout long
    * @throws EpiBaseException
    */
   void abortRunningProcessesOnReOrUnDeploy(DeploymentManager dep, ProcessEngine engine, ProcessModell processModell, boolean systemError, long timeout)
      throws EpiBaseException;

   /**
    * Save the process instance
    * 
    * @param pi ProcessInstance  - the process instance to safe
    * @param complete boolean - indicates a complete or incremental save
    */
   public void onProcessSave(ProcessInstance pi, boolean complete)
      throws EpiBaseException;

   /** 
    * Invalidate the pid
    * @param pid String
    */
   public void invalidate(String pid);

   /**
    * Default Behaviour on Cluster switch. The call is done in the context of CellScan. The method
    * can decide either proactive behaviour by using the given data to recover process information or
    * simply do nothing and leave the recovery to the controlled recovery procedure.
    * <p> 
    * Keep in mind that in case of Orchestra not using a super set configuration,
    * critical sections that requires a lock must be avoided and instead the processing work of this method  
    * should be enqueued to be processed at the controlled recovery.
    * </p>
    * @param failedNodeID         	- NodeIdentifier of the failed node
    */
   public void onClusterSwitchOccured(String failedNodeID)
      throws EpiBaseException;

   /**
    * Behavior occured on node delete. The cluster switch is done on a node on which also this process
    * engine is located on. But this local node is possibly still bound to the UUID of the to be switched node.
    * 
    * A process engine running on specific node could recover from an unhealthy situation in which threads and 
    * internal structures are not available. The fact of switching a node whereas it is running and works within
    * the cluster means that the threads are unhealthy. At this point, a process Engine must take action to recover
    * from this. The process engine needs to ensure that it gets new thread structures and behaves correctly.  
    */
   public void onLocalClusterSwitchOccured();

   /**
    * The callback operation from the Deployment Manager if a process was aborted during a forced redeployment phase.
    * 
    * @param uuid          	UUID of the process
    * @param processModell 	the process model
    * @throws EpiBaseException if anything unexpected happens
    */
   public void abortProcessAfterRedeploy(String uuid, Reference<ProcessModell> processModell)
      throws EpiBaseException;

   /**
    * @param bpId 		UUID of the process
    * @throws EpiBaseException if anything unexpected happens
    */
   public void freeProcessInformationForRestart(String bpId)
      throws EpiBaseException;

}
