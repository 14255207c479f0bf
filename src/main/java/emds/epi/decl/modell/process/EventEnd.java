package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class EventEnd extends Event {
	public EventEnd(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public EventEnd clone() {
		EventEnd rc = (EventEnd) super.clone();

		// The result is copied too, so the clone does not share it.
		if (m_eventResult != null)
			rc.m_eventResult = (Result) m_eventResult.clone();

		return rc;
	}
	
	/**
	 * An end event starts no sequence edge and may receive any number. No message edges are
	 * listed.
	 */
	static final transient Restriction[] RESTRICTIONS = new Restriction[] {
			new Restriction(EdgeSequence.class, 0, NodeRole.SOURCE),
			new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION) };

	@Override
	public Restriction[] getRestrictions() {
		return RESTRICTIONS;
	}

	@Override
	public EventType getEventType() {
		return EventType.END;
	}

	@Override
	public boolean isThrowingEvent() {
		return true;
	}

	@Override
	public boolean canAssignTrigger(Trigger trigger) {
		// Besides the triggers, an ErrorResult is accepted here. A null trigger is rejected.
		return trigger instanceof ErrorTrigger || trigger instanceof SignalTrigger
				|| trigger instanceof ErrorResult;
	}


	/**
	 * References the result of this activity. In fact, the referencing result
	 * is a structure definition for calculating the result parameter of this
	 * activity from the input parameters.
	 * <p>
	 * Even if the corresponding sub-process doesn't have results, there
	 * could be a Result assigned. The assignment could change the object, but
	 * cannot add new outputs.
	 * <p>
	 * This result can be handled in two ways:
	 * <ul>
	 * <li>The result references a target object; when the result is assigned to
	 * an activity, only the target object changes. This just requires, that the
	 * type of the target corresponds to the defined result.
	 * <li>The result is not a reference, but an object itself with a list of
	 * parameters.
	 * </ul>
	 */
	private Result m_eventResult;

	public Result getResult() {
		return m_eventResult;
	}

	public void setResult(Result eventResult) {
		this.m_eventResult = eventResult;
	}

	public List<Parameter> getProperties(ProcessScenario processScenario) {
		// A result takes precedence over the trigger. Neither is given a pinned activity. If both
		// are missing, a new empty list is returned.
		if (m_eventResult != null) {
			return m_eventResult.getProperties(processScenario, null);
		} else {
			if (trigger != null) {
				return trigger.getProperties(processScenario, null);
			}
		}
		return new ArrayList<Parameter>();
	}
}
