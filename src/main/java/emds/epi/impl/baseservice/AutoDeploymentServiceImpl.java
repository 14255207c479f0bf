/*
 * Polls configured directories for regular files ending in .psc and deploys each one through the
 * DeploymentService obtained from the ServiceRegistry. loadConfiguration reads the polling period
 * and the directories. startup starts an AutoDeploymentThread that calls checkAllDirectories once
 * per period, and shutdown stops that thread. For each file, deployScenarioFile opens the archive
 * to read its id and name. It then deploys and activates an unknown scenario, or redeploys a known
 * one and keeps its activation state. Each deployment step acquires a token, turns reported ERROR
 * infos into exceptions, records a system event and frees the token.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.AutoDeploymentService;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.modell.ZipContainer;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoDeploymentServiceImpl extends ManagedServiceBase implements
		AutoDeploymentService {

	// Parameters
	static final String DEPLOYMENT_DIR = "directory";

	/**
	 * Child element names read by loadConfiguration; the period element is given in seconds.
	 */
	static final String POLLING_PERIOD = "period";

	public static Logger logger = Logger.getLogger("emds.epi");

	// internalData
	private List<File> deploymentDirectories = new ArrayList<File>();

	/**
	 * Scanned on the next poll only: checkAllDirectories clears this list after the scan, while
	 * deploymentDirectories are scanned on every poll.
	 */
	private List<File> oneTimeDirectories = new ArrayList<File>();

	private AutoDeploymentThread autoDeployer;

	/**
	 * Milliseconds between scans; loadConfiguration overwrites it only when the configured value
	 * is valid.
	 */
	private long pollingPeriod = 60 * 1000; // defaults to 1m

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		// read period, valid values are seconds in the range of 15 - 600, if wrong
		// a message will be logged
		String pollingPeriod = configurationElement.getChildContent(POLLING_PERIOD);
		if (pollingPeriod != null) {
			// A non-numeric value makes parseInt throw, and loadConfiguration ends with that
			// exception.
			long value = Integer.parseInt(pollingPeriod);
			if (value >= (15) && value <= (600)) {
				// Converted to milliseconds, so a configured 30 becomes 30000, and 10 or 700 keep
				// the current value.
				this.pollingPeriod = value * 1000;
			} else {
				logger.log(Level.INFO,
						"Ignoring the given pollingn period. Using default of 60 seconds");
			}
		}

		for (ConfigurationElement element : configurationElement
				.getChildElements(DEPLOYMENT_DIR)) {
			String content = element.getContent();
			// Blank or empty directory entries are skipped instead of becoming a File for the
			// working directory.
			if (content == null || content.trim().length() == 0) {
				continue;
			}
			deploymentDirectories.add(new File(content));
		}
	}

	public long getPollingPeriod() {
		return pollingPeriod;
	}

	@Override
	public void startup(DeploymentManager deploymentManager)
			throws EpiBaseException {
		// A new thread is created on each startup; shutdown uses this reference, so it expects
		// startup to have run first.
		autoDeployer = new AutoDeploymentThread(this);
		autoDeployer.start();
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager)
			throws EpiBaseException {
		// Waits up to ten seconds for the thread to finish before dropping the reference.
		autoDeployer.shutdown();
		autoDeployer = null;
	}

	private boolean isScenarioFile(File file) {
		// Only regular files qualify, so a directory named with .psc is ignored.
		if( file.isFile() && file.getName().endsWith(".psc")) {
			return true;
		}
		return false;
	}

	private ProcessScenario openProcessScenario(File file)
			throws TechnicalException {
		// Builds a scenario from the file's zip container only to read its unique id and name. Any
		// failure becomes a TechnicalException without the cause, and the stream is closed in
		// every case.
		StreamBasedFileSystemScenario streamScenario = new StreamBasedFileSystemScenario(
				"");
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(file);
			ZipContainer zipContainer = new ZipContainer();
			zipContainer.initialize(fIn);
			streamScenario.initFromContainer(zipContainer);
			return streamScenario;
		} catch (Exception ex) {
			throw new TechnicalException("Failed to open process scenario",
					false);
		} finally {
			ResourceHelper.close(fIn);
		}
	}

	/**
	 * Writes all infos for the token to the log at FINE in one string, then throws on the first
	 * info whose category is ERROR. Reported errors are handled like thrown ones, and a null list
	 * counts as success.
	 */
	private void checkLastErrorAndLog(DeploymentToken deploymentToken)
			throws EpiBaseException {
		DeploymentService deploymentService = (DeploymentService) ServiceRegistry
				.getServiceInstance("DeploymentService", DeploymentService.class);
		List<DeploymentInfo> deploymentInfos = deploymentService
				.getDeploymentInfo(deploymentToken);
		if (deploymentInfos == null) {
			return;
		}
		StringBuffer text = new StringBuffer();
		for (DeploymentInfo info : deploymentInfos) {
			text.append(info.getCategory() + ": " + info.getOriginator() + ": "
					+ info.getDescription());
		}
		logger.log(Level.FINE, text.toString());

		for (DeploymentInfo info : deploymentInfos) {
			if (info.getCategory() == DeploymentInfo.ERROR) {

				throw new TechnicalException("Operation failed"
						+ info.getDescription(), false);
			}
		}
	}

	/**
	 * Records a server lifecycle event under a fixed context name, attaching the exception only
	 * when one is given.
	 */
	private void logToSystemEvent(EventType type, String message, Exception ex) {
		ScenarioContext context = new ScenarioContext();
		context.setName("Auto deployment service");
		context.setDescription("");
		EventHelper.logException(type, EventSource.SERVER_LIFECYCLE,
				EventAction.UNDEFINED, message, context,
				ex != null ? EventHelper.createFromThrowable(
						"automatic deployment", ex) : null);
	}

	/**
	 * Uses its own token, freed on every path; a failure is logged, recorded as an ERROR event and
	 * rethrown, so deployScenarioFile skips its remaining steps.
	 */
	private void activateScenario(ScenarioIdentifier scenarioIdentifier,
			String scenarioName) throws EpiBaseException {
		DeploymentService deploymentService = (DeploymentService) ServiceRegistry
				.getServiceInstance("DeploymentService", DeploymentService.class);
		DeploymentToken token = deploymentService.aquireDeploymentToken();
		try {
			deploymentService.activateScenario(scenarioIdentifier, token);
			checkLastErrorAndLog(token);
			logToSystemEvent(EventType.INFO, LocalizedStringRepository.get(
					"autodeploy.activated.info", new Object[] { scenarioName }),
					null);
		} catch (EpiBaseException exc) {
			logger.log(Level.SEVERE, "Failed to auto deploy scenario", exc);
			logToSystemEvent(EventType.ERROR, LocalizedStringRepository.get(
					"autodeploy.activated.error", new Object[] { scenarioName }),
					exc);
			throw exc;
		} finally {
			deploymentService.freeDeploymentToken(token);
		}
	}

	/**
	 * Mirrors activateScenario with its own token and rethrows failures to the caller.
	 */
	private void deActivateScenario(ScenarioIdentifier scenarioIdentifier,
			String scenarioName) throws EpiBaseException {
		DeploymentService deploymentService = (DeploymentService) ServiceRegistry
				.getServiceInstance("DeploymentService", DeploymentService.class);
		DeploymentToken token = deploymentService.aquireDeploymentToken();
		try {
			deploymentService.deActivateScenario(scenarioIdentifier, token);
			checkLastErrorAndLog(token);
			logToSystemEvent(EventType.INFO, LocalizedStringRepository.get(
					"autodeploy.deactivated.info",
					new Object[] { scenarioName }), null);
		} catch (EpiBaseException exc) {
			logger.log(Level.SEVERE, "Failed to deActivate scenario", exc);
			logToSystemEvent(EventType.ERROR, LocalizedStringRepository.get(
					"autodeploy.deactivated.error",
					new Object[] { scenarioName }), null);
			throw exc;
		} finally {
			deploymentService.freeDeploymentToken(token);
		}
	}

	/**
	 * Reads the file twice: once through openProcessScenario for the name used in events, and
	 * again as the stream handed to the deployment service. The flag picks first deployment or
	 * redeployment. Failures other than EpiBaseException are wrapped in a TechnicalException that
	 * keeps the cause.
	 */
	private void deployOrReDeployScenario(boolean isDeployOperation, File file)
			throws EpiBaseException {
		DeploymentService deploymentService = (DeploymentService) ServiceRegistry
				.getServiceInstance("DeploymentService", DeploymentService.class);
		ProcessScenario processScenario = null;
		DeploymentToken token = null;
		FileInputStream fIn = null;
		logger.log(Level.FINE, "Starting deployment of " + file.getAbsolutePath());
		try {
			processScenario = openProcessScenario(file);
			fIn = new FileInputStream(file);
			token = deploymentService.aquireDeploymentToken();
			if (isDeployOperation) {
				deploymentService.deployScenarioCallback(token, fIn,
						"Auto deployment by orchestra " + new Date(), null);
			} else {
				deploymentService.reDeployScenarioCallback(token, fIn,
						"Auto deployment by orchestra " + new Date());
			}
			checkLastErrorAndLog(token);
			logToSystemEvent(EventType.INFO, LocalizedStringRepository.get(
					"autodeploy.deploy.info",
					new Object[] { processScenario.getName() }), null);

		} catch (Exception exc) {
			logger.log(Level.SEVERE, "Failed to auto deploy scenario", exc);
			logToSystemEvent(EventType.ERROR, LocalizedStringRepository.get(
					"autodeploy.deploy.error",
					new Object[] { processScenario.getName() }), exc);
			if( exc instanceof EpiBaseException ) {
				throw (EpiBaseException)exc;
			}
			throw new TechnicalException("Faield to deploy scenario", exc, false);
		} finally {
			ResourceHelper.close(fIn);
			deploymentService.freeDeploymentToken(token);
		}
	}

	/**
	 * The return value is always true; failure is signalled only by an exception from one of the
	 * steps.
	 */
	private boolean deployScenarioFile(File file) throws EpiBaseException {

		DeploymentService deploymentService = (DeploymentService) ServiceRegistry
				.getServiceInstance("DeploymentService", DeploymentService.class);
		ProcessScenario processScenario = null;
		processScenario = openProcessScenario(file);
		ScenarioInfoData scenarioInfo = deploymentService
				.getScenarioInfo(new ScenarioIdentifier(processScenario
						.getUnqiueID()));
		// an unknown scenario is deployed, a known one is re-deployed while
		// keeping its activation state
		logger.log(Level.FINE, "Starting deployment of " + file.getAbsolutePath());
		// Example: an unknown scenario is deployed and then activated; an active one is
		// deactivated, redeployed and reactivated; an inactive one is only redeployed. If a step
		// throws, the later steps do not run, so an active scenario whose redeploy fails stays
		// deactivated.
		if (scenarioInfo == null) {
			deployOrReDeployScenario(true, file);
			activateScenario(new ScenarioIdentifier(processScenario.getUnqiueID()),
					processScenario.getName());
		} else {
			if (scenarioInfo.isActive()) {
				deActivateScenario(new ScenarioIdentifier(processScenario
						.getUnqiueID()), processScenario.getName());
			}
			deployOrReDeployScenario(false, file);
			// Uses the state read before deactivation, so reactivation restores the original state
			// rather than the one after deActivateScenario.
			if (scenarioInfo.isActive()) {
				activateScenario(new ScenarioIdentifier(processScenario
						.getUnqiueID()), processScenario.getName());
			}
		}
		return true;
	}

	private void observeDirectory(final File directory){
		logger.log(Level.FINE, "Checking directory " + directory.getAbsolutePath());
		if (!directory.exists()) {
			return;
		}
		if (!directory.isDirectory()) {
			return;
		}
		// The filter leaves only .psc regular files, so the list contains nothing already renamed
		// to a name ending in .ok or .err.
		File[] entries = directory.listFiles(new FileFilter() {
			public boolean accept(File entry) {
				return isScenarioFile(entry);
			}
		});
		// listFiles returns null when the directory cannot be read, and the scan skips it.
		if (entries == null) {
			return;
		}

		for (File entry : entries) {
			if (isScenarioFile(entry)) {
				try {
					deployScenarioFile(entry);
					// A processed file is renamed to a unique name built from its name plus .ok,
					// so it does not match the filter on later polls.
					String targetFile = AutoDeploymentFileUtils
							.makeUniqueFilename(directory, entry.getName() + ".ok");
					entry.renameTo(new File(directory, targetFile));
				} catch (EpiBaseException exc) {
					String targetFile = AutoDeploymentFileUtils
							.makeUniqueFilename(directory, entry.getName()
									+ ".err");
					entry.renameTo(new File(directory, targetFile));
				}
			}
		}
	}

	/**
	 * Called from the polling thread; one-time directories are scanned after the periodic ones.
	 */
	public void checkAllDirectories() {
		for (File directory : deploymentDirectories) {
			observeDirectory(directory);
		}
		for (File directory : oneTimeDirectories) {
			observeDirectory(directory);
		}

		// Clearing after the scan makes each one-time registration apply to a single poll.
		oneTimeDirectories.clear();
	}

	@Override
	public void releaseService() {

	}

	@Override
	public void registerDirectory(File directoryToScan,
			boolean periodically ) {
		// Builds a new list with the new directory first and replaces the field with it. A loop
		// already iterating the old list is unaffected, and on the next poll the new directory is
		// scanned before the earlier ones.
		List<File> result = new ArrayList<File>();
		if( periodically ) {
			result.add(directoryToScan);
			result.addAll( deploymentDirectories );
			deploymentDirectories = result;
		} else {
			result.add(directoryToScan);
			result.addAll( oneTimeDirectories );
			oneTimeDirectories = result;

		}
	}
}
