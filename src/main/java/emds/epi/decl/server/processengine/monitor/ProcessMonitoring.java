package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.MassOperationResult;
import emds.epi.decl.server.processengine.monitor.data.MessageData;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessModellInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessNodeInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.epi.impl.processengine.ProcessRuntimeState;
import emds.webservice.factory.ExportServiceMethod;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Das Prozess-Monitoring kapselt alle Anschlussstellen die für Monitoring / Logging von Prozessen notwendig sind in einem Interface.
 * Üblicherweise werden diese Funktionen vom Client genutzt.
 */
public interface ProcessMonitoring extends Service
{
  /** Name des exportierten Services */
  public static final java.lang.String NAME = "ProcessMonitoring";

  /**
   * These are role names, and the constant names do not always match their values:
   * ROLE_LOG_PROCESS holds "MonitorProcess" and ROLE_DEL_PROCESS holds "DelProcessLog". When
   * tracing where a role is used, search for the string value as well as the constant. These are
   * compile-time constants, so other classes copy the value when they are compiled. After changing
   * a value, recompile every class that refers to it, or the old string stays in use.
   */
  public static final java.lang.String ROLE_LOG_PROCESS = "MonitorProcess";
  public static final java.lang.String ROLE_DEL_PROCESS = "DelProcessLog";
  public static final java.lang.String ROLE_SHOW_MESSAGE_DATA = "ShowMessageData";
  public static final java.lang.String ROLE_RESTART_PROCESS = "RestartProcess";
  /**
   * Unlike the other role values, this one is dotted. The dots are part of the name, and nothing
   * in this interface splits it into segments.
   */
  public static final java.lang.String ROLE_RECOMPUTE_OVERVIEW = "Recompute.Process.Overview";
  
  
  /**
   * The cleanup modes use 0 and 1, the same numbers as FLAG_RECORD_ACTIVE and
   * FLAG_RECORD_MARK_FOR_CLEANUP. A bare int therefore does not tell which set it belongs to, so
   * keep modes and record flags in separate, clearly named variables. Like the role names, these
   * values are copied into other classes at compile time.
   */
  public static final int MODE_CLEANUP_CONTINUE = 0;
  
  /**
   * The only other mode value. A new mode needs a number other than 0 and 1 so it stays distinct
   * from both existing modes.
   */
  public static final int MODE_CLEANUP_ABORT = 1;
  
  /** markiert den normalen "aktiven" Zustand jedes Datensatzes */
  public static final int FLAG_RECORD_ACTIVE=0;
  /** markiert das die zugehörigen Kindobjekte bearbeitet werden, aber der Hauptdatensatz noch bestehen bleibt. */
  public static final int FLAG_RECORD_MARK_FOR_CLEANUP = 1;  
  /** markiert das nun der eigentliche Datensatz gelöscht werden kann. Es besteht dann keine Hierachie mehr.*/
  public static final int FLAG_RECORD_DB_CLEANUP_PENDING = 2; 
  
  
  /**
   * Gibt das zum Prozessmonitoring verwendete ProcesssKPIManager-Objekt zurück 
   * @return Monitor
   */
  public ProcessKPIManager getKPIManager();
  
  /**
   * Handler für die Steuerung von Prozeßinstanzen
   */
  public ProcessExecutionHandler getExecutionHandler();
  
