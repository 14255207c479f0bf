package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;

import org.junit.jupiter.api.Test;

/** J27: OrchestraLinkFactory builds links on this node and reads their process additions. */
class OrchestraLinkFactoryTest
{
    @Test
    void linksToLocalProcess() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        String node = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class)
            .getParameterValue("runtime.nodeid");

        OrchestraLink link = OrchestraLinkFactory.createOrchestraLink(
            new Reference<ProcessModell>("scn-1", ProcessModell.TYPE_NAME, 21));
        assertEquals("orc://" + node + "/scn-1/ProcessModell/21/", link.getURN());
        assertFalse(OrchestraLinkFactory.canPublishToOwnerProcess(link));

        link.addAddition(OrchestraLinkFactory.EXT_PARAM_TOKEN, "T1");
        link.addAddition(OrchestraLinkFactory.EXT_PARAM_ACTIVITY, "101");
        OrchestraLink parsed = OrchestraLink.createFromURN(link.getURN());
        assertTrue(OrchestraLinkFactory.canPublishToOwnerProcess(parsed));
        assertEquals(101, OrchestraLinkFactory.getActivityID(parsed));
        assertEquals(-1, OrchestraLinkFactory.getActivityID(new OrchestraLink("s", "Channel", 3)));
    }
}
