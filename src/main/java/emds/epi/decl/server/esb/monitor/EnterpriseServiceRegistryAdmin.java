package emds.epi.decl.server.esb.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.esb.monitor.data.ESBIdentifier;
import emds.epi.decl.server.esb.monitor.data.EsbKpiData;
import emds.epi.decl.server.esb.monitor.data.ExportedServiceProvider;
import emds.epi.decl.server.esb.monitor.data.LazyTopicEntryData;
import emds.epi.decl.server.esb.monitor.data.SignalInfo;
import emds.epi.decl.server.esb.monitor.data.SignalPartner;
import emds.epi.decl.server.esb.monitor.data.TopicData;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Interface für die Bereitstellung von ESB bezogenen Management Funktionen.<p>
 * 
 *
 */
public interface EnterpriseServiceRegistryAdmin extends Service {

  public static final String NAME = "EnterpriseServiceRegistryAdmin";

  /**
   * Fügt ein neues Topic zum System hinzu. Falls ein Topic mit dem gleichen Namen schon existiert, 
   * wird das existierende Topic (im Bezug auf Payload Typ, Filter, ...) aktualisiert (d.h. Topic Revision wird erhöht).<p>
   * Die Info Daten müssen dem Topic (technischen Namen) zugewiesen sein.
   * 
   * @param topicData
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "topicData")
  public void registerNamedTopic(TopicData topicData) throws EpiBaseException;

  /**
   * Löscht ein vorhandenes Topic aus dem System (E3 interne Daten bleiben erhalten) 
   * 
   * @param topicName
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "topicName")
  public void removeNamedTopic(ESBIdentifier topicName) throws EpiBaseException;

  /**
   * Pausiert ein Topic, d.h es akzeptiert keine neuen Daten mehr, konsumiert aber verbleibende Daten in der Warteschlange
   * @param topicName
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="topicName")
  public void pauseTopic(ESBIdentifier topicName) throws EpiBaseException;
  
  /**
   * Setzt ein pausiertes Topic fort.
   * @param topicName
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="topicName")
  public void resumeTopic(ESBIdentifier topicName) throws EpiBaseException;

  /**
   * List alle im System bekannten Topics mit ihren Details auf.
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "")
  public List<TopicData> getAllTopics() throws EpiBaseException;

  /**
   * Ermittelt den Topic Inhalt (paginiert).
   * @param topicName
   * @param pos
   * @param count
   * @param filter
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="topicName,pos,count,filter")
  public LazyTopicEntryData getTopiContent(ESBIdentifier topicName, int pos, int count, LazyDataFilter filter) throws EpiBaseException;

  /**
   * Löscht einen Eintrag im Topic
   * 
   * @param identifier
   * @param topicName
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="identifier,topicName")
  public void deleteTopicEntry(String identifier, ESBIdentifier topicName) throws EpiBaseException;

  /**
   * List die technischen Identfier aller kompilierten Signale/Channels des Systems auf.
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="")
  public List<ESBIdentifier> getAllSignals() throws EpiBaseException;

  /**
   * List alle kompilierten Signale/Channels des Systems mit ihren technischen Details auf.
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="")
  public List<SignalInfo> getAllSignalInfos() throws EpiBaseException;

  /**
   * Ermittelt die technischen Details für das angegebene Signal.
   */
  @ExportServiceMethod(parameterNames="signalName")
  public SignalInfo getSignalInfo(ESBIdentifier signalName) throws EpiBaseException;

  /**
   * The three partner lookups share one signature and take the same signal identifier that
   * getSignalInfo takes. Each annotation has to keep the single name "signalName" to match its
   * parameter.
   */
  @ExportServiceMethod(parameterNames="signalName")
  public List<SignalPartner> getAllParntersBySignalName(ESBIdentifier signalName) throws EpiBaseException;

  /**
   * Same parameter contract as getAllParntersBySignalName, exported under the same single
   * parameter name.
   */
  @ExportServiceMethod(parameterNames="signalName")
  public List<SignalPartner> getAllSendersBySignalName(ESBIdentifier signalName) throws EpiBaseException;

  /**
   * Same parameter contract as the two lookups above, again one ESBIdentifier named "signalName".
   */
  @ExportServiceMethod(parameterNames="signalName")
  public List<SignalPartner> getAllReceiversBySignalName(ESBIdentifier signalName) throws EpiBaseException;
  

  /**
   * Holt die ESB spezifischen KPI Daten. Requestet Daten vom Zeitpunkt des letzten Requests bis zum gegenwärtigen Zeitpunkt.<p>
   * 
   * Die Daten werden daraufhin vom System zurückgesetzt.
   * 
   * @param signalName
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="signalName")
  public List<EsbKpiData> getKpiDataForSignal(ESBIdentifier signalName) throws EpiBaseException;

  /**
   * Listet alle exportierten Services mit Ihren Version Details auf.
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="")
  public List<ExportedServiceProvider> getExportedServices() throws EpiBaseException;

  /**
   * Ermittelt die exportierten Services für den Bezug auf die gegebenen Szenarios. Filtert Services auf die gegeben Szenarios ein.<p>
   * Falls mehrere Services auf das gleiche Szenario zeigen, werden sie nach Ihrer Revisionsnummer sortiert (der letzte Service fält auf Index 0)
   *    
   * @param scenarioIds
   * @return
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames="scenarioIds")
  public List<ExportedServiceProvider> getExportedServicesByScenarioIds(List<String> scenarioIds) throws EpiBaseException;

  

}
