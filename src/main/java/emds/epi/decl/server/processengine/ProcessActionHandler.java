package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

/**
 * Defines a Handler for a process action.
 */
public interface ProcessActionHandler extends Serializable
{
   /**
    * Signalizes a defined process action for a given session.
    * 
    * @param processInstance ProcessInstance - the process instance, this action was fired for
    * @param action ProcessAction - the process action
    * @param variables VariableContainer - a variable container. This could be <code>null</code>.
    * @param processSignal ProcessSignal - the process signal
    * @param wasRecovered boolean    -   indicates, whether a recovery operation took place for the signaling process
    * @throws EpiBaseException
    */
   public void onProcessActionOccured(ProcessInstance processInstance, ProcessAction action, VariableContainer variables, ProcessSignal processSignal, boolean wasRecovered)
      throws EpiBaseException;

   /**
    * @return boolean      - Returns true, if this action needs to be executed on undeployment or redeployment of the
    *                        process definition even the process itself is already finished.
    *
    */
   public boolean isRelevantOnUnOrReDeployment();
}
