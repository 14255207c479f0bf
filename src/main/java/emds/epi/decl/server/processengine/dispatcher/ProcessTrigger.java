package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.expression.ExpressionEvaluator;

import javax.xml.namespace.QName;

/**
 * Base for triggers the dispatcher registers. Two triggers with the same identifier are equal,
 * whatever their condition, action or sender.
 */
public abstract class ProcessTrigger
{

	/** Die Condition, ueberprueft das Ereignis. */
	protected ExpressionEvaluator condition;
	/** Sender des Ereignisses. */
	protected QName sender;
	/** Aktion, die beim Eintreffen des Ereignisses ausgefuehrt werden soll. */
	protected TriggerAction action;
	
	protected PreCondition preCondition;

	protected QName identifier;

	protected ScenarioContext scenarioContext;
	
	/**
	 * Trigger fuer den Start von Prozessen.
	 * 
	 * @param condition
	 * @param action
	 * @param remote Sender des Ereignisses.
	 * 
	 */
	public ProcessTrigger(
		ScenarioContext scenarioContext,
		QName identifier,
		QName remote, 
		ExpressionEvaluator condition, 
		TriggerAction action,
		PreCondition preCondition)
	{
		this.scenarioContext = scenarioContext;
		this.identifier = identifier;
		this.condition = condition;
		this.sender = remote;
		this.action = action;
		this.preCondition = preCondition;
	}
	
	public QName getIdentifier()
	{
		return this.identifier;
	}

	public boolean checkPreCondition(FiredEvent event)
	{
		// A trigger without a precondition accepts every event.
		if (this.preCondition != null)
		{
			return this.preCondition.checkPreCondition(event);
		}
		
		return true;
	}
	
	public abstract boolean processEvent(FiredEvent event) throws EpiBaseException;

	/**
	 * @return Returns the sender.
	 */
	public QName getSender()
	{
		return this.sender;
	}
	
	/**
	 * Allows a ProcessTrigger to execute some actions as a reation to the trigger registration.
	 * This is needed as trigger registration should be done asynchronously in some cases.
	 * @throws EpiBaseException 
	 */
	public abstract void onRegisterTrigger() throws EpiBaseException;
	
	/**
	 * Allows a ProcessTrigger to execute some actions as a reaction to the trigger unregistration.
	 * This is needed as trigger unregistration should be done asynchronously in some cases.
	 * @throws EpiBaseException 
	 */
	public abstract void onUnRegisterTrigger() throws EpiBaseException;
	
	/**
	 * Hash and equality use only identifier. It must be non-null and must not change while the
	 * trigger sits in a hash-based collection.
	 */
	public int hashCode()
	{
		return this.identifier.hashCode();
	}
	
	public boolean equals(Object comp)
	{
		// instanceof also rejects null and accepts any subclass. Triggers of different subclasses
		// with the same identifier therefore compare equal.
		if (!(comp instanceof ProcessTrigger))
		{
			return false;
		}
		
		ProcessTrigger trigger = (ProcessTrigger) comp;
		
		return this.identifier.equals(trigger.identifier);
	}
}
