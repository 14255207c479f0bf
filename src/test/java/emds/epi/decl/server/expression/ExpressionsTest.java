/*
 * Runs the expression evaluator service end to end over one shared owner model. A one-time boot
 * starts the test server, takes the server identity and fetches the service; the owner's name and
 * id then show up in script and assignment results. One test compiles and runs a Java script
 * against typed properties. One evaluates mixed Java and XPath assignments over a parsed order
 * message inside a runtime context. One checks that a condition which throws while running counts
 * as false.
 */
package emds.epi.decl.server.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.process.Assignment;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.decl.server.message.MessageAcessor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.TestServer;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scripts and expressions through the ExpressionEvaluatorService of the program's configuration. */
class ExpressionsTest
{
    /**
     * Fetched once in boot and shared by every test, so boot has to run before any compile call.
     */
    private static ExpressionEvaluatorService service;
    /**
     * Owner handed to every compile call; its name Orders is what getOwnerName() returns and its
     * id scn-1 is what getScenarioIdentifier() returns in the compiled code below.
     */
    private static ProcessModell owner;
    /**
     * Binds prefix o to urn:test, the namespace of the message built by order(), so paths such as
     * /o:order/id in XPath and in the Java xpath helper resolve.
     */
    private static final List<NamespaceDeclaration> NS = Collections.singletonList(new NamespaceDeclaration("o", "urn:test"));

    @BeforeAll
    static void boot()
    {
        // Starts the server and takes the server identity before any service is looked up in the
        // registry.
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        service = ServiceRegistry.getServiceInstance(ExpressionEvaluatorService.NAME, ExpressionEvaluatorService.class);
        // Only the id scn-1 and the name set next are checked by the tests; the second argument is
        // passed as given.
        owner = new ProcessModell("scn-1", 3);
        owner.setName("Orders");
    }

    /**
     * Builds a parameter from name, type and usage; the last two arguments are false and null for
     * every parameter here.
     */
    private static Parameter param(String name, BaseType type, UsagePattern usage)
    {
        return new Parameter(name, type, usage, false, null);
    }

