package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenario;

/**
 * Provides an shutdown hook for the Persistence service.<br>
 * This is a "special" behaviour for the Orchestra Persistence configuration, but
 * for the time being we may allow the monitoring plugin to use this.<br>
 * 
 * @see PersistenceService
 */
public interface PersistenceServiceWithHook {

	/**
	 * Allow a hook to register the scenario on reload.<br>
	 * @param processScenario the deployed scenario
	 */
	void registerProcessScenario(ProcessScenario processScenario);
	
	/**
	 * Unregister a scenario from monitor.<br>
	 * @param processScenario the name of the deployed scenario
	 */
	void unregisterProcessScenario(String processScenario);
}
