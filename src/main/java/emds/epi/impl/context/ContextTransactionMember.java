package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A member of a runtime context transaction. The runtime context votes, commits or rolls back
 * all registered members together and closes them when the context is closed.
 */
public interface ContextTransactionMember
{
    /** Transaction type of a member which only holds resources (no own transaction). */
    int TRANSACTION_TYPE_RESOURCE = 0;

    /**
     * Returns the kind of transaction the member takes part in, see the TRANSACTION_TYPE constants.
     */
    int getTransactionType();

    /**
     * Returns true if the member decides on the outcome of the whole transaction; such members
     * vote after all other members.
     */
    boolean hasGlobalVote();

    /**
     * First commit phase: the member prepares its commit. An exception rolls back the whole context.
     */
    void voteCommit() throws EpiBaseException;

    /**
     * Second commit phase: the member makes its changes durable.
     */
    void commit() throws EpiBaseException;

    /**
     * Discards the changes of the member.
     */
    void rollback();

    /**
     * Releases the resources of the member. Called once when the context is closed, after commit or
     * rollback.
     */
    void close();

    /**
     * Returns the object that the member makes available to the users of the context.
     */
    Object getContextObject();
}
