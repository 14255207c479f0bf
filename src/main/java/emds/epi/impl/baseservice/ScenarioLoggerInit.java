/*
 * Keeps per-scenario loggers in step with deployment by listening for "INSTALL" and "UNINSTALL"
 * server actions. An install that names a scenario under "ProcessScenarioName" sets up logging for
 * that scenario alone, using the scenario reader's unique id and name. Without that key, every
 * persisted scenario gets a logger. An uninstall likewise releases either the one named logger or
 * the loggers of all persisted scenarios. IOException during logger setup surfaces as
 * ConfigurationException.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;
import emds.log.context.EmdsLogger;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ScenarioLoggerInit implements ServerActionListener {

	/**
	 * Initialisiert das Scenario-Logging für das spezifizierte Szenario
	 * 
	 * @param scenarioID
	 *            ID des Szenarios
	 * @param name
	 *            Name des Szenarios
	 * @throws ConfigurationException
	 *             Fehler bei der Initialisierung
	 */
	private void initScenarioLogging(String scenarioID, String name) throws ConfigurationException {
		// Name and id reach the logger as parameters under the keys SCENARIO.NAME and SCENARIO.ID,
		// while the id also serves as the logger key.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SCENARIO.NAME", name);
		parameters.put("SCENARIO.ID", scenarioID);
		try {
			EmdsLogger.initScenarioLogger(scenarioID, parameters);
		} catch (IOException e) {
			// The IOException is kept as the cause, behind a localized message.
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.failed_to_initialize_scenario_logging"), e);
		}
	}

	/**
	 * Initialisiert das Scenario-Logging für Szenarios; werde über Install /
	 * Uninstall angestoßen
	 * 
	 * @throws EpiBaseException Fehler bei der Initialisierung
	 */
	public void initAll() throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		// The first failing scenario aborts the loop, so scenarios after it are left without a
		// logger.
		for (ScenarioInfo info : persistenceService.getScenarios()) {
			initScenarioLogging(info.getScenarioIdentifier(), info.getName());
		}
	}

	/**
	 * Deinstallieren des Scenario-Logging für Szenarios; werde über Install /
	 * Uninstall angestoßen
	 * 
	 * @throws EpiBaseException Fehler bei der Deinstallation
	 */
	public void releaseAll() throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		for (ScenarioInfo info : persistenceService.getScenarios()) {
			// Released under the scenario identifier, the same key initScenarioLogging registers
			// with.
			EmdsLogger.releaseLogging(info.getScenarioIdentifier());
		}
	}

	@Override
	public void notifyServerAction(String serverAction, Map<String, Object> details,
			DeploymentManager deploymentManager) throws EpiBaseException {
		// Any action other than INSTALL or UNINSTALL is ignored.
		if (serverAction.equals("INSTALL")) {
			// wenn Szenario spezifiziert ist...
			if (details.containsKey("ProcessScenarioName")) {
				PersistenceService persistenceService = ServiceRegistry
						.getServiceInstance("PersistenceService", PersistenceService.class);
				ProcessScenarioReader reader = persistenceService
						.getProcessScenarioReader((String) details.get("ProcessScenarioName"));
				// The reader supplies both the logger key and the display name for the single
				// named scenario.
				initScenarioLogging(reader.getUnqiueID(), reader.getName());
			} else {
				initAll();
			}
		} else if (serverAction.equals("UNINSTALL")) {
			if (details.containsKey("ProcessScenarioName")) {
				// The value under ProcessScenarioName is passed to the logger as the key to
				// release.
				EmdsLogger.releaseLogging((String) details.get("ProcessScenarioName"));
			} else {
				releaseAll();
			}
		}
	}
}
