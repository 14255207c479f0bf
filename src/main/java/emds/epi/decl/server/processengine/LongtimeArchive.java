package emds.epi.decl.server.processengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.housekeeping.HouseKeepingStatistic;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.util.Duration;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Interface for an Longtime Archive (LTA). An Archive handles the content of processes and messages for Longtime Storage
 * purpose under compliance. For a compliance configuration an enterprise has the possibility to define different retention times for
 * different kinds of process instances and messages to follow dedicated compliance requirements.
 * 
 * For each <em>Scenario</em>. a set of retention times could be configured
 * <ul>
 * <li>Retention time for process instances and dedicated messages directly connected to them
 * <li>Retention time for process instances that are completed (successfully or by an error)
 * <li>Retention time for process instance that are aborted (by an exception or an abort Operation)
 * </ul>
 * 
 * A process Archive separates the running process instances from finished processes, aborted processes or deleted processes. 
 * 
 * All Monitoring functions are moved into the (Long-Time-Archive). The Long-Time-Archive is able to handle both archive data 
 * as well as data from active running process instances.
 */
public interface LongtimeArchive extends Service
{
   /**
    * By default the archive service has a predefined resource name within the distribution management
    */
   public static final String NAME = "LongtimeArchive";

   /**
    * This could be used as a pid request name to get exclusive access to the LTA. 
    */
   public static final String LOCK_LTA = "LTA";
   /**
    * If an LTA clean operation is in progress, this lock is used to ensure that the clean operation is not started multiple times
    * (e.g. from different nodes or threads).
    */
   public static final String LOCK_IN_PROGRESS = "LTA.ARCHIVE.IN.PROGESS";

   /**
    * Archive the Process data (e.g. process-relevant data like process variable, execution paths and thread informations).
    * 
    * Processes are handled atomically, this means the process was defined to run only on one single thread or node. The 
    * archive operation is a high-level operation that must guarantee the consistency of the (durable!) archived process data.
    * 
    * @param processID String - the process identifier
    * @throws EpiBaseException
    */
   public void archiveProcessData(String processID) throws EpiBaseException;

   /**
    * Archive a message. If a message was marked as deleted (resp. discarded) within a message container
    * the corresponding message id is added to the archive. If the message was not found, a null object is returned.
    * 
    * @param messageID String - the massage id to archive
    * @return the Id of the Archived Message
    * @throws EpiBaseException
    */
   public String archiveMessage(String messageID) throws EpiBaseException;

   /**
    * Archive an anonymous Message List. 
    * 
    * @param listName QName   - Name of Anonymous Message List
    * @return the Identifier of the Qname
    * @throws EpiBaseException
    */
   public QName archiveAnonymousMessageList(QName listName) throws EpiBaseException;

   /**
    * Import an anonymous message list from LTA.
    * 
    * @param listName - the Name of the anonymous message list.
    * @return MessageList
    * @throws EpiBaseException
    */
   public MessageList importAnonymousMessageList(QName listName) throws EpiBaseException;

   /**
    * Archive a message. If a message was marked as deleted (resp. discarded) within a message container
    * the corresponding message id is added to the archive
    * 
    * @param message Message - the message to archive
    * @return the Identifier of the Archived message
    * @throws EpiBaseException
    */
   public String archiveMessage(Message message) throws EpiBaseException;

   /**
    * Return a sliced paged list of ProcessTokenInfo that represents a process. This is usual the long running result set between a serviceMonitor Query
    * and the process instances executed by the Orchestra.
    * 
    * @param processID ProcessIdentifier - the process Identifier
    * @param start int
    * @param count int
    * @return List[ProcessTokenInfo] - dedicated sliced (paged) list of process token infos of the specified process
    * @throws EpiBaseException
    */
   @ExportServiceMethod(parameterNames = "processID,startPos,count")
   public List<ProcessTokenInfo> getProcessTokenInfoPaged(ProcessIdentifier processID, int start, int count) throws EpiBaseException;

   /**
    * Make a lazy filter query the process data in the Orchestra database. 
    * @param filter ProcessFilter - the Process-Filter
    * @param dataFilter LazyDataFilter - the lazy data filter 
    * @param start int
    * @param count int
    * @return LazyMonitorProcessData - the resulting data set
    * @throws EpiBaseException
    */
   public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filter, LazyDataFilter dataFilter, int start, int count) throws EpiBaseException;

   /**
    * Return the list of ProcessTokenInfo with detailed information about all executed tokens of the given process instance,
    * identified by the processID. This is the long running result set between a serviceMonitor Query and the process instances 
    * executed within the Orchestra.
    * 
    * @param processID ProcessIdentifier - the process identifier
    * @return List[ProcessTokenInfo] - the list of process tokens
    * @throws EpiBaseException 
    */
   public List<ProcessTokenInfo> getProcessTokenInfo(ProcessIdentifier processID) throws EpiBaseException;

   /**
    * Cleanup process information from the (Longtime) Archive. The algorithm looks in all scenarios and search for the last process of
    * this scenario. If the last process could be deleted, the next process entry is fetched from the database and the scenario is tested
    * again. This algorithm ensures a deletion of process data from the oldest processes.
    * 
    * @param retentionTimes HouseKeepingStatistic    - The retention times for cleanup from the Archive. The cleanup will look for each scenario if its in sync
    *                                                to the actual retention times.
    * @param currentTime             Duration - The current time
    * @param count                   int      - The amount of processes too delete as maximum
    * @throws EpiBaseException
    */
   public void cleanupArchive(HouseKeepingStatistic retentionTimes, Duration currentTime, int count) throws EpiBaseException;

   /**
    * @return Map[String,ArchiveScenarioInfo] - get statistic information about processes of the Long term archive. Returned are the number of scenarios with the number
    *         of archived processes and aborted processes per scenario
    * @throws EpiBaseException
    */
   public Map<String, ArchiveScenarioInfo> getArchiveOverview() throws EpiBaseException;

   /**
    * @return boolean - returns <code>true</code>, if all process deleted from the archive shall also be deleted from
    *         the Workflow Engines Runtime and asArchived instances. In this case the asArchived states will be set to true and the data
    *         field will be deleted.
    */
   public boolean isAutomaticContentDeletion();

   /**
    * Creates a process runtime state for a given process identifier from the archive. The call uses the system database
    * 
    * @param processID        - Process-Identifier
    * @return ProcessRuntimeState - current Runtime State description of this process.
    * @throws EpiBaseException
    */
   public ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processID) throws EpiBaseException;

   /**
    * Find all business key values inside of the archive.
    * 
    * @param keyname
    * @param valueRestriction
    * @return List[String] - set of business key values found in the archive
    * @throws EpiBaseException
    */
   public List<String> getAllBusinessKeyValues(String keyname, String valueRestriction) throws EpiBaseException;

   /**
    * Find all Business Keys of a specified Scenario within the archive.
    *  
    * @param scenarioIdentifier -  the scenario to search for keys
    * @return List[String] - the resulting list of Keys
    * @throws EpiBaseException
    */
   public List<String> getAllBusinessKeys(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;

   /**
    * @return boolean  - returns true, if the LTA is configured  
    */
   public boolean isLongtimeArchiveActive();

   /**
    * Rebuild the processStatistics entries.
    *  
    * @throws EpiBaseException
    */
   public void rebuildProcessStatistic() throws EpiBaseException;

   /**
    * System Call to synchronize archives, if not synced to the Distributed Data Storage over all orchestra nodes.
    */
   public void synchronizedPendingChanges();
}
