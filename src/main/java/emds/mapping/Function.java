package emds.mapping;

import emds.util.type.SimpleType;

/**
 * A function with a result type that may be nullable
 */
public interface Function extends ParameterOwner {


	SimpleType getType();

	/**
	 * Whether the function may return null in addition to values of getType().
	 */
	boolean isNullable();

	/**
	 * The name under which the function is shown.
	 */
	public String getDisplayName();

	/**
	 * Remove a parameter from the function's parameter list.
	 *
	 * @param parameter
	 */
	void removeParameter(Parameter parameter);

}
