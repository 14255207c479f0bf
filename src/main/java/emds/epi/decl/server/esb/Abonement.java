package emds.epi.decl.server.esb;

import javax.xml.namespace.QName;

/**
 * Ein Abonement enthält den Vertrag für die Signale die abonniert werden sollen.
 *
 */
public class Abonement {
/**
 * Signal, auf das gelauscht werden soll
 */
    private QName serviceOperation;

    /**
     * Holds only the operation name. equals is not overridden, so two subscriptions for the same
     * operation are distinct objects.
     */
    public Abonement(QName serviceOperation) {
        this.serviceOperation = serviceOperation;
    }

    public QName getServiceOperation() {
        return serviceOperation;
    }

    public void setServiceOperation(QName serviceOperation) {
        this.serviceOperation = serviceOperation;
    }
}