    /**
     * Parses a fixed order into a message: two item elements with 3 and 4 and an id of A7, which
     * the later sum (7), count (2) and id checks rely on.
     */
    private static Message order() throws Exception
    {
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        // Builder for type {urn:test}order with no properties; the final false is passed as given.
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:test", "order"), null,
            MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(
            "<o:order xmlns:o='urn:test'><item>3</item><item>4</item><id>A7</id></o:order>".getBytes(StandardCharsets.UTF_8)));
        return builder.getMessage();
    }

    @Test
    void scriptCompilesAndRunsWithProperties() throws Exception
    {
        // a is read by the script and b is written by it, so b must come back through
        // onLeaveScript.
        List<Parameter> props = Arrays.asList(param("a", SimpleTypes.INT, UsagePattern.INPUT),
            param("b", SimpleTypes.STRING, UsagePattern.OUTPUT));
        // Compiles the import line and the body into a subclass of PropertyAccessor; the body uses
        // a and b as plain variables and calls getOwnerName() of the base class.
        Class<? extends PropertyAccessor> scriptClass = new ScriptCompiler<PropertyAccessor>(owner, null,
            "import java.util.*;", props, PropertyAccessor.class, "b = getOwnerName() + \":\" + (a * 2);\n", null).compile();
        // The compiled class is built with its no-argument constructor and only then configured
        // with owner, properties and namespaces.
        PropertyAccessor script = scriptClass.getDeclaredConstructor().newInstance();
        script.configure(owner, new QName("script"), props, null, false, NS);
        Map<String, Object> values = new HashMap<String, Object>();
        // onEnterScript copies a = 21 into the script, execute computes "Orders" + ":" + (21 * 2),
        // and onLeaveScript writes b back into values, giving Orders:42.
        values.put("a", 21);
        script.onEnterScript(scriptClass, values);
        script.execute();
        script.onLeaveScript(scriptClass, values);
        assertEquals("Orders:42", values.get("b"));

        // "b = a +;" does not compile; the ConfigurationException text has to point to the line
        // and column of the script.
        ConfigurationException broken = assertThrows(ConfigurationException.class, () -> new ScriptCompiler<PropertyAccessor>(
            owner, null, "import java.util.*;", props, PropertyAccessor.class, "b = a +;\n", null).compile());
        assertTrue(broken.getMessage().contains("at Line 1, Column") && broken.getMessage().contains("of script"),
            broken.getMessage());
    }

    @Test
    void assignmentsAndXPathOnMessages() throws Exception
    {
        // Assignments run inside a runtime context, which is closed in finally even when an
        // assertion fails.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try
        {
            assignAndEvaluate();
        }
        finally
        {
            handle.close();
        }
    }

    private void assignAndEvaluate() throws Exception
    {
        Message msg = order();
        List<Parameter> source = Arrays.asList(param("a", SimpleTypes.INT, UsagePattern.INPUT),
            param("MSG", BaseType.lookup("message"), UsagePattern.INPUT));
        // Four declared targets with their own types: items is LONG, so the XPath count comes back
        // as 2L rather than an int.
        List<Parameter> target = Arrays.asList(param("total", SimpleTypes.INT, UsagePattern.OUTPUT),
            param("items", SimpleTypes.LONG, UsagePattern.OUTPUT), param("id", SimpleTypes.STRING, UsagePattern.OUTPUT),
            param("scenario", SimpleTypes.STRING, UsagePattern.OUTPUT));
        // Five assignments but only four targets: "undeclared" has no target parameter and is left
        // out, which the size check of 4 below confirms.
        AssignmentExpressionEvaluator assignments = new AssignmentExpressionEvaluator(owner, Arrays.asList(
            new Assignment("total", "a * 2", "Java"),
            new Assignment("items", "count($MSG/item)", "XPath"),
            new Assignment("id", "xpath(MSG, \"string(/o:order/id)\", \"string\", _ctxt_)", "Java"),
            new Assignment("scenario", "getScenarioIdentifier()", "Java"),
            new Assignment("undeclared", "1", "Java")), source, target, NS);
        // in supplies the source values and out receives the assigned targets.
        LocalVars in = new LocalVars();
        in.setVariable("a", 21);
        in.setVariable("MSG", msg);
        LocalVars out = new LocalVars();
        assignments.evaluate(in, out);
        // total is 21 * 2; id comes from the Java xpath helper given the message, a string-typed
        // XPath and the _ctxt_ variable.
        assertEquals(42, out.getVariable("total"));
        assertEquals(2L, out.getVariable("items"));
        assertEquals("A7", out.getVariable("id"));
        assertEquals("scn-1", out.getVariable("scenario"));
        assertEquals(4, assignments.getExpressions().size());

        // Sums the two item values 3 + 4 and converts the result to INT.
        assertEquals(7, MessageAcessor.evalXPath(msg, "sum(/o:order/item)", SimpleTypes.INT, ""));
        // $a is taken from the in variables: 21 > 20 is true.
        assertEquals(Boolean.TRUE, MessageAcessor.evalXPath(msg, "$a > 20", SimpleTypes.BOOLEAN, NS, in));
        // An unclosed predicate fails at compile time with SyntaxException, while an unknown
        // language name fails with ConfigurationException.
        assertThrows(SyntaxException.class, () -> service.compileExpression(owner, "/o:order[", "XPath",
            source, SimpleTypes.STRING, NS));
        assertThrows(ConfigurationException.class, () -> service.compileExpression(owner, "1", "Perl",
            source, SimpleTypes.STRING, NS));
    }

    @Test
    void conditionFailsSafe() throws Exception
    {
        List<Parameter> source = Collections.singletonList(param("a", SimpleTypes.INT, UsagePattern.INPUT));
        LocalVars vars = new LocalVars();
        vars.setVariable("a", 21);
        ScenarioContext context = new ScenarioContext("ref", "Orders", "test");
        // With a = 21, "a > 20" is true and executionCondition passes the result through.
        ExpressionEvaluator ok = service.compileExpression(owner, "a > 20", "Java", source, SimpleTypes.BOOLEAN, NS);
        assertTrue(FailSafeExpression.executionCondition(ok, vars, EventActionsProcess.ON_LEAVE_ACTIVITY, context, "check"));
        // a - 21 is 0, so the int division throws ArithmeticException at run time;
        // executionCondition turns that into false instead of passing the exception on.
        ExpressionEvaluator failing = service.compileExpression(owner, "10 / (a - 21) > 0", "Java", source,
            SimpleTypes.BOOLEAN, NS);
        assertFalse(FailSafeExpression.executionCondition(failing, vars, EventActionsProcess.ON_LEAVE_ACTIVITY, context, "check"));
    }
}
