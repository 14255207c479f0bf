package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Error Trigger defines events that are thrown by activities.
 * <p>
 * <b>Implementation</b>
 * <p>
 * The error parameters are constructed dynamically. Only one property always
 * exists: "ERROR", which is of a special type "ERROR". The editor creates
 * these default parameters as INPUT. This means, that the process may check the
 * value of this parameter from outside, but there are no action form the editor
 * side necessary/expected.
 * <p>
 * As consequence, the class keeps the list {@link #properties} in tack always.
 */
public class ErrorTrigger extends Trigger {

	final static String DEFAULT_ERROR = "GENERAL_ERROR";
	private String errorCode = DEFAULT_ERROR;

	// This is just a calculated parameter list! See comment on class
	private List<Parameter> properties = null;

	/**
	 * Default assignment for error events. Note that it copies directly from
	 * the hidden "ERROR" parameter.
	 */
	public final static Assignment DEFAULT_ERROR_ASSIGNMENT = new Assignment("ERROR", // target 
			"passOrCreateDefaultError( ERROR )", 
			// source
			"Java");

	@Override
	public ErrorTrigger clone() {
		ErrorTrigger rc = (ErrorTrigger) super.clone();
		// Deep copy
		if (properties != null)
			rc.properties = TypeHelper.cloneParameterList(properties);

		return rc;
	}

	/**
	 * Get the input result for the sub-activity, when it pin's to this trigger.
	 * This parameter is direction OUTPUT at the process side.
	 * <p>
	 * The first parameter is always the magic ERROR parameter named "ERROR".
	 * <p>
	 * If pinned with an Activity, it also adds all error parameters of the
	 * pinned activity to this list.
	 */
	@Override
	public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity) {
		// With a scenario, a new list is built on each call: ERROR first, then the pinned
		// activity's error parameters. Example: an activity with two error parameters gives three
		// entries.
		if (processScenario != null) {
			// we create always a new Property list
			properties = new ArrayList<>(1);
			properties.add(new Parameter("ERROR", PropertyTypes.ERROR,
					Parameter.UsagePattern.INPUT));
			// if we are pinned with an activity, we can import anything
			if (pinnedActivity != null) {
				properties.addAll(pinnedActivity.getErrorParameters());
			}
		}
		// if we are pinned we must do in the other direction.
		if (pinnedActivity != null) {	
			if (properties != null) {
				// Make OUTput: The sub process is strange, we want it to fill
				// variables, but we see just inputs.
				properties.get(0).setUsagePattern(Parameter.UsagePattern.OUTPUT);
			}
		}
		return properties;
	}

	/**
	 * Get the unique declared ID of the error code.
	 */
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Note the return types is a copy, so you may modify it as you want. In
	 * this case no.
	 */
	@Override
	public List<Assignment> getDefaultAssignment(boolean wantInput) {
		// A new list on each call. It is empty when an input assignment is requested.
		List<Assignment> result = new ArrayList<>();
		if (!wantInput)
			result.add(DEFAULT_ERROR_ASSIGNMENT);
		return result;
	}

	@Override
	public boolean isThrowingEvent() {
		// A catching event. EventIntermediate takes its throwing status from this.
		return false;
	}

	@Override
	public boolean canBePinned() {
		return true;
	}

	public static final String ROLE_NAME = ErrorTrigger.class.getSimpleName();

	@Override
	public String getRoleName() {
		return ROLE_NAME;
	}

}
