package emds.epi.impl.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The timer service ("TimerService"). So far it only takes the volatile timer tasks to the local node,
 * as the deployment service asks before it changes a scenario; the timings and calendars are not written yet.
 */
public class TimerFactoryImpl implements TimerFactory
{
    private static final Logger logger = Logger.getLogger("emds.runtime.timer");

    /** The node that executes the volatile timer tasks; null until a caller asks for it. */
    private volatile String volatileNode;

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
    }

    @Override
    public void releaseService()
    {
        volatileNode = null;
    }

    @Override
    public void executeVolatileLocal() throws EpiBaseException
    {
        volatileNode = BaseNodeData.getNodeId();
        logger.fine("volatile timer tasks are executed on node " + volatileNode);
    }

    private static UnsupportedOperationException notWritten(String member)
    {
        return new UnsupportedOperationException("TimerService." + member + " is not implemented");
    }

    public int getErrorSleepTime()
    {
        throw notWritten("getErrorSleepTime");
    }

    public int getErrorRetryCount()
    {
        throw notWritten("getErrorRetryCount");
    }

    public TimerService lookupService(QualityOfService qos)
    {
        throw notWritten("lookupService");
    }

    public void startup() throws EpiBaseException
    {
        throw notWritten("startup");
    }

    public void shutdown() throws EpiBaseException
    {
        throw notWritten("shutdown");
    }

    public void registerTiming(TimingDesc desc, Timing timing) throws EpiBaseException
    {
        throw notWritten("registerTiming");
    }

    public void removeTiming(QName name) throws EpiBaseException
    {
        throw notWritten("removeTiming");
    }

    public void updateTiming(QName name, Timing timing, boolean active) throws EpiBaseException
    {
        throw notWritten("updateTiming");
    }

    public List<TimingDesc> getRegisteredTimings(String scenario) throws EpiBaseException
    {
        throw notWritten("getRegisteredTimings");
    }

    public TimingDesc getRegisteredTiming(String scenario, String name) throws EpiBaseException
    {
        throw notWritten("getRegisteredTiming");
    }

    public Timing getTiming(QName name) throws EpiBaseException
    {
        throw notWritten("getTiming");
    }

    public void resumeTiming(QName name) throws EpiBaseException
    {
        throw notWritten("resumeTiming");
    }

    public void pauseTiming(QName name) throws EpiBaseException
    {
        throw notWritten("pauseTiming");
    }

    public boolean isPaused(QName name) throws EpiBaseException
    {
        throw notWritten("isPaused");
    }

    public List<CalendarInfo> getBusinessCalendars() throws EpiBaseException
    {
        throw notWritten("getBusinessCalendars");
    }

    public BusinessCalendar getBusinessCalendar(String name) throws EpiBaseException
    {
        throw notWritten("getBusinessCalendar");
    }

    public String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException
    {
        throw notWritten("saveBusinessCalendar");
    }

    public void deleteBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException
    {
        throw notWritten("deleteBusinessCalendar");
    }

    public boolean isDaySet(String name, Date date)
    {
        throw notWritten("isDaySet");
    }

    public void onCalendarStateChanged(BusinessCalendar calendar, int notificationType) throws EpiBaseException
    {
        throw notWritten("onCalendarStateChanged");
    }
}
