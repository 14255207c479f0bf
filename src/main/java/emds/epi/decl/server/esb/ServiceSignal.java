/*
 * Identifies a signal of a service operation, with its correlation identifier, owner context,
 * sender element and global session identifier. Only the implicit constructor exists, so all
 * fields start null and are filled through setters. ServiceEvent wraps a signal together with its
 * data.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.event.ElementContext;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Signal einer Service Operation
 *
 */
public class ServiceSignal implements Serializable {
    private static final long serialVersionUID = 1L;

    private QName serviceOperation;
    private String correlationIdentifier;
    private ElementContext ownerDescription;
    private OrchestraLink senderElement;
    private String globalSessionIdentifier;

    public ElementContext getOwnerDescription() {
        return ownerDescription;
    }

    public void setOwnerDescription(ElementContext ownerDescription) {
        this.ownerDescription = ownerDescription;
    }

    public QName getServiceOperation() {
        return serviceOperation;
    }

    public void setServiceOperation(QName serviceOperation) {
        this.serviceOperation = serviceOperation;
    }

    public String getCorrelationIdentifier() {
        return correlationIdentifier;
    }

    public void setCorrelationIdentifier(String correlationIdentifier) {
        this.correlationIdentifier = correlationIdentifier;
    }

    /**
     * Shows only the operation. QName.toString gives "{namespace}local", so namespace "urn:x" and
     * local part "order" print as "[{urn:x}order]", and a null operation prints "[null]".
     */
    @Override
    public String toString() {
        return "[" + serviceOperation + "]";
    }

    /**
     * Das Signal hat ein Sender Element
     *
     * @return Sender Element
     */
    public OrchestraLink getSenderElement() {
        return senderElement;
    }

    public void setSenderElement(OrchestraLink senderElement) {
        this.senderElement = senderElement;
    }

    public String getGlobalSessionIdentifier() {
        return globalSessionIdentifier;
    }

    public void setGlobalSessionIdentifier(String globalSessionIdentifier) {
        this.globalSessionIdentifier = globalSessionIdentifier;
    }
}
