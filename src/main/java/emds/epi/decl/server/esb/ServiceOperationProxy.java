/*
 * Takes a method call by QName with its parameters, a result handler and a synchronous flag;
 * EndpointFactory.createHandler receives one.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

public interface ServiceOperationProxy {
    void submitMethod(QName methodName, VariableContainer parameter, EndOfOperationHandler requestHandler, boolean synchron) throws EpiBaseException;
}
