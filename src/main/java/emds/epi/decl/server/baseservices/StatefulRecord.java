package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ScenarioElement;

/**
 * The record holds the scenario element type to store for statefulness while moving from deployed to delete.
 *
 */
public class StatefulRecord {

	/**
	 * Package-private and not final, so classes in this package can replace it after construction.
	 */
	Class<? extends ScenarioElement> scenarioElementType;

	public StatefulRecord(Class<? extends ScenarioElement> elemType) {
		this.scenarioElementType = elemType;
	}

	/**
	 * @return the scenarioElementType
	 */
	public Class<? extends ScenarioElement> getScenarioElementType() {
		return scenarioElementType;
	}
}
