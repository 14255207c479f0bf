/*
 * Models one table mapped from a complex message element. Its simple children become columns and
 * its complex children become child tables, built recursively. The constructor enforces the layout
 * a database message needs, throwing ConfigurationException otherwise, and indexes the element's
 * keys as TableKey entries. update refreshes columns and keys from a new element while keeping the
 * child table tree. The copy constructor deep-copies the whole tree, including foreign key pairs.
 * The where clause and foreign key list are supplied from outside through setters.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.adapter.database.parser.syntax.FKAssignment;
import emds.mapping.type.ContentDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String elementName;

	private String tableName;

	private List<TableDefinition> childTables = new ArrayList<>();

	private List<ColumnDefinition> columns = new ArrayList<>();

	private List<FKAssignment> foreignKey = new ArrayList<>();

	private String wherePart;

	private Map<String, TableKey> keyDefinitions = new HashMap<>();

	public TableDefinition(XMLElementDef tableDef) throws ConfigurationException {

		this.elementName = tableDef.getSimpleName();
		this.tableName = tableDef.lookupOrchestraAppInfo("tablename");
		if (this.tableName == null) {
			this.tableName = elementName;
		}
		// Keys are indexed by key name, so a later key with the same name replaces an earlier one.
		for (ElementKey key : tableDef.getKeys()) {
			this.keyDefinitions.put(key.getName(), new TableKey(key));
		}

		List<? extends ContentDef> childElements = tableDef.getChildDefs();

		for (ContentDef content : childElements) {
			if (!(content instanceof XMLElementDef)) {
				continue;
			}
			XMLElementDef node = (XMLElementDef) content;
			if (node.isSimple()) {
				String no_database_message = LocalizedStringRepository.get("error.messagetype_is_not_a_database_message");
				// Each column element may occur at most once.
				if (node.getCardinality().isMultiple()) {
					throw new ConfigurationException( no_database_message
							+ ". " + LocalizedStringRepository.get("error.only_cardinality_01_is_allowed"));
				}
				// Columns must come before any child table. For example, children id, ITEM, total
				// fail at total.
				if (childTables.size() > 0) {
					throw new ConfigurationException( no_database_message);
				}
				// Parameter elements without an explicit column name yield null and are left out
				// without error.
				String columnName = ScriptManager.getColumnName(node);
				if (columnName == null) {
					continue;
				}
				SimpleType valueType = node.getValueType();
                String dbTypeName = node.lookupOrchestraAppInfo("dbtypename");
				ColumnDefinition column = new ColumnDefinition(node.getSimpleName(), columnName, valueType, dbTypeName);
				this.columns.add(column);
			} else {
				TableDefinition tableDefinition = new TableDefinition(node);
				this.childTables.add(tableDefinition);
			}
		}
	}

	/**
	 * Unlike the constructor, columns here come from ScriptManager.getColumns, which skips
	 * repeating elements and stops at the first column after a child table instead of throwing.
	 * Keys are merged into the map, so keys absent from tableNode remain. Child tables are matched
	 * by table name and are not rebuilt. Always returns true.
	 */
	boolean update(XMLElementDef tableNode) throws ConfigurationException {

		this.columns = ScriptManager.getColumns(tableNode);
		for (ElementKey key : tableNode.getKeys()) {
			this.keyDefinitions.put(key.getName(), new TableKey(key));
		}
		for (TableDefinition childDef : this.childTables) {
			XMLElementDef childNode = ScriptManager.findChildDef(tableNode, childDef.getTableName());
			childDef.update(childNode);
		}
		return true;
	}

	/**
	 * The table name and where clause strings are shared. Child tables, columns, keys and both
	 * columns of each foreign key pair are created anew.
	 */
	TableDefinition(TableDefinition other) {

		this.elementName = other.elementName;
		this.tableName = other.tableName;
		for (TableDefinition tableDef : other.childTables) {
			this.childTables.add(new TableDefinition(tableDef));
		}
		for (ColumnDefinition columnDef : other.columns) {
			this.columns.add(new ColumnDefinition(columnDef));
		}
		for (FKAssignment assignment : other.foreignKey) {
			FKAssignment fkAssignment = new FKAssignment();
			fkAssignment.setParentColumn(new ColumnDefinition(assignment.getParentColumn()));
			fkAssignment.setDetailColumn(new ColumnDefinition(assignment.getDetailColumn()));
			this.foreignKey.add(fkAssignment);
		}
		this.wherePart = other.wherePart;
		for( Map.Entry<String, TableKey> entry: other.keyDefinitions.entrySet()) {
			TableKey tablekey = entry.getValue();
			keyDefinitions.put( entry.getKey(), new TableKey(tablekey));
		}
	}

	/**
	 * @return the element name, or the table name if no element name is set
	 */
	public String getElementName() {

		return this.elementName == null ? this.tableName : this.elementName;
	}

	public String getTableName() {

		return this.tableName;
	}

	public List<TableDefinition> getChildTables() {

		return this.childTables;
	}

	public List<ColumnDefinition> getColumns() {

		return this.columns;
	}

	public Map<String, TableKey> getKeyDefinitions() {
		return keyDefinitions;
	}

	/**
	 * Checks this table first, then its children depth-first. A null tableName throws
	 * NullPointerException.
	 */
	TableDefinition searchTable(String tableName) {

		if (tableName.equals(this.tableName)) {
			return this;
		}
		for (TableDefinition childTable : getChildTables()) {
			TableDefinition result = childTable.searchTable(tableName);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Only direct children are searched, unlike searchTable.
	 */
	public TableDefinition getChildTable(String tableName) {

		for (TableDefinition def : this.childTables) {
			if (def.getTableName().equals(tableName)) {
				return def;
			}
		}
		return null;
	}

	public ColumnDefinition getColumnDefinition(String columnName) {

		for (ColumnDefinition col : this.columns) {
			if (col.getColumnName().equals(columnName)) {
				return col;
			}
		}
		return null;
	}

	@Override
	public String toString() {

		return this.getTableName();
	}

	public List<FKAssignment> getForeignKey() {

		return this.foreignKey;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getForeignKey.
	 */
	public void setForeignKey(List<FKAssignment> foreignKey) {

		this.foreignKey = foreignKey;
	}

	public String getWherePart() {

		return wherePart;
	}

	public void setWherePart(String wherePart) {

		this.wherePart = wherePart;
	}
}
