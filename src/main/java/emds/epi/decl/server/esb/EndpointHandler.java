package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.ProtocollPortData;

/**
 * Handle über eine Portgruppe
 *
 */
public interface EndpointHandler {
    /**
     * gibt den Namen einer logischen Sammlung an Bindings zurück
     *
     * @return der Logische Endpunkt Name
     */
    String getPortName();

    /**
     * Endpointbeschreibung
     *
     * @return Daten des Protokoll Adaptierten Endpunkts
     */
    ProtocollPortData getEndpointInfo();

    /**
     * Aktivieren
     *
     * @throws EpiBaseException
     */
    void activate() throws EpiBaseException;

    /**
     * Deaktivieren
     */
    void deactivate();

    /**
     * Prüft, ob ein Binding Typ unterstützt wird
     *
     * @param bindingType Binding Typ
     * @return true==unterstützt
     */
    boolean supports(BindingType bindingType);
}
