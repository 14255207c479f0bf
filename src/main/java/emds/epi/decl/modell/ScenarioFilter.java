/*
 * Predicate that decides whether a scenario element's info is accepted.
 */
package emds.epi.decl.modell;

public interface ScenarioFilter<T extends ScenarioElement> {

	public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<T> elem);

}
