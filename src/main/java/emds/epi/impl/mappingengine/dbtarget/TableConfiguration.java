/*
 * Writes rows of one table element into a database table through cached JDBC prepared statements,
 * and holds the same setup for nested child tables. The constructor collects the permitted column
 * names and the key definitions from the element definition, and turns each complex child into a
 * nested TableConfiguration. setTargetTypes must run next to load the column types from database
 * metadata, because binding looks them up. Every execute method first calls checkForReConfigure,
 * which closes the cached statements when the key or the set of supplied columns differs from the
 * previous call. The SQL for each operation is then rebuilt and prepared lazily on first use.
 */
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.ContentDef;
import emds.mapping.type.ElementKey;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.ColumnType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

public class TableConfiguration {

	private static Logger logger = Logger.getLogger("emds.epi.impl.mappingengine.dbtarget");

	/**
	 * createStatement substitutes these placeholders into the templates below by literal text
	 * replacement, so the braces have no special meaning.
	 */
	static final String TABLE_NAME = "{TABLE_NAME}";
	static final String COLUMN_LIST = "{COLUMN_LIST}";
	static final String PARAMETER_LIST = "{PARAMETER_LIST}";
	static final String KEY_COLUMNS = "{KEY_COLUMNS}";

	static final String INSERT_BASE = "insert into {TABLE_NAME}({COLUMN_LIST}) values( {PARAMETER_LIST})";
	static final String UPDATE_BASE = "update {TABLE_NAME} set {PARAMETER_LIST} where {KEY_COLUMNS}";
	static final String SELECT_BASE = "select 1 from {TABLE_NAME} where {KEY_COLUMNS}";
	static final String DELETE_BASE = "delete from {TABLE_NAME} where {KEY_COLUMNS}";

	/**
	 * Column names declared by the element definition; every data key must be one of them.
	 */
	private Set<String> allColumnsSet = new HashSet<String>();
	private Map<String, TableKey> keyDefinitions = new HashMap<String, TableKey>();

	/**
	 * Row shape of the last call: the chosen key, or null if the key name was unknown, plus the
	 * supplied columns with and without the key columns; checkForReConfigure keeps all of these in
	 * step.
	 */
	private TableKey currentKey = null;
	private Set<String> allColumns = new HashSet<String>();
	private Set<String> nonKeyColumns = new HashSet<String>();
	private Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();

	private PreparedStatement prepSelectStatement;
	private PreparedStatement prepUpdateStatement;
	private PreparedStatement prepInsertStatement;
	private PreparedStatement prepDeleteStatement;

	private String deleteSQLStatement;
	private String updateSQLStatement;
	private String insertSQLStatement;
	private String replicateSQL;

	private String tableName;
	private String tableWithSchema;

	/**
	 * Nested table definitions; setTargetTypes and cleanUp recurse into them.
	 */
	TableConfigurationMap childTables = new TableConfigurationMap();

	public TableConfiguration(ContentDef contentDef, String schemaname) throws TechnicalException {
		tableName = contentDef.getDisplayName();
		XMLElementDef table = (XMLElementDef) contentDef;

		for (ElementKey key : table.getKeys()) {
			keyDefinitions.put(key.getName(), new TableKey(key));
		}

		List<? extends ContentDef> childElements = contentDef.getChildDefs();
		for (ContentDef content : childElements) {
			if (content instanceof XMLElementDef) {
				XMLElementDef node = (XMLElementDef) content;

				// Simple children become columns, and a repeating simple child is rejected because
				// a column holds one value.
				if (node.isSimple()) {
					if (node.getCardinality().isMultiple()) {
						throw new TechnicalException(
								LocalizedStringRepository.get("exception.messagetype_has_invalid_format_for_database_mapping._wrong_cardinality"), false);

					}				
					// Once a complex child has been added as a child table, any later simple child
					// throws, so column elements must come before child tables in definition
					// order.
					if (childTables.size() > 0) {
						throw new TechnicalException(
								LocalizedStringRepository.get("exception.messagetype_has_invalid_format_for_database_mapping"), false);
					}

					allColumnsSet.add(content.getDisplayName());
				} else {
					childTables.addTableDefinition(content);
				}
			}
		}
	}

