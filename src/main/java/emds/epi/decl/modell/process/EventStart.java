/*
 * Models a start event that never throws and allows at most one incoming message edge and one
 * outgoing sequence edge. A connection check first applies the static restrictions through the
 * inherited isAllowed. It then accepts an incoming message edge only while the trigger is a
 * MessageTrigger. Correlations come from an assigned MessageTrigger and otherwise from the event's
 * own list, which clone deep-copies.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

public class EventStart extends Event implements CorrelationContainer {

	/**
	 * Restriction.isAllowed matches the exact edge class and accepts while the current count is
	 * below the maximum; for example, a second incoming message edge finds a count of 1, which is
	 * not below 1, so it is refused.
	 */
	static final transient FlowObject.Restriction[] RESTRICTIONS = new FlowObject.Restriction[] { new FlowObject.Restriction(EdgeMessage.class, 1, NodeRole.DESTINATION),
			new FlowObject.Restriction(EdgeSequence.class, 1, NodeRole.SOURCE) };
	private List<Correlation> correlations;

	public EventStart(int id, String displayText) {
		super(id, displayText);
	}

	public EventStart clone() {
		EventStart newEvent = (EventStart) super.clone();
		// clone the list of correlations
		if (correlations != null) {
			// Cloning each entry into a new list gives the copy its own correlations instead of
			// sharing this event's list.
			List<Correlation> newCorrelations = new ArrayList<>(correlations.size());
			for (Correlation correlation : correlations) {
				newCorrelations.add(correlation.clone());
			}
			newEvent.correlations = newCorrelations;
		}
		return newEvent;
	}

	/** {@inheritDoc} */
	@Override
	public void changeReferencedObjects(ProcessScenario processScenario, ProcessModell processModell) {
		super.changeReferencedObjects(processScenario, processModell);
	}

	@Override
	public FlowObject.Restriction[] getRestrictions() {
		return RESTRICTIONS;
	}

	/**
	 * Returns the type of the event itself: catching, throwing,boundary, start,
	 * end or intermediate event
	 */
	@Override
	public EventType getEventType() {
		return EventType.START;
	}
	
	public boolean isAllowed(Edge edge){
		if(super.isAllowed(edge)){
			NodeRole nodeRole=edge.getRole(this);
			// Only EdgeMessage is restricted for the destination role, so this branch handles an
			// incoming message edge, and it needs a MessageTrigger to receive it.
			if(nodeRole==NodeRole.DESTINATION){
				return trigger!=null && trigger instanceof MessageTrigger;
			}else{
				//means edge is sequence flow 
				//it is always allowed to connect another edge as source of a sequence flow
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isThrowingEvent() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canAssignTrigger(Trigger strategiy) {
		return strategiy instanceof TimerTrigger || strategiy instanceof MessageTrigger || strategiy instanceof SignalTrigger || strategiy instanceof HumanTrigger;
	}
	
	/** {@inheritDoc} */
	@Override
	public Trigger getTrigger() {
		return trigger;
	}
	
	/** {@inheritDoc} */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList){
		super.getReferenceElements(scenario, referenceList);
		if(trigger!=null)
		{
			trigger.getReferenceElements(scenario, referenceList);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public List<Correlation> getCorrelations() {
		// A MessageTrigger's correlations take precedence, so a list stored through
		// setCorrelations is returned only while the trigger is of another kind.
		if(trigger instanceof MessageTrigger){
			MessageTrigger messageTrigger=(MessageTrigger)trigger;
			return messageTrigger.getCorrelations();
		}else{
			return correlations;
		}
	}
	/** {@inheritDoc} */
	@Override
	public void setCorrelations(List<Correlation> correlations) {	
		this.correlations=correlations;
	}
}
