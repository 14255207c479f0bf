/*
 * Checks DefaultAlertSubscriptionHandler for source "channel". An event is handed only to
 * subscribers whose variable reference matches its name and whose set properties match its scope.
 * Scenario rows in ORC_SCENARIO are listed as allowed values. Subscriber records each publish as
 * one text line, so the delivered events and their properties can be compared as strings. ref
 * builds a reference with at most one property. execute runs one SQL statement in its own
 * committed runtime context.
 */
package ixvarex.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.TestServer;
import emds.util.type.SimpleTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.AlertSubscriber;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * The subscription handler hands an event to the subscribers whose variable and constraints match, and
 * lists the scenarios of the server as allowed values.
 */
public class DefaultAlertSubscriptionHandlerTest
{
    /**
     * Declared for source "channel" with scenario and source ids as its properties and double
     * values, matching the handler's source below.
     */
    private static final VariableDecl COUNT = new VariableDecl("CHANNEL.IN.COUNT", "channel",
            EnumSet.of(VariablePropertyDef.SCENARIO_ID, VariablePropertyDef.SOURCE_ID), SimpleTypes.DOUBLE);

    /** Records what it is handed. */
    private static class Subscriber implements AlertSubscriber
    {
        final List<String> received = new ArrayList<>();

        @Override
        public void publish(VariableReference reference, Object data)
        {
            // These are the properties of the reference built from the event, not the ones given
            // at subscription.
            Map<VariablePropertyDef, String> props = reference.getProperties();
            received.add(reference.getName() + " " + props.get(VariablePropertyDef.ORC_NODE) + " "
                    + props.get(VariablePropertyDef.SCENARIO_ID) + " " + props.get(VariablePropertyDef.SOURCE_TYPE)
                    + "=" + data);
        }

        @Override
        public void reConfigure()
        {
        }

        @Override
        public void loadConfiguration(ConfigurationElement configurationElement)
        {
        }

        @Override
        public void releaseService()
        {
        }
    }

    /**
     * A null key leaves the property map empty, which subscribes to the variable without any
     * constraint.
     */
    private static VariableReference ref(VariableDecl decl, VariablePropertyDef key, String value)
    {
        Map<VariablePropertyDef, String> props = new EnumMap<>(VariablePropertyDef.class);
        if (key != null)
        {
            props.put(key, value);
        }
        return AlertHelper.makeVariableReference(decl, props);
    }

    @Test
    public void handsEventsToMatchingSubscribers() throws Exception
    {
        // The expected lines show ORC_NODE as node1 once the test server runs.
        TestServer.start();
        DefaultAlertSubscriptionHandler handler = new DefaultAlertSubscriptionHandler("channel");
        Subscriber s1 = new Subscriber();
        Subscriber s2 = new Subscriber();
        Subscriber any = new Subscriber();
        // s1 and s2 are limited to scenarios S1 and S2, so an event from S1 must reach s1 only.
        handler.subscribe(s1, Collections.singleton(ref(COUNT, VariablePropertyDef.SCENARIO_ID, "S1")));
        handler.subscribe(s2, Collections.singleton(ref(COUNT, VariablePropertyDef.SCENARIO_ID, "S2")));
        VariableDecl other = new VariableDecl("CPU", "system", Collections.emptySet(), SimpleTypes.DOUBLE);
        // any subscribes to COUNT with no constraint and also to CPU, a variable declared for
        // source "system".
        handler.subscribe(any, new HashSet<>(Arrays.asList(ref(COUNT, null, null), ref(other, null, null))));

        // The event comes from scenario S1, a source of type Channel with id 7. It reaches s1 and
        // any, and the type shows up as SOURCE_TYPE.
        handler.onEventOccured("CHANNEL.IN.COUNT", new Reference<ScenarioElement>("S1", "Channel", 7L), 42);
        // No subscriber asked for CHANNEL.IN.RUNNING, so this event is dropped.
        handler.onEventOccured("CHANNEL.IN.RUNNING", new Reference<ScenarioElement>("S1", "Channel", 7L), true);
        // The CPU event reaches no one, as the assertions below show, even though any holds a CPU
        // reference.
        handler.onEventOccured("CPU", new Reference<ScenarioElement>("S1", "Channel", 7L), 0.5);
        assertEquals(Arrays.asList("CHANNEL.IN.COUNT node1 S1 Channel=42"), s1.received);
        assertEquals(Collections.emptyList(), s2.received);
        assertEquals(Arrays.asList("CHANNEL.IN.COUNT node1 S1 Channel=42"), any.received);

        // After unsubscribing, s1 keeps its single earlier entry, while s2 now matches the S2
        // event.
        handler.unsubscribe(s1);
        handler.onEventOccured("CHANNEL.IN.COUNT", new Reference<ScenarioElement>("S2", "Channel", 8L), 1);
        assertEquals(1, s1.received.size());
        assertEquals(Arrays.asList("CHANNEL.IN.COUNT node1 S2 Channel=1"), s2.received);
    }

    @Test
    public void listsScenariosAsAllowedValues() throws Exception
    {
        TestServer.start();
        // The inserts and the lookups run under the server's security identity.
        SecurityContext.assignAndImpersonateServer();
        // Two scenario rows are inserted; the finally block deletes them so they do not stay even
        // when an assertion fails.
        execute("INSERT INTO ORC_SCENARIO (SCENARIO_ID, NAME, VERSION_TAG) VALUES (?, ?, '1')", "ALERT_ORDERS", "Alert Orders");
        execute("INSERT INTO ORC_SCENARIO (SCENARIO_ID, NAME, VERSION_TAG) VALUES (?, ?, '1')", "ALERT_BILLING", "Alert Billing");
        try
        {
            DefaultAlertSubscriptionHandler handler = new DefaultAlertSubscriptionHandler("channel");
            // containsAll is used because the table may hold other scenarios as well.
            List<String> names = handler.getAllowedValues(ref(COUNT, null, null), VariablePropertyDef.SCENARIO_NAME);
            assertTrue(names.containsAll(Arrays.asList("Alert Orders", "Alert Billing")), names.toString());
            // Constraining by scenario name narrows the id list to the one matching row.
            assertEquals(Arrays.asList("ALERT_BILLING"), handler.getAllowedValues(
                    ref(COUNT, VariablePropertyDef.SCENARIO_NAME, "Alert Billing"), VariablePropertyDef.SCENARIO_ID));
        }
        finally
        {
            execute("DELETE FROM ORC_SCENARIO WHERE SCENARIO_ID IN (?, ?)", "ALERT_ORDERS", "ALERT_BILLING");
        }
    }

    /**
     * Binds each value as a string at positions 1 to n. It commits only after the update succeeds,
     * and always closes the handle.
     */
    private static void execute(String sql, String... values) throws Exception
    {
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try
        {
            // The JDBC connection is the context object registered under DATABASECONTEXT in the
            // current runtime context.
            Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                    Connection.class);
            try (PreparedStatement statement = connection.prepareStatement(sql))
            {
                for (int i = 0; i < values.length; i++)
                {
                    statement.setString(i + 1, values[i]);
                }
                statement.executeUpdate();
            }
            handle.commit();
        }
        finally
        {
            handle.close();
        }
    }
}
