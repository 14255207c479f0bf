/*
 * Abstract base for a managed service that applies its lifecycle callbacks to the persisted
 * elements of each class in statefulRecord. Each lifecycle method passes an anonymous action to
 * one of two traversal helpers. For each record class, in array order, a helper gets that class's
 * provider from the PersistenceService in ServiceRegistry and runs the action on every element or
 * reference the provider returns. Install and startup load full elements; activate, deactivate,
 * uninstall, shutdown, deploy and undeploy work on references to deployed elements. Subclasses
 * override the empty on... hooks. Redeploy instead walks the sets the persistence service holds
 * for redeploy, in three ordered passes.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.LocalizedStringRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class StatefulServiceImpl implements ManagedService {

	
	/**
	 * Element classes handled by this service, set by the constructor. It must be non-null before
	 * any lifecycle method runs, since every traversal reads its length. Its order fixes the order
	 * in which classes are processed.
	 */
	protected Class<? extends ScenarioElement>[] statefulRecord =null;
	
	public abstract String getName();
	
	/**
	 * Lists the deployed references of the given scenario, or of all scenarios when scenario is
	 * null, and calls the action on each, class by class. An exception from the action is not
	 * caught, so it stops the remaining references and classes.
	 */
	public void traverseReferences(String scenario, TraverseActionReference action) throws EpiBaseException{
		List<Reference> elementsToRemove =null;
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		PersistenceProvider persistenceProvider = null;
		for (int i = 0; i < statefulRecord.length; i++) {
			persistenceProvider  = persistenceService.getPersistenceProvider(statefulRecord[i]);
			elementsToRemove=null;
			if(scenario !=null){
				elementsToRemove =persistenceProvider.listDeployedScenarioElements(scenario);
			}else{
				elementsToRemove =persistenceProvider.listDeployedElements();
			}
			for (Reference<? extends ScenarioElement> scenarioElement : elementsToRemove) {
				action.executeAction(scenarioElement);
			}
		}
	}
	
	/**
	 * Loads full elements rather than references: those of the given scenario, or all of them when
	 * scenario is null. It throws ConfigurationException before touching any class if no
	 * PersistenceService is registered.
	 */
	public void traverseScenarioElements(String scenario, TraverseActionScenarioElement action) throws EpiBaseException{
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		if (persistenceService == null) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_found", new Object[] {"PersistenceService"}));
		}
		for (int i = 0; i < statefulRecord.length; i++) {
			PersistenceProvider<? extends ScenarioElement> persistenceProvider = persistenceService.getPersistenceProvider(statefulRecord[i]);
			List<? extends ScenarioElement> elementsToInstall = null;
			if (scenario == null) {
				elementsToInstall = persistenceProvider.loadElements();
			} else {
				elementsToInstall = persistenceProvider.loadScenarioElements(scenario);
			}

			for (ScenarioElement scenarioElement : elementsToInstall) {
				action.executeAction(scenarioElement);
			}
		}
	}
	
	/**
	 * Stores the given array as is; subclasses pass the element classes they manage.
	 */
	public StatefulServiceImpl(Class<? extends ScenarioElement>[] statefulRecord) {
		this.statefulRecord =statefulRecord;
	}
	
	/**
	 * Installs the elements of all scenarios.
	 * 
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	@Override
	public void install(final DeploymentManager deploymentManager) throws EpiBaseException {
		// A null scenario makes the traversal load every element, so onInstall runs for all
		// scenarios.
		traverseScenarioElements(null,new TraverseActionScenarioElement() {
			@Override
			public void executeAction(ScenarioElement scenarioElement) throws EpiBaseException {
				onInstall(scenarioElement, deploymentManager);
			}
		});
	}
	
	@Override
	public void startup(final DeploymentManager deploymentManager) throws EpiBaseException {
		traverseScenarioElements(null,new TraverseActionScenarioElement() {
			@Override
			public void executeAction(ScenarioElement scenarioElement) throws EpiBaseException {
				// The element is loaded in full but only its reference is handed to onStartup.
				onStartup(scenarioElement.getReference(), deploymentManager);
			}
		});
	}

	/**
	 * 
	 * Activates the elements of the given scenario
	 * 
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	@Override
	public void activateScenario(final String scenario,final DeploymentManager deploymentManager) throws EpiBaseException {
		// Only references deployed for this scenario are visited.
		traverseReferences(scenario,new TraverseActionReference() {
			@Override
			public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException {
				onActivate(scenarioElement, deploymentManager);
			}
		});
	}
	
	@Override
	public void install(final String scenario,final DeploymentManager deploymentManager) throws EpiBaseException {
		traverseScenarioElements(scenario, new TraverseActionScenarioElement() {
			@Override
			public void executeAction(ScenarioElement scenarioElement) throws EpiBaseException {
				onInstall(scenarioElement, deploymentManager);
			}
		});
	}
	
	@Override
	public void unInstall(String scenario,final DeploymentManager deploymentManager) throws EpiBaseException {
		traverseReferences(scenario,new TraverseActionReference() {
			@Override
			public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException {
				onUnInstall(scenarioElement, deploymentManager);
			}
		});
	}
	
	@Override
	public void deActivateScenario(String scenario,final DeploymentManager deploymentManager) throws EpiBaseException {
		traverseReferences(scenario,new TraverseActionReference() {
			@Override
			public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException {
				onDeActivate(scenarioElement, deploymentManager);
			}
		});
	}
	
	@Override
	public void shutdown(final DeploymentManager deploymentManager) throws EpiBaseException {
		// Covers every deployed reference in all scenarios.
		traverseReferences(null,new TraverseActionReference() {
			@Override
			public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException {
				// For each reference, onShutdown and then onUnInstall run before the next
				// reference is visited, so a subclass sees both calls for one element back to
				// back.
				onShutdown(scenarioElement, deploymentManager);
				onUnInstall(scenarioElement, deploymentManager);
			}
		});
	}
	
	/**
	 * Container-level hooks do nothing by default.
	 */
	@Override
	public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {		
	}
	
	@Override
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {		
	}
	
	
	/**
	 * Default hooks are empty, so a subclass only overrides the steps it needs.
	 */
	public void onDeActivate(Reference<? extends ScenarioElement> elementToActivate,final DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onActivate(Reference<? extends ScenarioElement> elementToActivate, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onDeployScenarioElement(final Reference<? extends ScenarioElement> name,
			final DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onUnDeployScenarioElement(final Reference<? extends ScenarioElement> name,
			final DeploymentManager deploymentManager) throws EpiBaseException {
	}
	
	public void onReDeployScenarioElement(final ScenarioElement newElement,
			final DeploymentManager deploymentManager, ScenarioElement previousElement) throws EpiBaseException {
	}

	public void onStartup(final Reference<? extends ScenarioElement> name, final DeploymentManager deploymentManager) throws EpiBaseException {
	}

	public void onShutdown(final Reference<? extends ScenarioElement> name, final DeploymentManager deploymentManager) throws EpiBaseException {
	}
	
	public void onInstall(ScenarioElement element, DeploymentManager deploymentManager) throws EpiBaseException {
	}
	
	public void onUnInstall(Reference<? extends ScenarioElement> name, DeploymentManager deploymentManager) throws EpiBaseException {
	}
	
	@Override
	public void onExtendedCommand(String reference, Map<String, Object> details, DeploymentManager deploymentManager)	throws EpiBaseException {
	}
	
	@Override
	public void onDeploy(ProcessScenario scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
		// Uses the scenario's unique ID so that only that scenario's deployed references reach
		// onDeployScenarioElement.
		traverseReferences(scenario.getUnqiueID(),new TraverseActionReference() {
			@Override
			public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException {
				onDeployScenarioElement(scenarioElement,deploymentManager);
			}
		});
	}

	@Override
	public void onUnDeploy(String scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
		traverseReferences(scenario,new TraverseActionReference() {
			@Override
			public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException {
				onUnDeployScenarioElement(scenarioElement,deploymentManager);
			}
		});
	}
	
	/**
	 * The scenario argument is not read; the work comes from the persistence service's redeploy
	 * sets. Each pass runs over all record classes before the next pass starts, so every create
	 * finishes before any update, and every update before any drop.
	 */
	@Override
	public void onReDeploy(ProcessScenario scenario, final DeploymentManager deploymentManager)	throws EpiBaseException {
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		
		for(Class<? extends ScenarioElement> t: statefulRecord){
			Set<? extends Reference> elements =  persistenceService.getElementsInRedeploy(t,0);
			// A null set means nothing to do for that class in this pass.
			if(elements != null){
				for(Reference objRef: elements){// step 1 - create
					onDeployScenarioElement(objRef, deploymentManager);
				}
			}
		}
		
		for(Class<? extends ScenarioElement> t: statefulRecord){
			Set<? extends Reference> elements =  persistenceService.getElementsInRedeploy(t,2);
			PersistenceProvider provider = persistenceService.getPersistenceProvider(t);
			if(elements != null){
				for(Reference objRef: elements){ // step 2 - update
					// Loads the current element and the last previous one for the same reference,
					// and passes the new one first and the previous one last.
					onReDeployScenarioElement(provider.loadElementByID(objRef), deploymentManager,provider.loadLastElementByID(objRef));
				}
			}
		}
		
		//step 3 drop old elements
		for(Class<? extends ScenarioElement> t: statefulRecord){
			Set<? extends Reference> elements =  persistenceService.getElementsInRedeploy(t,1);
			if(elements != null){
				for(Reference objRef: elements){
					onUnDeployScenarioElement(objRef, deploymentManager);
				}
			}
		}
	}
	
	/**
	 * Callbacks used by the traversal helpers: one takes a reference, the other a fully loaded
	 * element. Neither catches exceptions.
	 */
	private interface TraverseActionReference {
		public void executeAction(Reference<? extends ScenarioElement> scenarioElement) throws EpiBaseException;
	}
	
	private interface TraverseActionScenarioElement {
		public void executeAction(ScenarioElement scenarioElement) throws EpiBaseException ;
	}

}
