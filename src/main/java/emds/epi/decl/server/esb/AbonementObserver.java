package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Observer Inteface für die an einem Bus registrierten Clients
 *
 */
public interface AbonementObserver {
    /**
     * Handle zum nachschlagen.
     *
     * @return Identifikation
     */
    QName getObserverHandle();

    /**
     * Event auf das abonniertes Signal wurde empfangen
     *
     * @param serviceEvent Ereigniss
     * @throws EpiBaseException Fehler bei der Verarbeitung
     */
    void onEventReceived(ServiceEvent serviceEvent) throws EpiBaseException;
    /**
     * Am Event Bus registriert
     */
    void registered();
    /**
     * Aus dem Event Bus entfernt
     */
    void removed();

}
