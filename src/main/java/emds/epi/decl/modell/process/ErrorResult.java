package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A result descriptor that generates an event result which indicates a client
 * error.
 * <P><b>Implementation</b>
 * <p>Only one property always
 * exists: "ERROR", which is of a special type "ERROR". The editor creates
 * these default parameters as INPUT. This means, that the process may check the
 * value of this parameter from outside, but there are no action form the editor
 * side necessary/expected.
 * <p>
 * As consequence, the class keeps the list {@link #properties} in tack always.
 */
public class ErrorResult extends Result {

	private List<Parameter> properties = null;
	/**
	 * Code used until setErrorCode is called.
	 */
	final static String DEFAULT_ERROR = "GENERAL_ERROR";
	private String errorCode = DEFAULT_ERROR;

	@Override
	public ErrorResult clone() {
		ErrorResult rc = (ErrorResult) super.clone();
		// Deep copy
		if (properties != null)
			rc.properties = TypeHelper.cloneParameterList(properties);

		return rc;
	}
	/**
	 * Get the result for the sub-activity.
	 * <p>
	 * This returns always a list with one parameter instance. The ptype is the
	 * magic ERROR and the name is "ERROR".
	 */
	@Override
	public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity) {
		// the property list is created once
		if (properties == null) {
			properties = new ArrayList<>(1);
			properties.add(new Parameter("ERROR", PropertyTypes.ERROR,
					Parameter.UsagePattern.INPUT));
		}

		return properties;
	}

	/**
	 * With wantConst, ERROR gets a constant error info. Otherwise it copies from a parameter that
	 * must be named ERROR.
	 */
	public static List<Assignment> getDefaultAssignmentWithMode(boolean wantConst) {
		List<Assignment> result = new ArrayList<>();
		if (wantConst) {
			result.add(new Assignment("ERROR",
					"createErrorInfo( \"ERROR\", \"No detailed information available\")",
					"Java"));
		} else {
			// Assume a parameter with the respecive name is available
			result.add(new Assignment("ERROR",
					"ERROR", "Java"));
		}
		return result;

	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Note the return types is a copy, so you may modify it as you want. But in
	 * this case no.
	 */
	@Override
	public List<Assignment> getDefaultAssignment(boolean wantInput) {
		// We don't have a default assignment, since we do everything
		// dynamically
		return new ArrayList<>();
	}

	@Override
	public boolean isThrowingEvent() {
		return true;
	}

	@Override
	public boolean canBePinned() {
		return false;
	}

	/**
	 * Uses ErrorTrigger's simple name, so ErrorResult and ErrorTrigger report the same role name.
	 */
	public static final String ROLE_NAME = ErrorTrigger.class.getSimpleName();

	@Override
	public String getRoleName() {
		return ROLE_NAME;
	}

}
