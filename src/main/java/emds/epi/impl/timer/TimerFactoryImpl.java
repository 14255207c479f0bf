/*
 * Keeps timer registrations in memory and pins volatile timer tasks to the local node.
 * registerTiming stores a description and its timing under the description's qualified name.
 * updateTiming, removeTiming, pauseTiming and resumeTiming change those entries, and the lookups
 * read them back, filtering by the scenario taken from the name. Every method that touches the two
 * maps is synchronized on the instance so the maps change together. volatileNode is written
 * outside that lock and is volatile instead.
 */
package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The timer service ("TimerService"). So far it only takes the volatile timer tasks to the local node,
 * as the deployment service asks before it changes a scenario, and keeps the registered timings in memory
 * (by their qualified name, whose namespace begins with the scenario id); firing persisted timers and the
 * business calendars are not written yet.
 */
public class TimerFactoryImpl implements TimerFactory
{
    /**
     * The logger name is shared with the other timer classes.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime.timer");

    /** The node that executes the volatile timer tasks; null until a caller asks for it. */
    private volatile String volatileNode;

    /** The registered timings by their qualified name, in the order of registration. */
    private final Map<QName, TimingDesc> descs = new LinkedHashMap<QName, TimingDesc>();

    /**
     * Uses the same keys as descs; registerTiming and removeTiming change both maps together.
     */
    private final Map<QName, Timing> timings = new LinkedHashMap<QName, Timing>();

    /**
     * No attribute of the configuration element is read.
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
    }

    @Override
    public void releaseService()
    {
        // Only the node is cleared; registered timings stay in the maps across a release.
        volatileNode = null;
    }

    @Override
    public void executeVolatileLocal() throws EpiBaseException
    {
        // Each call overwrites the node, so the most recent caller's node wins.
        volatileNode = BaseNodeData.getNodeId();
        logger.fine("volatile timer tasks are executed on node " + volatileNode);
    }

    /**
     * The message names the member as TimerService.<member>, for the methods below that throw it.
     */
    private static UnsupportedOperationException notImplemented(String member)
    {
        return new UnsupportedOperationException("TimerService." + member + " is not implemented");
    }

    public int getErrorSleepTime()
    {
        throw notImplemented("getErrorSleepTime");
    }

    public int getErrorRetryCount()
    {
        throw notImplemented("getErrorRetryCount");
    }

    public TimerService lookupService(QualityOfService qos)
    {
        throw notImplemented("lookupService");
    }

    public void startup() throws EpiBaseException
    {
        throw notImplemented("startup");
    }

    public void shutdown() throws EpiBaseException
    {
        throw notImplemented("shutdown");
    }

    /**
     * The timer text is copied into the description before storing. Registering an identifier
     * again replaces both values, but the LinkedHashMap keeps its first position in the order.
     */
    public synchronized void registerTiming(TimingDesc desc, Timing timing) throws EpiBaseException
    {
        desc.setTimingText(timing.getTimerText());
        descs.put(desc.getIdentifier(), desc);
        timings.put(desc.getIdentifier(), timing);
    }

    public synchronized void removeTiming(QName name) throws EpiBaseException
    {
        descs.remove(name);
        timings.remove(name);
    }

    /**
     * An unknown name is ignored without error; active false marks the description paused.
     */
    public synchronized void updateTiming(QName name, Timing timing, boolean active) throws EpiBaseException
    {
        TimingDesc desc = descs.get(name);
        if (desc != null)
        {
            desc.setTimingText(timing.getTimerText());
            desc.setPaused(!active);
            timings.put(name, timing);
        }
    }

    /**
     * scenario must not be null, since equals is called on it.
     */
    public synchronized List<TimingDesc> getRegisteredTimings(String scenario) throws EpiBaseException
    {
        List<TimingDesc> result = new ArrayList<TimingDesc>();
        for (TimingDesc desc : descs.values())
        {
            // Each description is included when its identifier yields exactly this scenario id
            // through ReferenceFactory.extractScenarioID.
            if (scenario.equals(ReferenceFactory.extractScenarioID(desc.getIdentifier())))
            {
                result.add(desc);
            }
        }
        return result;
    }

    /** The first timing of the scenario whose qualified name has the given local part; null if none. */
    public synchronized TimingDesc getRegisteredTiming(String scenario, String name) throws EpiBaseException
    {
        // The nested synchronized call reenters the lock this thread already holds. Only the local
        // part is compared, so when several names match, the one registered first is returned.
        for (TimingDesc desc : getRegisteredTimings(scenario))
        {
            if (name.equals(desc.getIdentifier().getLocalPart()))
            {
                return desc;
            }
        }
        return null;
    }

    /**
     * Returns null for a name that was never registered or has been removed.
     */
    public synchronized Timing getTiming(QName name) throws EpiBaseException
    {
        return timings.get(name);
    }

    /**
     * Only the paused flag changes; the stored Timing is left as it is, and unknown names are
     * ignored.
     */
    public synchronized void resumeTiming(QName name) throws EpiBaseException
    {
        TimingDesc desc = descs.get(name);
        if (desc != null)
        {
            desc.setPaused(false);
        }
    }

    /**
     * Same as resumeTiming, with the flag set.
     */
    public synchronized void pauseTiming(QName name) throws EpiBaseException
    {
        TimingDesc desc = descs.get(name);
        if (desc != null)
        {
            desc.setPaused(true);
        }
    }

    /**
     * Unknown names report false, the same as a running timing.
     */
    public synchronized boolean isPaused(QName name) throws EpiBaseException
    {
        TimingDesc desc = descs.get(name);
        return desc != null && desc.isPaused();
    }

    public List<CalendarInfo> getBusinessCalendars() throws EpiBaseException
    {
        throw notImplemented("getBusinessCalendars");
    }

    public BusinessCalendar getBusinessCalendar(String name) throws EpiBaseException
    {
        throw notImplemented("getBusinessCalendar");
    }

    public String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException
    {
        throw notImplemented("saveBusinessCalendar");
    }

    public void deleteBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException
    {
        throw notImplemented("deleteBusinessCalendar");
    }

    /**
     * UnsupportedOperationException is unchecked, so this method can throw it without a throws
     * clause.
     */
    public boolean isDaySet(String name, Date date)
    {
        throw notImplemented("isDaySet");
    }

    public void onCalendarStateChanged(BusinessCalendar calendar, int notificationType) throws EpiBaseException
    {
        throw notImplemented("onCalendarStateChanged");
    }
}
