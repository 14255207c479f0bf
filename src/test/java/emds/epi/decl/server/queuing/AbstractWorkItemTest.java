/*
 * Drives the retry logic of a work item through a small subclass that records what reaches its
 * initiator and fixes the other abstract answers. The test alternates process() with
 * onErrorOccured and reads the warning event that the event engine stored last. A return of 0 goes
 * with a retry warning and 1 with an entry in the recorded list. One item uses two tries with
 * growing delay; a second shows errors that go straight to the initiator.
 */
package emds.epi.decl.server.queuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.EventServiceImpl;
import emds.epi.impl.serverstate.TestServer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A failed work item is executed again while its TechnicalException allows a repetition and its
 * tries last, after the queue engine's growing delay and with a warning event; then, or at once for an
 * error that cannot be repeated, the error goes to the initiator.
 */
class AbstractWorkItemTest
{
    /** A work item that records what it hands to its initiator. */
    static class Item extends AbstractWorkItem
    {
        private static final long serialVersionUID = 1L;

        /**
         * Holds "description: message" for each error handed on, in the order they arrive.
         */
        final List<String> propagated = new ArrayList<>();

        Item()
        {
            // Arguments are passed as given; the QName and event source only identify the item.
            super(5, 0L, EventSource.PROCESS_ENGINE, new QName("urn:orders", "inbound"));
        }

        @Override
        protected void onPropagateErrorToInitiator(Exception e, String description)
        {
            // Records e.g. "Max number of error retrys exceeded: db down" so the test can compare
            // exact texts.
            propagated.add(description + ": " + e.getMessage());
        }

        @Override
        public String getScenario()
        {
            return "urn:orders";
        }

        @Override
        public ScenarioContext getContext()
        {
            return null;
        }

        @Override
        public QualityOfService getQualityOfService()
        {
            return QualityOfService.PERSISTENT;
        }

        @Override
        public VariableContainer getVariablesLock()
        {
            return null;
        }

        @Override
        public boolean supportGlobalTransaction()
        {
            return false;
        }

        @Override
        public boolean wantCooperativeScheduling()
        {
            return false;
        }
    }

    @BeforeAll
    static void boot()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
    }

    private static String lastEvent()
    {
        // Cast to EventServiceImpl to read the stored events; the newest must be a WARNING, and
        // its description is returned.
        List<Event> events = ((EventServiceImpl) ServiceRegistry.getServiceInstance("EventEngine", EventService.class)).getEvents();
        SystemEvent event = (SystemEvent) events.get(events.size() - 1);
        assertEquals(EventType.WARNING.ordinal(), event.getEventType());
        return event.getDescription();
    }

    @Test
    void retriesWhileAllowedThenHandsErrorToInitiator() throws EpiBaseException
    {
        Item item = new Item();
        // Two retries allowed, first delay 5 seconds, delay capped at 8 seconds.
        item.setMaxNumberOfTries(2);
        item.setErrorDelay(new Duration(5, TimeUnit.SECOND));
        item.setMaxErrorDelay(new Duration(8, TimeUnit.SECOND));
        // The true flag marks the error as repeatable; the same exception with false below is
        // handed on at once.
        TechnicalException dbDown = new TechnicalException("db down", true);

        item.process();
        // First failure: retry 1 with the plain 5 second delay.
        assertEquals(0, item.onErrorOccured(dbDown, true));
        assertEquals("1. retry. Workitem will be executed again in 5 seconds", lastEvent());
        item.process();
        // Second failure: the grown delay is capped at the 8 second maximum.
        assertEquals(0, item.onErrorOccured(dbDown, false));
        assertEquals("2. retry. Workitem will be executed again in 8 seconds", lastEvent());
        item.process();
        // Third failure exceeds the two allowed retries, so the error is handed on and 1 returned.
        assertEquals(1, item.onErrorOccured(dbDown, false));
        assertEquals(List.of("Max number of error retrys exceeded: db down"), item.propagated);

        Item other = new Item();
        other.process();
        // A non-repeatable TechnicalException and any other exception are both handed on without
        // retry, described as "Operation failed".
        assertEquals(1, other.onErrorOccured(new TechnicalException("bad data", false), true));
        assertEquals(1, other.onErrorOccured(new IllegalStateException("bug"), false));
        assertEquals(List.of("Operation failed: bad data", "Operation failed: bug"), other.propagated);
        // getInvocations counts the process() calls: three on the first item, one on the second.
        assertTrue(item.getInvocations() == 3 && other.getInvocations() == 1);
    }
}
