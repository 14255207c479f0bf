package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.TechnicalException;

import javax.xml.namespace.QName;

/**
 * Handle über eine Service Instanz
 *
 */
public interface ServiceHandler {
    /**
     * Der Name wie er im Enterprise Service Bus registriert wird
     *
     * @return der Provider Name
     */
    QName getProvider();

    /**
     * Porttype
     *
     * @return Porttyp
     */
    QName getPortType();

    /**
     * Liefert die Service Operation
     *
     * @param portType         Porttyp
     * @param serviceOperation Operation
     * @return Handle
     * @throws TechnicalException
     */
    ServiceOperation getServiceOperation(QName portType, String serviceOperation) throws TechnicalException;

    /**
     * Zustand
     *
     * @return true==Aktiv
     */
    boolean isActivated();
}
