/*
 * Abstract base that stores the source and target message type references and the parallel
 * execution flag for message mapping implementations.
 */
package emds.epi.decl.modell;

import emds.epi.decl.modell.process.Activity;
import emds.util.type.Parameter;

public abstract class MessageMappingImpl extends ScenarioElementImpl implements MessageMapping {
	protected Reference<MessageType> source;
	protected Reference<MessageType> target;
	protected boolean parallelExecution;

	protected MessageMappingImpl(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}
	public void setSource(Reference<MessageType> source) {
		this.source = source;
	}

	public Reference<MessageType> getSource() {
		return source;
	}

	public Reference<MessageType> getTarget() {
		return target;
	}


	public void setTarget(Reference<MessageType> target) {
		this.target = target;
	}

	@Override
	public Reference<MessageMapping> getReference() {
		return new Reference<MessageMapping>(this);
	}
	/**
	 * Final, so every subclass reports the MessageMapping type name.
	 */
	@Override
	public final String getType() {
		return TYPE_NAME;
	}
	/**
	 * Returns the static default property list from Activity rather than a list per mapping, so
	 * any change made to it reaches every user of that list.
	 */
	public java.util.List<Parameter> getProperties() {
		return Activity.DEFAULT_PROPERTIES;
	}
	/**
	 * Adds the inherited references, then the source and target when they are set.
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, java.util.List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (source != null) referenceList.add(source);
		if (target != null) referenceList.add(target);
	}
	public boolean isParallelExecution() {
		return parallelExecution;
	}
	public void setParallelExecution(boolean parallelExecution) {
		this.parallelExecution = parallelExecution;
	}
	/**
	 * Returns false here; subclasses may override it.
	 */
	public boolean invokesOtherScenarioElements() { return false;}

}
