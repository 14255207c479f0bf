package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * Defines the interface trigger a trigger action.<br>
 * In the future different types of action executors can be defined.
 */
public interface TriggerAction
{

	/**
	 * This methods is called by a {@link MessageDispatcher} to signal the firing of
	 * a trigger. 
	 * @param event The firing event.
	 * @param variables Variable container passed to the action.
	 * @param context An object which can be used to provide some additional
	 * information about the firing of the trigger.
	 */
	public void fireTrigger(
		FiredEvent event, VariableContainer variables, Object context) throws EpiBaseException;
	
	/**
	 * Determines if the TriggerAction consumes the event on which it executes.
	 * @return True if the event should consumed by this TriggerAction, false otherwise.
	 */
	public boolean consumesEvent();

	/**
	 * This methods is called by a {@link MessageDispatcher} to signal a rejection of
	 * a filter. 
	 * @param event The rejection event.
	 * @param variables Variable container passed to the action.
	 */
	public void onFilterRejected(
		FiredEvent event, VariableContainer variables) throws EpiBaseException;
}
