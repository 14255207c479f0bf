package emds.epi.decl.server.baseservices;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * The Interface ScenarioInfoService provides access to the deployed ProcessScenarios
 * available in a runtime environment (server) to be used for accessing ProcessScenarios in the
 * context of maintenance or simple in search usages.<br>
 * The service should be queried once per activation of a scenario (eg. for fill the general drop down),
 * but not for ever single activation (the list will not change, in contrast to the ITransaction of instances) 
 */
public interface ScenarioInfoService extends Service {

	/** The name of the service. */
	public static final String NAME = "ScenarioInfoService";

	/**
	 * Fetch a list of all deployed scenarios active on the current server.<br>
	 * This is the "raw version without filtering.
	 * 
	 * @return The scenario list
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "")
	List<MonitorScenarioInfo> getAllScenarios() throws EpiBaseException;

	/**
	 * Fetch a list of all deployed scenarios available.<br>
	 * This method should filter the scenario by context based on the user and is thus
	 * available depending on the responsibility setup on the scenario provided by the authentication service.
	 * 
	 * @return The scenario list
	 * @throws EpiBaseException .
	 */
	@ExportServiceMethod(parameterNames = "userid")
	List<MonitorScenarioInfo> getScenarios(String userid) throws EpiBaseException;

	/**
	 * Gets the scenario info.
	 * 
	 * @param processScenario the processScenario
	 * @return The scenario info
	 * @throws EpiBaseException .
	 */
	@ExportServiceMethod(parameterNames = "scenario")
	MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier processScenario) throws EpiBaseException;
}
