package emds.util.processengine;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.queuing.DecoratedWorkItem;
import emds.epi.decl.server.queuing.ProcessBasedWorkItem;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItem;
import emds.epi.decl.server.queuing.WorkItemHandler;

/**
 * Utility methods for the use of the Orchestra process engine.
 */
public class ProcessEngineUtil {
    /**
     * Gets the actual running work item for the given work item. If the given work item is a
     * {@link DecoratedWorkItem} the nested work item is returned. If the given item is a nested
     * item of decorated items the target item is searched recursively.
     * 
     * @param workItem
     *            the work item to obtain the durable instance for.
     * @return the durable work item.
     */
    private static WorkItem obtainWorkItem(WorkItem workItem) {
        // Unwraps one decoration per call, so nested decorators are peeled until a non-decorated
        // item remains. A null item is returned as null.
        if (workItem instanceof DecoratedWorkItem) {
            return obtainWorkItem(((DecoratedWorkItem) workItem).getDecoratedItem());
        }
        return workItem;
    }

    /**
     * Returns null when no handler is active, when the handler has no current item, or when the
     * unwrapped item is not process based.
     */
    public static TokenReference obtainTokenReferenceOfActiveWorkItem() {
        QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);

        WorkItemHandler handler = queueFactory.getActiveHandler();
        if (handler == null) {
            return null;
        }

        WorkItem item = handler.getCurrentWorkItem();
        // Unwrap first so that the ProcessBasedWorkItem check sees the underlying item, not its
        // decorator.
        item = obtainWorkItem(item);
        if (item == null) {
            return null;
        }

        if (item instanceof ProcessBasedWorkItem) {
            ProcessBasedWorkItem task = (ProcessBasedWorkItem) item;
            return task.getTokenReference();
        } else {
            return null;
        }
    }

    /**
     * Null when there is no active process-based work item.
     */
    public static String obtainProcessIdentifier() {
        TokenReference tokenReference = obtainTokenReferenceOfActiveWorkItem();
        if (tokenReference != null) {
            return tokenReference.getProcessReference().getProcessIdentifier();
        }

        return null;
    }

    public static String obtainGlobalSessionIdentifier() {
        TokenReference tokenReference = obtainTokenReferenceOfActiveWorkItem();
        if (tokenReference != null) {
            return tokenReference.getProcessReference().getGlobalSessionIdentifier();
        }

        return null;
    }
}
