package emds.epi.impl.context;

import emds.epi.decl.exceptions.AmbiguousDatabaseStateException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.queuing.CommitDecisionHandler;

import java.sql.Connection;

/**
 * Default empty handler. It does no handling but implements the handler
 * interface.
 */
public class EmptyDecisionHandler implements CommitDecisionHandler {

  /**
   * Prepares the commit decision. Does nothing.
   */
  public void prepareCommit(Connection connection) throws EpiBaseException {
  }

  /**
   * Commit successfull. Does nothing.
   */
  public void commitWithSuccess(Connection connection) {
  }

  /**
   * Called when an error occured within the commit. Does nothing.
   */
  public void commitWithError(AmbiguousDatabaseStateException e) {
  }

}
