package emds.epi.decl.modell;

import java.util.List;
import java.util.Properties;

/**
 * Callbacks through which a scenario hands ID allocation, deletions and master data changes to the
 * repository behind it.
 */
public interface ScenarioHook {

	/**
	 * Creates a new unused local identifier, maybe also unused within the remote persistence.
	 * @param processScenario
	 * @return the new local identifier
	 */
	public long createNewLocalIdentifier(ProcessScenario processScenario);

	/**
	 * Notifies the repository about a deleted element. This element must be deleted on the remote
	 * persistence.
	 * @param element
	 * @param info
	 * @param dependentRefs
	 */
	public void onScenarioElementDeleted(ScenarioElement element, ScenarioElementInfo<?> info, List<Reference<?>> dependentRefs);

	/**
	 * Notifies the repository about changed master data values.
	 * @param data
	 */
	public void onMasterDataChanged(Properties data);

}
