package emds.epi.decl.server.housekeeping;

/**
 * 
 * Event status of a housekeeping job
 */
public enum EventActionHouseKeeping {
  /** is posted before executing a housekeeping job */
  STARTED,
  /** is posted after executing a housekeeping job */
  FINISHED,
  /**
   * Posted instead of FINISHED when a job ends with an error; CLEANUP follows it just as it
   * follows FINISHED.
   */
  FAILED,
  /** posted after FINISHED, FAILED to reset the Job status in the system queue */
  CLEANUP
}
