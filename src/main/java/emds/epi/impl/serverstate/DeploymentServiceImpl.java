/*
 * Runs scenario deployment, redeployment, undeployment, activation, deactivation, suspension and
 * resumption on one server node, along with scenario listings and group maintenance. The lifecycle
 * operations look up a DeploymentManager by token, check the caller's permission and that the
 * server state is 1, and most of them wait until the scenario life cycle manager reports the
 * scenario free. They then take one instance-wide operation lock, so only one locked operation
 * runs at a time. Inside a persistent runtime context they drive the ServerStateManager through
 * named transitions such as DEPLOY, INSTALL, ACTIVATE_PROCESS_SCENARIO and UNINSTALL, commit on
 * success, and on failure run compensating transitions and roll back. Progress and errors are
 * added to the DeploymentManager as entries that clients read back with getDeploymentInfo.
 * loadConfiguration must run first, because it creates the life cycle manager that the waits and
 * the redeploy scheduling use.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;
import emds.epi.decl.server.deployment.data.ScenarioHistoryData;
import emds.epi.decl.server.deployment.data.ScenarioImageData;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.state.ScenarioLifecycleState;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.modell.MasterFormatVersion;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.documentation.DocumentationHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deployment service on a server node. It utilizes the state manager and the scenario life cycle
 * manager to deploy, re-deploy, un-deploy, activate, deactivate, suspend and resume scenarios.
 * 
 */
public class DeploymentServiceImpl implements DeploymentService {

  /**
   * Key under which setCurrentOperation stores the running operation's tag in the runtime context;
   * getCurrentOperation looks it up under the same key.
   */
  private static final String THREAD_OPERATION = "DeploymentServiceImpl.OPERATION";

  private static Logger logger = Logger.getLogger("emds.runtime");

  /**
   * The SQL text is fetched from the statement repository by key once, at class load.
   * getScenarioInfo binds the scenario id as its only parameter and reads ten columns by position.
   */
  public final static String SQL_SELECT_SCENARIO = SQLStatementRepository.get("emds.epi.impl.serverstate.deploymentserviceimpl.SQL_SELECT_SCENARIO");
  /**
   * Must contain the #VALUE# marker. getDeployedScenarios replaces it with one ? placeholder per
   * scenario id, and it reads the same ten columns as SQL_SELECT_SCENARIO.
   */
  public final static String SQL_SELECT_SCENARIO_FOR_USER = SQLStatementRepository.get("emds.epi.impl.serverstate.deploymentserviceimpl.SQL_SELECT_SCENARIO_FOR_USER");

  /**
   * Static, so every instance shares it. inferModeForScenarioLifeCycleManager compares a
   * scenario's running plus paused plus warning process count against this value to pick the life
   * cycle manager mode.
   */
  private static long thresholdAsynchronousDeployment = 2000;

  /**
   * Overrides the threshold for all instances. The int argument widens into the long field, and
   * the next redeployment uses the new value.
   */
  public static void injectThresholdForAsynchronousDeployment(int thresholdAsynchronousDeployment) {
    DeploymentServiceImpl.thresholdAsynchronousDeployment = thresholdAsynchronousDeployment;
  }

  /**
   * Incremented inside the synchronized aquireDeploymentToken, so two tokens created in the same
   * nanosecond still get different strings.
   */
  private int deploymentCounter = 0;
  // maps the token data to its deployment manager; access is synchronized on
  // the map
  private java.util.Map<String, DeploymentManager> infoMap = new java.util.HashMap<String, DeploymentManager>();

  /**
   * Helper for marker of an ongoing operation regarding deployment and activation during the
   * scenario life cycle.
   */
  private String currentOperation = OPERATION_NONE;

  /**
   * Scenario life cycle manager, created and started in loadConfiguration.
   */
  private DelayedScenarioLifeCycleManager lifeCycleManager;

  /**
   * A try-lock, not a wait: it returns false at once if any operation is marked, and true after
   * marking this one. A caller that gets true must call unlockOperationState in a finally block,
   * or every later locked operation is refused. The lock is not reentrant, so code holding it
   * cannot call another locked operation.
   */
  private boolean lockOperationState(String operation) throws EpiBaseException {
    synchronized (this) {
      if (currentOperation != OPERATION_NONE) {
        return false;
      }
      currentOperation = operation;
      return true;
    }
  }

  /**
   * Clears the marker no matter which operation set it. Call it only from the finally block of a
   * caller whose lockOperationState returned true.
   */
  private void unlockOperationState() {
    synchronized (this) {
      currentOperation = OPERATION_NONE;
    }
  }

  /**
   * Ensures that the volatile timer tasks are executed locally on this node.
   * 
   * @throws EpiBaseException
   */
  private void ensureTimerLocal() throws EpiBaseException {
    // Deploy, redeploy, undeploy, activate and deactivate call this inside their locked section,
    // before their transitions run.
    TimerFactory timerFactory = (TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
    timerFactory.executeVolatileLocal();
  }

  private void setCurrentOperation(String tag) {
    // Puts the tag in the runtime context for the current call. The instance-wide lock is kept
    // separately in currentOperation.
    RuntimeContext context = RuntimeContext.obtainContext();
    context.addContextObject(THREAD_OPERATION, tag);
  }

  /**
   * Deploys a new scenario image and leaves it deployed but inactive. The scenario passes through
   * DEPLOY, INSTALL and UNINSTALL and its activation flag is reset, so activateScenario has to be
   * called separately. Most failures become entries on the token's DeploymentManager instead of
   * exceptions; an unknown token throws from getDeploymantManager.
   */
  @Override
  public void deployScenarioCallback(DeploymentToken token, InputStream serializedScenario,
      String comment, List<ScenarioGroupData> groups) throws EpiBaseException {

    // check if the user has the deploy permission
    SecurityContext.checkUserPermission("deploy");

    // Throws TechnicalException if the token was never acquired or has already been freed.
    DeploymentManager deploymentManager = getDeploymantManager(token);
    ServerStateManager stateManager = (ServerStateManager) ServiceRegistry
        .getServiceInstance("ServerStateManager", ServerStateManager.class);
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);

    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    HashMap<String, Object> props = new HashMap<String, Object>();
    RuntimeContextHandle contextHandler = null;

    ProcessScenario processScenario = null;
    byte[] original = null;

    // Any server state other than 1 is refused with the runtime-not-running error entry, before
    // the stream is read.
    if (serverState.getServerState(null) != 1) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Deployment failed. Only possible when runtime is running");
      return;
    }

    try {
      // The stream is read fully into memory once. The bytes are then version-checked, parsed into
      // a ProcessScenario and later passed on as SCENARIO.IMAGE. Each use gets its own
      // ByteArrayInputStream, because a consumed stream cannot be rewound.
      original = emds.util.StreamHelper.readContent(serializedScenario);

      // The version check runs before parsing. An exception from either step ends the call with an
      // error entry, before any lock is taken.
      DeploymentHelper
          .checkScenarioVersion(new ByteArrayInputStream(original), MasterFormatVersion.getRequiredScenarioFormat());

      processScenario = DeploymentHelper.createFromZipFile(new ByteArrayInputStream(original));

    } catch (Exception e) {
      logger.log(Level.SEVERE, "DeploymentServiceImpl: deployScenarioCallBack", e);
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Deployment failed due to " + e.getMessage());
      return;
    }

    // Waits up to about 42 seconds for the life cycle manager to report no pending work for this
    // scenario. On timeout the error entry has already been written, so this only returns.
    if (!isDeploymentPossible(processScenario.getUnqiueID(), deploymentManager)) {
      return;
    }

