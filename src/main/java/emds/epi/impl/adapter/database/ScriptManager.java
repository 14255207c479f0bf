/*
 * Static helpers that read the database mapping from message element definitions. They find the
 * complex child element that stands for a named table, collect a table element's column
 * definitions, and resolve a column name. Table and column names come from the 'tablename' and
 * 'columnname' app info, with the element's simple name as the fallback.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

public class ScriptManager {

    public static XMLElementDef findChildDef(XMLElementDef parentDef,
                                             String tableName) throws ConfigurationException {

        List<BaseContentDef> childElements = parentDef.getChildDefs();

        for (BaseContentDef  content : childElements) {
            if (!(content instanceof XMLElementDef)) {
                continue;
            }
            XMLElementDef node = (XMLElementDef)content;
            // Only complex elements can stand for tables.
            if (node.isSimple()) {
                continue;
            }
            String tablename = node.lookupOrchestraAppInfo("tablename");
            if (tablename == null) {
                tablename = node.getSimpleName();
            }
            // The first match in child order wins, so a duplicate table name resolves to the
            // earlier element.
            if (tablename.equals(tableName)) {
                return node;
            }
        }
        // Never returns null: when no child matches, this exception is always thrown.
        throw new ConfigurationException("Table " + tableName
        	+ " not found for message type: " + parentDef.getSimpleName());
    }

    public static List<ColumnDefinition> getColumns(XMLElementDef tableNode) {

        List<ColumnDefinition> result = new ArrayList<>();
        ColumnDefinition column;
        List<BaseContentDef> childElements = tableNode.getChildDefs();
        boolean childTableFound = false;
        for (BaseContentDef content : childElements) {
            if (!(content instanceof XMLElementDef)) {
                continue;
            }
            XMLElementDef node = (XMLElementDef)content;
            if (!node.isSimple()) {
                childTableFound = true;
                continue;
            }
            // Repeating simple elements are skipped here, whereas TableDefinition's constructor
            // rejects them.
            if (node.getCardinality().isMultiple()) {
                continue;
            }
            // Once any complex child has been seen, the next single-valued simple element ends
            // collection. For example, children id, name, ITEM, total give only id and name.
            if (childTableFound) {
                // this must be a value of a child table
                break;
            }
            String columnName = getColumnName(node);
            // Elements that resolve to no column name are not columns.
            if (columnName == null) {
                continue;
            }
            SimpleType valueType = node.getValueType();
            String dbTypeName = node.lookupOrchestraAppInfo("dbtypename");
            column = new ColumnDefinition(node.getSimpleName(),
            	columnName, valueType, dbTypeName);
            result.add(column);
        }
        return result;
    }

    public static String getColumnName(XMLElementDef node) {

        String columnName = node.lookupOrchestraAppInfo("columnname");
        if (columnName == null) {
            // An explicit columnname takes precedence over the 'usage' = 'parameter' annotation.
            // Only a parameter element without a columnname yields null.
            if (node.hasOrchestraAnnotation("usage", "parameter")) {
                return null;
            }
            columnName = node.getSimpleName();
        }
        return columnName;
    }
}
