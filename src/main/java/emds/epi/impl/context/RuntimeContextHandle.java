package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Handle on a runtime context returned by {@link RuntimeContext#createContext}. The creator of a
 * context commits or rolls it back and closes it through the handle. A handle that joined an
 * already active context leaves commit and close to the outer handle; its rollback marks the outer
 * context for rollback.
 */
public class RuntimeContextHandle
{
    private final RuntimeContext context;

    private final boolean owner;

    RuntimeContextHandle(RuntimeContext context, boolean owner)
    {
        this.context = context;
        this.owner = owner;
    }

    /**
     * Commits all members of the context (two phases: vote, then commit).
     *
     * @throws EpiBaseException if a member refused the commit or failed; the context is then rolled back
     */
    public void commit() throws EpiBaseException
    {
        if (owner)
        {
            context.commit();
        }
    }

    /**
     * Rolls back all members of the context.
     */
    public void rollback()
    {
        if (owner)
        {
            context.rollback();
        }
        else
        {
            context.setRollbackOnly();
        }
    }

    /**
     * Closes the context: rolls it back if it was neither committed nor rolled back, closes all
     * members and removes the context from its thread.
     */
    public void close()
    {
        if (owner)
        {
            context.close();
        }
    }
}
