/*
 * Service that returns a reader for the current process scenario, registered under NAME.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenarioReader;

public interface EditorService extends Service {

	public final static String NAME = "EditorService";

	ProcessScenarioReader getCurrentProcessScenario();

}
