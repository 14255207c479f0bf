package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.AmbiguousDatabaseStateException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

/**
 * Resolves the outcome of a database commit whose result is unknown (ambiguous database state),
 * for example by writing a transaction marker before the commit and looking for it afterwards.
 */
public interface CommitDecisionHandler
{
    /**
     * Called before the commit of the connection; prepares the information to decide on the
     * outcome later.
     */
    void prepareCommit(Connection connection) throws EpiBaseException;

    /**
     * Called after the connection was committed successfully.
     */
    void commitWithSuccess(Connection connection);

    /**
     * Called when the commit failed with an unknown outcome.
     *
     * @throws EpiBaseException if the outcome cannot be resolved
     */
    void commitWithError(AmbiguousDatabaseStateException e) throws EpiBaseException;
}
