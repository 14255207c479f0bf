package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.event.BusinessEvent;

/**
 * A trigger handler represents a specific instance information on model level
 * 
 */
public interface InstanceTriggerHandler
{
   /**
    * Configure the handler by the triggers model representation
    * 
    * @param owner Event - the Event this Trigger Handler instance belongs to
    * @param triggerModel Trigger-Instance - the Triggers model representation
    * @throws EpiBaseException
    */
   public void configure(Event owner, Trigger triggerModel) throws EpiBaseException;

   /**
    * 
    * @return Trigger - the trigger model  representation
    */
   public Trigger getTrigger();

   /**
    * Called, if the control flow enters the Flow-Object, this trigger belongs to. The trigger should be activated.
    * 
    * @param token ProcessToken - the current Process Token
    * @param variables VariableContainer - the Process Variable Container
    * @throws EpiBaseException
    */
   public void onEnter(ProcessToken token, VariableContainer variables) throws EpiBaseException;

   /**
    * Called, if the control flow leaves the Flow-Object. The trigger is now cancelled.
    * 
    * @param token ProcessToken - The Process-Token causing the cancellation
    * @param transition String - the choosen transition
    * @throws EpiBaseException
    */
   public void onLeave(ProcessToken token, String transition) throws EpiBaseException;

   /**
    * Cancel the trigger for this Process Token
    * 
    * @param token ProcessToken - the Token
    */
   public void cancel(ProcessToken token) throws EpiBaseException;

   /**
    * Suspend this trigger for the given token
    * 
    * @param token ProcessToken - the Process Token
    * @throws EpiBaseException
    */
   public void suspendProcessToken(ProcessToken token) throws EpiBaseException;

   /**
    * Activate the trigger
    * @throws EpiBaseException
    */
   public void onActivate() throws EpiBaseException;

   /**
    * Uninstall the trigger
    * @throws EpiBaseException
    */
   public void unInstall() throws EpiBaseException;

   /**
    * Recover this Trigger for the given Process Token
    * @param processToken ProcessToken - the Token to recover
    * @param variables VariableContainer - the Process VariableContainer for this token
    * @throws EpiBaseException
    */
   public void recoverProcessToken(ProcessToken processToken, VariableContainer variables) throws EpiBaseException;

   /**
    * Returns a boolean if this handler instance needs to log events
    * @return true - needs to log events, <code>false<code> no logging
    */
   public boolean wantLog();

   /**
    * Returns the Business Event for this handler instance
    * 
    * @return BusinessEvent
    */
   public BusinessEvent getBusinessEvent();

}
