/*
 * Tests links on this node with a started TestServer and server impersonation. The first test
 * checks the URN of a process model link and shows that token and activity additions survive
 * parsing the URN back and make the link publishable to its owner process. It also shows that a
 * link without an activity gives -1. The second test gives links a proxy token reference as source
 * object: sending through the target link records a ProcessTokenEvent with process, token,
 * activity and model, while a link to another object records none.
 */
package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** OrchestraLinkFactory builds links on this node and reads their process additions. */
class OrchestraLinkFactoryTest
{
    @Test
    void linksToLocalProcess() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        // The node id from master data is the host part of every link URN.
        String node = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class)
            .getParameterValue("runtime.nodeid");

        OrchestraLink link = OrchestraLinkFactory.createOrchestraLink(
            new Reference<ProcessModell>("scn-1", ProcessModell.TYPE_NAME, 21));
        assertEquals("orc://" + node + "/scn-1/ProcessModell/21/", link.getURN());
        // Without token and activity additions the link cannot publish to an owner process.
        assertFalse(OrchestraLinkFactory.canPublishToOwnerProcess(link));

        link.addAddition(OrchestraLinkFactory.EXT_PARAM_TOKEN, "T1");
        link.addAddition(OrchestraLinkFactory.EXT_PARAM_ACTIVITY, "101");
        // Parsing the URN text again keeps both additions, so they are encoded in the URN itself.
        OrchestraLink parsed = OrchestraLink.createFromURN(link.getURN());
        assertTrue(OrchestraLinkFactory.canPublishToOwnerProcess(parsed));
        // The activity addition "101" reads back as the number 101.
        assertEquals(101, OrchestraLinkFactory.getActivityID(parsed));
        // A link with no activity addition gives -1.
        assertEquals(-1, OrchestraLinkFactory.getActivityID(new OrchestraLink("s", "Channel", 3)));
    }

    @Test
    void sendsEventToLinkedProcessToken() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        EventServiceImpl events = (EventServiceImpl) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        Reference<ProcessModell> model = new Reference<ProcessModell>("scn-1", ProcessModell.TYPE_NAME, 21);
        // The process stub answers "P-7" as its identifier, and the token stub answers the process
        // stub as its process reference, the model as its model, and "T-3" as its token
        // identifier.
        ProcessReference process = stub(ProcessReference.class, "P-7");
        TokenReference token = stub(TokenReference.class, process, model);

        OrchestraLink target = OrchestraLinkFactory.createOrchestraLink(model);
        target.setSourceObject(token);
        target.addAddition(OrchestraLinkFactory.EXT_PARAM_ACTIVITY, "101");
        OrchestraLink source = new OrchestraLink("scn-1", "Channel", 3);
        // The info text "late reply" identifies the event afterwards, and the last argument is the
        // link the event carries.
        OrchestraLinkService.sendEvent(target, EventType.WARNING, EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED,
            "late reply", source);

        // orElseThrow fails the test with NoSuchElementException when no event with this info text
        // was recorded.
        ProcessTokenEvent event = (ProcessTokenEvent) events.getEvents().stream()
            .filter(e -> e instanceof ProcessTokenEvent && "late reply".equals(((ProcessTokenEvent) e).getInfoField()))
            .findFirst().orElseThrow();
        assertEquals(EventType.WARNING.ordinal(), event.getEventType());
        assertEquals("late reply", event.getInfoField());
        assertEquals("P-7", event.getProcessID());
        assertEquals("T-3", event.getTokenID());
        assertEquals(101, event.getActivity());
        // The event keeps the model reference as its string form.
        assertEquals(model.toString(), event.getProcessModell());
        // The event holds the very link instance passed as the last argument, not a copy.
        assertSame(source, event.getOrchestraLink());

        // This link has the same token as source object but differs in type and has no activity
        // addition; sending through it records no ProcessTokenEvent.
        OrchestraLink other = new OrchestraLink("scn-1", "Channel", 21);
        other.setSourceObject(token);
        OrchestraLinkService.sendEvent(other, EventType.WARNING, EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED,
            "ignored", source);
        assertFalse(events.getEvents().stream().anyMatch(
            e -> e instanceof ProcessTokenEvent && "ignored".equals(((ProcessTokenEvent) e).getInfoField())));
    }

    /** A process or token reference answering only what the event reads. */
    private static <T> T stub(Class<T> type, Object... values)
    {
        // The dynamic proxy answers by method name alone; values[0] is the identifier for a
        // process stub but the process reference for a token stub, and every other method returns
        // null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getProcessIdentifier": return values[0];
                    case "getProcessReference": return values[0];
                    case "getProcessModell": return values[1];
                    case "getTokenIdentifier": return "T-3";
                    default: return null;
                }
            }));
    }
}
