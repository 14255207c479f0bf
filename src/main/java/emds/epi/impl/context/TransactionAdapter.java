package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Base class for transaction members that only react on some of the transaction steps. The
 * protocol state tells in close() whether the context was committed.
 */
public abstract class TransactionAdapter implements ContextTransactionMember
{
    /** The transaction is still open. */
    public static final int PROTOCOL_OPEN = 0;

    /** The transaction was committed. */
    public static final int PROTOCOL_COMMITTED = 1;

    /** The transaction was rolled back. */
    public static final int PROTOCOL_ROLLEDBACK = 2;

    private volatile int protocollState = PROTOCOL_OPEN;

    /**
     * Returns the outcome of the transaction: {@link #PROTOCOL_OPEN}, {@link #PROTOCOL_COMMITTED}
     * or {@link #PROTOCOL_ROLLEDBACK}.
     */
    public int getProtocollState()
    {
        return protocollState;
    }

    /**
     * Set by the runtime context when the outcome of the transaction is known.
     */
    void setProtocollState(int protocollState)
    {
        this.protocollState = protocollState;
    }

    public int getTransactionType()
    {
        return TRANSACTION_TYPE_RESOURCE;
    }

    public boolean hasGlobalVote()
    {
        return false;
    }

    public void voteCommit() throws EpiBaseException
    {
    }

    public void commit() throws EpiBaseException
    {
    }

    public void rollback()
    {
    }

    public void close()
    {
    }

    public Object getContextObject()
    {
        return this;
    }
}
