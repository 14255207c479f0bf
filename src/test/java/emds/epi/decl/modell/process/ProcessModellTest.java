/*
 * Builds a small process model, checks how its elements are found, applies a loop descriptor, and
 * validates XPath and Java expressions through the ParserFactory. The first test wires a start
 * event, a script task and an end event with two sequence edges. Every element and edge takes its
 * id from the same process through createNewId. It then looks elements up by type, display name,
 * ID and unique name, and reads back the ScriptLoop that the LoopDescriptor installs on the task.
 * The second test gets one validator per language and checks both the result types it accepts and
 * the SyntaxException cases.
 */
package emds.epi.decl.modell.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A process model with its elements; the validators of config/language_parsers.xml; loop descriptors. */
class ProcessModellTest
{
    @Test
    void buildsProcessWithElementsAndLoop() throws Exception
    {
        ProcessModell process = new ProcessModell("scn-1", 3);
        EventStart start = new EventStart(process.createNewId(), "start");
        ScriptTask task = new ScriptTask(process.createNewId(), "work");
        EventEnd end = new EventEnd(process.createNewId(), "end");
        process.addFlowObject(start);
        process.addFlowObject(task);
        process.addFlowObject(end);
        // addEdge reports success as a boolean, so each edge is asserted on the returned flag as
        // well as on the final edge count of 2.
        assertTrue(process.addEdge(new EdgeSequence(process.createNewId(), start, task)));
        assertTrue(process.addEdge(new EdgeSequence(process.createNewId(), task, end)));

        assertEquals(2, process.getEdges().size());
        assertEquals(Collections.singletonList(start), process.findByType(EventStart.class));
        assertSame(task, process.findByDisplayName("work"));
        assertSame(end, process.getFlowObjectByID(end.getID()));
        // getFlowObjectByID resolves the task by its unique name as well as by its ID, as this and
        // the previous assertion show.
        assertSame(task, process.getFlowObjectByID(task.getUniqueName()));

        Map<String, String> variables = new HashMap<String, String>();
        variables.put("max", "10");
        // The placeholder ${max} in the check expression is filled from the variables map, so "i <
        // ${max}" becomes "i < 10". The init expression has no placeholder and comes back
        // unchanged.
        new LoopDescriptor("counter", "int i = 0;", "i < ${max}", "i++", "import java.util.*;", null)
            .initActivity(task, variables);
        ScriptLoop loop = (ScriptLoop)task.getLoop();
        assertEquals("i < 10", loop.getCheckExpression());
        assertEquals("int i = 0;", loop.getInitExpression());
    }

    @Test
    void validatesExpressionsByLanguage() throws Exception
    {
        ParserFactory factory = ParserFactory.getInstance();
        Map<String, Parameter> parameters = new HashMap<String, Parameter>();
        // The INT input parameter "count" is what both $count in XPath and count in Java resolve
        // against.
        parameters.put("count", new Parameter("count", SimpleTypes.INT, Parameter.UsagePattern.INPUT, true, null));
        // Only the prefix o is bound, to urn:o, so an expression using any other prefix cannot be
        // resolved.
        java.util.List<NamespaceDeclaration> namespaces = Collections.singletonList(new NamespaceDeclaration("o", "urn:o"));

        ExpressionValidator xpath = factory.getValidator(ParserFactory.XPATH);
        // validate returns the expression's result type, here the very SimpleTypes.BOOLEAN
        // instance.
        assertSame(SimpleTypes.BOOLEAN, xpath.validate(null, "$count > count(/o:a/b)", parameters, SimpleTypes.BOOLEAN, namespaces));
        // Three rejected cases in turn: an undeclared variable, the unbound prefix x, and an
        // unknown function.
        assertThrows(SyntaxException.class, () -> xpath.validate(null, "$missing", parameters, null, namespaces));
        assertThrows(SyntaxException.class, () -> xpath.validate(null, "/x:a", parameters, null, namespaces));
        assertThrows(SyntaxException.class, () -> xpath.validate(null, "nofunction(1)", parameters, null, namespaces));
        SyntaxException syntax = assertThrows(SyntaxException.class, () -> xpath.validate(null, "/a[", parameters, null, namespaces));
        assertTrue(syntax.getMessage().startsWith("Line 1, Column"), syntax.getMessage());

        ExpressionValidator java = factory.getValidator(ParserFactory.JAVA);
        assertSame(SimpleTypes.INT, java.validate(null, "count * 2", parameters, SimpleTypes.INT, namespaces));
        // The Java validator rejects both an incomplete expression and an identifier that is
        // neither a parameter nor otherwise known.
        assertThrows(SyntaxException.class, () -> java.validate(null, "count *", parameters, null, namespaces));
        assertThrows(SyntaxException.class, () -> java.validate(null, "unknown + 1", parameters, null, namespaces));

        // A language name with no registered validator raises ConfigurationException rather than
        // returning null.
        assertThrows(ConfigurationException.class, () -> factory.getValidator("Perl"));
    }
}
