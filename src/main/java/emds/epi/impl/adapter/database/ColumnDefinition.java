/*
 * Holds the mapping of one message element to one database column: the element name, the column
 * name, its value type and an optional database type name. Every field is final, so an instance
 * never changes after construction. Equality and hash code both rest on the column name.
 */
package emds.epi.impl.adapter.database;

import emds.util.type.SimpleType;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String attributeName;

	private final String columnName;

	private final SimpleType columnType;

	private final String dbTypeName;

	public ColumnDefinition(String attributeName, String columnName, SimpleType valueType, String dbTypeName) {

		this.attributeName = attributeName;
		this.columnName = columnName;
		this.columnType = valueType;
		this.dbTypeName = dbTypeName;
	}

	/**
	 * Copies field by field. TableDefinition's copy constructor uses this to duplicate its columns
	 * and the two columns of each foreign key pair.
	 */
	ColumnDefinition(ColumnDefinition other) {

		this.attributeName = other.attributeName;
		this.columnName = other.columnName;
		this.columnType = other.columnType;
		this.dbTypeName = other.dbTypeName;

	}

	/**
	 * @return the attributeName, or the columnName if no attribute name is set
	 */
	public String getAttributeName() {

		return attributeName == null ? this.columnName : this.attributeName;

	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {

		return columnName;
	}

	/**
	 * @return the columnType
	 */
	public SimpleType getColumnType() {

		return columnType;
	}

	/**
	 * @return the dbTypeName
	 */
	public String getDBTypeName() {

		return dbTypeName;
	}

	@Override
	public String toString() {

		return this.columnName;
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof ColumnDefinition)) {
			return false;
		}
		ColumnDefinition comp = (ColumnDefinition) obj;
		// Two definitions are equal only when the column names match and both refer to the
		// identical SimpleType instance. hashCode uses only the column name, so equal objects
		// share a hash. A null column name in the compared object throws NullPointerException.
		return comp.columnName.equals(this.columnName) && (comp.columnType == this.columnType);
	}

	@Override
	public int hashCode() {
		return this.columnName.hashCode();
	}
}
