package emds.epi.impl.modell;

/**
 * Holds the scenario format version that the model requires.
 */
public class MasterFormatVersion {

	/**
	 * Scenario format version required by the model.
	 */
	private static final int requiredScenarioFormat = 91;
	
	public static int getRequiredScenarioFormat() {
		return requiredScenarioFormat;
	}

}