    // Taken after the wait, so the long poll runs without holding the instance-wide lock. Once
    // this succeeds, the try/finally below releases the lock.
    if (!lockOperationState("OPERATION_DEPLOY")) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
          "Deployment currently not allowed. Another operation is currently in progress.");
      return;
    }

    // Trimming first can bring the text under 255 characters, hence Math.min. For example, 300
    // characters with 60 trailing blanks trim to 240 and are kept whole, while 300 non-blank
    // characters are cut to 255. The warning entry is added in both cases.
    if (comment != null && comment.length() > 255) {
      comment = comment.trim();
      comment = comment.substring(0, Math.min(comment.length(), 255));
      deploymentManager.addEntry(DeploymentInfo.WARN, "DeploymentService", "Comment truncated to 255 characters.");
    }
    // The comment and the groups reach the state transitions as DeploymentManager parameters, not
    // through props.
    deploymentManager.addParameter("DEPLOY.COMMENT", comment);
    deploymentManager.addParameter("DEPLOY.GROUPS", groups);

    try {
      // The persistence writes of the transitions below belong to this context and become durable
      // only at the commit after the last transition.
      contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

      setCurrentOperation("OPERATION_DEPLOY");

      // The raw image bytes go to the transitions as a parameter, while the parsed ProcessScenario
      // goes into props.
      deploymentManager.addParameter("SCENARIO.IMAGE", original);

      // Checked inside the try, so this return still closes the context and releases the lock in
      // finally.
      if (persistenceService.isDeployed(processScenario.getUnqiueID())) {
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
            "Deployment failed. The given scenario is already deployed");
        return;
      }

      ensureTimerLocal();

      // deploy the scenario
      props.put("ProcessScenario", processScenario);
      props.put("ProcessScenarioName", processScenario.getUnqiueID());

      // DEPLOY, INSTALL and UNINSTALL run in this order. The final UNINSTALL leaves the scenario
      // deployed without a runtime, which matches the activation flag being set to false
      // afterwards.
      stateManager.process("DEPLOY", props, deploymentManager);

      // install the scenario runtime

      stateManager.process("INSTALL", props, deploymentManager);

      // the scenario starts the work only when it is activated

      stateManager.process("UNINSTALL", props, deploymentManager);

      // reset the activation flag
      persistenceService.setScenarioState(processScenario.getUnqiueID(), false);

      // make sure the monitor data are stored in database
      contextHandler.commit();

      deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Deployment finished without errors");

    } catch (Throwable e) {

      // Compensates in reverse order with the same props, UNINSTALL then UNDEPLOY, and then rolls
      // back the context so the failed transitions' writes are discarded. If the compensation
      // itself fails, that is only added as an entry, so the original error entry stays first.
      logger.log(Level.SEVERE, "DeploymentServiceImpl: deployScenarioCallBack", e);
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Deployment failed due to :  " + e.getMessage());

      // try, not to interfere with original exception
      try {
        stateManager.process("UNINSTALL", props, deploymentManager);

        stateManager.process("UNDEPLOY", props, deploymentManager);

      } catch (Throwable ex) {
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
            "Rollback operation failed due to :  " + ex.getMessage());
      }
      deploymentManager.deploymentFinished();

      contextHandler.rollback();

    } finally {

      // Closing the context and releasing the lock happen on every way out of the try, including
      // the early already-deployed return.
      contextHandler.close();
      unlockOperationState();
    }

    deploymentManager.deploymentFinished();
  }

  /**
   * Decodes the suspend bit mask into four flags, where a set bit gives state 0 and a clear bit
   * gives 1: bit 1 inbound channel, bit 2 signal, bit 4 timer, bit 8 persistent subscription. For
   * mode 5 (1+4), channel and timer become 0, while signal and persistent subscription stay 1.
   */
  private void updateSuspensionState(int mode, ScenarioInfoData result) {

    result.setSignalState((mode & 2) != 0 ? 0 : 1);
    result.setTimerState((mode & 4) != 0 ? 0 : 1);
    result.setInboundChannelState((mode & 1) != 0 ? 0 : 1);
    result.setPersistentSubcription((mode & 8) != 0 ? 0 : 1);

  }

  /**
   * Builds one ScenarioInfoData per scenario held in PersistenceService. Each entry gets the node
   * id, the user's display name from the security service map, the decoded suspension flags and
   * the live runtime info. A user id that is missing from the name map leaves the user name null.
   */
  @Override
  public java.util.List<ScenarioInfoData> getAllDeployedScenarios() throws EpiBaseException {

    // check if the user has permission
    SecurityContext.checkUserPermission("list");

    // The context is closed without a commit or rollback; nothing in this method writes.
    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);

    try {
      java.util.List<ScenarioInfoData> infoList;
      final PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      infoList = new java.util.ArrayList<ScenarioInfoData>();
      ScenarioInfoData infoData;

      SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
      // Fetched once before the loop, so each row's user name is a map lookup instead of a service
      // call.
      Map<String, String> userNames = securityService.getUserNameMap();

      for (ScenarioInfo entry : persistenceService.getScenarios()) {
        infoData = new ScenarioInfoData();
        infoData.setNodeId(BaseNodeData.getNodeId());
        infoData.setScenarioID(BaseNodeData.createScenarioIdentifier(entry.getScenarioIdentifier()));
        infoData.setName(entry.getName());
        infoData.setDescription(entry.getDescription());
        infoData.setDeployedAt(entry.getDeployedAt());
        infoData.setModifiedAt(entry.getModifiedAt());
        infoData.setUserID(entry.getUserID());
        infoData.setUserName(userNames.get(entry.getUserID()));
        infoData.setActive(entry.isActive());
        infoData.setVersionTag(entry.getVersion());
        infoData.setComment(entry.getComment());
        infoData.setGroups(entry.getGroups());

        updateSuspensionState(entry.getSuspendMode(), infoData);

        // The pending-operation check uses the raw identifier from the persistence record.
        attachRuntimeInfoToScenarioState(entry.getScenarioIdentifier(), infoData);

        infoList.add(infoData);
      }

      return infoList;

    } finally {
      contextHandler.close();
    }
  }

  /**
   * Lists the stored versions of one scenario, looked up by the scenario part of the identifier.
   * Unlike the current-scenario listings, these entries carry no modification date, activation
   * state, user name, groups or runtime status.
   */
  @Override
  public java.util.List<ScenarioHistoryData> getScenarioHistory(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException {

    // check if the user has permission
    SecurityContext.checkUserPermission("list");

    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);

    try {
      java.util.List<ScenarioHistoryData> infoList;
      final PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      infoList = new java.util.ArrayList<ScenarioHistoryData>();
      ScenarioHistoryData infoData;

      for (ScenarioInfo entry : persistenceService.getScenarioHistory(scenarioIdentifier.getScenario())) {
        infoData = new ScenarioHistoryData();
        infoData.setNodeId(BaseNodeData.getNodeId());
        infoData.setScenarioID(BaseNodeData.createScenarioIdentifier(entry.getScenarioIdentifier()));
        infoData.setName(entry.getName());
        infoData.setDescription(entry.getDescription());
        infoData.setDeployedAt(entry.getDeployedAt());
        infoData.setUserID(entry.getUserID());
        infoData.setVersionTag(entry.getVersion());
        infoData.setComment(entry.getComment());

        infoList.add(infoData);
      }

      return infoList;

    } finally {
      contextHandler.close();
    }
  }

  @Override
  public List<ScenarioGroupData> getScenarioGroups() throws EpiBaseException {
    // Returns the group list from persistence as is, inside a short-lived monitor context.
    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);

    try {
      final PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      return persistenceService.getGroups();
    } finally {
      contextHandler.close();
    }
  }

  /**
   * Reads the scenario header with a direct JDBC query on the connection the context holds under
   * DATABASECONTEXT. Columns are read by position: 1 id, 2 name, 3 description, 4 deployed-at, 5
   * user id, 6 modified-at, 7 active, 8 version tag, 9 comment, 10 suspend mode. Returns null when
   * no row matches; if several rows match, the last one is returned.
   */
  @Override
  public ScenarioInfoData getScenarioInfo(ScenarioIdentifier scenarioID) throws EpiBaseException {

    PreparedStatement statement = null;
    Connection connection = null;
    ResultSet resSet = null;
    ScenarioInfoData infoData = null;

    RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true, QualityOfService.UNDEFINED);
    try {

      // The connection comes from the runtime context and is not closed here; only the result set
      // and the statement are closed in finally.
      connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

      statement = connection.prepareStatement(SQL_SELECT_SCENARIO);
      statement.setString(1, scenarioID.getScenario());

      resSet = statement.executeQuery();

      while (resSet.next()) {

        infoData = new ScenarioInfoData();
        infoData.setNodeId(BaseNodeData.getNodeId());
        infoData.setScenarioID(BaseNodeData.createScenarioIdentifier(resSet.getString(1)));
        infoData.setName(resSet.getString(2));
        infoData.setDescription(resSet.getString(3));

        infoData.setDeployedAt(getSQLTimestamp(resSet, 4));
        infoData.setModifiedAt(getSQLTimestamp(resSet, 6));

        infoData.setUserID(resSet.getString(5));
        infoData.setActive(resSet.getBoolean(7));
        infoData.setVersionTag(resSet.getString(8));
        infoData.setComment(resSet.getString(9));

        updateSuspensionState(resSet.getInt(10), infoData);

        attachRuntimeInfoToScenarioState(resSet.getString(1), infoData);
      }

      contextHandle.commit();

    } catch (Exception e) {
      contextHandle.rollback();
      throw new TechnicalException(e, true);
    } finally {

      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      contextHandle.close();
    }

    return infoData;
  }

  /**
   * Holders of Scenario.SuperUser get the full list from getAllDeployedScenarios. Other users get
   * only the scenarios the security service assigns to them, read with one query. Returns null,
   * not an empty list, when the user has no assigned scenarios.
   */
  @Override
  public java.util.List<ScenarioInfoData> getDeployedScenarios(String userID) throws EpiBaseException {

    if (SecurityContext.hasUserPermission("Scenario.SuperUser")) {
      return getAllDeployedScenarios();
    }

    SecurityService service = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);

    java.util.List<String> scenarioIds = service.getScenarioIdsForUser(ReferenceFactory.createNamedReferenceUniqueName(userID, Credential.class));
    if ((scenarioIds == null) || (scenarioIds.size() == 0)) {
      return null;
    }

    PreparedStatement statement = null;
    Connection connection = null;
    ResultSet resSet = null;
    java.util.List<ScenarioInfoData> result = null;
    String sqlStatement = null;

    RuntimeContextHandle contextHandle = RuntimeContext.createContext("monitor", true, QualityOfService.UNDEFINED);
    try {

      connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);

      // one bind parameter per scenario id
      StringBuilder buf = new StringBuilder();
      // For three ids the loop builds "?,?,?," and deleteCharAt drops the trailing comma, leaving
      // "?,?,?" to replace #VALUE#. The list is known to be non-empty here, so there is always a
      // character to delete.
      for (int i = 0; i < scenarioIds.size(); i++) {
        buf.append("?");
        buf.append(",");
      }

      sqlStatement = SQL_SELECT_SCENARIO_FOR_USER.replace("#VALUE#", buf.deleteCharAt(buf.length() - 1).toString());

      statement = connection.prepareStatement(sqlStatement);

      // Bind parameters start at 1 and follow the list order, matching the placeholders built
      // above.
      int parameterIndex = 1;
      for (String id : scenarioIds) {
        statement.setString(parameterIndex++, id);
      }

      resSet = statement.executeQuery();

      result = new java.util.ArrayList<ScenarioInfoData>();

      SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
      Map<String, String> userNames = securityService.getUserNameMap();

      ScenarioInfoData infoData = null;

      while (resSet.next()) {

        infoData = new ScenarioInfoData();
        infoData.setNodeId(BaseNodeData.getNodeId());
        infoData.setScenarioID(BaseNodeData.createScenarioIdentifier(resSet.getString(1)));
        infoData.setName(resSet.getString(2));
        infoData.setDescription(resSet.getString(3));
        infoData.setDeployedAt(getSQLTimestamp(resSet, 4));
        infoData.setModifiedAt(getSQLTimestamp(resSet, 6));
        infoData.setUserID(resSet.getString(5));
        infoData.setUserName(userNames.get(resSet.getString(5)));
        infoData.setActive(resSet.getBoolean(7));
        infoData.setVersionTag(resSet.getString(8));
        infoData.setComment(resSet.getString(9));

        // Group membership is not part of the query result, so each row costs one more persistence
        // lookup by the scenario's unique ident.
        PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);

        infoData.setGroups(persistenceService.getScenarioGroups(infoData.getScenarioID().getUniqueIdent()));

        updateSuspensionState(resSet.getInt(10), infoData);

        attachRuntimeInfoToScenarioState(resSet.getString(1), infoData);

        result.add(infoData);
      }

      contextHandle.commit();

      return result;

    } catch (Exception e) {
      contextHandle.rollback();
      throw new TechnicalException(e, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
      contextHandle.close();
    }
  }

  /**
   * Converts a SQL timestamp to a plain java.util.Date at millisecond precision; SQL NULL gives
   * null.
   */
  private java.util.Date getSQLTimestamp(ResultSet resSet, int column) throws SQLException {

    Timestamp theDate = resSet.getTimestamp(column);
    if (theDate != null) {
      return new java.util.Date(theDate.getTime());
    }
    return null;
  }

  /**
   * Check if the activation state is set in persistence header record.
   * 
   * @param scenarioIdentifier
   * @return boolean
   * @throws EpiBaseException
   */
  private boolean isScenarioActive(String scenarioIdentifier) throws EpiBaseException {

    // Opens its own persistent context for the lookup, because reDeployScenarioCallback calls it
    // outside any context of its own. Only an EpiBaseException triggers a rollback before the
    // exception is rethrown.
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    RuntimeContextHandle contextHandler = null;

    contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

    try {

      return persistenceService.isActivated(scenarioIdentifier);

    } catch (EpiBaseException e) {

      contextHandler.rollback();
      throw e;

    } finally {
      contextHandler.close();
    }
  }

  /**
   * Replaces a deployed scenario with a new image in stages. It loads and checks the image,
   * deactivates the scenario if it was active, and runs intReDeployScenarioCallback. Then, if the
   * scenario was active, it queues an asynchronous activation job and waits up to about a minute
   * for the life cycle manager. Failures after loading become entries, and the finally block's
   * reactivation and wait run even when the redeployment failed.
   */
  @Override
  public void reDeployScenarioCallback(DeploymentToken token, InputStream serializedScenario, String comment) throws EpiBaseException {

    // check if the user has the redeploy permission
    SecurityContext.checkUserPermission("redeploy");

    ProcessScenario processScenario = null;
    boolean scenarioWasActive = false;
    DeploymentManager deploymentManager = getDeploymantManager(token);

    try {

      logger.log(Level.INFO, "reDeployScenarioCallback: Step 1");
      // As in deploy, the bytes are buffered once and re-read through separate streams.
      byte[] original = emds.util.StreamHelper.readContent(serializedScenario);

      DeploymentHelper.checkScenarioVersion(new ByteArrayInputStream(original),
          MasterFormatVersion.getRequiredScenarioFormat());

      processScenario = DeploymentHelper.createFromZipFile(new ByteArrayInputStream(original));

      deploymentManager.addParameter("SCENARIO.IMAGE", original);

    } catch (Exception e) {

      logger.log(Level.SEVERE, "reDeployScenarioCallback: failed to load scenario", e);

      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Redeployment failed due to :  " + e.getMessage());

      // Returning here means processScenario is never null in the finally block of the next try,
      // which reads its id.
      return;
    }

    try {

      logger.log(Level.INFO, "reDeployScenarioCallback: Step 2");

      // Recorded before deactivation, so the finally block knows whether to bring the scenario
      // back.
      scenarioWasActive = isScenarioActive(processScenario.getUnqiueID());

      // deActivateScenario takes and releases the operation lock itself before
      // intReDeployScenarioCallback takes it, so the two never hold it at once. If deactivation
      // throws, the catch below reports it and the redeploy step is skipped.
      if (scenarioWasActive) {

        logger.log(Level.INFO, "reDeployScenarioCallback: Step 3");

        // active scenario req.to be deactivated before re-deployment can start
        deActivateScenario(new ScenarioIdentifier(processScenario.getUnqiueID()), token);
      }

      if (comment.length() > 255) {
        comment = comment.trim().substring(0, 255);
        deploymentManager.addEntry(DeploymentInfo.WARN, "DeploymentService", "Comment truncated to 255 characters.");
      }

      logger.log(Level.INFO, "reDeployScenarioCallback: Step 4");

      // Its early exits (server not running, scenario busy, lock held, scenario not deployed)
      // write error entries and return without throwing.
      intReDeployScenarioCallback(deploymentManager, processScenario, comment);

      logger.log(Level.INFO, "reDeployScenarioCallback: Step 5");

    } catch (Exception e) {

      logger.log(Level.SEVERE, "reDeployScenarioCallback: Step 6", e);

      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Redeployment failed due to :  " + e.getMessage());

    } finally {

      logger.log(Level.INFO, "reDeployScenarioCallback: Step 7");

      final String scenarioIdentifier = processScenario.getUnqiueID();

      // Reactivation is not done inline. An activation job is registered with the life cycle
      // manager inside a context set up by executeWithoutException.
      if (scenarioWasActive) {

        RuntimeContext.executeWithoutException(new ContextExec() {
          @Override
          public void executeMethod() throws Exception {

            logger.log(Level.INFO, "reDeployScenarioCallback: Step 8");
            getScenarioLifeCycleManager().registerLifeCycleJob(new LifeCycleJobActivateScenario(scenarioIdentifier));
          }
        });
      }

      logger.log(Level.INFO, "reDeployScenarioCallback: Step 9");
      // format error message for succesfull finish that can depend on
      // asynochronous job scheduling
      finishReDePloyment(deploymentManager, scenarioIdentifier);
    }

    logger.log(Level.INFO, "reDeployScenarioCallback: Step 10");
    deploymentManager.deploymentFinished();
  }

  /**
   * Polls the life cycle manager up to 30 times, 2 seconds apart, so it blocks for at most about
   * 60 seconds and adds an INFO entry for each wait. A final check decides the outcome. If work is
   * still pending, two WARN entries say the redeployment continues in the background; otherwise a
   * "Redeployment finished." entry is added. Interrupts are swallowed and polling goes on.
   */
  private void finishReDePloyment(DeploymentManager dm, String scenarioIdentifier) {
    java.util.List<String> resultReasons = new ArrayList<String>();
    int counter = 30;
    while ((counter > 0) && !getScenarioLifeCycleManager().isDeploymentPossible(scenarioIdentifier, resultReasons)) {
      counter--;
      dm.addEntry(DeploymentInfo.INFO, "DeploymentService", "Waiting for finish of re-deployment operations");
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        // skip it
      }
    }
    if (!getScenarioLifeCycleManager().isDeploymentPossible(scenarioIdentifier, resultReasons)) {
      dm.addEntry(DeploymentInfo.WARN, "DeploymentService",
          "A long running re-deployment is in progress.");
      dm.addEntry(DeploymentInfo.WARN, "DeploymentService",
          "   Re-deployment will be finished in background.");
    } else {
      dm.addEntry(DeploymentInfo.INFO, "DeploymentService", "Redeployment finished.");
    }
  }

  /**
   * Core of redeployment. The caller supplies the DeploymentManager and an already parsed
   * scenario. It checks the same preconditions as deploy but requires the scenario to be deployed
   * already, sets the life cycle manager's operation mode from the current process load, and runs
   * REDEPLOY, INSTALL and UNINSTALL. It neither deactivates nor reactivates the scenario;
   * reDeployScenarioCallback does that around it.
   */
  public void intReDeployScenarioCallback(DeploymentManager deploymentManager, ProcessScenario processScenario, String comment) throws EpiBaseException {

    ServerStateManager stateManager = (ServerStateManager) ServiceRegistry
        .getServiceInstance("ServerStateManager", ServerStateManager.class);
    HashMap<String, Object> props = new HashMap<String, Object>();
    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    RuntimeContextHandle contextHandler = null;

    if (serverState.getServerState(null) != 1) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Redeployment failed. Only possible when runtime is running");
      return;
    }

    if (!isDeploymentPossible(processScenario.getUnqiueID(), deploymentManager)) {
      return;
    }

    if (!lockOperationState("OPERATION_REPLOY")) {
      deploymentManager
          .addEntry(DeploymentInfo.ERROR, "DeploymentService", "Redeployment currently not allowed. Another operation is currently in progress.");
      return;
    }

    // The comment is passed on unchanged; reDeployScenarioCallback has already shortened it.
    deploymentManager.addParameter("DEPLOY.COMMENT", comment);

    try {
      contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

      setCurrentOperation("OPERATION_REPLOY");

      if (!persistenceService.isDeployed(processScenario.getUnqiueID())) {

        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
            "Redeployment failed. The given scenario is not deployed. Please use deploy instead.");

        return;
      }

      ensureTimerLocal();

      // The mode is inferred from the scenario's current process counts and set before the
      // transitions run; see inferModeForScenarioLifeCycleManager.
      getScenarioLifeCycleManager().setOperationMode(inferModeForScenarioLifeCycleManager(processScenario.getUnqiueID()));

      // redeploy the scenario
      props.put("ProcessScenario", processScenario);
      props.put("ProcessScenarioName", processScenario.getUnqiueID());

      stateManager.process("REDEPLOY", props, deploymentManager);

      stateManager.process("INSTALL", props, deploymentManager);

      // the scenario starts the work only when the scenario is activated

      stateManager.process("UNINSTALL", props, deploymentManager);

      deploymentManager
          .addEntry(DeploymentInfo.INFO, "DeploymentService", "Redeployment finished. Sending re-deploy tasks to backround.");

      contextHandler.commit();

    } catch (Throwable e) {
      logger.log(Level.SEVERE, "intReDeployScenarioCallback failed", e);
      // Removing the new ProcessScenario from props means the compensating UNINSTALL sees only
      // ProcessScenarioName.
      props.remove("ProcessScenario");
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Redeployment failed due to : " + e.getMessage());

      // try, not to interfere with original exception
      try {

        // the acivation can be successful but the deactivation of instances can
        // fail. the only way here is to be sure that everything is stopped.
        stateManager.process("UNINSTALL", props, deploymentManager);

        contextHandler.rollback();

      } catch (Throwable ex) {
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Rollback operation failed due to : " + ex.getMessage());
      }

    } finally {

      contextHandler.close();
      unlockOperationState();
    }
  }

  /**
   * Polls until the life cycle manager reports the scenario free: one first check, then up to 21
   * retries (count 20 down to 0), each after a 2 second sleep, so at most about 42 seconds. Each
   * retry adds a WARN entry with the blocking reasons, and the reasons list is cleared before each
   * re-check so only the latest reasons appear. On timeout it writes an ERROR entry and returns
   * false. Interrupts are ignored.
   */
  private boolean isDeploymentPossible(String scenarioIdentifier, DeploymentManager deploymentManager) {
    java.util.List<String> result = new ArrayList<String>();
    int count = 20;
    boolean deploymentState = false;

    deploymentState = getScenarioLifeCycleManager().isDeploymentPossible(scenarioIdentifier, result);
    while ((count >= 0) && !deploymentState) {
      deploymentManager.addEntry(DeploymentInfo.WARN, "DeploymentService", "Waiting for previous deployment to finish.... " + result);
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        // can be ignored
      }
      result.clear();
      deploymentState = getScenarioLifeCycleManager().isDeploymentPossible(scenarioIdentifier, result);
      count--;
    }

    if (!deploymentState) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
          "Deployment is currently not possible. Other operation is in progress .... " + result);
    }

    return deploymentState;
  }

  /**
   * Removes a deployed scenario. If it was active, DEACTIVATE_PROCESS_SCENARIO runs first, then
   * UNINSTALL and UNDEPLOY, all committed together. On failure the work is rolled back, and a
   * scenario that had been active is reinstalled and reactivated in a second context so it is not
   * left stopped.
   */
  @Override
  public void unDeployScenarioCallback(DeploymentToken token, ScenarioIdentifier uniqueScenarioID) throws EpiBaseException {

    // check if the user has the undeployment permission
    SecurityContext.checkUserPermission("undeploy");

    DeploymentManager deploymentManager = getDeploymantManager(token);
    ServerStateManager stateManager = (ServerStateManager) ServiceRegistry
        .getServiceInstance("ServerStateManager", ServerStateManager.class);
    HashMap<String, Object> props = new HashMap<String, Object>();

    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    RuntimeContextHandle contextHandler = null;

    boolean scenarioWasActive = false;

    if (serverState.getServerState(null) != 1) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Undeployment failed. Only possible when runtime is running");
      return;
    }

    if (!isDeploymentPossible(uniqueScenarioID.getScenario(), deploymentManager)) {
      return;
    }

    if (!lockOperationState("OPERATION_UNDEPLOY")) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
          "Undeployment currently not allowed. Another operation is currently in progress.");
      return;
    }

    try {
      contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

      setCurrentOperation("OPERATION_UNDEPLOY");

      // Read inside the context and kept for the repair path, which restores only scenarios that
      // had been active.
      scenarioWasActive = persistenceService.isActivated(uniqueScenarioID.getScenario());
      props.put("ProcessScenarioName", uniqueScenarioID.getScenario());

      if (scenarioWasActive) {

        // deactivate the jobs
        stateManager.process("DEACTIVATE_PROCESS_SCENARIO", props, deploymentManager);
      }

      ensureTimerLocal();

      // destroy the scenario container and the task instances
      stateManager.process("UNINSTALL", props, deploymentManager);

      // undeploy the scenario ond remove the runtime properties
      stateManager.process("UNDEPLOY", props, deploymentManager);

      contextHandler.commit();

      deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Undeployment finished without errors");

    } catch (Throwable e) {
      logger.log(Level.SEVERE, "DeploymentServiceImpl: unDeployScenarioCallback", e);
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Undeployment failed due to : " + e.getMessage());

      // undeployment failed

      contextHandler.rollback();
      // The first context is closed here and a new one opened, so the repair transitions commit
      // separately from the rolled-back undeploy. The finally block then closes this second
      // context.
      contextHandler.close();

      // try,to repair system, not to interfere with original exception
      try {

        contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

        // The repair runs only when the server is still in state 1 and the scenario had been
        // active.
        if ((serverState.getServerState(null) == 1) && scenarioWasActive) {

          // if failure is not on install then this will fail to as well
          // leaving
          // the scenario deployed, but not active
          stateManager.process("INSTALL", props, deploymentManager);
          stateManager.process("ACTIVATE_PROCESS_SCENARIO", props, deploymentManager);

          contextHandler.commit();
        }

      } catch (Throwable ex) {
        contextHandler.rollback();
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Rollback operation failed due to : " + ex.getMessage());
      }

    } finally {
      contextHandler.close();
      unlockOperationState();
    }
    deploymentManager.deploymentFinished();
  }

  /**
   * Creates, configures and starts the DelayedScenarioLifeCycleManager. Until this runs,
   * getScenarioLifeCycleManager returns null, so it must come before any operation or listing that
   * consults the manager.
   */
  @Override
  public void loadConfiguration(ConfigurationElement element) throws Exception {

    lifeCycleManager = new DelayedScenarioLifeCycleManager();
    lifeCycleManager.loadConfiguration(element);

    lifeCycleManager.onStartupContainer();

  }

  /**
   * Shuts down the life cycle manager created in loadConfiguration, so loadConfiguration must have
   * run before this.
   */
  @Override
  public void releaseService() {

    lifeCycleManager.onContainerShutdown();
  }

  /**
   * Looks up the token's data string while holding the map lock. A token that was never acquired
   * or has been freed leads to a TechnicalException with a localized message.
   */
  private DeploymentManager getDeploymantManager(DeploymentToken token) throws EpiBaseException {
    synchronized (infoMap) {
      if (infoMap.containsKey(token.getTokenData())) {
        return infoMap.get(token.getTokenData());
      }

    }
    throw new TechnicalException(LocalizedStringRepository.get("exception.deployment_token_not_found"), false);
  }

  /**
   * Synchronized on the instance to protect the counter, and on infoMap for the insert. The token
   * string combines nanoTime with the counter, so the eighth token of this instance ends in _7.
   * The token is paired with this node's id.
   */
  @Override
  public synchronized DeploymentToken aquireDeploymentToken() {
    String deploymentData = "DT_" + System.nanoTime() + "_" + deploymentCounter++;

    synchronized (infoMap) {
      infoMap.put(deploymentData, new DeploymentManager());
    }

    return new DeploymentToken(deploymentData, BaseNodeData.getNodeId());
  }

  /**
   * Removing an unknown token does nothing. After a token is freed, getDeploymantManager rejects
   * it and getDeploymentInfo returns null for it.
   */
  @Override
  public void freeDeploymentToken(DeploymentToken token) {
    synchronized (infoMap) {
      infoMap.remove(token.getTokenData());
    }
  }

  /**
   * Returns the manager's current entries, or null for an unknown token.
   */
  @Override
  public java.util.List<DeploymentInfo> getDeploymentInfo(DeploymentToken token) {
    synchronized (infoMap) {
      if (infoMap.containsKey(token.getTokenData())) {
        return infoMap.get(token.getTokenData()).getCurrentState();
      }
      return null;
    }
  }

  /**
   * Synchronous form of deployment. It acquires a private token, runs the callback and collects
   * the entries, and it frees the token in finally, so the entries are read before the token is
   * gone.
   */
  public java.util.List<DeploymentInfo> deployScenario(InputStream serializedScenario,
      String comment, java.util.List<ScenarioGroupData> groups) throws EpiBaseException {
    DeploymentToken token = aquireDeploymentToken();
    try {
      deployScenarioCallback(token, serializedScenario, comment, groups);
      return getDeploymentInfo(token);
    } finally {
      freeDeploymentToken(token);
    }
  }

  /**
   * The same private-token pattern as deployScenario, around reDeployScenarioCallback.
   */
  public java.util.List<DeploymentInfo> reDeployScenario(String nodeID, InputStream serializedScenario, String comment) throws EpiBaseException {
    DeploymentToken token = aquireDeploymentToken();
    try {
      reDeployScenarioCallback(token, serializedScenario, comment);
      return getDeploymentInfo(token);
    } finally {
      freeDeploymentToken(token);
    }
  }

  /**
   * The same private-token pattern as deployScenario, around unDeployScenarioCallback.
   */
  public java.util.List<DeploymentInfo> unDeployScenario(ScenarioIdentifier uniqueScenarioID) throws EpiBaseException {
    DeploymentToken token = aquireDeploymentToken();
    try {
      unDeployScenarioCallback(token, uniqueScenarioID);
      return getDeploymentInfo(token);
    } finally {
      freeDeploymentToken(token);
    }
  }

  /**
   * Activates a deployed scenario: INSTALL, then ACTIVATE_PROCESS_SCENARIO, then the activation
   * flag is set, all committed together. Unlike deploy, a server not in state 1 and a failure
   * during the transitions are thrown as TechnicalException as well as added as entries. A
   * scenario that is already active returns quietly.
   */
  @Override
  public void activateScenario(ScenarioIdentifier scenarioID, DeploymentToken token) throws EpiBaseException {

    // check if the user has permission
    SecurityContext.checkUserPermission("Scenario.Activate");

    DeploymentManager deploymentManager = getDeploymantManager(token);
    ServerStateManager stateManager = (ServerStateManager) ServiceRegistry
        .getServiceInstance("ServerStateManager", ServerStateManager.class);
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    HashMap<String, Object> props = new HashMap<String, Object>();
    RuntimeContextHandle contextHandler = null;

    logger.log(Level.INFO, "activateScenario: Step 1");
    if (serverState.getServerState(null) != 1) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Activation failed. Only possible when runtime is running");

      throw new TechnicalException(LocalizedStringRepository.get("exception.activation_failed._only_possible_when_runtime_is_running"), false);
    }
    logger.log(Level.INFO, "activateScenario: Step 2");
    // Waits on pending life cycle work for the unique ident before taking the lock.
    if (!isDeploymentPossible(scenarioID.getUniqueIdent(), deploymentManager)) {
      return;
    }
    logger.log(Level.INFO, "activateScenario: Step 2");
    if (!lockOperationState("OPERATION_ACTIVATE")) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
          "Activation currently not allowed. Another operation is currently in progress.");
      return;
    }

    try {

      logger.log(Level.INFO, "activateScenario: Step 4");
      contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);
      setCurrentOperation("OPERATION_ACTIVATE");

      logger.log(Level.INFO, "activateScenario: Step 5");
      if (!persistenceService.isDeployed(scenarioID.getScenario())) {
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Activation failed. The given scenario is not deployed");

        return;
      }

      logger.log(Level.INFO, "activateScenario: Step 6");

      // Already active: returns without an entry, and the finally block still releases the lock.
      if (persistenceService.isActivated(scenarioID.getScenario())) {
        return;
      }

      ensureTimerLocal();

      logger.log(Level.INFO, "activateScenario: Step 7");
      // activate the scenario, which creates the runtime
      props.put("ProcessScenarioName", scenarioID.getScenario());

      // startup the containers
      stateManager.process("INSTALL", props, deploymentManager);
      logger.log(Level.INFO, "activateScenario: Step 8");
      // the scenario starts the work only when it is activated
      stateManager.process("ACTIVATE_PROCESS_SCENARIO", props, deploymentManager);

      logger.log(Level.INFO, "activateScenario: Step 9");
      persistenceService.setScenarioState(scenarioID.getScenario(), true);

      logger.log(Level.INFO, "activateScenario: Step 10");
      contextHandler.commit();

      logger.log(Level.INFO, "activateScenario: Step 11");
      deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Activation finished without errors");

    } catch (Throwable e) {
      logger.log(Level.SEVERE, "activateScenario: Step 12", e);
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Activation failed due to : " + e.getMessage());

      // try, not to interfere with original exception
      try {

        // the acivation can be successful but the deactivation of instances
        // can fail. the only way here is to be sure that everything is
        // stopped.
        logger.log(Level.SEVERE, "activateScenario: Step 14");
        stateManager.process("UNINSTALL", props, deploymentManager);

      } catch (Throwable ex) {
        logger.log(Level.SEVERE, "activateScenario: Step 15");
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Rollback operation failed due to : " + ex.getMessage());
      }

      logger.log(Level.SEVERE, "activateScenario: Step 16");
      contextHandler.rollback();
      logger.log(Level.SEVERE, "activateScenario: Step 17");
      // Thrown after the rollback, with the original throwable as its cause.
      throw new TechnicalException(LocalizedStringRepository.get("exception.activation_failed"), e, false);

    } finally {

      logger.log(Level.INFO, "activateScenario: Step 18");
      contextHandler.close();
      logger.log(Level.INFO, "activateScenario: Step 19");
      unlockOperationState();
    }
  }

  /**
   * Stops an active scenario with DEACTIVATE_PROCESS_SCENARIO and UNINSTALL and clears its
   * activation flag. Unlike activateScenario, it does not wait for pending life cycle work before
   * taking the lock. On failure it tries INSTALL and ACTIVATE_PROCESS_SCENARIO to restore the
   * running state, then rolls back and throws.
   */
  @Override
  public void deActivateScenario(ScenarioIdentifier scenarioID, DeploymentToken token) throws EpiBaseException {

    // check if the user has permission
    SecurityContext.checkUserPermission("Scenario.Deactivate");

    DeploymentManager deploymentManager = getDeploymantManager(token);
    ServerStateManager stateManager = (ServerStateManager) ServiceRegistry
        .getServiceInstance("ServerStateManager", ServerStateManager.class);
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    HashMap<String, Object> props = new HashMap<String, Object>();
    RuntimeContextHandle contextHandler = null;

    logger.log(Level.INFO, "deActivateScenario: Step 1");
    if (serverState.getServerState(null) != 1) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Deactivation failed. Only possible when runtime is running");

      throw new TechnicalException(LocalizedStringRepository.get("exception.deactivation_failed._only_possible_when_runtime_is_running"),
          false);
    }

    logger.log(Level.INFO, "deActivateScenario: Step 2");
    if (!lockOperationState("OPERATION_DACTIVATE")) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
          "Deactivation currently not allowed. Another operation is currently in progress.");
      return;
    }
    logger.log(Level.INFO, "deActivateScenario: Step 3");
    try {
      contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

      // marks the running operation in the context
      setCurrentOperation("OPERATION_DACTIVATE");

      logger.log(Level.INFO, "deActivateScenario: Step 4");
      if (!persistenceService.isDeployed(scenarioID.getScenario())) {
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Deactivation failed. The given scenario is not deployed");

        return;
      }

      logger.log(Level.INFO, "deActivateScenario: Step 5");
      // Already inactive: there is nothing to stop, so it returns without an entry.
      if (!persistenceService.isActivated(scenarioID.getScenario())) {
        return;
      }

      ensureTimerLocal();

      props.put("ProcessScenarioName", scenarioID.getScenario());

      logger.log(Level.INFO, "deActivateScenario: Step 6");
      // jobs are stopped
      stateManager.process("DEACTIVATE_PROCESS_SCENARIO", props, deploymentManager);

      // runtime container are destroyed
      stateManager.process("UNINSTALL", props, deploymentManager);

      logger.log(Level.INFO, "deActivateScenario: Step 7");
      persistenceService.setScenarioState(scenarioID.getScenario(), false);

      contextHandler.commit();

      deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Deactivation finished without errors");

    } catch (Throwable e) {
      logger.log(Level.SEVERE, "deActivateScenario: Step 8", e);
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Deactivation failed due to : " + e.getMessage());

      // try, not to interfere with original exception

      try {

        logger.log(Level.SEVERE, "deActivateScenario: Step 9");
        // Reverses the two stop transitions in the opposite order, so a scenario that failed
        // part-way is brought back to running before the rollback.
        stateManager.process("INSTALL", props, deploymentManager);

        stateManager.process("ACTIVATE_PROCESS_SCENARIO", props, deploymentManager);

      } catch (Throwable ex) {
        logger.log(Level.SEVERE, "deActivateScenario: Step 10", ex);
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Rollback operation failed due to : " + ex.getMessage());
      }

      logger.log(Level.SEVERE, "deActivateScenario: Step 11");
      contextHandler.rollback();

      throw new TechnicalException(LocalizedStringRepository.get("exception.deactivation_failed."), e, false);

    } finally {
      logger.log(Level.INFO, "deActivateScenario: Step 12");
      contextHandler.close();
      logger.log(Level.INFO, "deActivateScenario: Step 13");
      unlockOperationState();
    }

  }

  /**
   * Returns OPERATION_NONE when no locked operation is in progress. Otherwise it returns the tag
   * stored under THREAD_OPERATION in the global runtime context, or OPERATION_NONE if no such
   * object is there.
   */
  @Override
  public String getCurrentOperation() throws EpiBaseException, RuntimeException {

    if (currentOperation == OPERATION_NONE) {
      return OPERATION_NONE;
    }

    if (RuntimeContext.containsGlobalContextObject(THREAD_OPERATION)) {

      return (String) RuntimeContext.getGlobalContextObject(THREAD_OPERATION, String.class);
    }

    return OPERATION_NONE;
  }

  /**
   * Fetches the stored image of one scenario version; both the scenario and a non-empty version
   * tag are required. Returns null for an unknown scenario and version. When documentation is
   * requested, the image bytes pass through DocumentationHelper before being wrapped with the
   * scenario name.
   */
  @Override
  public ScenarioImageData getScenarioFile(ScenarioIdentifier scenarioID, String versionTag, boolean attachDocumentation) throws EpiBaseException {

    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    if ((scenarioID == null) || (scenarioID.getScenario() == null)) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty", "scenarioID"), false);
    } else if ((versionTag == null) || (versionTag.length() == 0)) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.Parameter_{0}_must_not_be_empty", "versionTag"), false);
    }

    ScenarioInfo info = persistenceService.getScenarioFile(scenarioID.getScenario(), versionTag);
    if (info == null) {
      return null;
    } else {
      if (attachDocumentation) {
        return new ScenarioImageData(DocumentationHelper.attachScenarioDocumentation(info.getImage()), info.getName());
      } else {
        return new ScenarioImageData(info.getImage(), info.getName());
      }
    }
  }

  /**
   * Shared body of suspend and resume. operation is the lock and context tag, action is the state
   * transition name, and mode is the bit mask (1 channel, 2 signal, 4 timing, 8 persistent
   * subscription). The DeploymentManager is created here, so no token gives access to its entries.
   * When the lock is held or the scenario is not deployed, the method returns normally.
   */
  public void intActionSuspendResumeScenario(ScenarioIdentifier scenarioID, String operation, String action, int mode) throws EpiBaseException {

    // check if the user has permission
    SecurityContext.checkUserPermission("Scenario.SuspendResume");

    DeploymentManager deploymentManager = new DeploymentManager();
    ServerStateManager stateManager = (ServerStateManager) ServiceRegistry
        .getServiceInstance("ServerStateManager", ServerStateManager.class);
    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    HashMap<String, Object> props = new HashMap<String, Object>();
    RuntimeContextHandle contextHandler = null;
    int currentState = 0;

    if (serverState.getServerState(null) != 1) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Suspend operation failed. Only possible when runtime is running");

      throw new TechnicalException(LocalizedStringRepository.get("exception.activation_failed._only_possible_when_runtime_is_running"), false);
    }

    if (!lockOperationState(operation)) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
          "Suspend operation currently not allowed. Another operation is currently in progress.");
      return;
    }

    try {
      contextHandler = RuntimeContext.createContext("monitor", false, QualityOfService.PERSISTENT);

      // Read before the transition so the new mask can be combined with the previous one.
      currentState = persistenceService.getSuspensionState(scenarioID.getScenario());

      // marks the running operation in the context
      setCurrentOperation(operation);

      if (!persistenceService.isDeployed(scenarioID.getScenario())) {
        deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService",
            "Suspend of scenario failed. The given scenario is not deployed");

        return;
      }

      props.put("ProcessScenarioName", scenarioID.getScenario());

      // Each mask bit goes to the transition as its own boolean parameter. For example, mode 6
      // sets TIMING and SIGNAL to true and CHANNEL and PERSISTENTSUBSCRIPTION to false.
      deploymentManager.addParameter("TIMING", (mode & 4) != 0);
      deploymentManager.addParameter("CHANNEL", (mode & 1) != 0);
      deploymentManager.addParameter("SIGNAL", (mode & 2) != 0);
      deploymentManager.addParameter("PERSISTENTSUBSCRIPTION",
          (mode & 8) != 0);

      stateManager.process(action, props, deploymentManager);

      // set the suspension state
      if (action.equals("SUSPEND")) {
        // Suspend adds bits: a current state of 2 with mode 5 stores 7.
        persistenceService.setSuspensionState(scenarioID.getScenario(), mode | currentState);
      } else {
        // Resume clears only the given bits: a current state of 7 with mode 4 stores 7 & ~4 = 3,
        // so channel and signal stay suspended.
        persistenceService.setSuspensionState(scenarioID.getScenario(), ~mode & currentState);
      }

      contextHandler.commit();

      deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Suspend operation finished without errors");

    } catch (Throwable e) {
      logger.log(Level.SEVERE, "DeploymentServiceImpl: suspendScenario", e);
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Suspend operation failed due to : " + e.getMessage());

      contextHandler.rollback();

      throw new TechnicalException("Suspend operation failed", e, false);

    } finally {

      contextHandler.close();
      unlockOperationState();
    }
  }

  @Override
  public void suspendScenario(ScenarioIdentifier scenarioID, int mode) throws EpiBaseException {

    // Suspend uses the OPERATION_SUSPEND lock tag and the SUSPEND transition, which ORs the mode
    // into the stored state.
    intActionSuspendResumeScenario(scenarioID, "OPERATION_SUSPEND", "SUSPEND", mode);
  }

  @Override
  public void resumeScenario(ScenarioIdentifier scenarioID, int mode) throws EpiBaseException {
    // Resume uses the OPERATION_RESUME lock tag and the RESUME transition, which clears the mode
    // bits from the stored state.
    intActionSuspendResumeScenario(scenarioID, "OPERATION_RESUME", "RESUME", mode);
  }

  /**
   * Suspends scenarios one at a time in the order persistence returns them, each taking and
   * releasing the operation lock itself. An EpiBaseException from any scenario adds an error
   * entry, stops the loop and is rethrown, so scenarios already suspended stay suspended and the
   * rest are untouched.
   */
  @Override
  public void suspendAllScenarios(DeploymentToken token, int mode) throws EpiBaseException {
    // suspends every deployed scenario on this node

    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);

    DeploymentManager deploymentManager = getDeploymantManager(token);
    String scenarioName = null;

    try {
      for (ScenarioInfo scenario : persistenceService.getScenarios()) {
        scenarioName = scenario.getName();
        suspendScenario(new ScenarioIdentifier(scenario.getScenarioIdentifier()), mode);
        deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Suspended scenario " + scenarioName);
      }
    } catch (EpiBaseException e) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Suspend operation failed due to : " + e.getLocalizedMessage());
      throw e;
    }

  }

  /**
   * Mirrors suspendAllScenarios with resumeScenario. The first EpiBaseException stops the loop,
   * and scenarios already resumed stay resumed.
   */
  @Override
  public void resumeAllScenarios(DeploymentToken token, int mode) throws EpiBaseException {
    // resumes every deployed scenario on this node

    PersistenceService persistenceService = (PersistenceService) ServiceRegistry
        .getServiceInstance("PersistenceService", PersistenceService.class);
    DeploymentManager deploymentManager = getDeploymantManager(token);
    String scenarioName = null;

    try {
      for (ScenarioInfo scenario : persistenceService.getScenarios()) {
        scenarioName = scenario.getName();
        resumeScenario(new ScenarioIdentifier(scenario.getScenarioIdentifier()), mode);
        deploymentManager.addEntry(DeploymentInfo.INFO, "DeploymentService", "Resumed scenario " + scenarioName);
      }
    } catch (EpiBaseException e) {
      deploymentManager.addEntry(DeploymentInfo.ERROR, "DeploymentService", "Resume operation failed due to : " + e.getLocalizedMessage());
      throw e;
    }

  }

  /**
   * Adds live state to a listing entry. From the server lifecycle it takes the startup error flag
   * and start message, and it appends "(Failure)" to the node id when startup failed. It also
   * records whether the life cycle manager still has an operation pending. The lifecycle lookup
   * uses the scenario part of infoData's identifier, while the pending check uses the
   * scenarioIdentifier argument.
   */
  public void attachRuntimeInfoToScenarioState(String scenarioIdentifier, ScenarioInfoData infoData) {
    ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);

    ScenarioLifecycleState lifeCycle = serverState.getScenarioLifeCycle(infoData.getScenarioID().getScenario());
    java.util.List<String> resultInfo = new ArrayList<String>();

    // Without a lifecycle record, the startup fields and the node id keep the values already set.
    if (lifeCycle != null) {
      infoData.setErrorOnStartup(lifeCycle.isErrorOnStartup());
      infoData.setRuntimeStateInfo(lifeCycle.getStartMessage());

      if (lifeCycle.isErrorOnStartup()) {
        infoData.setNodeId(BaseNodeData.getNodeId() + "(Failure)");
      }
    }

    // set whether a deployment operation is pending

    if (!getScenarioLifeCycleManager().isDeploymentPossible(scenarioIdentifier, resultInfo)) {
      // The message is the reasons list's toString, for example a bracketed list of reasons; with
      // nothing pending it is the empty string.
      infoData.setDeployOpPending(true);
      infoData.setDeploymentMessage(resultInfo.toString());
    } else {
      infoData.setDeployOpPending(false);
      infoData.setDeploymentMessage("");
    }
  }

  /**
   * Group changes run in their own persistent monitor context, committed on success and rolled
   * back when an EpiBaseException is thrown.
   */
  @Override
  public void storeGroupName(String value) throws EpiBaseException {
    // check if the user has permission
    SecurityContext.checkUserPermission("list");

    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);
    try {
      PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      persistenceService.storeGroupName(value);
      contextHandler.commit();
    } catch (EpiBaseException e) {
      contextHandler.rollback();
      throw e;
    } finally {
      contextHandler.close();
    }
  }

  /**
   * Deletes a group by id, using the same commit and rollback pattern as storeGroupName.
   */
  @Override
  public void deleteGroupId(int id) throws EpiBaseException {
    // check if the user has permission
    SecurityContext.checkUserPermission("list");

    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);

    setCurrentOperation("OPERATION_ACTIVATE");

    try {
      PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      persistenceService.deleteGroupId(id);
      contextHandler.commit();
    } catch (EpiBaseException e) {
      contextHandler.rollback();
      throw e;
    } finally {
      contextHandler.close();
    }

  }

  /**
   * Passes the selected groups for one scenario's unique ident to persistence, using the same
   * commit and rollback pattern.
   */
  @Override
  public void storeScenarioGroups(String uniqueIdent, List<ScenarioGroupData> selectedGroups) throws EpiBaseException {
    // check if the user has permission
    SecurityContext.checkUserPermission("list");

    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);

    setCurrentOperation("OPERATION_ACTIVATE");

    try {
      PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      persistenceService.storeScenarioGroups(uniqueIdent, selectedGroups);

      contextHandler.commit();

    } catch (EpiBaseException e) {
      contextHandler.rollback();
      throw e;
    } finally {
      contextHandler.close();
    }

  }

  /**
   * Commits on success; if an exception is thrown, the context is only closed.
   */
  @Override
  public void updateGroupName(int id, String newName) throws EpiBaseException {
    // check if the user has permission
    SecurityContext.checkUserPermission("list");

    RuntimeContextHandle contextHandler = RuntimeContext.createContext("monitor", true, QualityOfService.PERSISTENT);
    try {
      PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
      persistenceService.updateGroupName(id, newName);
      contextHandler.commit();
    } finally {
      contextHandler.close();
    }

  }

  @Override
  public ScenarioLifeCycleManager getScenarioLifeCycleManager() {
    // Null until loadConfiguration has run.
    return lifeCycleManager;
  }

  /**
   * Picks the life cycle manager mode from the current load. Running plus paused plus warning
   * processes below the threshold give 2, logged as ADD_JOBS_EXEDUTE_DIRECT_ON_SCHEDULE; otherwise
   * it returns 0, logged as ADD_JOBS_SCHEDULE_ON_COMMIT. For example, 1500 + 300 + 100 = 1900 is
   * below the default 2000 and gives 2, while 2000 or more gives 0. An empty monitoring result or
   * any exception also gives 0.
   */
  public int inferModeForScenarioLifeCycleManager(String scenarioIdentifierString) {
    try {
      ProcessMonitoring processMonitor = (ProcessMonitoring) ServiceRegistry.getServiceInstance("ProcessMonitoring", ProcessMonitoring.class);
      List<ScenarioIdentifier> scenarios = new ArrayList<ScenarioIdentifier>();
      scenarios.add(new ScenarioIdentifier(scenarioIdentifierString));
      List<ProcessOverviewInfo> result = processMonitor.getCumulatedInfoForScenarios(scenarios);
      if (result.size() > 0) {
        ProcessOverviewInfo overview = result.get(0);
        int activeProcesses = overview.getRunningProcesses() + overview.getPausedProcesses() + overview.getWarningProcesses();
        if (activeProcesses < thresholdAsynchronousDeployment) {
          logger.log(Level.INFO, "Executing jobs in mode ADD_JOBS_EXEDUTE_DIRECT_ON_SCHEDULE");
          return 2;
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "inferModeForScenarioLifeCycleManager failed", e);
    }
    logger.log(Level.INFO, "Executing jobs in mode ADD_JOBS_SCHEDULE_ON_COMMIT");
    return 0;
  }

  /**
   * Activates each entry in list order with the shared token. The first exception stops the
   * remaining activations, and the ones already done stay in place.
   */
  @Override
  public void activateSelectedScenarios(List<ScenarioInfoData> scenarios, DeploymentToken token) throws EpiBaseException {

    for (ScenarioInfoData scenario : scenarios) {
      activateScenario(scenario.getScenarioID(), token);
    }

  }

  /**
   * Deactivates each entry in list order with the shared token. The first exception stops the
   * rest, and scenarios already deactivated stay inactive.
   */
  @Override
  public void deActivateSelectedScenarios(List<ScenarioInfoData> scenarios, DeploymentToken token) throws EpiBaseException {
    for (ScenarioInfoData scenario : scenarios) {
      deActivateScenario(scenario.getScenarioID(), token);
    }
  }

}
