package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.ProtocollPortData;

import javax.xml.namespace.QName;

/**
 * Service Endpunkt Implementierung mit Lifecycle
 *
 */
public interface ServiceImplHandler extends ServiceHandler {
    /**
     * Holt die Portinformationen für einen Endpunkt
     *
     * @param serviceOperation Name
     * @return Daten des Endpunkts
     */
    ProtocollPortData getEndpointInfo(String serviceOperation);

    /**
     * Prüft, ob ein Endpunkt unterstützt wird
     *
     * @param portType    typ
     * @param bindingType binding
     * @return true==Ok supportiert
     */
    boolean supportsEndpoint(QName portType, BindingType bindingType);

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
}