  /**
   * In dieser Methode kann nach Prozessen analog zum Interface ProcessManager gesucht werden.Hier allerdings erfolgt nicht eine Materialisierung der Datenobjekte.
   * Dadurch ist das Level an detaillierten Informationen auch eingeschränkt. Die Resultate sind aber direkt für Anzeige mit einem GUI geeignet.<br>
   * Im Unterschied zu {@link ProcessManagement#getProcessIds(ProcessFilter)} enthält das ProcessFilter-Objekt zusätzlich Optionen zur 
   * Abfrage von erweiterten Daten, z.B. für Abfragen nach Personen.  
   * In dieser Methode werden die notwendigen Informationen für die ProcessIdentifier-Objekte ergänzt.  
   * @param filterObject Filterobjekt nach dem Prozessdatensätze gesucht werden sollen 
   * @return Ergebnis: Informationen zu den Prozessdaten.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "filterObject")
  public List<MonitorProcessInfo> getProcessInfos(final ProcessFilter filterObject) throws EpiBaseException;
  
  /**
   * Prinzipiell analoge Methode wie {@link #getProcessInfos(ProcessFilter)}. Liefert aber alle Informationen dann zu bestimmten Prozessen.
   * Dabei gibt es die Möglichkeit den ProcessIdentifier zu mappen. Die IDs müssen aber nicht im MonitorProcessInfo der Antwort enthalten sein.
   * Ein leerer Wert (null) bei MapToProcessIdentifier bedeutet, dass entsprechende Inforamtionen fehlen.
   * @param processIDs IDs zu Prozessen für die entsprechende Informationen gesucht werden.
   * @return NULL bei internem Fehler. Sonst die geforderten Informationen.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIDs")
  public List<MonitorProcessInfo> getProcessInfosForProcessIDs(final List<ProcessIdentifier> processIDs) throws EpiBaseException;  
  

  /**
   * Liefert erweiterte Informationen eines Prozesses
   * @param processIdentifier
   * @return NULL sonst die erweiterte Information.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier")
  public MonitorProcessInfo getProcessInfosForProcess(final ProcessIdentifier processIdentifier) throws EpiBaseException;  
  
  /**
   * Liefert alle MonitorProcessInfo-Objekte zu den Prozessen, die mit dem Filterobjekt gefunden werden.
   * @param filterObject Filterobjekt, mit dem die Prozesse eingeschränkt werden.
   * @param dataFilter Optionel.
   * @param size Maximale Anzahl zurückzugebender Elemente
   * @param start Startindex des ersten zurückzugebenden Objektes
   * @return ein LazyMonitorProcessData-Objekt mit der angeforderten Menge. Bei einem Fehler bei der Ermittlneug der Daten wird NULL zurückgegeben.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "filterObject,dataFilter,size,start")
  public LazyMonitorProcessData getProcessInfosLazy(final ProcessFilter filterObject, LazyDataFilter dataFilter, int size, int start) throws EpiBaseException; 
  
  /**
   * Liefert erweiterte Informationen zu den Tokens, die aktuell zum Prozess gehören bzw. Nachfolgeprozesse haben
   * @param processID Prozessidentifier
   * @param startPos Startposition in der Resultateliste
   * @param count (MAximal) Anzahl zurückzugebender Resultate
   * @return NULL bei einem Fehler ansonsten ein ArrayList<ProcessTokenInfo>-Objekt 
   */
  @ExportServiceMethod(parameterNames = "processID,startPos,count")
  public List<ProcessTokenInfo> getProcessTokenInfoPaged(final ProcessIdentifier processID, final int startPos, final int count) throws EpiBaseException;
  
  /**
   * Liefert erweiterte Informationen zu dem Prozess
   * @param processID Prozessidentifizierung
   * @return Alle Informationen (ArrayList<ProcessTokenInfo>-Objekt) bei Erfolg sonst NULL
   */
  @ExportServiceMethod(parameterNames = "processID")
  public List<ProcessTokenInfo> getProcessTokenInfo(final ProcessIdentifier processID) throws EpiBaseException;
  
  /**
   * Holt zusätzliche Informationen zum ProcessModell;<br>
   * 
   * @param scenarioID Erforderlich. Zum Szenario.
   * @param processModelID Erforderlich. Identifier des Prozessmodells
   * @param versionTag Erforderlich. TAg des Prozessmodells. Darf nicht mit <code>*</code> belegt sein.
   * @return Liste von ProcessNodeInfo-Elementen
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarioID,processModelID,versionTag")
  public List<ProcessNodeInfo> getProcessModellInfo(final ScenarioIdentifier scenarioID, final String processModelID, final String versionTag) throws EpiBaseException;  
  
  /**
   * Holt eine Liste aller Prozessmodelle innerhalb eines Szenarios
   * @param scenarioID Erforderlich. Identifier des Szenarios. Ohen Vorgabe wird eine leere Liste zurückgegeben.
   * @return ProcessModelInfo-Liste. Die Liste entspricht der Liste, die auch die ProcessCreator-Komponente verwendet.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarioID")
  public List<MonitorProcessModellInfo> getProcessModellsForScenario(final ScenarioIdentifier scenarioID)throws EpiBaseException;
  
  /**
   * Löscht Prozesslogfiles aus dem Archiv
   * @param processIDs zu löschende Prozess-IDs
   * @throws EpiBaseException
   */
  public void deleteProcessLogData(List<ProcessIdentifier> processIDs) throws EpiBaseException;
  

