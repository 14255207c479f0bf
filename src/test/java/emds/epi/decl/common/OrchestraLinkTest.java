package emds.epi.decl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** OrchestraLink writes and parses orc:// URNs. */
class OrchestraLinkTest
{
    @Test
    void writesAndParsesUrn() throws Exception
    {
        OrchestraLink link = new OrchestraLink("scn-1", "ProcessModell", 21, "VOLATILE:0/1557", "ORC");
        link.addAddition("activity", "101");
        // The last constructor argument "ORC" becomes the URN authority, followed by scenario,
        // type, id and instance, and then the additions as the query.
        assertEquals("orc://ORC/scn-1/ProcessModell/21/VOLATILE:0/1557?activity=101", link.getURN());

        OrchestraLink parsed = OrchestraLink.createFromURN(link.getURN());
        assertEquals(link, parsed);
        // The instance ident keeps its inner slash when parsed.
        assertEquals("VOLATILE:0/1557", parsed.getInstanceIdent());
        assertEquals("101", parsed.getAdditional("activity"));

        // With "runtime" in the scenario position, the scenario identifier parses to null, and
        // writing the link back adds a "/" after the id 4, before "?flag".
        OrchestraLink runtime = OrchestraLink.createFromURN("orc://node1/runtime/ProcessModell/4?flag");
        assertNull(runtime.getScenarioIdentifier());
        assertEquals("orc://node1/runtime/ProcessModell/4/?flag", runtime.getURN());
    }

    @Test
    void malformedUrnsAreRefused()
    {
        assertThrows(TechnicalException.class, () -> OrchestraLink.createFromURN("http://ORC/s/t/1"));
        // Three segments after the id are more than the format allows.
        assertThrows(TechnicalException.class, () -> OrchestraLink.createFromURN("orc://ORC/s/t/1/a/b/c"));
    }

    @Test
    void equalLinksAreFoundInHashSet() throws Exception
    {
        OrchestraLink link = new OrchestraLink("scn-1", "ProcessModell", 21, "VOLATILE:0/1557", "ORC");
        Set<OrchestraLink> links = new HashSet<OrchestraLink>();
        links.add(link);
        // The lookup only succeeds if the parsed link hashes like the one built by the
        // constructor.
        assertTrue(links.contains(OrchestraLink.createFromURN(link.getURN())));
    }
}
