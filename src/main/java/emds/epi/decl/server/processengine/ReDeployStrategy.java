package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.impl.serverstate.DeploymentManager;

/**
 * Defines the strategy for re-deploying a decl.server.process model during runtime.
 * 
 */
public interface ReDeployStrategy
{

   /**
    * Initiates the redeploy.
    * @param oldModell
    * @param newModell
    * @throws EpiBaseException 
    */
   
   public void onBeforeReDeploy(ProcessModell oldModell, ProcessModell newModell) throws EpiBaseException, RuntimeException;

   
   /**
    * Last step in re-deployment.
    * 
    * @param processIdentifier
    * @param oldModellRef
    * @param oldHandler
    * @param oldStateManager
    * @param deploymentManager
    * @param oldQos
    * @param oldModell
    * @param newModell
    * @param newStateManager
    * @throws EpiBaseException 
    */
   public void  onAfterReDeploy(String processIdentifier, Reference<ProcessModell> oldModellRef,
		         ProcessHandler oldHandler, ProcessStateManager oldStateManager, DeploymentManager deploymentManager, QualityOfService oldQos,
		         ProcessModell oldModell, ProcessModell newModell, ProcessStateManager newStateManager) throws EpiBaseException, RuntimeException;
}
