package emds.epi.decl.server.state;

/**
 * This object contains the state of scenario of one
 * node of the cluster. It is used to display
 * the state in a monitoring.
 */
public class ScenarioLifecycleState {

	/**
	 * Lifecycle flags of one scenario on one cluster node, reported to the monitoring. The
	 * constructor sets installed, deployed and activated.
	 */
	private boolean isDeployed;

	private boolean isActivated;

	private boolean isInstalled;
	
	/**
	 * Not set by the constructor, so it is false until setErrorOnStartup is called.
	 */
	private boolean errorOnStartup;

	private String scenarioIdentifier;
	
	/**
	 * Not set by the constructor, so it stays null until a message is computed. That happens only
	 * for active scenarios.
	 */
	private String startMessage;
	
	/**
	 * Creates state object.
	 * 
	 * @param scenarioId Reference to the corresponding scenario.
	 */
	public ScenarioLifecycleState(String scenarioId, boolean isInstalled,
			boolean isDeployed, boolean isActivated) {
		// The constructor takes the flags in the order installed, deployed, activated. This
		// differs from the field order, so callers must pass them in that order.
		super();
		this.scenarioIdentifier = scenarioId;
		this.isInstalled = isInstalled;
		this.isDeployed = isDeployed;
		this.isActivated = isActivated;
	}
	
	/**
	 * Gets the identifier of the scenario
	 * @return Identifier of the scenario.
	 */
	public String getScenarioIdentifier() {
		return scenarioIdentifier;
	}

	/**
	 * Sets the identifier of the scenario.
	 * @param scenarioIdentifier Identifier of the scenario to set.
	 */
	public void setScenarioIdentifier(String scenarioIdentifier) {
		this.scenarioIdentifier = scenarioIdentifier;
	}
	
	/**
	 * Gets the indication of the scenario if it is installed.
	 * @return <code>true</code> if it is installed.
	 */
	public boolean isInstalled() {
		return isInstalled;
	}

	/**
	 * Sets the state of the scenario for the installation.
	 * @param isInstalled boolean value to set the install-state.
	 */
	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	/**
	 * Gets the state of the scenario for the deployment.
	 * @return isDeployed boolean value that returns the deployment-state.
	 */
	public boolean isDeployed() {
		return isDeployed;
	}

	/**
	 * Sets the state of the scenario for the deployment.
	 * @param isDeployed boolean value to set the deployment-state.
	 */
	public void setDeployed(boolean isDeployed) {
		this.isDeployed = isDeployed;
	}

	/**
	 * Gets the state of the scenario for the activation.
	 * @return boolean value that returns the activation-state.
	 */
	public boolean isActivated() {
		return isActivated;
	}

	/**
	 * Sets the state of the scenario for the activation.
	 * @param isActivated boolean value to set the activation-state.
	 */
	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	/**
	 * Sets the scenario start message. 
	 * The start message is only computed for active scenarios.
	 * 
	 * @param content The start message from OnStartup service
	 *   call or state information from the processing models 
	 *   engine-berri.
	 */
	public void setStartMessage(String content) {
		this.startMessage = content;
	}

	/**
	 * Gets the content of the current start message. 
	 * The start message is only computed for active scenarios.
	 * It can be the message from OnStartup service
	 * or state information from the processing models engine-berri. 
	 * 
	 * @return The start message, may be <code>null</code>.
	 */
	public String getStartMessage() {
		return this.startMessage;
	}

	/**
	 * True when the scenario reported an error during startup. It is set independently of the
	 * start message.
	 */
	public boolean isErrorOnStartup() {
		return errorOnStartup;
	}

	public void setErrorOnStartup(boolean errorOnStartup) {
		this.errorOnStartup = errorOnStartup;
	}
}
