/*
 * Runs hand-built database scripts through InterpretedStatementList on the test server's database
 * connection and checks the variables and messages they produce. Every run opens its own runtime
 * context and closes it without a commit, so a script's inserts, updates and deletes are rolled
 * back. The ddl helper commits instead, so the tables, the procedure and any rows it writes
 * persist. The static owner and PARAMS are shared by every run and by Script.validate. The static
 * database reference stays null until externalMessageReadsWhatCreateMessageReads assigns it, and
 * later runs in the same class reuse it.
 */
package emds.epi.impl.adapter.database.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.OptimizerHint;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.interpreter.optimize.JoinStatementImpl;
import emds.epi.impl.adapter.database.parser.syntax.AssignmentStatement;
import emds.epi.impl.adapter.database.parser.syntax.CreateMessageStatement;
import emds.epi.impl.adapter.database.parser.syntax.CreateResultSet;
import emds.epi.impl.adapter.database.parser.syntax.CreateTemporaryData;
import emds.epi.impl.adapter.database.parser.syntax.IfStatement;
import emds.epi.impl.adapter.database.parser.syntax.IteratorStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.adapter.database.parser.syntax.Script;
import emds.epi.impl.adapter.database.parser.syntax.Statement;
import emds.epi.impl.adapter.database.parser.syntax.StatementList;
import emds.epi.impl.adapter.database.parser.syntax.WhileStatement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.landscapedirectory.EnvironmentHelper;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.security.TestCredentials;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Database scripts built from the parser's statements run by InterpretedStatementList on the DatabaseService's
 * connection (every statement kind, local joins with the bnl and cache hints) and Script.validate.
 */
class DatabaseScriptTest
{
    /**
     * Empty namespace declarations, passed both to the interpreter and to validate.
     */
    private static final List<NamespaceDeclaration> NS = Collections.emptyList();
    /**
     * The declared variables of every script here; validate rejects a name missing from this list,
     * as validateReportsTheLine shows with UNKNOWN.
     */
    private static final List<Parameter> PARAMS = Arrays.asList(param("MSG", BaseType.lookup("message")),
        param("ORD", BaseType.lookup("message")), param("TMP", ExtendedTypes.ANY), param("RS", ExtendedTypes.RESULTSET),
        param("ITEM", ExtendedTypes.NODE), param("I", SimpleTypes.INT), param("N", SimpleTypes.INT),
        param("LINES", SimpleTypes.INT));
    /**
     * Process model that owns the scripts; boot sets it before any test runs.
     */
    private static ProcessModell owner;
    /**
     * Passed to every QueryContext; it is null until the external-message test fills it in.
     */
    private static Reference<DatabaseEnvironmentEntry> database;

