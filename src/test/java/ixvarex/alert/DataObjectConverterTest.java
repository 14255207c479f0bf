/*
 * Checks that DataObjectConverter, built over the repository's variables, turns rule and action
 * definitions from the test repository into transfer beans and writes changed beans back. The rule
 * test reads three rule kinds, maps type names to definition classes and applies valid changes. It
 * then runs one failing change per check through check(), which always edits a fresh bean so the
 * failures stay independent. The action test covers a log writer and a mismatched action kind.
 * Refusals must be ConfigurationExceptions whose message holds the expected text.
 */
package ixvarex.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ixvarex.alert.decl.AlertRepositoryTest;
import ixvarex.alert.decl.DelayCheckRuleDef;
import ixvarex.alert.decl.DelayedThresholdRuleDef;
import ixvarex.alert.decl.RuleDef;
import ixvarex.alert.decl.ThresholdRuleDef;
import ixvarex.alert.decl.actions.ActionDef;
import ixvarex.alert.decl.actions.LogWriterDef;
import ixvarex.alert.decl.actions.SystemEventWriterDef;
import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.actions.ActionData;
import ixvarex.alert.server.decl.monitor.data.actions.LogWriterData;
import ixvarex.alert.server.decl.monitor.data.rules.DelayCheckRuleData;
import ixvarex.alert.server.decl.monitor.data.rules.DelayedThresholdRuleData;
import ixvarex.alert.server.decl.monitor.data.rules.RuleData;
import ixvarex.alert.server.decl.monitor.data.rules.ThresholdRuleData;

/**
 * The converter turns each rule and action definition into its transfer bean and back, and refuses the
 * inconsistent beans its checks name.
 */
