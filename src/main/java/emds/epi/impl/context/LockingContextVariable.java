package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;

/**
 * Context variable handler providing the {@link LockingRequisition} of a runtime context: the
 * registered locking service, through which the work of the context acquires its locks.
 */
public class LockingContextVariable implements ContextVariableHandler
{
    public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos)
        throws EpiBaseException
    {
        final LockingService service = ServiceRegistry.getServiceInstance(LockingService.NAME, LockingService.class);
        if (service == null)
        {
            throw new TechnicalException("Locking service " + LockingService.NAME + " is not registered", false);
        }
        return new TransactionAdapter()
        {
            @Override
            public Object getContextObject()
            {
                return service;
            }
        };
    }

    public Class<?> getClassType()
    {
        return LockingRequisition.class;
    }
}
