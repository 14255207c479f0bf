package emds.epi.decl.server.event;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.data.EventSourceInfo;

import java.util.List;

/**
 * Dieser Service verwaltet das System Ereignis System. 
 * Hierüber können die verschieden Servicecluster Events auf andere SystemServices verteilen.
 * Alle Systemevents werden prozedural und asyncron verarbeitet.
 * 
 *
 */
public interface EventService extends Service {
  
  /**
   * The service name is "EventEngine", which differs from the interface name, unlike
   * EnterpriseServiceRegistryAdmin.
   */
  public static final String NAME = "EventEngine";
  
  /**
   * These are the values returned by getEventTarget(). FilterRejectedEvent and ProcessEvent both
   * report EVENT_CATEGORY_PROCESS, so changing a value changes what those events target.
   */
  public static final String EVENT_CATEGORY_SYSTEM = "SYSTEM_EVENT";
  public static final String EVENT_CATEGORY_PROCESS = "PROCESS_EVENT";

  /**
   * Erfragt den Event Client, der die Kommunikation mit dem EventService organisiert (indem er die Events an den 
   * Service registriert)
   * 
   * @return
   */
  public EventClient getEventClient();

  /**
   * Ermittelt alle verfügbaren Eventsources mit Ihren möglichen Eventactions.
   * @return
   */
  public List<EventSourceInfo> getEventSources();

  /**
   * Ermittelt den RegEx benannten EventProcessor.
   * 
   * @param regEx
   * @return
   */
  public EventProcessor getEventProcessor(String regEx);
  
  /**
   * Registriert einen neuen EventProzessor. Event Prozessoren werden anhand der Übertragungsobjektklasse identifiziert/kategorisiert.
   * 
   * @param className
   * @param synchron
   * @param processor
   * @throws ConfigurationException 
   */
  public void registerEventProcessor(String className, boolean synchron, EventProcessor processor) throws ConfigurationException;

}
