package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates a named context variable (for example the database connection) on its first use within
 * a runtime context.
 */
public interface ContextVariableHandler
{
    /**
     * Creates the transaction member holding the variable for the given context.
     *
     * @param owner the runtime context the variable is created for
     * @param qos quality of service of the context
     * @return the member, registered in the context by the caller
     */
    ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos) throws EpiBaseException;

    /**
     * Returns the java type of the variable the handler creates.
     */
    Class<?> getClassType();
}
