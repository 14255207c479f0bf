/*
 * Builds MonitorScenarioInfo views of persisted scenarios, each stamped with this node's id from
 * BaseNodeData and a scenario identifier rebuilt from the stored one. Every read runs inside a
 * runtime context opened with RuntimeContext.createContext(true). That context is committed after
 * the records are copied, rolled back when an EpiBaseException escapes, and closed in a finally
 * block. getScenarios narrows the result to the scenario ids the security service assigns to a
 * user, but returns the full list when that user is the current user and holds the
 * "Scenario.SuperUser" permission. The node-suffixed methods simply delegate to their plain
 * counterparts.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.List;

public class ScenarioInfoServiceImpl implements ScenarioInfoService {

	/**
	 * Gibt alle Szenarios zurück
	 * @return Liste von Szenarios
	 * @throws EpiBaseException
	 */
	@Override
	public List<MonitorScenarioInfo> getAllScenarios() throws EpiBaseException {
		// Starting at null lets the catch and finally blocks tell whether createContext succeeded
		// before they touch the handle.
		RuntimeContextHandle contextHandler = null;
		try {
			contextHandler = RuntimeContext.createContext(true);
			PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
					PersistenceService.class);

			List<MonitorScenarioInfo> infoList = new ArrayList<MonitorScenarioInfo>();

			// One MonitorScenarioInfo is produced per stored scenario, in the order persistence
			// returns them; groups are not copied on this path.
			for (ScenarioInfo entry : persistenceService.getScenarios()) {
				MonitorScenarioInfo infoObject = new MonitorScenarioInfo();
				infoObject.setNodeId(BaseNodeData.getNodeId());
				infoObject.setScenarioID(BaseNodeData.createScenarioIdentifier(entry.getScenarioIdentifier()));
				infoObject.setName(entry.getName());
				infoObject.setDescription(entry.getDescription());
				infoObject.setVersionTag(entry.getVersion());
				infoList.add(infoObject);
			}

			if (contextHandler != null) {
				contextHandler.commit();
			}
			return infoList;
		} catch (EpiBaseException e) {
			if (contextHandler != null) {
				contextHandler.rollback();
			}
			throw e;
		} finally {
			if (contextHandler != null) {
				contextHandler.close();
			}
		}
	}

	/**
	 * Gibt alle Szenarios zurück die einem Benutzer zugeordnet sind.
	 * @param userid Name des Benutzers
	 * @return Liste von Szenarios, null wenn kein Szenario vorliegt
	 * @throws EpiBaseException
	 */
	@Override
	public List<MonitorScenarioInfo> getScenarios(String userid) throws EpiBaseException {
		// The same reference serves both the identity check and the assignment lookup below.
		NamedReference<Credential> user = ReferenceFactory.createNamedReferenceUniqueName(userid, Credential.class);
		// Both conditions must hold: the super-user permission only widens the result when the
		// requested user is the one logged in. For example, a super user asking for another user's
		// list still gets only that user's assigned scenarios.
		if (SecurityContext.isCurrentUser(user) && SecurityContext.hasUserPermission("Scenario.SuperUser")) {
			return getAllScenarios();
		}

		SecurityService securityService = ServiceRegistry.getServiceInstance("SecurityService",
				SecurityService.class);

		List<String> scenarios = securityService.getScenarioIdsForUser(user);
		// Null or empty assignments give null rather than an empty list, so callers must check for
		// null.
		if (scenarios == null || scenarios.size() == 0) {
			return null;
		}

		List<MonitorScenarioInfo> scenarioInfos = null;

		RuntimeContextHandle contextHandler = null;
		ScenarioInfo entry = null;
		try {
			contextHandler = RuntimeContext.createContext(true);
			PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
					PersistenceService.class);

			MonitorScenarioInfo infoObject = null;

			// Sized to the number of assigned ids, since each id yields exactly one entry.
			scenarioInfos = new ArrayList<MonitorScenarioInfo>(scenarios.size());
			for (String scenario : scenarios) {
				// Each assigned id is fetched on its own within the same context.
				entry = persistenceService.getScenarioInfo(scenario);

				infoObject = new MonitorScenarioInfo();
				infoObject.setNodeId(BaseNodeData.getNodeId());
				infoObject.setScenarioID(BaseNodeData.createScenarioIdentifier(entry.getScenarioIdentifier()));
				infoObject.setName(entry.getName());
				infoObject.setDescription(entry.getDescription());
				infoObject.setVersionTag(entry.getVersion());
				// Groups are copied only here, not in getAllScenarios or getScenarioInfo.
				infoObject.setGroups(entry.getGroups());
				scenarioInfos.add(infoObject);
			}

			// Committed only after every id has been copied; a failure on any id rolls back and
			// rethrows, so no partial list is returned.
			contextHandler.commit();
		} catch (EpiBaseException e) {
			contextHandler.rollback();
			throw e;
		} finally {
			contextHandler.close();
		}
		return scenarioInfos;
	}

	/**
	 * Same result as getScenarios, including null when nothing is assigned.
	 */
	public List<MonitorScenarioInfo> getScenariosForNode(String userid) throws EpiBaseException {
		return getScenarios(userid);
	}

	/**
	 * Ermittelt die Information für ein bestimmtes Szenario
	 * @param processScenario Kennung des Szenarios
	 * @return Erzeugte Szenario-Info
	 */
	@Override
	public MonitorScenarioInfo getScenarioInfo(ScenarioIdentifier processScenario) throws EpiBaseException {
		RuntimeContextHandle contextHandler = null;
		try {
			contextHandler = RuntimeContext.createContext(true);
			PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
					PersistenceService.class);

			// Looked up by the scenario part of the identifier only.
			ScenarioInfo entry = persistenceService.getScenarioInfo(processScenario.getScenario());

			MonitorScenarioInfo infoObject = new MonitorScenarioInfo();
			infoObject.setNodeId(BaseNodeData.getNodeId());
			infoObject.setScenarioID(BaseNodeData.createScenarioIdentifier(entry.getScenarioIdentifier()));
			infoObject.setName(entry.getName());
			infoObject.setDescription(entry.getDescription());
			infoObject.setVersionTag(entry.getVersion());
			contextHandler.commit();
			return infoObject;
		} catch (EpiBaseException e) {
			contextHandler.rollback();
			throw e;
		} finally {
			contextHandler.close();
		}
	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void releaseService() {
	}

	/**
	 * No configuration is read; any element passed in is ignored.
	 */
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
	}

	/**
	 * Same result as getAllScenarios.
	 */
	public List<MonitorScenarioInfo> getAllScenariosForNode() throws EpiBaseException {
		return getAllScenarios();
	}

}
