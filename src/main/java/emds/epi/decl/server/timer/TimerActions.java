package emds.epi.decl.server.timer;

/**
 * All supported actions which can be called by the coordination.
 */
public enum TimerActions {

    /**
     * This action fires a timer to all participants.
     */
    SCHEDULE_JOB;

}