public class DataObjectConverterTest
{
    /**
     * Uses containment rather than equality, so the message may hold more context. The full
     * message is also passed as the failure text to show what actually came back.
     */
    private static void assertRefused(String message, Executable call)
    {
        ConfigurationException e = assertThrows(ConfigurationException.class, call);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    public void convertsRulesAndChecksEachRuleKind() throws Exception
    {
        // Boots the test server and loads the shared test repository; each test gets a freshly
        // loaded repository.
        AlertRepositoryService service = AlertRepositoryTest.loadTestRepository();
        DataObjectConverter converter = new DataObjectConverter(service.getVariables());

        ThresholdRuleData threshold = (ThresholdRuleData) converter.makeRuleData(service.getRule("TTR_100"));
        assertEquals("80", threshold.getThreshold1());
        assertEquals("CHANNEL.IN.COUNT", threshold.getVariable().getVariableName());
        // Action arguments are kept as their source text, including the surrounding double quotes
        // of the pattern.
        assertEquals("\"count $(value) above $(threshold)\"", threshold.getActions().get(0).getArguments().get("text"));
        // getRuleDefForData maps the bean's rule type name back to the definition class used to
        // build that kind.
        assertEquals(ThresholdRuleDef.class, converter.getRuleDefForData(threshold.getRuleType()));
        DelayCheckRuleData delayCheck = (DelayCheckRuleData) converter.makeRuleData(service.getRule("DCR_100"));
        assertEquals("5 MINUTE", delayCheck.getDelay());
        assertEquals("CHANNEL.IN.RECEIVED", delayCheck.getEvent().getVariableName());
        // The display name of DCR_100 reads as the rule kind followed by the ident.
        assertEquals("DelayCheckRule DCR_100", delayCheck.getDisplayName());
        DelayedThresholdRuleData delayed = (DelayedThresholdRuleData) converter.makeRuleData(service.getRule("DTR_100"));
        assertTrue(delayed.isCompareLower());
        // An unknown type name is refused with a ConfigurationException rather than returning
        // null.
        assertRefused("no class found for type", () -> converter.getRuleDefForData("NoSuchRule"));

        // back: a changed bean changes the rule
        delayed.setThreshold("12.5");
        delayed.setDelay("2 HOUR");
        DelayedThresholdRuleDef delayedDef = (DelayedThresholdRuleDef) service.getRule("DTR_100");
        converter.overwriteRuleDef(delayedDef, delayed);
        assertEquals("12.5", delayedDef.getThreshold());
        // The delay is parsed on overwrite and prints back as the same "2 HOUR" text.
        assertEquals("2 HOUR", delayedDef.getDelay().toString());

        // each rule kind's checks
        RuleDef thresholdDef = service.getRule("TTR_100");
        // Each call builds a new bean from the definition, applies one bad change and expects a
        // refusal; the threshold bean from above stays untouched.
        check(converter, thresholdDef, threshold, d -> d.setThreshold2("many"), "invalid number");
        // CHANNEL.IN.RUNNING exists in the repository but fails the numeric-type check, unlike the
        // unknown name NOPE in the next case.
        check(converter, thresholdDef, threshold, d -> d.getVariable().setVariableName("CHANNEL.IN.RUNNING"),
                "expected numeric variable");
        check(converter, thresholdDef, threshold, d -> d.getVariable().setVariableName("NOPE"), "unknown variable NOPE");
        check(converter, thresholdDef, threshold, d -> d.getVariable().setVariableSource(""), "invalid variable source");
        check(converter, thresholdDef, threshold, d -> d.setVariable(null), "no variable data");
        RuleDef delayCheckDef = service.getRule("DCR_100");
        // A delay needs a numeric amount, and the unit must be one the converter accepts; WEEK is
        // not.
        check(converter, delayCheckDef, delayCheck, d -> d.setDelay("ten MINUTE"), "invalid delay");
        check(converter, delayCheckDef, delayCheck, d -> d.setDelay("1 WEEK"), "invalid time unit");
        // The constraint must be a boolean variable and the event a datetime variable, so swapping
        // in the count variable fails for both.
        check(converter, delayCheckDef, delayCheck, d -> d.getConstraint().setVariableName("CHANNEL.IN.COUNT"),
                "expected boolean variable");
        check(converter, delayCheckDef, delayCheck, d -> d.getEvent().setVariableName("CHANNEL.IN.COUNT"),
                "expected datetime variable");
        check(converter, delayedDef, delayed, d -> d.setThreshold(null), "no threshold data");
        // Overwriting across rule kinds is refused, and the next assertion shows the threshold
        // definition was left unchanged.
        assertRefused("cannot overwrite ThresholdRuleDef with DelayCheckRuleData",
                () -> converter.overwriteRuleDef(thresholdDef, delayCheck));
        assertEquals("80", ((ThresholdRuleDef) thresholdDef).getThreshold1());

        // the rule checks the changed threshold
        threshold.setThreshold1("90");
        converter.overwriteRuleDef(thresholdDef, threshold);
        assertEquals("higher($CHANNEL.IN.COUNT,90)", ((ThresholdRuleDef) thresholdDef).getStartCondition().toString());
    }

    /**
     * Generic so that the change lambda can call the setters of the concrete bean type.
     */
    private static <T extends RuleData> void check(DataObjectConverter converter, RuleDef def, T data,
            Consumer<T> change, String message) throws Exception
    {
        // makeRuleData returns the base RuleData type; the caller's bean of the same rule
        // guarantees the cast.
        @SuppressWarnings("unchecked")
        T copy = (T) converter.makeRuleData(def);
        change.accept(copy);
        assertRefused(message, () -> converter.overwriteRuleDef(def, copy));
    }

    @Test
    public void convertsActions() throws Exception
    {
        AlertRepositoryService service = AlertRepositoryTest.loadTestRepository();
        DataObjectConverter converter = new DataObjectConverter(service.getVariables());
        LogWriterDef log = (LogWriterDef) service.getAction("log");
        LogWriterData data = (LogWriterData) converter.makeActionData(log);
        assertEquals("SEVERE", data.getLogLevel());
        assertEquals("alerts", data.getLoggerName());
        assertEquals("text", data.getParameters().get(0).getName());
        // Action parameters come through as name and type strings.
        assertEquals("string", data.getParameters().get(0).getType());

        data.setLogLevel("INFO");
        data.setDescription("changed");
        // The changed level and description are copied onto the existing definition object.
        converter.overwriteActionDef(log, data);
        assertEquals("INFO", log.getLogLevel());
        assertEquals("changed", log.getDescription());

        // getActionDefForData maps an action kind name to its definition class, and createAction
        // instantiates it with the ident "event".
        ActionDef other = ActionDef.createAction(converter.getActionDefForData("SystemEventWriter"), "event");
        assertEquals(SystemEventWriterDef.class, other.getClass());
        ActionData otherData = converter.makeActionData(other);
        // A log writer cannot be overwritten from a system event writer bean.
        assertRefused("cannot overwrite LogWriterDef with SystemEventWriterData",
                () -> converter.overwriteActionDef(log, otherData));
    }
}