	public TableConfigurationMap getChildTables() {
		return childTables;
	}

	public void setTargetTypes(String schemaName, DatabaseMetaData destMeta, boolean isDB2) throws SQLException, TechnicalException {
		logger.info("get column types for target table "+schemaName+'.'+this.tableName);
		// A null or empty schema leaves the table name unqualified in the generated SQL.
		if ((schemaName == null) || (schemaName.length() <= 0))
			this.tableWithSchema = this.tableName;
		else
			this.tableWithSchema = schemaName + "." + this.tableName;
		
		// With a null catalog and a null column pattern, JDBC returns every column of the matching
		// table.
		ResultSet columnInfo = destMeta.getColumns(null, schemaName, this.tableName, null);
		while (columnInfo.next()) {
			// The DB2 branch reads by position; 4, 5, 6, 9 and 11 are the standard JDBC positions
			// of COLUMN_NAME, DATA_TYPE, TYPE_NAME, DECIMAL_DIGITS and NULLABLE.
			String columnName = (isDB2 ? columnInfo.getString(4) : columnInfo.getString("COLUMN_NAME"));
			int columnType = (isDB2 ? columnInfo.getInt(5) : columnInfo.getInt("DATA_TYPE"));
			String typeName = (isDB2 ? columnInfo.getString(6) : columnInfo.getString("TYPE_NAME"));
			int columnScale = (isDB2 ? columnInfo.getInt(9) : columnInfo.getInt("DECIMAL_DIGITS"));
			int nullable = (isDB2 ? columnInfo.getInt(11) : columnInfo.getInt("NULLABLE"));
			// columnNullableUnknown counts as not nullable.
			boolean allowsNulls = (nullable == DatabaseMetaData.columnNullable);
			
			// Keys are the names exactly as the metadata reports them, and bindParameter looks
			// them up by data key, so their case must match.
			columnTypes.put(columnName, new ColumnType(typeName, columnType, columnScale, allowsNulls));
		}
		columnInfo.close();
		
		// No rows means the table was not found under this schema and name.
		if (columnTypes.size() == 0) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.failed_to_obtain_column-definitions_for_table_{0}.{1}", 
					new Object[] { schemaName, tableName}),
					false);
		}

		for (TableConfiguration child : this.childTables.values()) {
			child.setTargetTypes(schemaName, destMeta, isDB2);
		}
	}

	/**
	 * create statement and replace Placeholders
	 * 
	 * @param statement
	 * @param resolvers
	 * @return
	 */
	public String createStatement(String statement, String... resolvers) {
		// we expect pairs of placeholder, substitute(s)
		for (int i = 0; i < resolvers.length; i += 2) {
			// resolvers must alternate placeholder and substitute, and an odd count throws
			// ArrayIndexOutOfBoundsException; e.g. (DELETE_BASE, TABLE_NAME, "S.T", KEY_COLUMNS,
			// "A = ?") gives "delete from S.T where A = ?".
			statement = statement.replace(resolvers[i], resolvers[i + 1]);
		}

		return statement;
	}

	/**
	 * Needs a non-null currentKey; key columns {A, B} give "A = ? and B = ?" in set iteration
	 * order, which is also the order in which bindParameter later walks the same set.
	 */
	public String getWherePart() {
		StringBuilder wherePart = new StringBuilder();
		for (String column : this.currentKey.getColumns()) {
			if (wherePart.length() > 0)
				wherePart.append(" and ");
			wherePart.append(column);
			wherePart.append(" = ?");
		}

		return wherePart.toString();
	}

	/**
	 * Non-key columns {X, Y} with key {A} give "update S.T set X = ?,Y = ? where A = ?";
	 * executeUpdate binds the non-key columns first and then the key columns, to match.
	 */
	public String getUpdateStatement() {
		StringBuilder paramList = new StringBuilder();
		for (String column : this.nonKeyColumns) {
			if (paramList.length() > 0)
				paramList.append(",");
			paramList.append(column);
			paramList.append(" = ?");
		}

		String updateStatement = createStatement(UPDATE_BASE, 
				TABLE_NAME, tableWithSchema, 
				PARAMETER_LIST, paramList.toString(), 
				KEY_COLUMNS, getWherePart());

		logger.info("update statement: " + updateStatement);
		return updateStatement;
	}

	public String getDeleteStatement() {
		String updateStatement = createStatement(DELETE_BASE, 
				TABLE_NAME, tableWithSchema, 
				KEY_COLUMNS, getWherePart());

		logger.info("update statement: " + updateStatement);
		return updateStatement;
	}

	public String getSelectStatement() {
		String statement = createStatement(SELECT_BASE, 
				TABLE_NAME, tableWithSchema, 
				KEY_COLUMNS, getWherePart());

		logger.info("Select statement: " + statement);
		return statement;
	}

	/**
	 * Columns {A, X} give "insert into S.T(A,X) values( ?,?)"; isFirst keeps a comma from leading
	 * either list.
	 */
	public String getInsertStatement() {
		StringBuilder columnList = new StringBuilder();
		StringBuilder paramList = new StringBuilder();

		boolean isFirst = true;
		for (String column : allColumns) {
			if (!isFirst) {
				columnList.append(",");
				paramList.append(",");
			}

			columnList.append(column);
			paramList.append("?");
			isFirst = false;
		}

		String statement = 
				createStatement(INSERT_BASE, 
						TABLE_NAME, tableWithSchema, 
						COLUMN_LIST, columnList.toString(), 
						PARAMETER_LIST, paramList.toString() 
				);

		logger.info("Insert statement: " + statement);
		return statement;
	}

	/**
	 * Closes the cached statements before changing the column sets, so no statement outlives the
	 * shape it was built for.
	 */
	private void invalidateAndPrepare(Map<String, Object> data, TableKey newKey) throws TechnicalException {
		invalidate();
		this.currentKey = newKey;
		this.nonKeyColumns.clear();
		this.allColumns.clear();

		for (String column : data.keySet()) {
			// A data key not declared in the definition throws here, after the statements are
			// closed and with allColumns only partly filled; the next call then sees a different
			// shape and rebuilds.
			if (!allColumnsSet.contains(column))
				throw new TechnicalException(LocalizedStringRepository.get("exception.{0}_not_found_in_datatype_definition", new Object[] { column }), false);

			allColumns.add(column);
		}
		nonKeyColumns.addAll(allColumns);

		// With no key, every supplied column counts as a non-key column.
		if (currentKey != null)
			nonKeyColumns.removeAll(currentKey.getColumns());

	}

	/**
	 * Nulls each field after closing it, so the next execute prepares a fresh statement.
	 */
	private void invalidate() {
		if (this.prepInsertStatement != null) {
			ResourceHelper.close(this.prepInsertStatement);
			this.prepInsertStatement = null;
		}

		if (this.prepDeleteStatement != null) {
			ResourceHelper.close(this.prepDeleteStatement);
			this.prepDeleteStatement = null;
		}

		if (this.prepUpdateStatement != null) {
			ResourceHelper.close(this.prepUpdateStatement);
			this.prepUpdateStatement = null;
		}

		if (this.prepSelectStatement != null) {
			ResourceHelper.close(this.prepSelectStatement);
			this.prepSelectStatement = null;
		}
	}

	/**
	 * 
	 * @param data
	 * @param keyName
	 * @throws TechnicalException
	 */
	public void checkForReConfigure(Map<String, Object> data, String keyName) throws TechnicalException {
		// A key name not found in keyDefinitions yields null. The key is compared by reference,
		// which works because every TableKey comes from keyDefinitions. The size check is a cheap
		// test before set equality: a previous {A, X} and a new {A, X, Y} rebuild at the size
		// test. Only key names are compared, never values, so rows of the same shape reuse the
		// statements.
		TableKey newKey = keyDefinitions.get(keyName);

		if (newKey != currentKey) {
			invalidateAndPrepare(data, newKey);
		} else if (data.size() != allColumns.size()) {
			invalidateAndPrepare(data, newKey);
		} else if (!data.keySet().equals(allColumns)) {
			invalidateAndPrepare(data, newKey);
		}
	}

	private Object adjustSQLObject(Object content, ColumnType columnType) throws TechnicalException {
		// string objects must be bound as String, others may be passed as them selfs
		if (content instanceof String || content instanceof BigDecimal || content instanceof Long 
				|| content instanceof Integer || content instanceof Float || content instanceof Double) {
			// Numbers going into a string column are bound as text, e.g. Integer 42 becomes "42".
			if (columnType.isString() && !(content instanceof String))
				content = content.toString();

			return content;
		}

		// BigInteger is bound as BigDecimal
		if (content instanceof BigInteger) {
			// BigInteger is widened to BigDecimal without loss of value, or bound as its decimal
			// string for string columns.
			content = new BigDecimal((BigInteger) content);
			return (columnType.isString()? content.toString(): content);
		}

		// converting and setting of timestamps requires the appropriate instance
		if (content instanceof XMLGregorianCalendar) {
			XMLGregorianCalendar calendar = (XMLGregorianCalendar) content;

			// The XML schema type picks the SQL class: dateTime becomes Timestamp, date becomes
			// Date, time becomes Time, and any other calendar type throws.
			if (calendar.getXMLSchemaType() == DatatypeConstants.DATETIME)
				return new Timestamp(calendar.toGregorianCalendar().getTimeInMillis());

			if (calendar.getXMLSchemaType() == DatatypeConstants.DATE)
				return new Date(calendar.toGregorianCalendar().getTimeInMillis());

			if (calendar.getXMLSchemaType() == DatatypeConstants.TIME)
				return new Time(calendar.toGregorianCalendar().getTimeInMillis());

			throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_type_format_received"), false);
		}

		if (content instanceof Duration) {
			Duration duration = (Duration)content;
			// A Duration is bound as a Long of milliseconds measured from the current moment,
			// since durations with months or years vary in length.
			return new Long(duration.getTimeInMillis(new java.util.Date())); 
		}

		// Any other value class, e.g. Boolean, throws.
		throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_type_format_received"), false);		
	}

	/**
	 * Returns the next free parameter index: starting at 1 with two columns returns 3, which lets
	 * callers chain several column sets into one statement.
	 */
	private int bindParameter(PreparedStatement statement, int pos, Set<String> columns, Map<String, Object> data, boolean force) throws SQLException, TechnicalException {
		if (statement == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.general_error"), false);

		for (String column : columns) {
			Object columnValue = data.get(column);
			ColumnType columnType = columnTypes.get(column);

			// A column missing from the metadata map throws, which includes the case where
			// setTargetTypes has not run.
			if (columnType == null)
				throw new TechnicalException(LocalizedStringRepository.get("exception.target_column_{0}_doesn't_exist", new Object[] { column }), false);

			if (columnValue != null) {
				Object value = adjustSQLObject(columnValue, columnType);

				if (logger.isLoggable(Level.FINER)) {
					String msg = MessageFormat.format("Binding {0} column {1} = [{2}] of type {3}", columnType.typeName, column, value, value.getClass().getSimpleName());
					logger.finer(msg);
				}

				statement.setObject(pos++, value);
			} else {
				logger.finer("Binding column : " + column + " = NULL");
				// A null value is bound with setNull using the JDBC type code from the metadata.
				statement.setNull(pos++, columnType.type);
			}
		}

		return pos;
	}

	/**
	 * 
	 * @param data
	 * @param connection
	 * @param keyName
	 * @throws TechnicalException
	 * @throws SQLException
	 */
	public void executeReplicate(Connection connection, Map<String, Object> data, String keyName) throws SQLException, TechnicalException {
		// Acts as an upsert: it selects by key, then updates if a row exists and inserts
		// otherwise.
		checkForReConfigure(data, keyName);

		if (currentKey == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.missing_key_for_table_{0}._replicate_not_allowed", new Object[] { tableName }), false);

		if (this.prepSelectStatement == null) {
			replicateSQL = getSelectStatement();
			prepSelectStatement = connection.prepareStatement(replicateSQL);
		}

		logger.log(Level.FINE, "Executing SQL: {0}", replicateSQL);
		// Only the key columns are bound, matching the select's where clause.
		bindParameter(prepSelectStatement, 1, currentKey.getColumns(), data, true);

		boolean hasData = false;
		ResultSet resSet = null;
		try {
			resSet = prepSelectStatement.executeQuery();
			hasData = resSet.next();
		} finally {
			if (resSet != null)	resSet.close();
		}

		if (hasData) {
			// executeUpdate and executeInsert rerun checkForReConfigure with the same data and
			// key, find no change, and so keep the cached select.
			this.executeUpdate(connection, data, keyName);
		} else {
			this.executeInsert(connection, data, keyName);
		}
	}

	/**
	 * 
	 * @param data
	 * @param connection
	 * @param keyName
	 * @throws TechnicalException
	 * @throws SQLException
	 */
	public void executeUpdate(Connection connection, Map<String, Object> data, String keyName) throws SQLException, TechnicalException {
		checkForReConfigure(data, keyName);

		if (this.currentKey == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.table_key_not_defined/invalid._update_is_only_allowed_when_key_is_specified"), false);

		// nothing to set when only key columns are given
		if (this.nonKeyColumns.isEmpty())
			return;

		if (this.prepUpdateStatement == null) {
			updateSQLStatement = getUpdateStatement();
			prepUpdateStatement = connection.prepareStatement(updateSQLStatement);
		}

		logger.log(Level.FINE, "Executing SQL: {0}", updateSQLStatement);

		// The key columns continue numbering after the last set parameter.
		int pos = 1;
		pos = bindParameter(this.prepUpdateStatement, 1, nonKeyColumns, data, false);
		pos = bindParameter(this.prepUpdateStatement, pos, this.currentKey.getColumns(), data, false);
		this.prepUpdateStatement.execute();
	}

	/**
	 * 
	 * @param data
	 * @param connection
	 * @param keyName
	 * @throws TechnicalException
	 * @throws SQLException
	 */
	public void executeDelete(Connection connection, Map<String, Object> data, String keyName) throws SQLException, TechnicalException {
		// Data may carry non-key columns that are not bound here, but they must still be declared
		// in the definition.
		checkForReConfigure(data, keyName);

		if (this.currentKey == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.table_key_not_defined/invalid._delete_is_only_allowed_when_key_is_specified"), false);

		if (this.prepDeleteStatement == null) {
			deleteSQLStatement = getDeleteStatement();
			prepDeleteStatement = connection.prepareStatement(deleteSQLStatement);
		}

		logger.log(Level.FINE, "Executing SQL: {0}", deleteSQLStatement);

		bindParameter(this.prepDeleteStatement, 1, this.currentKey.getColumns(), data, false);
		this.prepDeleteStatement.execute();
	}

	/**
	 * 
	 * @param data
	 * @param connection
	 * @param keyName
	 * @throws TechnicalException
	 * @throws SQLException
	 */
	public void executeInsert(Connection connection, Map<String, Object> data, String keyName) throws SQLException, TechnicalException {
		// Insert needs no key, so an unknown keyName is accepted here.
		checkForReConfigure(data, keyName);

		if (this.prepInsertStatement == null) {
			insertSQLStatement = getInsertStatement();
			prepInsertStatement = connection.prepareStatement(insertSQLStatement);
		}

		logger.log(Level.FINE, "Executing SQL: {0}", insertSQLStatement);

		bindParameter(this.prepInsertStatement, 1, this.allColumns, data, false);
		this.prepInsertStatement.execute();
	}

	/**
	 * Resets the row shape so that the next execute always reconfigures, and releases statements
	 * in child tables as well.
	 */
	public void cleanUp() throws SQLException {
		invalidate();
		this.nonKeyColumns.clear();
		this.allColumns.clear();
		this.currentKey = null;

		this.childTables.cleanUp();
	}
}
