package emds.epi.impl.baseservice;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.OrchestraFactoryLoader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Static node settings read from master data and environment settings. Most values are read once
 * on first use and kept for the life of the class.
 */
public class BaseNodeData {

    static final String SYNC_OBJECT = BaseNodeData.class.getCanonicalName();
    static String nodeId;
    private static volatile boolean flagClusterActive;
    private static volatile boolean flagLoadBalancingActive;
    private static volatile boolean flagLoadBalancingFifoActive;
    private static volatile boolean intBaseNodeAttributes = true;
    private static volatile boolean flagClusterSwitch;
    private static volatile boolean flagDeleteMessageReffFull = true;
    private static volatile boolean flagIsXMLCapableOf1_1 = false;
    private static volatile String uniqueCellName;
    private static volatile String cellName;

    public static ScenarioIdentifier createScenarioIdentifier(String scenario) {
        return new ScenarioIdentifier(scenario);
    }

    /**
     * Retrieves the node id of this process, reading it from the master data
     * on first use.
     *
     * @return the node id
     */
    public static String getNodeId() {
        // A missing parameter leaves nodeId null, so the lookup repeats on the next call.
        if (nodeId == null) {
            MasterdataService masterdataService = (MasterdataService) ServiceRegistry
                    .getServiceInstance("MasterdataService", MasterdataService.class);
            nodeId = masterdataService.getParameterValue("runtime.nodeid");
        }

        return nodeId;
    }

    /**
     * Convenience method that extracts the major.minor version of the java
     * property.
     *
     * @return the major.minor java version
     */
    public static double getJavaVersion() {
        String version = System.getProperty("java.version");
        // Cuts after the second dot: "1.8.0_292" gives 1.8 and "11.0.2" gives 11.0.
        int pos = version.indexOf('.');
        pos = version.indexOf('.', pos + 1);
        // versions without a second dot (e.g. "17" or "1.8") use their leading numeric part
        if (pos < 0) {
            pos = 0;
            while (pos < version.length()
                    && (Character.isDigit(version.charAt(pos)) || version.charAt(pos) == '.')) {
                pos++;
            }
        }
        return Double.parseDouble(version.substring(0, pos));
    }

    /**
     * Double-checked initialization. The volatile flag is cleared only after all values are set,
     * so a caller that sees it false reads the finished values.
     */
    private static void checkInit() {
        if (intBaseNodeAttributes) {
            synchronized (SYNC_OBJECT) {
                if (intBaseNodeAttributes) {
                    // set cluster and loadbalancing flags
                    EnvironmentSettingsService masterData = (EnvironmentSettingsService) ServiceRegistry
                            .getServiceInstance("EnvironmentSettingsService",
                                    EnvironmentSettingsService.class);
                    String loadbalance = masterData
                            .getParameterValue("runtime.loadbalancing");
                    // "yes" also turns on fifo load balancing, which only
                    // runtime.fifoloadbalancing "no" switches off. For example, loadbalancing
                    // "yes" with no fifo parameter makes both flags true.
                    if (loadbalance != null && loadbalance.equals("yes")) {
                        flagLoadBalancingActive = true;
                        flagLoadBalancingFifoActive = true;
                    }
                    String fifoloadbalance = masterData
                            .getParameterValue("runtime.fifoloadbalancing");
                    if (fifoloadbalance != null && fifoloadbalance.equals("no")) {
                        flagLoadBalancingFifoActive = false;
                    }
                    String mode = masterData.getParameterValue("runtime.mode");
                    if (mode != null && mode.equals("CLUSTERNODE")) {
                        flagClusterActive = true;
                    }
                    String switchFlag = masterData.getParameterValue("runtime.clusterswitch");
                    if (switchFlag != null && switchFlag.equals("on")) {
                        flagClusterSwitch = true;
                    }
                    String referrerMode = masterData
                            .getParameterValue("database.message.referrer.cleanup");
                    // Any value other than "PAGED", including none, means full deletion.
                    if (referrerMode != null && referrerMode.equals("PAGED")) {
                        flagDeleteMessageReffFull = false;
                    } else {
                        flagDeleteMessageReffFull = true;
                    }
                    // Java 1.8 and higher always are capable of XML 1.1
                    if (BaseNodeData.getJavaVersion() >= 1.8) {
                        flagIsXMLCapableOf1_1 = true;
                    } else {
                        // if we do not have java 1.8+ we must test if we
                        // use XERCES 2 or not. In case of Xerces 2.
                        Class<?> classDocBuilder = OrchestraFactoryLoader
                                .findClass(DocumentBuilderFactory.class);
                        // Make a check.
                        if (classDocBuilder.getCanonicalName()
                                .contains("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl")) {
                            flagIsXMLCapableOf1_1 = true;
                        }
                        flagIsXMLCapableOf1_1 = false;
                    }
                    uniqueCellName = CellHelper
                            .makeUniqueCellNodeName(
                                    masterData.getParameterValue("runtime.cellname"),
                                    masterData.getParameterValue("runtime.nodeid"));
                    // Falls back to the node id when no cell name is configured.
                    cellName = masterData.getParameterValue("runtime.cellname");
                    if (cellName == null) {
                        cellName = masterData.getParameterValue("runtime.nodeid");
                    }
                }
                intBaseNodeAttributes = false;
            }
        }
    }

