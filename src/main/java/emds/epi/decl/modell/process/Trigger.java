package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;

import java.util.Collections;
import java.util.List;

public abstract class Trigger implements Cloneable {
	/**
	 * Pass these constants to getDefaultAssignment: true asks for input assignments and false for
	 * output assignments.
	 */
	public static final boolean INPUT_ASSIGNMENT = true;
	public static final boolean OUTPUT_ASSIGNMENT = false;

	@Override
	public Trigger clone() {
		try {
			return (Trigger) super.clone();
		} catch (CloneNotSupportedException exception) {
			return null;
		}
	}

	/**
	 * The hooks for changing references, listing properties and collecting references do nothing
	 * by default, and there is no external participant. Subclasses override only what they need.
	 */
	public void changeReferencedObjects(ProcessScenario sourceProcess, ProcessModell destProcess) {
	}

	public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity) {
		// The empty list from Collections.emptyList is immutable, so callers must not add to it.
		return Collections.emptyList();
	}

	public void getReferenceElements(ProcessScenarioReader processScenario, List<Reference<?>> idList) {
	}

	public abstract boolean isThrowingEvent();

	public abstract List<Assignment> getDefaultAssignment(boolean input);

	public abstract boolean canBePinned();

	public abstract String getRoleName();

	public Reference<?> getExternalParticipant() {
		return null;
	}
}
