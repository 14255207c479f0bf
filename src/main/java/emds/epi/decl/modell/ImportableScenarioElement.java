package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * An element that may be customized during import into a scenario.
 */
public interface ImportableScenarioElement extends ReferenceManager{

    /**
     * Imports the given scenario element into the current scenario, making a deep copy in the process.
     * @param elem The element that gets imported into the scenario.
     * @throws emds.epi.decl.exceptions.EpiBaseException Error when the element could not be imported or the state of the scenario has become inconsistent.
     */
    public void importFromOtherScenario(ScenarioElement elem) throws EpiBaseException;

    /**
     * Gets the reference to the original scenario element (imported from another scenario).
     * Might return null when the element has not been imported before.
     * @return The reference pointer to the original element.
     */
    public Reference<?> getImportSource();

    /**
     * Checks if the element has been imported before.
     * 
     * @return true for an imported element, else false
     */
    public boolean isImported();

    /**
     * The revision/version number of the original element that has been imported.
     * @return The revision number can be saved. Might return 0 for non-imported elements.
     */
    public long getImportRevision();

    
}
