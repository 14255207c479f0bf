/*
 * Declares two hooks, one for model activation and one for server startup. Each receives the state
 * manager, the model reference and its quality of service, plus flags saying whether suspended and
 * unlock-pending tokens are continued.
 */
package emds.epi.decl.server.processengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;

/**
 * Defines the strategy to be performed on faulty decl.server.process instances.
 * 
 */
public interface RecoveryStrategy
{
   
   public void onActivation(ProcessStateManager stateManager, Reference<ProcessModell> processModellRef, QualityOfService qos, boolean continueSuspendedTokens, boolean continueUnlockPending) throws EpiBaseException;

   
   public void onServerStartup(ProcessStateManager stateManager,  Reference<ProcessModell> processModellRef, QualityOfService qos, boolean continueSuspendedTokens, boolean continueUnlockPending) throws EpiBaseException;
   
}
