package emds.epi.decl.modell.process;

import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class HumanTrigger extends Trigger {

	public static final String ROLE_NAME = HumanTrigger.class.getSimpleName();
	private Reference<HumanInteraction> humanInteraction;
	// The parameter list is filled when getProperties() is called with a
	// process scenario, from the default operation of the linked human
	// interaction.
	private List<Parameter> properties;

	public HumanTrigger() {
	}

	/**
	 * Returns a copy of this trigger
	 * 
	 * @see java.lang.Object#clone()
	 */
	public HumanTrigger clone() {
		// The clone shares the human interaction reference with this trigger.
		HumanTrigger newHumanTrigger = (HumanTrigger) super.clone();
		// the properties list is not copied
		return newHumanTrigger;
	}
	
	public Reference<HumanInteraction> getHumanInteraction() {
		return humanInteraction;
	}

	public void setHumanInteraction(Reference<HumanInteraction> humanInteraction) {
		this.humanInteraction = humanInteraction;
	}
	

	/** {@inheritDoc} */
	@Override
	public boolean isThrowingEvent() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity) {
		// Returns whatever the last call with a scenario cached, or null if no such call has
		// happened yet.
		if (processScenario == null) {
			// without a process scenario the stored properties are returned
			return properties;
		}
		HumanInteraction humanInteractionConfig = processScenario.load(humanInteraction);
		// An interaction that cannot be loaded yields an empty, freshly created list instead of
		// null.
		if (humanInteractionConfig != null) {
			ServiceInterface serviceInterface = processScenario.load(humanInteractionConfig.getDefaultOperation());
			properties = serviceInterface.getParameter();
		} else {
			properties = new ArrayList<Parameter>();
		}
		return properties;
	}

	/** {@inheritDoc} */
	@Override
	public List<Assignment> getDefaultAssignment(boolean direction) {
		// A new empty list on every call, for both directions.
		return new ArrayList<Assignment>();
	}

	/** {@inheritDoc} */
	@Override
	public boolean canBePinned() {
		// A human trigger can never be pinned to an activity.
		return false;
	}

	@Override
	public String getRoleName() {
		return ROLE_NAME;
	}
	
	/** {@inheritDoc} */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList){
		super.getReferenceElements(scenario, referenceList);
		if(humanInteraction!=null){
			referenceList.add(humanInteraction);
		}
	}


}
