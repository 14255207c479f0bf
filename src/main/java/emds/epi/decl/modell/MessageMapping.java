/*
 * Declares a scenario element that maps a source message type to a target one, with properties, a
 * parallel execution flag and an invocation flag.
 */
package emds.epi.decl.modell;

import emds.util.type.Parameter;

public interface MessageMapping extends ScenarioElement, ReferenceManager {
	public static final String TYPE_NAME = "MessageMapping";
	public Reference<MessageType> getSource();
	public Reference<MessageType> getTarget();
	public java.util.List<Parameter> getProperties();
	public boolean isParallelExecution();
	public void setParallelExecution(boolean parallelExecution);
	public boolean invokesOtherScenarioElements();
}