    /**
     * Starts the server and impersonates the server principal before any context is created, then
     * sets up the schema once for the whole class.
     */
    @BeforeAll
    static void boot() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        owner = new ProcessModell("scn-db", 1);
        // IF NOT EXISTS and OR REPLACE let boot succeed even if objects from an earlier run are
        // still there; SCRIPT_BUMP adds 1 to TOTAL of the order whose ID it receives.
        ddl("CREATE TABLE IF NOT EXISTS SCRIPT_ORDER (ID INT PRIMARY KEY, CUSTOMER VARCHAR(20), TOTAL INT)",
            "CREATE TABLE IF NOT EXISTS SCRIPT_LINE (ORDER_ID INT, POS INT, ITEM VARCHAR(20), QTY INT)",
            "CREATE OR REPLACE PROCEDURE SCRIPT_BUMP(IN OID INT) UPDATE SCRIPT_ORDER SET TOTAL = TOTAL + 1 WHERE ID = OID");
    }

    @AfterAll
    static void dropTables() throws Exception
    {
        ddl("DROP TABLE IF EXISTS SCRIPT_ORDER", "DROP TABLE IF EXISTS SCRIPT_LINE", "DROP PROCEDURE IF EXISTS SCRIPT_BUMP");
    }

    /**
     * Runs raw SQL in a context of its own and commits it, which is how the schema and the
     * external test's rows outlive the rolled-back script runs.
     */
    static void ddl(String... statements) throws Exception
    {
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        try (java.sql.Statement st = connection().createStatement())
        {
            for (String sql : statements)
            {
                st.execute(sql);
            }
            // The commit is reached only when every statement has succeeded; if one throws, the
            // handle is closed in finally without a commit.
            handle.commit();
        }
        finally
        {
            handle.close();
        }
    }

    /**
     * Reads the JDBC connection held by the current runtime context under DATABASECONTEXT, so it
     * must be called after a context has been created.
     */
    static Connection connection() throws Exception
    {
        return RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
    }

    static Parameter param(String name, BaseType type)
    {
        return new Parameter(name, type, UsagePattern.INPUT, false, null);
    }

    static Expression java(String text)
    {
        return new Expression(text, "Java");
    }

    static Expression xpath(String text)
    {
        return new Expression(text, "XPath");
    }

    /**
     * The prefix is the statement keyword (execsql, insert, call, update, delete) and the suffix
     * is the rest of the SQL; the expressions bind to the ? marks in order.
     */
    static SQLStatement sql(int line, String prefix, String suffix, Expression... params)
    {
        // The first constructor argument is the column and the second the line, which is the
        // position validate reports; the helpers always put statements in column 1.
        SQLStatement statement = new SQLStatement(1, line, prefix);
        statement.addSuffix(suffix);
        statement.addParameters(Arrays.asList(params));
        return statement;
    }

    /**
     * The into name becomes the element name of each row (ROW, LINE, ORDER).
     */
    static SQLSelectStatement select(int line, String into, String sql, Expression... params)
    {
        SQLSelectStatement statement = new SQLSelectStatement(1, line, sql);
        statement.setIntoName(into);
        statement.addParameters(Arrays.asList(params));
        return statement;
    }

    @SafeVarargs
    static <T extends Statement> StatementList<T> list(T... statements)
    {
        StatementList<T> result = new StatementList<T>();
        for (T statement : statements)
        {
            result.add(statement);
        }
        return result;
    }

    /** The orders with their lines as a message, the lines joined to their order as the hint says (null: natively). */
    static CreateMessageStatement ordersMessage(OptimizerHint hint)
    {
        // The Join expression binds the parent row's ID column to the first ?, and the Java
        // literal 0 binds to the second, so lines with QTY 0 are left out.
        SQLSelectStatement lines = select(20, "LINE", "select ITEM, QTY from SCRIPT_LINE where ORDER_ID = ? and QTY > ?",
            new Expression("ID", "Join"), java("0"));
        lines.setOptimizerHint(hint);
        SQLSelectStatement orders = select(19, "ORDER", "select ID, CUSTOMER, TOTAL from SCRIPT_ORDER order by ID");
        // Nesting the line select under the order select puts each order's LINE elements inside
        // its ORDER element.
        orders.addChildStatement(lines);
        // The root element name is the Java string literal "Orders", and the message is stored in
        // ORD.
        return new CreateMessageStatement(false, 1, 18, "ORD", list(orders), "\"Orders\"", null);
    }

    /**
     * Parses the XML text into a message built by the MessageStore's stream builder, with the
     * QName Order.
     */
    static Message order(String xml) throws Exception
    {
        MessageStreamBuilder builder = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class)
            .getMessageBuilder(new QName("Order"), null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return builder.getMessage();
    }

    static String xml(Element element) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHelper.writeNode(out, element, "UTF-8", false);
        // Drops the XML declaration so assertions compare only the element markup.
        return out.toString(StandardCharsets.UTF_8).replaceAll("<\\?xml[^>]*\\?>", "").trim();
    }

    /** Runs the statements as the database adapter does: prepare, execute, read the result, release. */
    static LocalVars run(StatementList<?> statements, LocalVars vars, Check check) throws Exception
    {
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        // The interpreter is built from the shared owner, PARAMS and NS, so only the variables in
        // PARAMS can be used.
        InterpretedStatementList script = new InterpretedStatementList(owner, statements, PARAMS, NS);
        try
        {
            // The script reads and writes the caller's LocalVars, which run returns so that values
            // can be checked after the rollback.
            QueryContext context = new QueryContext(vars, connection(), database, false);
            script.prepareStatement(context);
            script.executeStatement(context);
            // The check runs before releaseResources and before the context closes; the first test
            // reads the ResultSet stored in RS at this point.
            check.run(script);
        }
        finally
        {
            script.releaseResources();
            handle.close();     // rolled back
        }
        return vars;
    }

    /**
     * Callback for assertions that must run while the script's resources are still held.
     */
    interface Check
    {
        void run(InterpretedStatementList script) throws Exception;
    }

    @Test
    void scriptRunsEveryStatementKind() throws Exception
    {
        StatementList<Statement> script = list(
            sql(1, "execsql", "delete from SCRIPT_LINE"),
            sql(2, "insert", " into SCRIPT_ORDER (ID, CUSTOMER, TOTAL) values (?, ?, 0)", java("7"), xpath("string($MSG/@customer)")),
            new IteratorStatement(1, 3, xpath("$MSG/item"), "ITEM", list(
                new AssignmentStatement(1, 4, java("I + 1"), "I"),
                sql(5, "insert", " into SCRIPT_LINE values (7, ?, ?, ?)", java("I"), xpath("string($ITEM/name)"),
                    xpath("number($ITEM/qty)")))),
            new WhileStatement(1, 7, java("N < 2"), list(
                sql(8, "call", " SCRIPT_BUMP(?)", java("7")),
                new AssignmentStatement(1, 9, java("N + 1"), "N"))),
            sql(10, "update", " SCRIPT_ORDER set CUSTOMER = ? where ID = ?", xpath("concat($MSG/@customer, '!')"), java("7")),
            new IfStatement(1, 11, java("I == 3"),
                list(sql(12, "update", " SCRIPT_ORDER set TOTAL = TOTAL + 10 where ID = 7")),
                list(sql(13, "delete", " from SCRIPT_ORDER"))),
            new IfStatement(1, 14, java("I > 3"), list(sql(15, "delete", " from SCRIPT_ORDER"))),
            new CreateResultSet(1, 16, "RS", select(16, "ROW", "select count(*) from SCRIPT_LINE where QTY > ?", java("1"))),
            new CreateTemporaryData(1, 17, "TMP", list(select(17, "LINE", "select ITEM from SCRIPT_LINE order by POS"))),
            new AssignmentStatement(1, 18, xpath("count($TMP/*)"), "LINES"),
            ordersMessage(null));

        LocalVars vars = new LocalVars();
        vars.setVariable("MSG", order("<order customer='ACME'><item><name>nut</name><qty>0</qty></item>"
            + "<item><name>pear</name><qty>5</qty></item><item><name>fig</name><qty>2</qty></item></order>"));
        vars.setVariable("I", 0);
        vars.setVariable("N", 0);
        run(script, vars, s -> {
            ResultSet count = (ResultSet) vars.getVariable("RS");
            assertTrue(count.next());
            assertEquals(2, count.getInt(1));
            assertEquals("<Orders><ORDER><ID>7</ID><CUSTOMER>ACME!</CUSTOMER><TOTAL>12</TOTAL>"
                + "<LINE><ITEM>pear</ITEM><QTY>5</QTY></LINE><LINE><ITEM>fig</ITEM><QTY>2</QTY></LINE></ORDER></Orders>",
                xml(((Message) vars.getVariable("ORD")).getContent(DOMRepresentation.class).getDocument().getDocumentElement()));
        });
        // The variables keep the values the script assigned even though its database work was
        // rolled back.
        assertEquals(3, vars.getVariable("I"));
        assertEquals(2, vars.getVariable("N"));
        assertEquals(3, vars.getVariable("LINES"));
        // TMP is an element named temporarydata whose rows are in the emds:temp namespace; only
        // the start is compared, and nut comes first because it has POS 1.
        assertTrue(xml((Element) vars.getVariable("TMP")).startsWith("<temporarydata><ns1:LINE xmlns:ns1=\"emds:temp\">"
            + "<ns1:ITEM>nut</ns1:ITEM></ns1:LINE>"));
    }

    @Test
    void localJoinsWithBnlAndCacheGiveTheNativeResult() throws Exception
    {
        // The bnl hint names ORDER_ID as the child column that the parent's ID is joined on.
        OptimizerHint bnl = new OptimizerHint("bnl");
        bnl.addProperty("column", "ORDER_ID");
        // The same data is joined natively, with bnl and with cache, and all three must give
        // identical XML.
        for (OptimizerHint hint : new OptimizerHint[] { null, bnl, new OptimizerHint("cache") })
        {
            StatementList<Statement> script = list(sql(1, "execsql", "delete from SCRIPT_LINE"),
                sql(2, "execsql", "delete from SCRIPT_ORDER"),
                sql(3, "insert", " into SCRIPT_ORDER values (1, 'A', 0), (2, 'B', 0), (3, 'C', 0)"),
                sql(4, "insert", " into SCRIPT_LINE values (3, 1, 'x', 1), (1, 1, 'y', 2), (1, 2, 'z', 0)"),
                ordersMessage(hint));
            LocalVars vars = new LocalVars();
            // Order 1 keeps only y, because z has QTY 0. Order 2 has no lines and so gets no LINE
            // element. Order 3 gets x. The hint name is added to the failure message.
            run(script, vars, s -> assertEquals("<Orders><ORDER><ID>1</ID><CUSTOMER>A</CUSTOMER><TOTAL>0</TOTAL>"
                + "<LINE><ITEM>y</ITEM><QTY>2</QTY></LINE></ORDER><ORDER><ID>2</ID><CUSTOMER>B</CUSTOMER><TOTAL>0</TOTAL>"
                + "</ORDER><ORDER><ID>3</ID><CUSTOMER>C</CUSTOMER><TOTAL>0</TOTAL><LINE><ITEM>x</ITEM><QTY>1</QTY></LINE>"
                + "</ORDER></Orders>", xml(((Message) vars.getVariable("ORD")).getContent(DOMRepresentation.class)
                    .getDocument().getDocumentElement()), "hint " + (hint == null ? null : hint.getHintName())));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void externalMessageReadsWhatCreateMessageReads() throws Exception
    {
        // Sets the shared database reference from the orchestra-db Database entry of the test
        // scenario, and later runs reuse it.
        database = (Reference<DatabaseEnvironmentEntry>) EnvironmentHelper.<DatabaseEnvironmentEntry>getEnvironmentEntry(
            TestCredentials.scenario(), "orchestra-db", "Database").getReference();
        // These rows are committed before the run, unlike the other tests' script inserts, and the
        // finally block deletes them again.
        ddl("delete from SCRIPT_LINE", "delete from SCRIPT_ORDER", "insert into SCRIPT_ORDER values (1, 'A', 0), (2, 'B', 0)",
            "insert into SCRIPT_LINE values (1, 1, 'y', 2), (1, 2, 'z', 3)");
        CreateMessageStatement created = ordersMessage(new OptimizerHint("cache"));
        LocalVars vars = new LocalVars();
        try
        {
            // The second message, with the flag set to true and stored in MSG, reuses the first
            // one's statement list, so both are built from the same selects.
            run(list(created, new CreateMessageStatement(true, 1, 21, "MSG", created.getStatementList(), "\"Orders\"", null)),
                vars, s -> { });
        }
        finally
        {
            ddl("delete from SCRIPT_LINE", "delete from SCRIPT_ORDER");
        }
        String external = xml(((Message) vars.getVariable("MSG")).getContent(DOMRepresentation.class).getDocument().getDocumentElement());
        // Both lines of order 1 have QTY > 0, so both appear; order 2 has no lines.
        assertEquals("<Orders><ORDER><ID>1</ID><CUSTOMER>A</CUSTOMER><TOTAL>0</TOTAL><LINE><ITEM>y</ITEM><QTY>2</QTY></LINE>"
            + "<LINE><ITEM>z</ITEM><QTY>3</QTY></LINE></ORDER><ORDER><ID>2</ID><CUSTOMER>B</CUSTOMER><TOTAL>0</TOTAL></ORDER>"
            + "</Orders>", external);
        assertEquals(xml(((Message) vars.getVariable("ORD")).getContent(DOMRepresentation.class).getDocument().getDocumentElement()), external);
    }

    @Test
    void bnlKeepsTheOrderByOfTheChildSelect() throws Exception
    {
        OptimizerHint bnl = new OptimizerHint("bnl");
        bnl.addProperty("column", "ORDER_ID");
        // The join comparison is placed both first and second in the WHERE clause, and both
        // versions must keep the child's ORDER BY.
        for (String where : new String[] { "ORDER_ID = ? and QTY >= 1", "QTY >= 1 and ORDER_ID = ?" })
        {
            String child = "select ITEM from SCRIPT_LINE where " + where + " order by POS desc";
            SQLSelectStatement lines = select(20, "LINE", child, new Expression("ID", "Join"));
            lines.setOptimizerHint(bnl);
            SQLSelectStatement orders = select(19, "ORDER", "select ID from SCRIPT_ORDER order by ID");
            orders.addChildStatement(lines);
            StatementList<Statement> script = list(sql(1, "execsql", "delete from SCRIPT_LINE"),
                sql(2, "execsql", "delete from SCRIPT_ORDER"), sql(3, "insert", " into SCRIPT_ORDER values (1, 'A', 0), (2, 'B', 0), (3, 'C', 0)"),
                sql(4, "insert", " into SCRIPT_LINE values (3, 1, 'x', 1), (1, 1, 'y', 2), (1, 3, 'w', 0), (1, 2, 'z', 1)"),
                new CreateMessageStatement(false, 1, 18, "ORD", list(orders), "\"Orders\"", null));
            LocalVars vars = new LocalVars();
            run(script, vars, s -> {
                assertEquals("<Orders><ORDER><ID>1</ID><LINE><ITEM>z</ITEM></LINE><LINE><ITEM>y</ITEM></LINE></ORDER><ORDER><ID>2</ID>"
                    + "</ORDER><ORDER><ID>3</ID><LINE><ITEM>x</ITEM></LINE></ORDER></Orders>", xml(((Message) vars.getVariable("ORD"))
                    .getContent(DOMRepresentation.class).getDocument().getDocumentElement()), where);
                // Checks that the hint really produces a local join for this child select, so an
                // equal result cannot come from the native path. Parameter 1 is the only ? in
                // either WHERE clause.
                assertTrue(JoinStatementImpl.prepare(connection(), child, bnl, Set.of(1)) instanceof JoinStatementImpl, where);
            });
        }
    }

    @Test
    void validateReportsTheLine() throws Exception
    {
        Script script = new Script(list(sql(1, "insert", " into SCRIPT_LINE values (?)", java("I")),
            new AssignmentStatement(4, 2, java("I + 1"), "I"),
            new WhileStatement(1, 3, java("N < 2"), list(new AssignmentStatement(7, 5, java("1"), "UNKNOWN")))));
        script.setDeclarations(PARAMS);
        ConfigurationException error = assertThrows(ConfigurationException.class, () -> script.validate(owner, NS));
        assertEquals("Error in line 5 column: 7\nVariable UNKNOWN is not declared", error.getMessage());

        Script broken = new Script(list(sql(1, "insert", " into SCRIPT_LINE values (?)", java("I")),
            sql(6, "update", " SCRIPT_LINE set ITEM = ?", xpath("string($MSG/["))));
        broken.setDeclarations(PARAMS);
        error = assertThrows(ConfigurationException.class, () -> broken.validate(owner, NS));
        assertTrue(error.getMessage().startsWith("Error in line 6:\n"), error.getMessage());
    }
}
