package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.queuing.CommitDecisionFactory;
import emds.epi.decl.server.queuing.CommitDecisionHandler;
import emds.epi.decl.server.queuing.WorkItem;

/**
 * Standard commit decisition factory. Provides no commit decission handler.
 */
public class DefaultCommitDecisionFactory implements CommitDecisionFactory {

  public DefaultCommitDecisionFactory() {
  }

  /**
   * Returns no standard handler.
   */
  public CommitDecisionHandler createStandardHandler() {
    // A null handler makes DatabaseContextVariable skip the marker steps and rethrow commit
    // failures as AmbiguousDatabaseStateException.
    return null;
  }

  /**
   * Returns no handler for the given work item.
   */
  public CommitDecisionHandler createHandlerForWorkItem(WorkItem workItem) {
    // Also null, so no work item gets marker-based resolution.
    return null;
  }

  /**
   * Returns no handler for a newly submitted work item.
   */
  public CommitDecisionHandler createHandlerForCreatedWorkItem(WorkItem workItem) throws EpiBaseException {
    return null;
  }

}