    /**
     * Internal service that determines if the cluster configuration is active.
     *
     * @return <tt> true </tt> if the runtime.mode flag is set to CLUSTERNODE otherwise
     * <tt> false</tt>.
     */
    public static boolean isClusterActive() {
        checkInit();
        return flagClusterActive;
    }

    /**
     * Internal service that determines if the cluster configuration is active and
     * the loadbalancing is set to 'yes'.
     *
     * @return <tt> true </tt> if the cluster and the loadbalancing are active otherwise
     * <tt> false</tt>.
     */
    public static boolean isLoadBalancingActive() {
        checkInit();
        return flagClusterActive && flagLoadBalancingActive;
    }

    /**
     * Internal service that determines if the cluster configuration is active and
     * the fifo loadbalancing is not set to 'no'.
     *
     * @return <tt> true </tt> if the cluster and the fifo loadbalancing are active otherwise
     * <tt> false</tt>.
     */
    public static boolean isFlagLoadBalancingFifoActive() {
        checkInit();
        return flagClusterActive && flagLoadBalancingFifoActive;
    }

    public static boolean isGlobalFifoActive() {
        checkInit();
        // True only when runtime.mode is CLUSTERNODE and runtime.clusterswitch is "on".
        return flagClusterActive && flagClusterSwitch;
    }

    /**
     * Read on every call and not cached. Only "DIRECT" turns it off; e.g. table "message" reads
     * database.message.cleanupmode.
     */
    public static boolean useIndirectDelayedDeletion(String tableName) {
        EnvironmentSettingsService masterdataService = (EnvironmentSettingsService) ServiceRegistry
                .getServiceInstance("EnvironmentSettingsService",
                        EnvironmentSettingsService.class);
        String referrerMode = masterdataService
                .getParameterValue("database." + tableName + ".cleanupmode");
        if (referrerMode != null && referrerMode.equals("DIRECT")) {
            return false;
        }
        return true;
    }

    /**
     * Read on every call and not cached. Only "PAGED" returns false; a missing or other value
     * returns true.
     */
    public static boolean isFullDelayedDeletion(String tableName) {
        EnvironmentSettingsService masterdataService = (EnvironmentSettingsService) ServiceRegistry
                .getServiceInstance("EnvironmentSettingsService",
                        EnvironmentSettingsService.class);
        String referrerMode = masterdataService
                .getParameterValue("database." + tableName + ".cleanupmode");
        if (referrerMode != null && referrerMode.equals("PAGED")) {
            return false;
        }
        return true;
    }

    public static boolean isFlagDeleteMessageReffFull() {
        checkInit();
        return flagDeleteMessageReffFull;
    }

    public static boolean isCapableOfXML11() {
        checkInit();
        return flagIsXMLCapableOf1_1;
    }

    public static String getUniqueCellName() {
        checkInit();
        return uniqueCellName;
    }

    public static String getCellName() {
        checkInit();
        return cellName;
    }

    /**
     * Holds the init lock so this refresh does not interleave with checkInit. Only nodeId and
     * uniqueCellName are refreshed; cellName keeps its value.
     */
    public static void onNodeIDChanged() {
        synchronized (SYNC_OBJECT) { // do not interfere with init.
            MasterdataService masterdataService = (MasterdataService) ServiceRegistry
                    .getServiceInstance("MasterdataService", MasterdataService.class);
            nodeId = masterdataService.getParameterValue("runtime.nodeid");
            uniqueCellName = CellHelper.makeUniqueCellNodeName(
                    masterdataService.getParameterValue("runtime.cellname"),
                    masterdataService.getParameterValue("runtime.nodeid"));
        }
    }
}
