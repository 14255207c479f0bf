/*
 * One entry point to call an external operation with request variables, a result handler and a
 * synchronous flag.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.common.EndOfOperationHandler;
import emds.epi.decl.server.processengine.VariableContainer;

public interface ExternalService {
    void submit(String operation, VariableContainer request, EndOfOperationHandler endHandler, boolean synchron) throws EpiBaseException;
}
