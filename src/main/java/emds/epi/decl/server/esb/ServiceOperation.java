package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

/**
 * One operation of a provider's port type, identified by provider, port type and operation name.
 */
public interface ServiceOperation {
    QName getServiceProvider();

    QName getPortType();

    /**
     * The operation name is a plain string, while provider and port type are qualified names.
     */
    String getServiceOperation();

    /**
     * Führt den Methodenaufruf aus
     *
     * @param request       Requestvariablen
     * @param handler       Endpunkt
     * @param synch         true==synchron
     * @param requestorNode Der Orchestra Node für den der Aufruf erfolgt.
     * @throws EpiBaseException errno
     */
    void submit(VariableContainer request, EndOfOperationHandler handler, boolean synch, OrchestraLink requestorNode) throws EpiBaseException;

    /**
     * Bildet die Antwort ab
     *
     * @param dispatchMethod  Methode
     * @param attachmentInput eingabe
     * @return ausgehende Variablen
     * @throws EpiBaseException
     */
    VariableContainer responseMapping(String dispatchMethod, VariableContainer attachmentInput) throws EpiBaseException;
}
