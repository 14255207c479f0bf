/*
 * Keeps a bounded history of published events, logs each one and dispatches it to the processors
 * whose class-name expression fully matches the event's class. Events enter through the Client
 * returned by getEventClient, whose two methods both call publish. publish appends under the
 * events lock and drops the oldest entries, then logs. It then collects the matching entries and
 * the executor under the processors lock and calls the processors outside both locks. Synchronous
 * entries run on the caller's thread and pass their failures back; asynchronous ones are queued on
 * one daemon thread, created on the first asynchronous registration and dropped by releaseService.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.data.EventSourceInfo;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventInfoHelper;
import emds.epi.decl.server.event.EventProcessor;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The event engine "EventEngine": keeps the events its client publishes in a bounded in-memory list (the oldest
 * is dropped first), logs each one and hands it to the event processors registered for its class. The service
 * element may carry the attribute <code>maxEvents</code> (default {@value #DEFAULT_MAX_EVENTS}).
 */
public class EventServiceImpl implements EventService
{
    /**
     * Shared by the level choice in log, by failures of asynchronous processors and by failures
     * swallowed in publishEventEnforced.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime.event");

    /** Number of events kept if the configuration does not say otherwise. */
    public static final int DEFAULT_MAX_EVENTS = 1000;

    /**
     * Upper bound on the kept events, read by publish on every call; with 0 nothing is kept,
     * because each new event is removed right after it is added.
     */
    private int maxEvents = DEFAULT_MAX_EVENTS;

    /** The kept events, oldest first; guarded by itself. */
    private final Deque<Event> events = new ArrayDeque<Event>();

    /** The registered processors by their class name expression; guarded by itself. */
    private final Map<String, ProcessorEntry> processors = new LinkedHashMap<String, ProcessorEntry>();

    /** Runs the asynchronous processors, one event after the other; created with the first of them. */
    private ExecutorService asynchronousProcessing;

