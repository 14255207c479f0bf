package emds.epi.decl.server.housekeeping;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Execution strategy of a housekeeping job
 * 
 */
public interface JobExecutionStrategy {

  /**
   * Execution credentials of a housekeeping Job. For example, if a job starts execution, an event gets posted to the Message queue and marks the job as in progress. Implementations of this strategy MUST call
   * {@link HouseKeepingJob#executeHouseKeeping(HouseKeepingStatistic)} method: This method MUST NOT post any events to the Message Queue.
   * 
   * @param job
   * @throws EpiBaseException
   */
  void execute(HouseKeepingJob job) throws EpiBaseException;

}
