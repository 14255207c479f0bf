/*
 * Tests JoinStatementImpl, which prepare returns instead of a plain statement for the bnl or cache
 * hint when the join parameter is part of the top-level conjunction. The same parameterized query
 * runs against a temporary table with repeated keys, and the rows for each key, in rising and
 * falling order, are checked. The parser tests check how SelectAnalyzerV2 splits a where clause
 * into a native part sent to the database and local comparisons bound to parameter positions, and
 * where it reports syntax errors.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.OptimizerHint;
import emds.epi.impl.adapter.database.parser.ParseException;
import emds.epi.impl.adapter.database.parser.SelectAnalyzerV2;
import emds.epi.impl.adapter.database.parser.SelectParserTest;
import emds.epi.impl.adapter.database.parser.StreamProvider;
import emds.epi.impl.adapter.database.parser.expr.BooleanExpression;
import emds.epi.impl.adapter.database.parser.expr.BoundValue;
import emds.epi.impl.adapter.database.parser.expr.Column;
import emds.epi.impl.adapter.database.parser.expr.CompareExpression;
import emds.epi.impl.adapter.database.parser.expr.Constants;
import emds.epi.impl.adapter.database.parser.expr.Literal;
import emds.epi.impl.adapter.database.parser.expr.ParsedSelectStatement;
import emds.epi.impl.serverstate.TestServer;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The local join of JoinStatementImpl with the bnl and cache strategies on MariaDB, and the select parser
 * SelectAnalyzerV2 it rests on.
 */
class JoinStatementImplTest
{
    static ParsedSelectStatement parse(String sql) throws Exception
    {
        return new SelectAnalyzerV2(new StreamProvider(new StringReader(sql))).parse();
    }

    static List<String> values(PreparedStatement statement, int key) throws Exception
    {
        // Parameter 1 is the join key and parameter 2 excludes rows whose V is c; each row is
        // rendered as K followed by V, for example 3b.
        statement.setInt(1, key);
        statement.setString(2, "c");
        List<String> result = new ArrayList<>();
        try (ResultSet rows = statement.executeQuery())
        {
            while (rows.next())
            {
                result.add(rows.getInt("K") + rows.getString(2));
            }
        }
        return result;
    }

    @Test
    void bnlAndCacheJoinLocally() throws Exception
    {
        TestServer.start();
        RuntimeDatabaseService db = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = db.getConnection(null);
        try (Statement st = connection.createStatement())
        {
            st.execute("CREATE TEMPORARY TABLE JOIN_ROWS (K INT, V VARCHAR(5))");
            // Key 3 has three rows, b, c and e; with V != 'c' the query for 3 returns 3b and 3e,
            // while key 2 has no rows.
            st.execute("INSERT INTO JOIN_ROWS VALUES (3, 'b'), (1, 'a'), (3, 'c'), (5, 'd'), (3, 'e')");
            OptimizerHint bnl = new OptimizerHint("bnl");
            // The bnl hint names K as its join column.
            bnl.addProperty("column", "K");
            String sql = "select K, V from JOIN_ROWS where K = ? and V != ?";
            for (OptimizerHint hint : new OptimizerHint[] { bnl, new OptimizerHint("cache") })
            {
                // Set.of(1) names parameter 1 as the join parameter.
                try (PreparedStatement statement = JoinStatementImpl.prepare(connection, sql, hint, Set.of(1)))
                {
                    assertTrue(statement instanceof JoinStatementImpl, hint.getHintName());
                    assertEquals(List.of("1a"), values(statement, 1));
                    assertEquals(List.of(), values(statement, 2));
                    List<String> three = values(statement, 3);
                    // The order of rows with the same key is not fixed, so they are sorted before
                    // comparing.
                    Collections.sort(three);
                    assertEquals(List.of("3b", "3e"), three);
                    assertEquals(List.of("5d"), values(statement, 5));
                    assertEquals(List.of("1a"), values(statement, 1));     // back to a smaller key
                }
            }
            // the hint is ignored where the join parameter is not a comparison of the top-level conjunction
            assertFalse(JoinStatementImpl.prepare(connection, "select K from JOIN_ROWS where K = ? or V = ?",
                bnl, Set.of(1)) instanceof JoinStatementImpl);
            // An unknown hint name also gives a plain statement.
            assertFalse(JoinStatementImpl.prepare(connection, sql, new OptimizerHint("hash"), Set.of(1))
                instanceof JoinStatementImpl);
            st.execute("DROP TEMPORARY TABLE JOIN_ROWS");
        }
        finally
        {
            // The connection is handed back to the service even if an assertion fails.
            db.releaseConnection(connection);
        }
    }

    @Test
    void selectParserSplitsNativeAndLocalConditions() throws Exception
    {
        // Runs the parser's own test suite first.
        SelectParserTest.main(new String[0]);
        ParsedSelectStatement parsed = parse(
            "select dent, upper(name) from childb c where c.parent = ? and (? <= c.val and kind in (1, 2)) and x = 'it''s'");
        // Projection items come back joined with a comma and no space.
        assertEquals("dent,upper(name)", parsed.getProjection());
        assertEquals("childb c", parsed.getFromPart());
        // With parameter 1 local, c.parent = ? leaves the native part; the parenthesized group
        // stays with its text and the doubled quote unchanged.
        assertEquals("(? <= c.val and kind in (1, 2)) and x = 'it''s'", parsed.getNativeWherePart(Set.of(1)));
        // With parameters 1 and 2 local, both comparisons are listed, the second taken from inside
        // the parentheses, so a parenthesized conjunction counts as part of the top-level one.
        assertEquals("[c.parent = ?, ? <= c.val]", parsed.getLocalExpression(Set.of(1, 2)).toString());
        // The placeholder compared with c.val is the second ? in the statement.
        assertEquals(2, parsed.getBoundParameter("c.val").getBoundPos());

        // Lines and columns count from 1: where begins after two spaces on the third line, so
        // column 3.
        ParseException noTable = assertThrows(ParseException.class, () -> parse("select a, b\nfrom\n  where x = 1"));
        assertEquals(3, noTable.getLine());
        assertEquals(3, noTable.getColumn());
        assertEquals("table expected at line 3, column 3 (near \"where\")", noTable.getMessage());
        // The statement is 28 characters long, so column 29 is the position just past its end,
        // where the closing parenthesis is missing.
        ParseException open = assertThrows(ParseException.class, () -> parse("select a from t where (x = 1"));
        assertEquals(1, open.getLine());
        assertEquals(29, open.getColumn());
    }

    @Test
    void orWithLocalSideIsNotNarrowedNatively() throws Exception
    {
        ParsedSelectStatement parsed = parse("select K from JOIN_ROWS");
        // Builds X = 1 AND (K = ? OR V = 'c') directly; Literal takes the text as written and its
        // value.
        parsed.setWhereCondition(new BooleanExpression(new CompareExpression(new Column("X"), "=", new Literal("1", 1L)),
            Constants.OP_AND, new BooleanExpression(new CompareExpression(new Column("K"), "=", new BoundValue(1)),
            Constants.OP_OR, new CompareExpression(new Column("V"), "=", new Literal("'c'", "c")))));
        // K = ? lies under the OR, so with parameter 1 local the whole OR group leaves the native
        // part and only X = 1 remains, while no local comparison comes out of it either.
        assertEquals("X = 1", parsed.getNativeWherePart(Set.of(1)));
        assertEquals("[]", parsed.getLocalExpression(Set.of(1)).toString());
    }
}
