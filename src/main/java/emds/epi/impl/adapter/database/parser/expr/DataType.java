package emds.epi.impl.adapter.database.parser.expr;

/**
 * used by compare expression to find out the data type of left and right hand side.
 */
public enum DataType {
	/**
	 * Declaration order is the widening rank that computTargetType compares by ordinal. Reordering
	 * changes which side's type wins.
	 */
	STRING(false),
	BYTE(true),
	SHORT(true),
	INT(true),
	LONG(true),
	BIGINT(true),
	FLOAT(true),
	DOUBLE(true),
	BIGDECIMAL(true),
	NOCONVERT(false);


	boolean isNumber;
	DataType(boolean isNumber) {
		this.isNumber = isNumber;
	}

	public boolean isNumber() {
		return isNumber;
	}

}
