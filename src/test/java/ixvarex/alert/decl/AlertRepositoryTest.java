/*
 * Tests the alert repository service of a started test server: it loads a repository file, adds a
 * rule built from transfer beans, exports to XML, reloads the export and compares a second export
 * with the first. Each test starts from loadTestRepository, which boots the server, assumes the
 * server's security identity and loads the file into the registered service. Loading and
 * reinitializing go through a cast to AlertRepository, because the service interface is used for
 * everything else. A second test checks that patterns containing line breaks survive export and
 * reload.
 */
package ixvarex.alert.decl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixvarex.alert.DataObjectConverter;
import ixvarex.alert.decl.actions.ActionDef;
import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.ActionCallConstraint;
import ixvarex.alert.server.decl.monitor.data.rules.ActionCallData;
import ixvarex.alert.server.decl.monitor.data.rules.RuleVariableData;
import ixvarex.alert.server.decl.monitor.data.rules.ThresholdRuleData;

/**
 * The alert repository service of the program's configuration loads a repository, takes a new rule,
 * exports it and loads the export back the same; actions in use cannot be removed.
 */
public class AlertRepositoryTest
{
    /** Boots the program and loads the test repository into its alert repository service. */
    public static AlertRepositoryService loadTestRepository() throws Exception
    {
        // The server is started and the server identity assumed before the service is fetched from
        // the registry and its configuration loaded.
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        AlertRepositoryService service = ServiceRegistry.getServiceInstance(AlertRepositoryService.NAME,
                AlertRepositoryService.class);
        ((AlertRepository) service).loadConfiguration("ixvarex/alert/test_repository.xml");
        return service;
    }

    @Test
    public void addExportAndReloadRepository(@TempDir Path dir) throws Exception
    {
        AlertRepositoryService service = loadTestRepository();
        // The test repository holds three rules and four variables; the rule count becomes four
        // after addRule below.
        assertEquals(3, service.getRules().size());
        assertEquals(4, service.getVariables().size());
        ThresholdRuleDef loaded = (ThresholdRuleDef) service.getRule("TTR_100");
        assertEquals("Too many messages", loaded.getDisplayName());
        assertEquals("S1", loaded.getScope().get(
                ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef.SCENARIO_ID));
        // The text argument keeps its surrounding quotes in toString.
        assertEquals("\"count $(value) above $(threshold)\"",
                loaded.getActionCalls().get(0).getArgument("text").toString());

        // a new rule as the rule dialog makes it: created with a fresh ident, then filled from its transfer bean
        RuleDef rule = AbstractRuleDef.createNewRule(ThresholdRuleDef.class);
        assertTrue(rule.getUniqueIdent().startsWith("TTR_"), rule.getUniqueIdent());
        ThresholdRuleData data = new ThresholdRuleData();
        RuleVariableData variable = new RuleVariableData();
        variable.setVariableName("CHANNEL.IN.COUNT");
        variable.setVariableSource("channel");
        data.setVariable(variable);
        // Thresholds are given as strings with units; the export later shows threshold1 written
        // unchanged.
        data.setThreshold1("5 KB");
        data.setThreshold2("4 KB");
        data.setCompareLower(true);
        data.setDisplayName("Backlog");
        data.setActive(true);
        ActionCallData call = new ActionCallData();
        call.setActionID("log");
        call.setConstraint(ActionCallConstraint.NO_CONSTRAINT);
        Map<String, String> arguments = new HashMap<>();
        arguments.put("text", "\"backlog of $(value)\"");
        call.setArguments(arguments);
        data.setActions(new ArrayList<>(Arrays.asList(call)));
        // The converter is given the repository's variables and fills rule from data; the reload
        // below shows the variable as the value expression $CHANNEL.IN.COUNT.
        new DataObjectConverter(service.getVariables()).overwriteRuleDef(rule, data);
        // addRule returns 4, which equals the rule count checked after reload; adding the same
        // rule again is refused.
        assertEquals(4, service.addRule(rule));
        assertThrows(ConfigurationException.class, () -> service.addRule(rule));

        File first = dir.resolve("first.xml").toFile();
        service.exportTo(first);
        // Decoding as ISO-8859-1 maps every byte to one char, so comparing the two exports as
        // strings compares them byte for byte.
        String exported = new String(Files.readAllBytes(first.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(exported.contains("threshold1=\"5 KB\""), exported);
        assertFalse(exported.contains("UNUSED"), "unused variables are not exported");

        try (InputStream in = new FileInputStream(first))
        {
            ((AlertRepository) service).initializeRepository(AlertRepository.parseXML(in), null);
        }
        ThresholdRuleDef reloaded = (ThresholdRuleDef) service.getRule(rule.getUniqueIdent());
        assertEquals("Backlog", reloaded.getDisplayName());
        assertTrue(reloaded.isCompareLower());
        assertEquals("$CHANNEL.IN.COUNT", reloaded.getValueExpression().toString());
        assertEquals(4, service.getRules().size());
        File second = dir.resolve("second.xml").toFile();
        service.exportTo(second);
        // The export after reload must equal the first one, so export and load lose nothing for
        // this data.
        assertEquals(exported, new String(Files.readAllBytes(second.toPath()), StandardCharsets.ISO_8859_1));

        // an action in use stays; once its rules are gone it can be removed
        ActionDef log = service.getAction("log");
        assertFalse(service.isUniqueActionId("log"));
        // Removing log fails while rules still call it, and succeeds once TTR_100 and the new rule
        // are removed.
        assertThrows(ConfigurationException.class, () -> service.removeActionDef(log));
        service.removeRule(service.getRule("TTR_100"));
        service.removeRule(reloaded);
        assertNull(service.getRule("TTR_100"));
        service.removeActionDef(log);
        assertTrue(service.isUniqueActionId("log"));
        assertNotNull(service.getFunction("higher"));
    }

    @Test
    public void patternWithLineBreakIsExportedAndReloaded(@TempDir Path dir) throws Exception
    {
        AlertRepositoryService service = loadTestRepository();
        ((ToggleRuleDef) service.getRule("DCR_100")).setValueExpression(new PatternDef("first\nsecond"));
        ((ThresholdRuleDef) service.getRule("TTR_100")).getActionCalls().get(0).setArgument("text",
                new PatternDef("count\n$(value)"));
        File file = dir.resolve("export.xml").toFile();
        service.exportTo(file);
        try (InputStream in = new FileInputStream(file))
        {
            ((AlertRepository) service).initializeRepository(AlertRepository.parseXML(in), null);
        }
        // The value pattern reads back with a real line break, while the argument's toString shows
        // it escaped as backslash-n inside quotes.
        assertEquals("first\nsecond", ((PatternDef) ((ToggleRuleDef) service.getRule("DCR_100")).getValueExpression()).getPattern());
        assertEquals("\"count\\n$(value)\"",
                ((ThresholdRuleDef) service.getRule("TTR_100")).getActionCalls().get(0).getArgument("text").toString());
    }
}