  /**
   * Löscht die entsprechenden Prozessdaten. Zuerst wird mit dem Prozess-Cluster-Node kommuniziert. Erst bei ERfolg wird
   * das Archiv entsprechend bereinigt. Ist der Cluster-Node im Moment nicht erreichbar oder der Prozess läuft nicht auf diesem Node mehr
   * wird ein Fehler zurückgegeben.
   * @param processID Prozessdatensatzes
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processID")
  public void deleteProcessInstance(final List<ProcessIdentifier> processID) throws EpiBaseException;
  
  
  /**
   * Brcht eine entsprechende Prozess-Instanz sofort ab (= kill). Dh. sie wird gelöscht. Da hierdurch der Prozess verschwindet kann
   * ein entsprechend betroffener Kunde nicht mehr bedient werden und erhält somit auch kein Bestätigungsmail o.ä.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processID")
  public void abortProcessInstance(final List<ProcessIdentifier> processID) throws EpiBaseException;

  /**
   * Löscht alle Prozessinstanzen, die auf dem entsprechenden Namen und dem Szenario laufen und sich im Status processstate befinden
   * Löschen bedeutet, dass sie zwangsweise (das ist nicht gut) aus dem System entfernt werden
   * @param nodeName Name des 2+ Prozess-Clustermoduls
   * @param scenario Szenario bezüglich dem die Prozesse gelöscht werden sollen
   * @param state der ProcessState
   * @return Wirft bei Problem eine Ausnahme, sonst wird das Resultat zurückgegeben.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult deleteAllProcessInstances(final java.lang.String nodeName, final ScenarioIdentifier scenario,
      int state) throws EpiBaseException;
  
  /**
   * Löscht alle Prozessinstanzen, die auf dem entsprechenden Namen und dem Szenario laufen und sich im Status processstate befinden
   * Löschen bedeutet, dass sie zwangsweise (das ist nicht gut) aus dem System entfernt werden
   * @param nodeName Name des 2+ Prozess-Clustermoduls
   * @param scenario Szenario bezüglich dem die Prozesse gelöscht werden sollen
   * @param state der ProcessState
   * @return Wirft bei Problem eine Ausnahme, sonst wird das Resultat zurückgegeben.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult deleteAllProcessInstancesThread(final java.lang.String nodeName, final ScenarioIdentifier scenario,
      int state) throws EpiBaseException;
  
  /**
   * This takes the same node name, scenario and int state as deleteAllProcessInstancesThread and
   * cancelDeleteAllProcessInstancesThread, and returns the same MassOperationResult type. The
   * cancel method documents its state as the one currently being deleted, so node, scenario and
   * state together name the delete run this call reports on. The annotation lists clusterNode and
   * scenarioID where the Java parameters are nodeName and scenario. Keep the annotation list in
   * signature order when parameters change.
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult deleteAllProcessInstancesResultThread(final java.lang.String nodeName, final ScenarioIdentifier scenario,
      int state) throws EpiBaseException;
  
  /**
   * Bricht die Löschung aller Prozesse ab. Der Vorgang kann nach Abbruch nicht fortgesetzt werden.
   * @param nodeName Knotenname des Clusters
   * @param scenario Szenario, für das im Prozess gelöscht wird
   * @param state Prozessstatus der aktuell gelöscht wurde.
   * @return Wirft bei Problem eine Ausnahme
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult cancelDeleteAllProcessInstancesThread(String nodeName, ScenarioIdentifier scenario, int state) throws EpiBaseException;
  
  
  
  /**
   * Bricht alle Prozessinstanzen, die auf dem entsprechenden Namen und dem Szenario laufen und sich im Status processstate befinden
   * @param nodeName Name des 2+ Prozess-Clustermoduls
   * @param scenario Szenario bezüglich dem die Prozesse abgebrochen werden sollen
   * @param state der ProcessState
   * @return Wirft bei Problem eine Ausnahme, sonst wird das Resultat zurückgegeben.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult abortAllProcessInstances(final java.lang.String nodeName, final ScenarioIdentifier scenario,
      int state) throws EpiBaseException;
  
  /**
   * Bricht alle Prozessinstanzen, die auf dem entsprechenden Namen und dem Szenario laufen und sich im Status processstate befinden
   * @param nodeName Name des 2+ Prozess-Clustermoduls
   * @param scenario Szenario bezüglich dem die Prozesse abgebrochen werden sollen
   * @param state der ProcessState
   * @return Wirft bei Problem eine Ausnahme, sonst wird das Resultat zurückgegeben.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult abortAllProcessInstancesThread(final java.lang.String nodeName, final ScenarioIdentifier scenario,
      int state) throws EpiBaseException;
  
  /**
   * This is the abort counterpart of deleteAllProcessInstancesResultThread. It takes the same node
   * name, scenario and int state as abortAllProcessInstancesThread and
   * cancelAbortAllProcessInstancesThread. The cancel method documents its state as the one
   * currently being aborted, so those three values together name the abort run reported here. The
   * exported names clusterNode and scenarioID differ from the Java names nodeName and scenario.
   * Keep the annotation list in signature order when parameters change.
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult abortAllProcessInstancesResultThread(final java.lang.String nodeName, final ScenarioIdentifier scenario,
      int state) throws EpiBaseException;
  
  /**
   * Bricht den Abbruch aller Prozesse ab. Der Vorgang kann nach Abbruch nicht fortgesetzt werden.
   * @param nodeName Knotenname des Clusters
   * @param scenario Szenario, für das im Prozess abgebrochen wird
   * @param state Prozessstatus der aktuell abgebrochen wurde.
   * @return Wirft bei Problem eine Ausnahme
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "clusterNode,scenarioID,state")
  public MassOperationResult cancelAbortAllProcessInstancesThread(String nodeName, ScenarioIdentifier scenario, int state) throws EpiBaseException;
  
  /**
   * Fasst die Informationen über alle Prozessknotennamen über
   * alle Szenarien zusammen<br>
   * WICHTIG: Lange Laufzeit!!!
   * @return Liste von InfoAllProcessMonitoringNode-Informationen
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "")
  public List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException; 
  
  
  /**
   * Fasst die Informationen über alle Prozessknotennamen über
   * den übergebenen Szenarien zusammen<br>
   * WICHTIG: Lange Laufzeit!!!
   * @param scenarios IDs zu Szenarien für die Informationen gesammelt werden sollen. Wenn die Liste leer ist oder null ist: alle Szenarien werden berücksichtigt.
   * @return Liste von InfoAllProcessMonitoringNode-Informationen
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarios")
  public List<ProcessOverviewInfo> getCumulatedInfoForScenarios(List<ScenarioIdentifier> scenarios) throws EpiBaseException;  
  
  /**
   * Ermittelt alle bekannten Businesskeys für ein szenario
   * @param scenario Szenarioident
   * @return Resultateliste, wenn ein Problem auftritt wird eine Exception geworfen. Die Liste ist sortiert.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarioID")
  public List<String> getAllBusinessKeys(ScenarioIdentifier scenario) throws EpiBaseException;
  
  /**
   * Ermittelt alle Values für einen bestimmten Businesskey 
   * @param key Businesskey
   * @param value eingeschränkt auf Werte, die mit value beginnen 
   * @return Resultateliste, wenn ein Problem auftritt wird eine Exception geworfen. Die Liste ist sortiert
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "businessKey,value")
  public List<String> getAllBusinessKeyValues(String key, String value) throws EpiBaseException;
  
  /**
   * Ermittelt alle IDs, deren Prozesse sich im entsprechenden Prozessstatus befinden. 
   * @param scenarioID Szenarioidentifier
   * @param state Prozesstatus. 
   * @param maxFetchSize Maximale Anzahl an zurückzugebenden Elementen, -1: Alle
   * @return NULL sonst die Liste der GEfundenen
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarioID,state,maxFetchSize")
  public List<ProcessIdentifier> getAllProcessIDSForProcessState(final ScenarioIdentifier scenarioID, final int state, final int maxFetchSize) throws EpiBaseException;  

  
  /**
   * Gibt zu einem bestimmten Szenario eine Liste über alle DB-Aktivitäten zurück, die im Rahmen der Prozesse gelaufen sind.
   * @param scenario Identifizierung des Szenarios
   * @return Liste von ProcessExecutionData-Elementen
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarioID")
  public List<ProcessExecutionData> getProcessExecutionData(final ScenarioIdentifier scenario) throws EpiBaseException;
  
  /**
   * Löscht die angegebenen Elemente
   * @param data betroffene elemente
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "data")
  public void deleteProcessExecutionData(final List<ProcessExecutionData> data) throws EpiBaseException;
  
  /**
   * Liefert die Anzahl der Prozesse, die mit dem angegebenen FilterObjekt zurückgegeben werden.
   * @param filterObject zugrundeliegendes Filterobjekt
   * @return Anzahl MonitorProcessInfos oder 0 bei Fehler
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "filterObject")
  public int getProcessInfoCount(ProcessFilter filterObject) throws EpiBaseException;

  /**
   * Löscht den Prozess und startet ihn dann mit den ersten Startparametern in der Standard Logic
   * @param processID ID des zu startenden Prozesses
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processID")
  public void restartProcessInstances(List<ProcessIdentifier> processID) throws EpiBaseException;
  
  /**
   * Liefert die Antize Prozessvariable für den Prozess processID zum Starten des Prozesses innerhalb eines LocalVariablesResult-Objektes.
   * Fehlt der Zugriff bzw. gibt es eine Fehlerwird null zurückgegeben.
   * @param processID Ident des Zugrundeliegenden Prozesses
   * @return Pointer auf das Prozessvariablenobjekt
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processID")
  public LocalVariablesResult getProcessStartState(ProcessIdentifier processID) throws EpiBaseException;  
  
  /**
   * Startet einen Prozess neu mit den übergebenen Startparametern. Achtung: Es wird generell kein neuer Prozess mit anderer ID gestartet, sondern nur der existierende
   * mit diesen Parametern neu aufgesetzt.<br>
   * @param processID ID des Prozesses
   * @param data Variablen.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processID,data")
  public void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult data) throws EpiBaseException;  
  
  /**
   * Holt ein Bild des Prozesses. Die Qualität des Bildes hängt von der Implementierung ab.
   * @param scenario Szenarioident
   * @param processModel Prozessmodellident
   * @param versionTag VersionTag des Prozesses. "" für das zzuletzt deployte Prozessmodell.
   * @return NULL bei Fehler dann wird das Bild im context zurückgegeben.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenario,processModel,versionTag")
  public byte[] getProcessImage(ScenarioIdentifier scenario, String processModel, String versionTag) throws EpiBaseException;
  
  
  /**
   * gibt das Nachrichtenobjekt zurück, wobei die Menge der gelesenen Daten begrenzt werden kann.
   * @param messageID Zugrundeliegende Message
   * @param messageLimit maximale Anzahl der zurückzugebenden Daten 0: nur Header wird weiter gereicht. -1: Alles. >0: Daten Teilweise 
   * @return das MessageData-Objekt oder NULL
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "messageID,messageLimit")
  public MessageData getMessageDataWithLimit(final String messageID, long messageLimit) throws EpiBaseException;
  
  /**
   * gibt die Nachricht zurück. Achtung: Details zum begrenzen der Rückgabemenge anhand einer maximalen Größe
   * siehe auch {@link ProcessMonitoring#getMessageData(String, OutputStream, ContentHandler, long)} 
   * und {@link ProcessMonitoring#getMessageDataWithLimit(String, long)}.
   * @param messageid  Identifikation der zu Ladenden Nachricht
   * @return MessageData oder NULL bei Fehler
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "messageID")
  public MessageData getMessageData(final String messageid) throws EpiBaseException;
  
  /**
   * gibt das Nachrichten Objekt zurück. Falls es ein BLOB-Typ ist, kann optStream mitgegeben werden. 
   * In diesem Fall wird optContent nicht gesetzt und die BLOB Daten sollen selbst im Stream zurückgegeben werden
   * Die Metadaten zur Nachricht werden über Servicecontext zurückgegeben. allerdings werden die BLOB Daten
   * nicht gecached. Für das Caching muss eine Methode ohne OutputStream aufgerufen werden
   * @param messageid Zugrundeliegende Nachricht
   * @param optData Ausgabestream für die Dateninhalte. NULL bedeutet, dass die Daten nicht extra zurückgegeben werden.
   * @param optContent falls die Objektdaten in einem Container zurückgeliefert werden soll
   * @param limit maximale Anzahl der zurückzugebenden Daten 0: nur Header wird weiter gereicht. -1: Alles. >0: Daten Teilweise 
   * @return Als Rückgabewert wird <code>true</code> geliefert, wenn die Daten erfolgreich gelesen wurden sonst false.
   * @throws EpiBaseException
   */
  public boolean getMessageData(final String messageid, java.io.OutputStream optData, ContentHandler optContent, long limit) throws EpiBaseException;
  
