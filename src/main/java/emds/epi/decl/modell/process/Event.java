package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public abstract class Event extends FlowObject {
	public enum EventType {
		START, INTERMEDIATE, END
	};


	/**
	 * The assignment of the current message to the CURMSG variable
	 */
	public static final Assignment DEFAULT_ASSIGNMENT_MSG_OUT = new Assignment("CURMSG",
			"MSG", "Java");
	
	/**
	 * The trigger of this event. The Trigger may define a direction event.
	 * <p>
	 * In fact, some events, like timer, are always implicit definitions of
	 * triggers, other events may change the trigger according to the needs of
	 * the process.
	 */
	protected Trigger trigger;

	public Event(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public Event clone() {
		Event rc = (Event) super.clone();
		// The trigger is deep-copied, so the clone's trigger can change independently.
		if (trigger != null)
			rc.trigger = trigger.clone();
		return rc;
	}

	@Override
	public void changeReferencedObjects(ProcessScenario scenario, ProcessModell modell) {
		if (trigger != null)
			trigger.changeReferencedObjects(scenario, modell);
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (trigger != null)
			trigger.getReferenceElements(scenario, referenceList);
	}

	
	@Override
	public Restriction[] getRestrictions() {
		// Events without their own restrictions return null. The shown subclasses override this.
		return null;
	}

	public abstract EventType getEventType();

	public abstract boolean isThrowingEvent();

	/**
	 * If the subclass rejects the trigger, it returns false and keeps the old one. The subclasses
	 * shown use instanceof checks, so null is always rejected there.
	 */
	public boolean setTrigger(Trigger trigger) {
		if (!canAssignTrigger(trigger))
			return false;
		this.trigger = trigger;
		return true;
	}

	public abstract boolean canAssignTrigger(Trigger trigger);

	/**
	 * Get the trigger of this object.
	 */
	public Trigger getTrigger() {
		return trigger;
	}
}
