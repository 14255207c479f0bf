package emds.epi.impl.context;

/**
 * A piece of work executed by {@link RuntimeContext#execute(ContextExec)} within its own runtime
 * context, which is committed when the method returns and rolled back when it throws.
 */
public abstract class ContextExec
{
    /**
     * The work to be done within the runtime context.
     */
    public abstract void executeMethod() throws Exception;
}
