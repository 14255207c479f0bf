/*
 * Checks ExpressionParser, built from an optional scope and the repository's variables. It parses
 * scoped and local variable references, function calls, numbers with size units, boolean and
 * quoted-string constants, patterns and empty input. It also checks which malformed inputs raise
 * SyntaxException and which raise ConfigurationException.
 */
package ixvarex.alert.decl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.util.type.SimpleTypes;

import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * The expression parser reads variable references, numbers with units, patterns and function calls of the
 * repository, and refuses what does not parse.
 */
public class ExpressionParserTest
{
    @Test
    public void parsesExpressions() throws Exception
    {
        AlertRepositoryService service = AlertRepositoryTest.loadTestRepository();
        Map<VariablePropertyDef, String> scope = new EnumMap<>(VariablePropertyDef.class);
        scope.put(VariablePropertyDef.SCENARIO_ID, "S1");

        // in a scope a variable is a reference into that scope, without one a local variable
        ExpressionDef scoped = new ExpressionParser(scope, service.getVariables()).parse("$(CHANNEL.IN.COUNT)");
        VariableReference ref = ((VariableRefExprDef) scoped).getVariableReference();
        assertEquals("S1", ref.getProperty(VariablePropertyDef.SCENARIO_ID));
        // With a null scope, a bare $name parses as a local variable.
        ExpressionParser parser = new ExpressionParser(null, service.getVariables());
        assertInstanceOf(LocalVarExprDef.class, parser.parse("$CHANNEL.IN.COUNT"));

        FunctionCallDef call = (FunctionCallDef) parser.parse("higher($CHANNEL.IN.COUNT, 2 MB)");
        // The printed form drops the space after the comma, and the call's value type is boolean.
        assertEquals("higher($CHANNEL.IN.COUNT,2 MB)", call.toString());
        assertEquals(SimpleTypes.BOOLEAN, call.getValueType());
        // 2 MB is 2 × 1024 × 1024 = 2097152, which fits an Integer. 3 GB is 3221225472, above
        // Integer.MAX_VALUE (2147483647), so it comes back as a Long.
        assertEquals(Integer.valueOf(2 * 1024 * 1024), ExpressionParser.parseNumber("2 MB").getValue());
        assertEquals(Long.valueOf(3L * 1024 * 1024 * 1024), ExpressionParser.parseNumber("3 GB").getValue());
        assertEquals(-1.5, ExpressionParser.parseDouble("-1.5"));
        assertEquals(Boolean.TRUE, ((Constant) parser.parse("true")).getValue());
        // A backslash escapes the single quote inside a single-quoted string constant.
        assertEquals("a'b", ((Constant) parser.parse("'a\\'b'")).getValue());
        PatternDef pattern = (PatternDef) parser.parse("\"at $(sourceName): $(value)\"");
        // The pattern with two placeholders yields four sub-expressions.
        assertEquals(4, pattern.getSubExpressions().size());
        // Empty input yields null rather than an error.
        assertNull(parser.parse(""));

        // what does not parse
        ConfigurationException unknown = assertThrows(ConfigurationException.class, () -> parser.parse("$NOPE"));
        assertTrue(unknown.getMessage().contains("unknown variable NOPE"), unknown.getMessage());
        // An unknown function name and two adjacent values are syntax errors. A known function
        // with too few arguments is a configuration error.
        assertThrows(SyntaxException.class, () -> parser.parse("nofunction(1)"));
        assertThrows(SyntaxException.class, () -> parser.parse("1 2"));
        assertThrows(ConfigurationException.class, () -> parser.parse("higher(1)"));
        // TB is not an accepted unit; parsePatternDef refuses the bare $x form.
        assertThrows(ConfigurationException.class, () -> ExpressionParser.parseNumber("5 TB"));
        assertThrows(ConfigurationException.class, () -> ExpressionParser.parsePatternDef("value $x"));
    }
}
