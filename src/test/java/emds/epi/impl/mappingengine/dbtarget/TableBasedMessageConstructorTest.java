/*
 * Checks that a mapping loaded from the orders_to_tables.xml resource writes an Orders message as
 * rows of two database tables through a TableBasedMessageConstructor. The helper map builds the
 * source message from XML text and binds it as MSG in a new mapping context. It then prepares a
 * TableConfigurationMap from the mapping's target type and the given connection, runs the mapping
 * into the constructor and closes it. The test creates both tables, maps a two-order document and
 * reads the rows back through rows. It then expects a repeated order key to fail, rolls back and
 * drops the tables.
 */
package emds.epi.impl.mappingengine.dbtarget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.TestServer;
import emds.mapping.ExecutableMapping;
import emds.mapping.MappingLoader;
import emds.mapping.expr.MappingContext;
import emds.util.OrchestraFactoryLoader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * Mapping DB target: a mapping writes the mapped message through TableBasedMessageConstructor into the tables
 * its target type describes.
 */
class TableBasedMessageConstructorTest
{
    /**
     * Holds the mapping that the latest map call loaded, in its single slot; each call replaces
     * it.
     */
    static ExecutableMapping[] mapping = new ExecutableMapping[1];

    static void map(Connection connection, String ordersXml) throws Exception
    {
        // The mapping definition is read as StAX XML from a classpath resource that sits next to
        // this class.
        MappingLoader loader = new MappingLoader("scenario1", OrchestraFactoryLoader.newXMLInputFactory()
            .createXMLStreamReader(TableBasedMessageConstructorTest.class.getResourceAsStream("orders_to_tables.xml")),
            TableBasedMessageConstructorTest.class.getClassLoader(), null);
        mapping[0] = loader.createInstance();
        MessageStreamBuilder builder = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class)
            .getMessageBuilder(new QName("Orders"), null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(ordersXml.getBytes(StandardCharsets.UTF_8)));
        MappingContext context = loader.newContext();
        context.activateProgressHandler();
        Map<String, Object> vars = new HashMap<>();
        // The mapping reaches its source message through the variable named MSG, so the message is
        // bound before the context is initialized with these variables.
        vars.put("MSG", builder.getMessage());
        context.initialize(new LocalVars(vars));

        // Root tables come from the mapping's target type first, and only then are the table types
        // initialized against the live connection that the constructor writes through.
        TableConfigurationMap tables = new TableConfigurationMap();
        tables.iniRootTables(mapping[0].getTarget());
        tables.initializeTypes(null, connection);
        TableBasedMessageConstructor target = new TableBasedMessageConstructor(tables);
        target.setConnection(connection);
        try
        {
            // The mapping runs over the content that the context opens for the source message and
            // emits into the table constructor as its target.
            mapping[0].execute(context.getOrOpenContent(builder.getMessage()), context, target, 0);
        }
        finally
        {
            // Closed in finally so the constructor is released even when execute throws, as in the
            // duplicate-key case of the test.
            target.close();
        }
    }

    /**
     * Joins the first three columns of each row with "|" in result order; a SQL NULL becomes the
     * text "null" through string concatenation, e.g. ID 5, CUSTOMER ACME and an empty TOTAL give
     * "5|ACME|null".
     */
    static List<String> rows(Statement st, String sql) throws Exception
    {
        List<String> result = new ArrayList<>();
        try (ResultSet rows = st.executeQuery(sql))
        {
            while (rows.next())
            {
                result.add(rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3));
            }
        }
        return result;
    }

    @Test
    void mappingWritesMessageIntoTables() throws Exception
    {
        // The database service is looked up only after the test server has started and the thread
        // impersonates the server.
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        RuntimeDatabaseService db = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = db.getConnection(null);
        try (Statement st = connection.createStatement())
        {
            // IF NOT EXISTS lets the statements run even when the tables are already present.
            st.execute("CREATE TABLE IF NOT EXISTS MAPPED_ORDER (ID INT PRIMARY KEY, CUSTOMER VARCHAR(20), TOTAL INT)");
            st.execute("CREATE TABLE IF NOT EXISTS MAPPED_LINE (ORDER_ID INT, POS INT, ITEM VARCHAR(20), QTY INT)");
            map(connection, "<Orders><Order id='5' customer='ACME'><Item><Name>pear</Name><Qty>3</Qty></Item>"
                + "<Item><Name>fig</Name><Qty>1</Qty></Item></Order><Order id='6' customer='Bolt'/></Orders>");
            // Both orders appear with TOTAL empty; order 6 has no Item elements, so it adds no
            // line rows below.
            assertEquals(List.of("5|ACME|null", "6|Bolt|null"), rows(st, "SELECT ID, CUSTOMER, TOTAL FROM MAPPED_ORDER ORDER BY ID"));
            // Sorting by ITEM puts fig before pear, although the source lists pear first.
            assertEquals(List.of("5|fig|1", "5|pear|3"), rows(st, "SELECT ORDER_ID, ITEM, QTY FROM MAPPED_LINE ORDER BY ITEM"));

            // a second order with an existing key is refused by the table
            assertThrows(TechnicalException.class, () -> map(connection, "<Orders><Order id='5' customer='X'/></Orders>"));
            // Rolls back whatever the failed second mapping left on the connection, then drops
            // both tables.
            connection.rollback();
            st.execute("DROP TABLE MAPPED_ORDER, MAPPED_LINE");
        }
        finally
        {
            // Released in finally so the connection goes back to the service even when an
            // assertion fails.
            db.releaseConnection(connection);
        }
    }
}
