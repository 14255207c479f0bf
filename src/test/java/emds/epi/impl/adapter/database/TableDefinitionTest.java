/*
 * Loads a mapping from a test resource and turns its first target element into a table definition,
 * checking its columns and child table. It then attaches one foreign key and verifies that the
 * copy constructor carries the key over. The copied key has to point to new column objects, and
 * the child table's columns must be copied too.
 */
package emds.epi.impl.adapter.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.epi.impl.serverstate.TestServer;
import emds.mapping.MappingLoader;
import emds.mapping.type.XMLElementDef;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The table description of a database message type, read from a message type and copied. */
class TableDefinitionTest
{
    @Test
    void readsTablesAndCopiesThemDeeply() throws Exception
    {
        TestServer.start();
        // Reads orders_to_tables.xml with this class's loader; the first child of the mapping
        // target is the order element type.
        MappingLoader loader = new MappingLoader("scenario1", OrchestraFactoryLoader.newXMLInputFactory()
            .createXMLStreamReader(getClass().getResourceAsStream("/emds/epi/impl/mappingengine/dbtarget/orders_to_tables.xml")),
            getClass().getClassLoader(), null);
        XMLElementDef orderType = (XMLElementDef) loader.createInstance().getTarget().getChildDefs().get(0);
        TableDefinition order = new TableDefinition(orderType);
        // Columns keep the order of the element definition: ID, then CUSTOMER.
        assertEquals("[ID, CUSTOMER]", order.getColumns().stream().map(ColumnDefinition::getColumnName).toList().toString());
        assertEquals("MAPPED_LINE", order.getChildTables().get(0).getTableName());

        // The key links the order's ID column to a new ORDER_ID detail column of type INT.
        FKAssignment key = new FKAssignment();
        key.setParentColumn(order.getColumnDefinition("ID"));
        key.setDetailColumn(new ColumnDefinition("ORDER_ID", "ORDER_ID", SimpleTypes.INT, null));
        List<FKAssignment> keys = new ArrayList<>();
        keys.add(key);
        order.setForeignKey(keys);
        // Copy constructor: the original keeps its one key, and the copy's key has a new parent
        // column object rather than the original.
        TableDefinition copy = new TableDefinition(order);
        assertEquals(1, order.getForeignKey().size());
        assertEquals(1, copy.getForeignKey().size());
        assertEquals("ORDER_ID", copy.getForeignKey().get(0).getDetailColumn().getColumnName());
        assertNotSame(key.getParentColumn(), copy.getForeignKey().get(0).getParentColumn());
        assertEquals(3, copy.getChildTables().get(0).getColumns().size());
    }
}
