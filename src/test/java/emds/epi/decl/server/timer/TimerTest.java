/*
 * Checks the timer classes and TimerHelper. Periodic, absolute and delayed timers render their
 * schedule as text. validate returns null when a timer is valid and otherwise a text naming each
 * problem found. TimerHelper derives owner type, owner name and detail name from a timer start
 * event. The last test registers three channel timings with the timer factory, then filters by
 * owner name and follows a pause and a removal.
 */
package emds.epi.decl.server.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.EventStart;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.TestServer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** The timers describe themselves and validate; TimerHelper describes a timer event. */
class TimerTest
{
    /**
     * Takes a 1-based month and converts it to Calendar's 0-based one: day(2024, 12, 31) sets
     * month 11, December.
     */
    private static Calendar day(int year, int month, int day)
    {
        return new GregorianCalendar(year, month - 1, day);
    }

    @Test
    void timersDescribeThemselvesAndValidate()
    {
        // Calendar months are 0-based, so month 0 is January: the begin is 1 Jan 2024, 08:30 UTC.
        Calendar begin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        begin.set(2024, 0, 1, 8, 30);
        PeriodicallyTimer periodic = new PeriodicallyTimer("poll", day(2024, 1, 1), day(2024, 12, 31), -1,
            new Duration(15, TimeUnit.MINUTE), (short)0x1f, begin, null);
        String text = periodic.getTimerText();
        // With no end time given the text shows the window from 08:30 to 23:59.
        assertTrue(text.contains("08:30") && text.contains("23:59"), text);
        // Validity dates are rendered as dd.MM.yyyy.
        assertTrue(text.contains("valid from 01.01.2024 to 31.12.2024"), text);
        assertNull(periodic.validate());

        Calendar at = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Month 5 is June; only the time 17:05 is checked in the text.
        at.set(2024, 5, 1, 17, 5);
        AbsoluteTimer absolute = new AbsoluteTimer("once", at);
        assertTrue(absolute.getTimerText().startsWith("Execute at 17:05, "), absolute.getTimerText());
        // The unit name is taken from TimeUnit.unitNames at the unit's ordinal, so the text
        // follows that table.
        assertEquals("execute after 3 " + TimeUnit.unitNames[TimeUnit.HOUR.ordinal()],
            new DelayedTimer(TimeUnit.HOUR, 3).getTimerText());
    }

    @Test
    void validationErrors()
    {
        // Start on 1 Feb and end on 1 Jan, so validation reports the reversed range.
        PeriodicallyTimer reversed = new PeriodicallyTimer("r", day(2024, 2, 1), day(2024, 1, 1), 1,
            TimeUnit.MINUTE, 1);
        assertTrue(reversed.validate().contains("Start date is after the end date"));

        // A zero interval and an empty day mask are both reported in one error text rather than
        // stopping at the first.
        PeriodicallyTimer noDays = new PeriodicallyTimer("n", 1, new Duration(0, TimeUnit.SECOND));
        noDays.setDayMask((short)0);
        String errors = noDays.validate();
        assertTrue(errors.contains("Day mask is empty") && errors.contains("Repeat interval is 0"), errors);

        // An empty day mask is an error on its own, but once a monthly constraint on day 15 is set
        // the same timer validates, with or without a start and end date.
        AbsoluteTimer monthly = new AbsoluteTimer(Calendar.getInstance());
        monthly.setDayMask((short)0);
        assertTrue(monthly.validate().contains("Day mask is empty"));
        monthly.setConstraint(new MonthlyConstraint(15));
        assertNull(monthly.validate());
        monthly.setStartDate(day(2024, 1, 1));
        monthly.setEndDate(day(2024, 12, 31));
        assertNull(monthly.validate());
    }

    @Test
    void timerHelperDescribesTimerEvent()
    {
        // A process named Orders holding a start event triggered by a delayed timer named nightly.
        ProcessModell process = new ProcessModell("scenario-1", 7);
        process.setName("Orders");
        EventStart start = new EventStart(1, "start");
        start.setTrigger(new TimerTrigger(new DelayedTimer("nightly", new Duration(1, TimeUnit.DAY))));
        process.addFlowObject(start);

        // The event's owner is reported as a process.
        TimingDesc desc = TimerHelper.createFromEvent(start);
        assertEquals(TimerHelper.OWNER_TYPE_PROCESS, desc.getOwnerType());
        // Owner name joins process name and timer name with a slash; detail name joins them with
        // no separator.
        assertEquals("Orders/nightly", TimerHelper.getOwnerName(start));
        assertEquals("Ordersnightly", TimerHelper.getDetailName(start));
    }

    @Test
    void timerHelperQueriesTheRegistry() throws Exception
    {
        // This class has no shared boot, so the test starts the server itself before using the
        // registry.
        TestServer.start();
        TimerFactory timers = (TimerFactory) ServiceRegistry.getServiceInstance(TimerFactory.NAME, TimerFactory.class);
        // Two names share owner tA and one belongs to tB, so filtering by tA must leave out b1.
        QName a1 = ReferenceFactory.buildQualifiedName("tA", "Channel", 1, null);
        QName a2 = ReferenceFactory.buildQualifiedName("tA", "Channel", 2, null);
        QName b1 = ReferenceFactory.buildQualifiedName("tB", "Channel", 1, null);
        for (QName name : new QName[] { a1, a2, b1 })
        {
            timers.registerTiming(new TimingDesc(name, TimerHelper.OWNER_TYPE_CHANNEL, "c"), new DelayedTimer(TimeUnit.HOUR, 1));
        }
        List<TimingDesc> channels = TimerHelper.filterTimingDesc("tA", TimerHelper.OWNER_TYPE_CHANNEL);
        // Compared as sets, since the order of the returned descriptions is not fixed by the test.
        assertEquals(Set.of(a1, a2), Set.of(channels.get(0).getIdentifier(), channels.get(1).getIdentifier()));
        // Pausing a2 shows up in the paused set; after removing it only a1 remains among the tA
        // timings.
        timers.pauseTiming(a2);
        assertEquals(Set.of(a2), TimerHelper.getPausedTimings("tA", TimerHelper.OWNER_TYPE_CHANNEL));
        timers.removeTiming(a2);
        assertEquals(Set.of(a1), TimerHelper.filterTimings("tA", TimerHelper.OWNER_TYPE_CHANNEL).keySet());
    }
}