    private final EventClient eventClient = new Client();

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        // The attribute is trimmed before parsing, so " 500 " yields 500; without the attribute
        // the default is parsed.
        String max = configurationElement.getAttribute("maxEvents", String.valueOf(DEFAULT_MAX_EVENTS));
        try
        {
            maxEvents = Integer.parseInt(max.trim());
        }
        catch (NumberFormatException e)
        {
            // maxEvents keeps its previous value when the attribute is not a number.
            throw new ConfigurationException("EventEngine: invalid maxEvents " + max, e);
        }
    }

    @Override
    public void releaseService()
    {
        synchronized (processors)
        {
            processors.clear();
            if (asynchronousProcessing != null)
            {
                // shutdown lets already queued asynchronous calls finish but takes no new ones;
                // the field is then set to null so a later asynchronous registration builds a
                // fresh executor.
                asynchronousProcessing.shutdown();
                asynchronousProcessing = null;
            }
        }
        synchronized (events)
        {
            events.clear();
        }
    }

    @Override
    public EventClient getEventClient()
    {
        return eventClient;
    }

    @Override
    public List<EventSourceInfo> getEventSources()
    {
        return EventInfoHelper.getInstance().getEventSources();
    }

    @Override
    public EventProcessor getEventProcessor(String regEx)
    {
        synchronized (processors)
        {
            // Lookup is by the exact expression string given at registration, not by matching a
            // class name against the patterns.
            ProcessorEntry entry = processors.get(regEx);
            return entry == null ? null : entry.processor;
        }
    }

    @Override
    public void registerEventProcessor(String className, boolean synchron, EventProcessor processor)
        throws ConfigurationException
    {
        Pattern pattern;
        try
        {
            // Compiled before the lock is taken, so an invalid expression throws and leaves the
            // registry untouched.
            pattern = Pattern.compile(className);
        }
        catch (PatternSyntaxException e)
        {
            throw new ConfigurationException("Invalid event class expression " + className, e);
        }
        synchronized (processors)
        {
            // One worker thread means asynchronous processors run one at a time in submission
            // order; being a daemon, it does not keep the JVM alive.
            if (!synchron && asynchronousProcessing == null)
            {
                asynchronousProcessing = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "EventEngine");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            // Registering the same expression again replaces the earlier entry but keeps its place
            // in the insertion order that publish iterates.
            processors.put(className, new ProcessorEntry(pattern, synchron, processor));
        }
    }

    /**
     * Returns the kept events, oldest first.
     */
    public List<Event> getEvents()
    {
        synchronized (events)
        {
            // Returns a copy, so callers can iterate while other threads publish.
            return new ArrayList<Event>(events);
        }
    }

    /**
     * Keeps and logs the event, then hands it to the processors registered for its class.
     *
     * @throws EpiBaseException the failure of a synchronous processor
     */
    private void publish(Event event) throws EpiBaseException
    {
        synchronized (events)
        {
            events.addLast(event);
            // Trims from the head: with maxEvents 2 and A, B kept, publishing C leaves B, C.
            while (events.size() > maxEvents)
            {
                events.removeFirst();
            }
        }
        // Logging happens after the event is stored and before any processor sees it.
        log(event);

        List<ProcessorEntry> matching = new ArrayList<ProcessorEntry>();
        ExecutorService executor;
        synchronized (processors)
        {
            for (ProcessorEntry entry : processors.values())
            {
                // matches() needs the whole qualified class name to match: ".*FooEvent" matches
                // "emds.x.FooEvent", while "FooEvent" alone does not.
                if (entry.pattern.matcher(event.getClass().getName()).matches())
                {
                    matching.add(entry);
                }
            }
            // The executor is read in the same lock as the entries, so both reflect one registry
            // state; processors are then called outside the lock, so other threads can register or
            // publish meanwhile.
            executor = asynchronousProcessing;
        }
        for (ProcessorEntry entry : matching)
        {
            // An asynchronous entry runs inline when no executor is present.
            if (entry.synchron || executor == null)
            {
                // A failing synchronous processor ends publish here: later matching entries are
                // not called and the exception reaches the publisher.
                entry.processor.processEvent(event);
            }
            else
            {
                executor.execute(() -> {
                    try
                    {
                        entry.processor.processEvent(event);
                    }
                    catch (Exception e)
                    {
                        // Failures on the executor thread cannot reach the publisher, so they are
                        // only logged.
                        logger.log(Level.WARNING, "Event processor " + entry.processor.getName() + " failed", e);
                    }
                });
            }
        }
    }

    private static void log(Event event)
    {
        // getEventType and getEventSource are used as ordinals of EventType and EventSource.
        EventType type = EventType.values()[event.getEventType()];
        Level level;
        // Events whose target is not the system category log at FINE whatever their type; system
        // events map ERROR to SEVERE, WARNING to WARNING and anything else to INFO.
        if (!EVENT_CATEGORY_SYSTEM.equals(event.getEventTarget()))
        {
            level = Level.FINE;
        }
        else if (type == EventType.ERROR)
        {
            level = Level.SEVERE;
        }
        else if (type == EventType.WARNING)
        {
            level = Level.WARNING;
        }
        else
        {
            level = Level.INFO;
        }
        // Returning early skips building the description and the parameter array when the level is
        // disabled.
        if (!logger.isLoggable(level))
        {
            return;
        }
        // A SystemEvent supplies its own description; other events are described by their simple
        // class name.
        String description = event instanceof SystemEvent ? ((SystemEvent) event).getDescription()
            : event.getClass().getSimpleName();
        logger.log(level, "{0} event {1} from {2} (action {3}): {4}", new Object[] { event.getEventTarget(), type,
            EventSource.values()[event.getEventSource()], event.getEventAction(), description });
    }

    /**
     * The client through which the services publish their events.
     */
    private class Client implements EventClient
    {
        @Override
        public void publishEvent(Event event) throws EpiBaseException
        {
            publish(event);
        }

        @Override
        public void publishEventEnforced(Event event)
        {
            try
            {
                // Same path as publishEvent, but a processor's EpiBaseException is logged instead
                // of thrown; unchecked exceptions still propagate.
                publish(event);
            }
            catch (EpiBaseException e)
            {
                logger.log(Level.WARNING, "Event processing failed", e);
            }
        }
    }

    /**
     * A registered processor with the expression of the event classes it takes.
     */
    private static class ProcessorEntry
    {
        /**
         * Matched with matches() against the event's class name in publish.
         */
        final Pattern pattern;
        /**
         * True means processEvent runs on the publishing thread and its exceptions propagate.
         */
        final boolean synchron;
        final EventProcessor processor;

        ProcessorEntry(Pattern pattern, boolean synchron, EventProcessor processor)
        {
            this.pattern = pattern;
            this.synchron = synchron;
            this.processor = processor;
        }
    }
}
