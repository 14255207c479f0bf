package emds.epi.decl.server.event.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.event.monitor.data.ErrorContextData;
import emds.epi.decl.server.event.monitor.data.EventFilter;
import emds.epi.decl.server.event.monitor.data.LazySystemEventData;
import emds.epi.decl.server.event.monitor.data.ScenarioContextData;
import emds.epi.decl.server.event.monitor.data.SystemEventData;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Schnittstelle für die Eventverwaltung.
 */
public interface SystemEventMonitor extends Service {

    /**
     * Service-Name
     */
    public static final String NAME = "SystemEventMonitor";

    /**
     * Protokoll anzeigen
     */
    public static final String ROLE_EVENT_VIEW = "SystemEvents.View";

    /**
     * Protokoll löschen
     */
    public static final String ROLE_EVENT_DELETE = "SystemEvents.Delete";

    /**
     * Liste der ausgelieferten Events.
     * @param eventFilter Selektionskriterium
     * @return Liste an Events
     * @throws EpiBaseException
     */
    @ExportServiceMethod(parameterNames = "eventFilter")
    List<SystemEventData> loadSystemEvents(EventFilter eventFilter)
            throws EpiBaseException;

    /**
     * LazyModel zur Anzeige und sortierung der ausgelieferten Events.
     * @param eventFilter Selektionskriterium
     * @param dataFilter für LazyModel
     * @param size Menge an Events pro Seite
     * @param start Startelement für Darstellung in kompletter Liste
     * @return LazyModel
     * @throws EpiBaseException
     */
    @ExportServiceMethod(parameterNames = "eventFilter,dataFilter,size,start")
    LazySystemEventData loadSystemEventsLazy(EventFilter eventFilter,
                                             LazyDataFilter dataFilter, int size, int start)
            throws EpiBaseException;

    /**
     * Löschen der angegeben Events.
     * @param eventsToDelete Liste an zu löschenden Event-IDs
     * @throws EpiBaseException
     */
    @ExportServiceMethod(parameterNames = "eventsToDelete")
    void deleteSystemEvents(List<Long> eventsToDelete)
            throws EpiBaseException;

    /**
     * Lade Kontextanzeige für ScenarioEvent.
     * @param eventID ID des Events
     * @return Anzeige des Scenario-Kontext
     * @throws EpiBaseException
     */
    @ExportServiceMethod(parameterNames = "eventID")
    ScenarioContextData loadScenarioContext(long eventID)
            throws EpiBaseException;

    /**
     * Lade Kontextanzeige für Fehler-Event.
     * @param eventID ID des Events
     * @return Anzeige des Fehler-Kontext
     * @throws EpiBaseException
     */
    @ExportServiceMethod(parameterNames = "eventID")
    ErrorContextData loadErrorContext(long eventID)
            throws EpiBaseException;

    /**
     * Holt den aktuellen Status aller Events im System.
     * @return Gesamtstatus
     * @throws EpiBaseException
     */
    @ExportServiceMethod(parameterNames = "")
    int getOverallEventState()
            throws EpiBaseException;
}
