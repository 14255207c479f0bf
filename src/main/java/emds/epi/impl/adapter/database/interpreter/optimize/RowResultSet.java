package emds.epi.impl.adapter.database.interpreter.optimize;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * Read-only, scrollable result set over rows held in memory: the result of a locally completed join
 * ({@link JoinStatementImpl}).
 */
public class RowResultSet implements ResultSet
{
    private final Statement statement;
    private final ResultSetMetaData metaData;
    private final List<Row> rows;

    /** Current row: 0 before the first, rows.size() + 1 after the last. */
    private int cursor = 0;
    private boolean wasNull;
    private boolean closed;
    private int fetchSize;
    private int fetchDirection = FETCH_FORWARD;

    public RowResultSet(Statement statement, ResultSetMetaData metaData, List<Row> rows)
    {
        this.statement = statement;
        this.metaData = metaData;
        this.rows = rows;
    }

    /**
     * Copies the column descriptions of a result set, so that they stay readable when the result set is closed.
     */
    public static ResultSetMetaData copyMetaData(ResultSetMetaData source) throws SQLException
    {
        RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
        int count = source.getColumnCount();
        copy.setColumnCount(count);
        for (int i = 1; i <= count; i++)
        {
            copy.setColumnName(i, source.getColumnName(i));
            copy.setColumnLabel(i, source.getColumnLabel(i));
            copy.setColumnType(i, source.getColumnType(i));
            copy.setColumnTypeName(i, source.getColumnTypeName(i));
            copy.setTableName(i, nonNull(source.getTableName(i)));
            copy.setSchemaName(i, nonNull(source.getSchemaName(i)));
            copy.setCatalogName(i, nonNull(source.getCatalogName(i)));
            copy.setPrecision(i, Math.max(0, source.getPrecision(i)));
            copy.setScale(i, Math.max(0, source.getScale(i)));
            copy.setColumnDisplaySize(i, Math.max(0, source.getColumnDisplaySize(i)));
            copy.setNullable(i, source.isNullable(i));
            copy.setAutoIncrement(i, source.isAutoIncrement(i));
            copy.setCaseSensitive(i, source.isCaseSensitive(i));
            copy.setCurrency(i, source.isCurrency(i));
            copy.setSearchable(i, source.isSearchable(i));
            copy.setSigned(i, source.isSigned(i));
        }
        return copy;
    }

    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }

    private static SQLException readOnly()
    {
        return new SQLFeatureNotSupportedException("the result set is read only");
    }

    private void checkOpen() throws SQLException
    {
        if (closed)
            throw new SQLException("result set is closed");
    }

    private Object value(int columnIndex) throws SQLException
    {
        checkOpen();
        if (cursor < 1 || cursor > rows.size())
            throw new SQLException("no current row");
        Object[] columns = rows.get(cursor - 1).columns;
        if (columnIndex < 1 || columnIndex > columns.length)
            throw new SQLException("invalid column index " + columnIndex, "07009");
        Object value = columns[columnIndex - 1];
        wasNull = value == null;
        return value;
    }

    private static SQLException conversion(Object value, String target)
    {
        return new SQLException("cannot convert " + value.getClass().getName() + " to " + target, "22018");
    }

    private Number number(int columnIndex, String target) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        if (value instanceof Number)
            return (Number)value;
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue() ? 1 : 0;
        try
        {
            return new BigDecimal(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            throw conversion(value, target);
        }
    }

    private static ZoneId zone(Calendar cal)
    {
        return cal == null ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId();
    }

    /**
     * Reads a date/time value as a local date-time.
     */
    private LocalDateTime localDateTime(int columnIndex, String target) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        if (value instanceof Timestamp)
            return ((Timestamp)value).toLocalDateTime();
        if (value instanceof Date)
            return ((Date)value).toLocalDate().atStartOfDay();
        if (value instanceof Time)
            return ((Time)value).toLocalTime().atDate(LocalDate.of(1970, 1, 1));
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date)value).getTime()).toLocalDateTime();
        if (value instanceof LocalDateTime)
            return (LocalDateTime)value;
        if (value instanceof LocalDate)
            return ((LocalDate)value).atStartOfDay();
        if (value instanceof LocalTime)
            return ((LocalTime)value).atDate(LocalDate.of(1970, 1, 1));
        if (value instanceof OffsetDateTime)
            return ((OffsetDateTime)value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        if (value instanceof ZonedDateTime)
            return ((ZonedDateTime)value).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        String str = value.toString().trim();
        try
        {
            if (str.length() <= 10)
                return LocalDate.parse(str).atStartOfDay();
            return Timestamp.valueOf(str).toLocalDateTime();
        }
        catch (RuntimeException e)
        {
            throw conversion(value, target);
        }
    }

    // ---------------------------------------------------------------- navigation

    @Override
    public boolean next() throws SQLException
    {
        checkOpen();
        if (cursor <= rows.size())
            cursor++;
        return cursor <= rows.size();
    }

    @Override
    public boolean previous() throws SQLException
    {
        checkOpen();
        if (cursor > 0)
            cursor--;
        return cursor > 0;
    }

    @Override
    public boolean absolute(int row) throws SQLException
    {
        checkOpen();
        int target = row >= 0 ? row : rows.size() + 1 + row;
        cursor = Math.max(0, Math.min(target, rows.size() + 1));
        return cursor >= 1 && cursor <= rows.size();
    }

    @Override
    public boolean relative(int count) throws SQLException
    {
        checkOpen();
        cursor = Math.max(0, Math.min(cursor + count, rows.size() + 1));
        return cursor >= 1 && cursor <= rows.size();
    }

    @Override
    public boolean first() throws SQLException
    {
        return absolute(1);
    }

    @Override
    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        checkOpen();
        cursor = 0;
    }

    @Override
    public void afterLast() throws SQLException
    {
        checkOpen();
        cursor = rows.size() + 1;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        checkOpen();
        return cursor == 0 && !rows.isEmpty();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        return cursor > rows.size() && !rows.isEmpty();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkOpen();
        return cursor == 1 && !rows.isEmpty();
    }

    @Override
    public boolean isLast() throws SQLException
    {
        checkOpen();
        return cursor == rows.size() && !rows.isEmpty();
    }

    @Override
    public int getRow() throws SQLException
    {
        checkOpen();
        return cursor >= 1 && cursor <= rows.size() ? cursor : 0;
    }

    // ---------------------------------------------------------------- state

    @Override
    public void close() throws SQLException
    {
        if (closed)
            return;
        closed = true;
        if (statement != null && statement.isCloseOnCompletion())
            statement.close();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        return wasNull;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return metaData;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        checkOpen();
        int count = metaData.getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            if (columnLabel.equalsIgnoreCase(metaData.getColumnLabel(i)))
                return i;
        }
        for (int i = 1; i <= count; i++)
        {
            if (columnLabel.equalsIgnoreCase(metaData.getColumnName(i)))
                return i;
        }
        throw new SQLException("unknown column " + columnLabel, "42S22");
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
    }

    @Override
    public String getCursorName() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("positioned updates are not supported");
    }

    @Override
    public int getType() throws SQLException
    {
        return TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // ---------------------------------------------------------------- values by index

    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        return value(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        return value(columnIndex);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null || type.isInstance(value))
            return type.cast(value);
        Object result;
        if (type == String.class)
            result = getString(columnIndex);
        else if (type == Integer.class)
            result = getInt(columnIndex);
        else if (type == Long.class)
            result = getLong(columnIndex);
        else if (type == Short.class)
            result = getShort(columnIndex);
        else if (type == Byte.class)
            result = getByte(columnIndex);
        else if (type == Double.class)
            result = getDouble(columnIndex);
        else if (type == Float.class)
            result = getFloat(columnIndex);
        else if (type == Boolean.class)
            result = getBoolean(columnIndex);
        else if (type == BigDecimal.class)
            result = getBigDecimal(columnIndex);
        else if (type == byte[].class)
            result = getBytes(columnIndex);
        else if (type == Timestamp.class)
            result = getTimestamp(columnIndex);
        else if (type == Date.class)
            result = getDate(columnIndex);
        else if (type == Time.class)
            result = getTime(columnIndex);
        else if (type == LocalDateTime.class)
            result = localDateTime(columnIndex, type.getName());
        else if (type == LocalDate.class)
            result = localDateTime(columnIndex, type.getName()).toLocalDate();
        else if (type == LocalTime.class)
            result = localDateTime(columnIndex, type.getName()).toLocalTime();
        else
            throw conversion(value, type.getName());
        return type.cast(result);
    }

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return null;
        if (value instanceof Clob)
        {
            Clob clob = (Clob)value;
            return clob.getSubString(1, (int)clob.length());
        }
        if (value instanceof BigDecimal)
            return ((BigDecimal)value).toPlainString();
        return value.toString();
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        if (value instanceof Number)
            return ((Number)value).doubleValue() != 0;
        String str = value.toString().trim().toLowerCase();
        return str.equals("1") || str.startsWith("t") || str.startsWith("y");
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "byte");
        return value == null ? 0 : value.byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "short");
        return value == null ? 0 : value.shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "int");
        return value == null ? 0 : value.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "long");
        return value == null ? 0 : value.longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "float");
        return value == null ? 0 : value.floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "double");
        return value == null ? 0 : value.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        Number value = number(columnIndex, "BigDecimal");
        if (value == null || value instanceof BigDecimal)
            return (BigDecimal)value;
        if (value instanceof BigInteger)
            return new BigDecimal((BigInteger)value);
        if (value instanceof Double || value instanceof Float)
            return BigDecimal.valueOf(value.doubleValue());
        return BigDecimal.valueOf(value.longValue());
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(columnIndex);
        return value == null ? null : value.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null || value instanceof byte[])
            return (byte[])value;
        if (value instanceof Blob)
        {
            Blob blob = (Blob)value;
            return blob.getBytes(1, (int)blob.length());
        }
        if (value instanceof String)
            return ((String)value).getBytes(StandardCharsets.UTF_8);
        throw conversion(value, "byte[]");
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        return getDate(columnIndex, null);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        LocalDateTime value = localDateTime(columnIndex, "Date");
        if (value == null)
            return null;
        return new Date(value.toLocalDate().atStartOfDay(zone(cal)).toInstant().toEpochMilli());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        return getTime(columnIndex, null);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        LocalDateTime value = localDateTime(columnIndex, "Time");
        if (value == null)
            return null;
        LocalDateTime time = value.toLocalTime().atDate(LocalDate.of(1970, 1, 1));
        return new Time(time.atZone(zone(cal)).toInstant().toEpochMilli());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return getTimestamp(columnIndex, null);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        LocalDateTime value = localDateTime(columnIndex, "Timestamp");
        if (value == null)
            return null;
        Timestamp result = new Timestamp(value.atZone(zone(cal)).toInstant().toEpochMilli());
        result.setNanos(value.getNano());
        return result;
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getUnicodeStream is not supported");
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value instanceof Blob)
            return ((Blob)value).getBinaryStream();
        byte[] bytes = getBytes(columnIndex);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value instanceof Clob)
            return ((Clob)value).getCharacterStream();
        String str = getString(columnIndex);
        return str == null ? null : new StringReader(str);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return getCharacterStream(columnIndex);
    }

    private <T> T typed(int columnIndex, Class<T> type) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null || type.isInstance(value))
            return type.cast(value);
        throw conversion(value, type.getName());
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException
    {
        return typed(columnIndex, Blob.class);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException
    {
        return typed(columnIndex, Clob.class);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
        return typed(columnIndex, NClob.class);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException
    {
        return typed(columnIndex, Array.class);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException
    {
        return typed(columnIndex, Ref.class);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
        return typed(columnIndex, RowId.class);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        return typed(columnIndex, SQLXML.class);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException
    {
        Object value = value(columnIndex);
        if (value == null || value instanceof URL)
            return (URL)value;
        try
        {
            return new URL(value.toString());
        }
        catch (MalformedURLException e)
        {
            throw new SQLException("invalid URL " + value, "22000", e);
        }
    }

    // ---------------------------------------------------------------- values by label

    @Override
    public Array getArray(String columnLabel) throws SQLException
    {
        return getArray(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException
    {
        return getBlob(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException
    {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException
    {
        return getClob(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException
    {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException
    {
        return getDate(findColumn(columnLabel), cal);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        return getObject(findColumn(columnLabel), map);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException
    {
        return getRef(findColumn(columnLabel));
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public String getString(String columnLabel) throws SQLException
    {
        return getString(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException
    {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException
    {
        return getTime(findColumn(columnLabel), cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException
    {
        return getURL(findColumn(columnLabel));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        return getUnicodeStream(findColumn(columnLabel));
    }

    // ---------------------------------------------------------------- changes (not supported: read only)

    @Override
    public void insertRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x, int x2) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
    {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        throw readOnly();
    }
}
