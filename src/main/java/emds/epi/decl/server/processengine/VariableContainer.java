package emds.epi.decl.server.processengine;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Variable-access methods of the ProcessToken.
 * 
 * 
 */
public interface VariableContainer extends Serializable
{

	/**
	 * Variable names are compared by exact, case-sensitive String.equals in ProcessVariable, so
	 * "ERROR" must match in case.
	 */
	public static final String ERROR_NAME = "ERROR";

	/**
	 * Returns all definitly known values of the container.
	 */
	public Set<ProcessVariable> getAllValues();

	/**
	 * Resets to empty
	 * 
	 */
	public void resetChangeSet();

	/**
	 * Invalidates the changeSet.
	 */
	public void invalidateChangeSet();
	
	/**
	 * Returns a list of values that have been modified by the container.
	 */
	public Set<ProcessVariable> getChangeSetValues();

	/**
	 * Sets a variable for the container.
	 * 
	 * @param iterateThrough
	 *           True if the variable should be moved through the change set.
	 */
	public void setVariable(String name, Object data, boolean iterateThrough);

	/**
	 * Sets a variable for the container.
	 */
	public void setVariable(String name, Object data);

	/**
	 * Returns the value of a variable. May return null.
	 */
	public Object getVariable(String name);

	public Map<String, Object> getProperties();

	/**
	 * The default error is held through its own accessor pair, apart from setVariable and
	 * getVariable.
	 */
	public void setDefaultError(ErrorObject errorValue);

	public ErrorObject getDefaultError();
}
