package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Cumulated number of processes per state for a scenario (or all scenarios of a node).
 */
public class ProcessOverviewInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** number of running processes */
    private int runningProcesses;

    /** number of paused processes */
    private int pausedProcesses;

    /** number of processes in a warning state */
    private int warningProcesses;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ProcessOverviewInfo()
    {
    }

    public int getRunningProcesses()
    {
        return runningProcesses;
    }

    public void setRunningProcesses(int runningProcesses)
    {
        this.runningProcesses = runningProcesses;
    }

    public int getPausedProcesses()
    {
        return pausedProcesses;
    }

    public void setPausedProcesses(int pausedProcesses)
    {
        this.pausedProcesses = pausedProcesses;
    }

    public int getWarningProcesses()
    {
        return warningProcesses;
    }

    public void setWarningProcesses(int warningProcesses)
    {
        this.warningProcesses = warningProcesses;
    }
}
