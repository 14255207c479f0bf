/*
 * An intermediate process event whose edge rules, throwing behaviour and parameters all follow
 * from its trigger and from an optional activity it is pinned to. getRestrictions chooses between
 * three restriction sets by checking trigger type first and pinning second. getProperties hands
 * the pinned activity to the trigger, so the trigger can build its parameters from it. setTarget
 * and onRemove keep the pinning in step with the activity, and changeReferencedObjects re-points
 * it into another model by ID.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class EventIntermediate extends Event implements CorrelationContainer {
	public EventIntermediate(int id, String displayText) {
		super(id, displayText);
	}

	@Override
	public EventIntermediate clone() {
		EventIntermediate rc = (EventIntermediate) super.clone();

		// The clone shares this event's target activity; changeReferencedObjects later replaces it
		// with the activity of the same ID in a given model.
		rc.targetActivity = targetActivity;

		if (correlations != null) {
			// A new list of cloned correlations is built, so adding or removing entries on the
			// copy leaves this event's list untouched.
			List<Correlation> newCorrelations = new ArrayList<>(correlations.size());
			for (Correlation correlation : correlations) {
				newCorrelations.add(correlation.clone());
			}
			rc.correlations = newCorrelations;
		}
		return rc;
	}

	@Override
	public void changeReferencedObjects(ProcessScenario scenario, ProcessModell modell) {
		super.changeReferencedObjects(scenario, modell);
		if (targetActivity != null) {
			int targetId = targetActivity.getID();
			// The cast assumes the object with this ID in the given model is an Activity.
			FlowObject newTarget = modell.getFlowObjectByID(targetId);
			targetActivity = (Activity) newTarget;
		}
		
	}

	
	static final Restriction[] RESTRICTIONS_ACTIVITY = new Restriction[] {
			new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE)
			};
	
	static final Restriction[] RESTRICTIONS_TIMER = new Restriction[] {
			new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
			new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION) };
	
	static final Restriction[] RESTRICTIONS_COMM = new Restriction[] {
			new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
			new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION),
			new Restriction(EdgeMessage.class, 1, NodeRole.SOURCE),
			new Restriction(EdgeMessage.class, 1, NodeRole.DESTINATION) };

	@Override
	public Restriction[] getRestrictions() {
		// The message check comes first, so a message event pinned to an activity still gets
		// RESTRICTIONS_COMM rather than RESTRICTIONS_ACTIVITY.
		if (trigger instanceof MessageTrigger)
			return RESTRICTIONS_COMM;
		if (targetActivity == null)
			return RESTRICTIONS_TIMER;
		else { 
			return RESTRICTIONS_ACTIVITY;
		}
	}

	@Override
	public EventType getEventType() {
		return EventType.INTERMEDIATE;
	}

	@Override
	public boolean isThrowingEvent() {
		if (trigger != null)
			return trigger.isThrowingEvent();
		
		// Without a trigger the event counts as catching, not throwing.
		return false;
	}



	@Override
	public boolean canAssignTrigger(Trigger trigger) {
		return trigger instanceof TimerTrigger || trigger instanceof ErrorTrigger
				|| trigger instanceof SignalTrigger || trigger instanceof MessageTrigger
				|| trigger instanceof ManualRecoveryTrigger || trigger instanceof LogTrigger;
	}

	private Activity targetActivity;

	/**
	 * Set a new target Object. The old one is deassigned from this event.
	 * <p>
	 * See {@link #getTarget()}
	 * 
	 * @param activity
	 *            the activity to set
	 */
	public void setTarget(Activity activity) {
		// The old activity is detached only when the target changes, so setting the same activity
		// again leaves its event list as it is; passing null unpins the event.
		if (targetActivity != null && targetActivity != activity)
			targetActivity.removeEvent(this);
		targetActivity = activity;
	}

	@Override
	public void onRemove() {
		Activity target = targetActivity;
		// The field is cleared before removeEvent is called, so the event is already unpinned
		// during that call.
		targetActivity = null;
		if (target != null)
			target.removeEvent(this);
	}

	/**
	 * Get the activity this event is pinned on.
	 */
	public Activity getTarget() {
		return targetActivity;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (trigger != null)
			trigger.getReferenceElements(scenario, referenceList);
	}

	/**
	 * Get the result for the sub-activity.
	 */
	public List<Parameter> getProperties(ProcessScenario processScenario) {
		if (trigger != null) {
			// With an ErrorTrigger and a pinned activity, for example, this yields ERROR turned to
			// OUTPUT followed by that activity's error parameters.
			return trigger.getProperties(processScenario, targetActivity);
		} 
		return new ArrayList<Parameter>();
	}


	/**
	 * Stays null until set; clone then leaves the copy's list null too.
	 */
	private List<Correlation> correlations;

	@Override
	public List<Correlation> getCorrelations() {
		return correlations;
	}

	@Override
	public void setCorrelations(List<Correlation> correlations) {
		this.correlations = correlations;
	}

	

}