  /**
   * Liefert den RuntimeState zu einem bestimmten Prozess zurück. Wenn der Prozess nicht auf der inhaltlichen Ebene 
   * nicht zurückgeliefert werden kann wird null zurückgegeben.
   * @param processIdentifier ProcessIdentifierobjekt, das den Prozess beschreibt.
   * @return NULL Bei einem Fehler
   * @throws EpiBaseException
   */
  public ProcessRuntimeState getProcessRuntimeState(ProcessIdentifier processIdentifier) throws EpiBaseException;
  
  /**
   * Liefert die Liste aller zum Prozess gehörenden Businesskeys
   * @param processIdentifier
   * @return Liste der BusinessKeys
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier")
  public List<BusinessKeyEntry> getBusinessKeys(ProcessIdentifier processIdentifier) throws EpiBaseException;
  
  /**
   * Liefert eine map von Key->value Werten, die für z.B. URL-Parameterbildung etc. verwendet werden können.
   * @param messageIdentifier
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "messageIdentifier")
  public Map<String, String> getMessageProperties(String messageIdentifier) throws EpiBaseException;
  
  
  /**
   * Liefert eine Übersicht über das System
   * @return null bei Fehler sonst ein ProcesOverViewInfo-Objekt
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "")
  public ProcessOverviewInfo getOverallProcessState() throws EpiBaseException;
  

  /**
   * Liefert eine Liste der Geschäftsereignisse, die zu einem Prozess (Dies gilt nicht für Unterprozesse!!) bekannt sind.
   * @param processIdentifier Process zu dem die Liste gesucht wird.
   * @return NULL bei Fehler sonst Liste. Eine leere Liste entspricht einem Erfolgreichen Aufruf ohne Resultate.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier")
  public List<BusinessEventEntry> getBusinessEvents(ProcessIdentifier processIdentifier) throws EpiBaseException;  
  
  /**
   * Bereinigt endgültig gelöschte Prozesse aus dem Monitoring oder bewertet diese um.
   * @param states Liste von Prozessstates für die Aufräumen erfolgen soll.
   * @return Anzahl Elemente, die als gelöscht gekennzeichnet sind
   * @throws EpiBaseException
   */
  public int cleanupProcessInformation(List<ProcessState> states) throws EpiBaseException;
  
  
  
