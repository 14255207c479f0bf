/*
 * Holds a key's name and the set of column names its fields map to, read from an ElementKey.
 * TableDefinition keeps these indexed by key name.
 */
package emds.epi.impl.adapter.database;

import emds.mapping.expr.PathExpression;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;

import java.util.HashSet;
import java.util.Set;

public class TableKey {

	private String keyName;

	private Set<String> columns = new HashSet<>();

	public TableKey(ElementKey keyDef) {

		this.keyName = keyDef.getName();
		for (PathExpression expr : keyDef.getFields() ) {
			AttributeDef attrDef = expr.getAttributeDef();
			// Element fields use the 'columnname' app info, falling back to the simple name; other
			// attribute kinds always use their simple name. Because columns is a set, duplicate
			// names collapse and field order is lost.
			if ( attrDef instanceof XMLElementDef) {
				XMLElementDef columnDef = (XMLElementDef)attrDef;
				String columnName = columnDef.lookupOrchestraAppInfo("columnname");
				if (columnName == null) {
					columnName = columnDef.getSimpleName();
				}
				this.columns.add(columnName);
			} else {
				this.columns.add(attrDef.getSimpleName());
			}
		}
	}

	/**
	 * Copies the column names into a new set while sharing the strings themselves.
	 */
	public TableKey (TableKey other) {
		this.keyName = other.keyName;
		for (String columnName: other.columns) {
			columns.add(columnName);
		}
	}

	public String getKeyName() {
		return keyName;
	}

	public Set<String> getColumns() {
		return columns;
	}
}
