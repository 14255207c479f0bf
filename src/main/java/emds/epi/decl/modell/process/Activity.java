package emds.epi.decl.modell.process;

import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for executable activities
 * An activity can be configured with intermediate events and a loop.
 * */
public abstract class Activity extends FlowObject implements TransactionQOS
{
	/**
	 * Sequence edges are limited to 1 with this node as source and 1 with it as destination.
	 * Subclasses override getRestrictions to allow more.
	 */
	static final transient  Restriction RESTRICTIONS[] = 
    {
        new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE ),
    	new Restriction(EdgeSequence.class, 1, NodeRole.DESTINATION)        
    };
	
	/**
	 * Executable purpose of an activity
	 */
	public enum ActivityType
	{
		/** a software activity in the process */
		TASK,
		/** a subprocess */
		SUBPROCESS
	};

	/** a list of intermediate events attached to this activity*/
	private List<EventIntermediate> intermediateEvents = new ArrayList<EventIntermediate>();
	/** the loop of this activity*/
	private Loop loop;
	
	/**
	 * This list is shared by every activity that does not override getProperties. Callers receive
	 * the list itself, so changing it changes the defaults of all such activities.
	 */
	public static final List<Parameter> DEFAULT_PROPERTIES = new ArrayList<Parameter>(1);
		

	private TransactionMode transactionMode;
	
	/**
	 * Fills the default properties
	 */
	static 
	{
		// Both entries are named MSG and differ only in usage pattern, one input and one output.
		DEFAULT_PROPERTIES.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT));
		DEFAULT_PROPERTIES.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT));
	}

	/**
	 * Creates a new default instance
	 * @param id Identifier of this process element in the diagram
	 * */
	Activity(final int id, final String displayText)
	{
		super(id, displayText);
	}
	
	/** {@inheritDoc} */
	 @Override
	public Restriction[] getRestrictions()
	{
	    return RESTRICTIONS;
	}
	 
	/** {@inheritDoc} */
	@Override
	public Activity clone()
	{
		Activity cloned = (Activity) super.clone();
		// The event list gets its own copy, so adding or removing events on the clone leaves the
		// original unchanged. The event objects themselves stay shared until
		// changeReferencedObjects replaces them.
		cloned.intermediateEvents = new ArrayList<EventIntermediate>(intermediateEvents);
		return cloned;
	}
	
	public void initAssignments() 
	{	
	}

	/** {@inheritDoc} */
	@Override
	public void changeReferencedObjects(ProcessScenario scenario, ProcessModell modell)
	{
		// The event list is rebuilt by id from the new model, so the events point at that model's
		// objects. The cast requires that each id resolves to an EventIntermediate there.
		List<EventIntermediate> newEvents = new ArrayList<EventIntermediate>(intermediateEvents.size());
		for (EventIntermediate event : intermediateEvents)
		{
			int eventId = event.getID();
			FlowObject newEvent = modell.getFlowObjectByID(eventId);
			newEvents.add((EventIntermediate) newEvent);
		}
		intermediateEvents = newEvents;
	}
	
	/**
	 * Returns the loop of this activity
	 * @return loop, null is none is set
	 * */
	public Loop getLoop()
	{
		return loop;
	}
	
	/**
	 * Sets the loop for this activity.
	 * @param loop loop to add
	 * */
	public void setLoop(Loop loop)
	{
		this.loop = loop;
	}
	
	/**
	 * Returns the properties of this activity
	 * @param processScenario scenario used to resolve references
	 * @return the default properties
	 */
	public List<Parameter> getProperties(ProcessScenarioReader processScenario)
	{
		return DEFAULT_PROPERTIES;
	}

	/**
	 * Traverse the given parameter list and add referenced message types to the list
	 * @param parameters list of parameters to check
	 * @param referenceList Result list. Must not be null
	 */
	protected static void addReferencedMessageTypes(List<Parameter> parameters, List<Reference<?>> referenceList) 
	{
		if (parameters != null)
		{
			for (Parameter par : parameters)
			{
				Reference<MessageType> ref = par.getMessageType();
				if (ref != null)
					referenceList.add(ref);
			}
		}
	}

	/**
	 * Checks if an event may be added to this activity
	 * Condition is, that the trigger is an error, cancel, compensation, timer or signal trigger
	 * @param trigger Trigger to check
	 * @return true, if the event can be added, false otherwise.
	 */
	protected boolean checkTriggerType(Trigger trigger) 
	{
		return trigger instanceof ErrorTrigger || trigger instanceof Cancel 
				|| trigger instanceof Compensation || trigger instanceof TimerTrigger
				|| trigger instanceof SignalTrigger;
	}

	/**
	 * Add an intermediate event
	 * @param event Event to add
	 * @return true, if the event can be added, else false
	 */
	public boolean addEvent(EventIntermediate event) 
	{
		// Events with any other trigger are refused, leaving both the list and the event
		// unchanged.
		if (!checkTriggerType(event.getTrigger()))
			return false;
		event.setTarget(this);
		intermediateEvents.add(event);
		return true;
	}

	/**
	 * Removes an intermediate event from the event list
	 * @param event Event to remove
	 */
	public void removeEvent(EventIntermediate event) 
	{
		intermediateEvents.remove(event);
	}

	/**
	 * Returns a list of intermediate events
	 * @return list of intermediate events, may be empty
	 */
	public List<EventIntermediate> getEvents() 
	{
		// The live list is returned, so changes made by the caller change this activity's events.
		return intermediateEvents;
	}

	/**
	 * Returns the list of error parameter.
	 * @return Parameter list
	 */	
	public List<Parameter> getErrorParameters() 
	{
		return new ArrayList<Parameter>();
	}
	
	/**
	 * Checks if the activity can handle a global transaction
	 * @return true, if a global transaction can be handled, false otherwise
	 */
	@Override
	public abstract boolean canHandleGlobalTransaction();

	/** {@inheritDoc} */
	@Override
	public TransactionMode getTransactionMode() 
	{
		// An unset mode falls back to ACTIVITY_USE_ACTIVE_OR_ATTACH, so this method never returns
		// null.
		if (transactionMode == null)
			return TransactionMode.ACTIVITY_USE_ACTIVE_OR_ATTACH;
		return transactionMode;
	}

	/** {@inheritDoc} */
	@Override
	public void setTransactionMode(TransactionMode transactionMode) 
	{
		this.transactionMode = transactionMode;
	}
}
