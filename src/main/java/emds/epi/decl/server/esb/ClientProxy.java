package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.service.DynamicEndpoint;

/**
 * Der Proxy zum Portypprovider
 */
public interface ClientProxy {
    /**
     * Binding Port für den Proxy
     *
     * @return PortName im WSDL
     */
    String getPortName();

    /**
     * Serviceaufruf
     *
     * @param operation    Operation die aufgerufen werden soll
     * @param parameters   Eingaben
     * @param endHandler   Rückgabe
     * @param synchon      true==synchron
     * @param serviceProvider dynamischer Endpunkt
     * @param requestContext zusätzlicher Kontext
     * @throws EpiBaseException
     */
    void submitMethod(String operation, VariableContainer parameters, EndOfOperationHandler endHandler, boolean synchon, DynamicEndpoint serviceProvider, OrchestraLink requestContext) throws EpiBaseException;
}
