/*
 * Tests the master data service in two ways. The first test queries the instance the TestServer
 * configured, reading parameter values and groups and asking about an unknown group. The second
 * builds fresh OrchestraBaseService instances from XML written in the test, where a
 * parameter_reference file supplies the runtime group and a parameters element with a source
 * attribute forms a named source. It then rewrites the reference file and expects loading to be
 * refused.
 */
package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Master data from the configuration, from a parameter_reference file and from named sources.
 */
public class OrchestraBaseServiceTest
{
    @Test
    public void serverMasterDataComesFromConfigurationAndReference() throws Exception
    {
        TestServer.start();
        MasterdataService masterdata = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        assertEquals("node1", masterdata.getParameterValue("runtime.nodeid"));
        // getGroup returns the group's names mapped to their values.
        assertEquals("start", masterdata.getGroup("Startup").get("RUNTIME"));
        assertEquals("mysql", masterdata.getParameterValue("database.runtime.db.typ"));
        assertTrue(masterdata.containsGroup("licenseManager"));
        assertFalse(masterdata.containsGroup("nothing"));
        // An unknown group gives false from containsGroup but an exception from getGroup, so a
        // caller checks the group first.
        assertThrows(EpiBaseException.class, () -> masterdata.getGroup("nothing"));
    }

    @Test
    public void namedSourcesAndNodeIdCheck(@TempDir Path dir) throws Exception
    {
        File reference = dir.resolve("params.xml").toFile();
        Files.writeString(reference.toPath(), "<parameters><group name='runtime'><parameter name='nodeid' value='n-2'/>"
                + "<parameter name='language' value='en'/></group></parameters>");
        // The path attribute takes the absolute temp file path, and the environment source is kept
        // apart from the reference parameters.
        OrchestraBaseService service = configure("<parameter_reference path='" + reference + "'/>"
                + "<parameters source='environment'><group name='mail'><parameter name='host' value='localhost'/>"
                + "</group></parameters>");
        // The node id comes from the reference file, here n-2.
        assertEquals("n-2", service.getParameterValue("runtime.nodeid"));
        assertEquals("localhost", service.getGroupFromSource("environment", "mail").get("host"));
        // The named source lists its groups by name.
        assertTrue(service.getGroupNamesFromSource("environment").contains("mail"));

        // The rewritten file holds nodeid node/1 and no language group entry; loading a new
        // instance from it throws ConfigurationException, while the instance built before is
        // untouched.
        Files.writeString(reference.toPath(), "<parameters><group name='runtime'><parameter name='nodeid' value='node/1'/>"
                + "</group></parameters>");
        assertThrows(ConfigurationException.class, () -> configure("<parameter_reference path='" + reference + "'/>"));
    }

    private static OrchestraBaseService configure(String content) throws Exception
    {
        // Wraps the given content in a service element named MasterdataService, parses it, and
        // loads it into a new instance.
        String xml = "<service name='MasterdataService'>" + content + "</service>";
        OrchestraBaseService service = new OrchestraBaseService();
        service.loadConfiguration(new ParameterBasedConfigElement(XMLHelper.getDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
        return service;
    }
}
