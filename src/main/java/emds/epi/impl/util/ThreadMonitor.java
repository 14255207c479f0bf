package emds.epi.impl.util;

import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Writes a dump of all threads of the JVM, with their stacks and locks, and the deadlocked threads to a
 * stream.
 */
public class ThreadMonitor
{
    private static final String INDENT = "    ";

    private final PrintStream out;
    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    /**
     * @param out the stream the dump is written to
     */
    public ThreadMonitor(PrintStream out)
    {
        this.out = out;
    }

    /**
     * Writes every live thread with its state, its stack, the monitors and synchronizers it holds and the
     * lock it waits for.
     */
    public void threadDump()
    {
        out.println("Full Java thread dump");
        ThreadInfo[] infos = threadBean.dumpAllThreads(threadBean.isObjectMonitorUsageSupported(),
                threadBean.isSynchronizerUsageSupported());
        for (ThreadInfo info : infos)
        {
            if (info != null)
            {
                printThreadInfo(info);
            }
        }
        out.flush();
    }

    /**
     * Looks for threads that are deadlocked waiting for monitors or synchronizers and writes them.
     * 
     * @return <code>true</code> if a deadlock was found
     */
    public boolean findDeadlock()
    {
        long[] ids = threadBean.isSynchronizerUsageSupported() ? threadBean.findDeadlockedThreads()
                : threadBean.findMonitorDeadlockedThreads();
        if (ids == null || ids.length == 0)
        {
            out.println("No deadlock found.");
            out.flush();
            return false;
        }
        out.println("Deadlock found:");
        ThreadInfo[] infos = threadBean.getThreadInfo(ids, threadBean.isObjectMonitorUsageSupported(),
                threadBean.isSynchronizerUsageSupported());
        for (ThreadInfo info : infos)
        {
            if (info != null)
            {
                printThreadInfo(info);
            }
        }
        out.flush();
        return true;
    }

    private void printThreadInfo(ThreadInfo info)
    {
        StringBuilder header = new StringBuilder();
        header.append('"').append(info.getThreadName()).append('"');
        header.append(" Id=").append(info.getThreadId());
        header.append(" in ").append(info.getThreadState());
        if (info.getLockName() != null)
        {
            header.append(" on lock=").append(info.getLockName());
        }
        if (info.isSuspended())
        {
            header.append(" (suspended)");
        }
        if (info.isInNative())
        {
            header.append(" (running in native)");
        }
        out.println(header);
        if (info.getLockOwnerName() != null)
        {
            out.println(INDENT + " owned by " + info.getLockOwnerName() + " Id=" + info.getLockOwnerId());
        }

        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        for (int depth = 0; depth < stack.length; depth++)
        {
            out.println(INDENT + "at " + stack[depth]);
            for (MonitorInfo monitor : monitors)
            {
                if (monitor.getLockedStackDepth() == depth)
                {
                    out.println(INDENT + "  - locked " + monitor);
                }
            }
        }

        LockInfo[] synchronizers = info.getLockedSynchronizers();
        if (synchronizers.length > 0)
        {
            out.println(INDENT + "Locked synchronizers: count = " + synchronizers.length);
            for (LockInfo lock : synchronizers)
            {
                out.println(INDENT + "  - " + lock);
            }
        }
        out.println();
    }
}