  /**
   * Wenn das Flag "Kpi-Dirty-Flag" gesetzt ist bedeutet das das die Summen nicht konsistent sind. Meistens dann, wenn Prozessdaten gelöscht wurden.
   * Das Flag kann allerdings verwederte KPI's anzeigen..
   * @return true wenn nicht verwendete KPI's berechnet wurden, sonst false
   */
  public boolean isKpiDirty();
  
  
  /**
   * Dadurch wird die Übersichtstabelle neu berechnet. Die Berechnung kann stark Ressourcen ziehen.
   * Als sichereres Mittel sollte daher dieser Code direkt auf dem Cluster ausgeführt werden.
   * Es kann aber auch bei normalem Betrieb die Berechnung erfordert werden, wenn z.B. Prozessdaten gelöscht wurden.
   * Während der Rebuild läuft darf das System nicht verwendet werden. Dies ist sicherzustellen!
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "")
  public void rebuildProcessOverview() throws EpiBaseException;
  
  /**
   * Löscht alle immer ausgeführten Prozesse aus dem System, weil mit diesem Code die Prozessmaschine nicht weiter
   * angesprochen werden kann.
   * Für die Wiederinbetriebnahme muss die Engine denuen gestartet werden!
   * @param deploymentName Deploymentname gegen denen aufgeräumt wird.
   * @throws EpiBaseException
   */
  public void startCompletelyUnDeployed(final String deploymentName) throws EpiBaseException;
}
