/*
 * Stands in for a JDBC prepared SELECT when an optimizer hint asks for the join parameters to be
 * applied locally. prepare parses the SQL, separates the comparisons on join positions from the
 * rest of the where condition, rebuilds a native SELECT that also fetches the compared columns,
 * and picks a strategy; every failed step falls back to connection.prepareStatement. Each
 * parameter setter records its value twice: as a binding that is replayed on native statements,
 * and as a raw value in params for the local conditions and the strategy. executeQuery takes rows
 * from the strategy, which may call back into executeNativeQuery, and keeps the rows that pass the
 * local conditions in a CachedRowSet.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import emds.epi.decl.server.message.OptimizerHint;
import emds.epi.impl.adapter.database.parser.ParseException;
import emds.epi.impl.adapter.database.parser.SelectAnalyzerV2;
import emds.epi.impl.adapter.database.parser.StreamProvider;
import emds.epi.impl.adapter.database.parser.expr.BoundValue;
import emds.epi.impl.adapter.database.parser.expr.Column;
import emds.epi.impl.adapter.database.parser.expr.CompareExpression;
import emds.epi.impl.adapter.database.parser.expr.Expression;
import emds.epi.impl.adapter.database.parser.expr.ParsedSelectStatement;
import emds.epi.impl.util.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Prepared SELECT whose join parameters (values of the parent row) are applied locally: the rest of the statement
 * (the native part) is sent to the database and its rows are fetched through a {@link JoinStrategy} chosen by the
 * {@link OptimizerHint} ("bnl": block nested loop over the rows ordered by the join column, given by the hint's
 * property "column"; "cache": the rows are read once and kept), then filtered by the join conditions.
 * <p>
 * The join parameters must appear in comparisons <code>column op ?</code> that are part of the top-level
 * conjunction of the where condition (the compared columns are fetched with the native part, after the selected ones,
 * and are not part of the result); otherwise the hint is ignored and
 * the statement is prepared as it is.
 */
public class JoinStatementImpl implements PreparedStatement
{
    private static Logger logger = Logger.getLogger("emds.runtime");

    /** Hint name of the block nested loop strategy. */
    public static final String HINT_BNL = "bnl";
    /** Hint name of the cached table strategy. */
    public static final String HINT_CACHE = "cache";
    /** Hint property naming the join column of the block nested loop. */
    public static final String PROPERTY_COLUMN = "column";

    /** Binds one recorded parameter value to a statement. */
    private interface ParameterBinding
    {
        /**
         * The index is the position in the native statement, which is lower than the original
         * position once local positions have been skipped.
         */
        void bind(PreparedStatement statement, int index) throws SQLException;
    }

    private final Connection connection;
    private final String nativeSql;
    /**
     * Comparisons that touch join parameters; matches keeps a row only when every one of them
     * evaluates to TRUE.
     */
    private final List<CompareExpression> localConditions;
    /** Columns of the local conditions, fetched after the selected columns. */
    private final List<String> joinColumns;
    /** Parameter positions that are evaluated locally and do not appear in the native statement. */
    private final Set<Integer> localPositions;
    /**
     * Receives every parameter value through setObject, supplies the rows for executeQuery, and is
     * closed together with this statement.
     */
    private final JoinStrategy strategy;

    /**
     * Keyed by the original 1-based position; a later setter on the same position replaces the
     * earlier binding.
     */
    private final Map<Integer, ParameterBinding> bindings = new HashMap<Integer, ParameterBinding>();
    /** Parameter values by position (1-based, index 0 unused), read by the local conditions. */
    private Object[] params = new Object[1];

    /**
     * Every native statement opened by executeNativeQuery, so that close and cancel reach them;
     * statements that have closed themselves are removed on the next execution.
     */
    private final List<PreparedStatement> nativeStatements = new ArrayList<PreparedStatement>();
    /**
     * Built from the first native result and describing only the selected columns; until a native
     * query has run it is null, and so is getMetaData.
     */
    private RowSetMetaData metaData;
    /**
     * Maps each join column to its 1-based position in a native row, after the selected columns;
     * lookups ignore case.
     */
    private Map<String, Integer> posMap;
    private ResultSet currentResultSet;
    private boolean closed;
    private int fetchSize;
    private int maxRows;
    private int queryTimeout;
    private boolean poolable;
    private boolean closeOnCompletion;

    /**
     * Private: instances come only from prepare, after the hint has been checked against the
     * statement.
     */
    private JoinStatementImpl(Connection connection, String nativeSql, List<CompareExpression> localConditions,
            List<String> joinColumns, Set<Integer> localPositions, JoinStrategy strategy)
    {
        this.joinColumns = joinColumns;
        this.connection = connection;
        this.nativeSql = nativeSql;
        this.localConditions = localConditions;
        this.localPositions = localPositions;
        this.strategy = strategy;
    }

    /**
     * Prepares the statement with the join strategy the hint names, or as a plain prepared statement of the
     * connection if the hint cannot be applied to it.
     * @param connection database connection
     * @param sql the select statement with '?' for every parameter
     * @param hint optimizer hint of the statement
     * @param joinPositions positions (1-based) of the parameters bound to values of the parent row
     */
    public static PreparedStatement prepare(Connection connection, String sql, OptimizerHint hint, Set<Integer> joinPositions)
            throws SQLException
    {
        // Without a hint or join positions there is nothing to evaluate locally, so the statement
        // is prepared as it is.
        if (hint == null || joinPositions == null || joinPositions.isEmpty())
            return connection.prepareStatement(sql);

        ParsedSelectStatement parsed;
        try
        {
            // Any parse failure falls back to a plain prepared statement rather than failing the
            // prepare.
            parsed = new SelectAnalyzerV2(new StreamProvider(new StringReader(sql))).parse();
        }
        catch (ParseException | IOException e)
        {
            logger.warning("Optimizer hint " + hint.getHintName() + " ignored, the statement cannot be analyzed: " + e.getMessage());
            return connection.prepareStatement(sql);
        }

        // The comparisons of the where condition that involve the join positions; their bound
        // operands are collected next.
        List<CompareExpression> localConditions = parsed.getLocalExpression(joinPositions);
        Set<Integer> localPositions = new HashSet<Integer>();
        for (CompareExpression condition : localConditions)
        {
            addBoundPosition(condition.getLhs(), localPositions);
            addBoundPosition(condition.getRhs(), localPositions);
        }
        // Every join position must be a bound operand of a local comparison. For example, join
        // positions {2, 3} with local comparisons binding only 2 leave the hint ignored and the
        // SQL prepared unchanged.
        if (!localPositions.containsAll(joinPositions))
        {
            logger.warning("Optimizer hint " + hint.getHintName() + " ignored, join parameters are not used in simple comparisons of the where condition: " + sql);
            return connection.prepareStatement(sql);
        }

        // The native SELECT keeps the original projection and appends the columns of the local
        // conditions, so that they can be evaluated on each fetched row.
        StringBuilder nativeSql = new StringBuilder("select ");
        nativeSql.append(parsed.getProjection());
        Set<String> joinColumns = new LinkedHashSet<String>();
        for (CompareExpression condition : localConditions)
        {
            for (Expression operand : new Expression[] { condition.getLhs(), condition.getRhs() })
            {
                // A column compared several times is appended once; the order in which columns are
                // added fixes their positions in initColumns. For example, a projection "x" with
                // the conditions t.id = ? and t.ts > ? gives "select x, t.id, t.ts".
                if (operand instanceof Column && joinColumns.add(operand.toString()))
                    nativeSql.append(", ").append(operand);
            }
        }
        nativeSql.append(" from ").append(parsed.getFromPart());
        // The where condition without the local comparisons; null when nothing is left, and then
        // no where clause is written.
        String wherePart = parsed.getNativeWherePart(joinPositions);
        if (wherePart != null)
            nativeSql.append(" where ").append(wherePart);

        JoinStrategy strategy;
        String hintName = hint.getHintName();
        if (HINT_BNL.equalsIgnoreCase(hintName))
        {
            // The hint's column property wins; otherwise the column of the first equality with a
            // join parameter is used.
            String column = hint.getProps().get(PROPERTY_COLUMN);
            if (column == null)
                column = findJoinColumn(localConditions, joinPositions);
            BoundValue bound = column == null ? null : parsed.getBoundParameter(column);
            // The block nested loop needs a join parameter compared with that column: the bound
            // value found for the column must sit at a join position, or the hint is dropped.
            if (bound == null || !joinPositions.contains(bound.getBoundPos()))
            {
                logger.warning("Optimizer hint bnl ignored, no join parameter is compared with the column " + column + ": " + sql);
                return connection.prepareStatement(sql);
            }
            // The join column becomes the first sort key, and any original order by only orders
            // rows with equal join values.
            nativeSql.append(" order by ").append(column).append(parsed.getOrderBy() == null ? "" : ", " + parsed.getOrderBy());
            // The strategy receives the position of the join parameter and the column name as the
            // result set labels it, for example t.id becomes id.
            strategy = new BnlStrategy(bound.getBoundPos(), simpleName(column));
        }
        else if (HINT_CACHE.equalsIgnoreCase(hintName))
        {
            // The cache strategy needs no particular order, so only the original order by is kept.
            if (parsed.getOrderBy() != null)
                nativeSql.append(" order by ").append(parsed.getOrderBy());
            strategy = new CachedTableStrategy();
        }
        else
        {
            logger.warning("Unknown optimizer hint " + hintName + " ignored");
            return connection.prepareStatement(sql);
        }

        logger.fine("Join statement " + hintName + ": native part [" + nativeSql + "], local conditions " + localConditions);
        // The set is copied into a list because initColumns reads the join columns by index.
        return new JoinStatementImpl(connection, nativeSql.toString(), localConditions,
                new ArrayList<String>(joinColumns), localPositions, strategy);
    }

    /**
     * Only bound operands count; columns and other expressions are ignored.
     */
    private static void addBoundPosition(Expression expr, Set<Integer> positions)
    {
        if (expr instanceof BoundValue)
            positions.add(((BoundValue)expr).getBoundPos());
    }

    /**
     * @return the column of the first equality between a column and a join parameter, null if there is none
     */
    private static String findJoinColumn(List<CompareExpression> localConditions, Set<Integer> joinPositions)
    {
        // Only "=" comparisons qualify, with the column on either side and the bound value at a
        // join position.
        for (CompareExpression condition : localConditions)
        {
            if (!condition.getOperator().equals("="))
                continue;
            Expression lhs = condition.getLhs();
            Expression rhs = condition.getRhs();
            if (lhs instanceof Column && rhs instanceof BoundValue && joinPositions.contains(((BoundValue)rhs).getBoundPos()))
                return lhs.toString();
            if (rhs instanceof Column && lhs instanceof BoundValue && joinPositions.contains(((BoundValue)lhs).getBoundPos()))
                return rhs.toString();
        }
        return null;
    }

    /**
     * @return the column name without table qualifier and quotes, as the result set labels it
     */
    static String simpleName(String column)
    {
        // Quoted names lose their qualifier and quotes, with doubled quotes reduced to one, so
        // t."a""b" gives a"b; unquoted names keep the part after the last dot, so t.col gives col.
        String name = column.trim();
        int start;
        if (name.endsWith("\"") && name.length() > 1)
        {
            start = name.length() - 1;
            while (true)
            {
                // Searches backwards for the quote before the one last found.
                start = name.lastIndexOf('"', start - 1);
                // A quote directly after another quote is an escaped pair and is skipped; a quote
                // at index 0, or none found, ends the search. Trace for t."a""b": the quotes at 5
                // and 4 form a pair, then the quote at 2 opens the name.
                if (start <= 0 || name.charAt(start - 1) != '"')
                    break;
                start--;    // doubled quote inside the name
            }
            // lastIndexOf gives -1 when no opening quote is found, and the substring then starts
            // at 1.
            start = Math.max(start, 0);
            return name.substring(start + 1, name.length() - 1).replace("\"\"", "\"");
        }
        // With no dot, lastIndexOf gives -1 and the whole name is kept.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Executes the native part of the statement with the current values of its parameters. Each call uses a
     * statement of its own, closed together with the returned result set.
     */
    public ResultSet executeNativeQuery() throws SQLException
    {
        checkOpen();
        // Native statements close themselves through closeOnCompletion once their result set is
        // closed; pruning those keeps the list from growing over many executions.
        for (Iterator<PreparedStatement> it = nativeStatements.iterator(); it.hasNext(); )
        {
            if (it.next().isClosed())
                it.remove();
        }

        // Re-executing a JDBC statement closes its previous result set, so a fresh statement keeps
        // the results of earlier calls open.
        PreparedStatement statement = connection.prepareStatement(nativeSql);
        // The statement is tracked before the try, so the catch below can untrack it again.
        nativeStatements.add(statement);
        try
        {
            if (fetchSize > 0)
                statement.setFetchSize(fetchSize);
            if (queryTimeout > 0)
                statement.setQueryTimeout(queryTimeout);

            // Local positions are skipped and the rest are renumbered: with positions 1 to 3 and
            // position 2 local, position 1 binds to index 1 and position 3 to index 2.
            int nativeIndex = 1;
            for (int pos = 1; pos < params.length; pos++)
            {
                if (localPositions.contains(pos))
                    continue;
                ParameterBinding binding = bindings.get(pos);
                // A native position with no recorded value fails with SQLState 07001.
                if (binding == null)
                    throw new SQLException("No value specified for parameter " + pos, "07001");
                binding.bind(statement, nativeIndex++);
            }
            // The statement closes itself when the caller closes the result set, so the caller
            // never needs the statement.
            statement.closeOnCompletion();
            ResultSet result = statement.executeQuery();
            // Only the first native result supplies the metadata; later executions reuse it.
            if (metaData == null)
                initColumns(result.getMetaData());
            return result;
        }
        catch (SQLException | RuntimeException e)
        {
            // On failure the new statement is closed and untracked before the exception is
            // rethrown unchanged.
            ResourceHelper.close(statement);
            nativeStatements.remove(statement);
            throw e;
        }
    }

    /**
     * Keeps the column descriptions of the selected columns of the native result (named by their labels, as the
     * rows are read by label) and maps the columns of the local conditions to their positions after them.
     */
    private void initColumns(ResultSetMetaData nativeMetaData) throws SQLException
    {
        RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
        // The appended join columns are excluded: 5 native columns with 2 join columns leave 3
        // selected columns, with the join columns at positions 4 and 5.
        int count = nativeMetaData.getColumnCount() - joinColumns.size();
        copy.setColumnCount(count);
        for (int i = 1; i <= count; i++)
        {
            // The label serves as both name and label, since the rows are read by label.
            copy.setColumnName(i, nativeMetaData.getColumnLabel(i));
            copy.setColumnLabel(i, nativeMetaData.getColumnLabel(i));
            copy.setColumnType(i, nativeMetaData.getColumnType(i));
            copy.setColumnTypeName(i, nativeMetaData.getColumnTypeName(i));
            // A negative precision or scale from the driver is raised to 0, because
            // RowSetMetaDataImpl rejects negative values.
            copy.setPrecision(i, Math.max(0, nativeMetaData.getPrecision(i)));
            copy.setScale(i, Math.max(0, nativeMetaData.getScale(i)));
            copy.setNullable(i, nativeMetaData.isNullable(i));
        }
        posMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < joinColumns.size(); i++)
        {
            posMap.put(joinColumns.get(i), count + 1 + i);
        }
        // Assigned last, so a failure above leaves metaData null and the next native query builds
        // it again.
        metaData = copy;
    }

    private void checkOpen() throws SQLException
    {
        if (closed)
            throw new SQLException("statement is closed");
    }

    /**
     * Shared by every setter: it checks the index, stores the raw value for the local conditions,
     * stores the binding for the native statement, and passes the value to the strategy.
     */
    private void set(int parameterIndex, Object value, ParameterBinding binding) throws SQLException
    {
        checkOpen();
        if (parameterIndex < 1)
            throw new SQLException("invalid parameter index " + parameterIndex, "07009");
        // The array grows to fit the highest index set: setting index 5 on a length-1 array gives
        // length 6, with 1 to 4 still null.
        if (parameterIndex >= params.length)
            params = Arrays.copyOf(params, parameterIndex + 1);
        params[parameterIndex] = value;
        bindings.put(parameterIndex, binding);
        // The strategy sees every value, local and native alike, as a plain object.
        strategy.setObject(parameterIndex, value);
    }

    // ---------------------------------------------------------------- execution

    /**
     * Fetches the rows of the native part through the join strategy and keeps those that satisfy the local
     * conditions.
     */
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        checkOpen();
        // The previous result is closed before a new one is built.
        ResourceHelper.close(currentResultSet);
        currentResultSet = null;

        // The strategy gets this statement so that it can run the native part with the current
        // parameters when it needs rows.
        List<Row> tableData = strategy.getTableData(this);
        CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
        // The row set takes only the selected columns, so the join columns at the end of each row
        // are not copied.
        result.setMetaData(metaData);
        int count = 0;
        for (Row row : tableData)
        {
            if (matches(row))
            {
                // Without moving after the last row, inserted rows would land before the cursor
                // and come out of order.
                result.afterLast();     // rows are inserted after the cursor
                result.moveToInsertRow();
                for (int i = 0; i < metaData.getColumnCount(); i++)
                {
                    result.updateObject(i + 1, row.columns[i]);
                }
                result.insertRow();
                result.moveToCurrentRow();
                // maxRows counts only rows that passed the local conditions; 0 or less means no
                // limit, and the native statement gets no row limit.
                if (maxRows > 0 && ++count >= maxRows)
                    break;
            }
        }
        // The cursor is reset so the caller reads from the first row.
        result.beforeFirst();
        currentResultSet = result;
        return currentResultSet;
    }

    private boolean matches(Row row) throws SQLException
    {
        for (CompareExpression condition : localConditions)
        {
            // Anything other than TRUE, null included, rejects the row.
            if (!Boolean.TRUE.equals(condition.evaluate(row, posMap, params)))
                return false;
        }
        return true;
    }

    @Override
    public boolean execute() throws SQLException
    {
        // Always reports a result set, since only the prepared query can run.
        executeQuery();
        return true;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        return currentResultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        // -1 because the only result is a result set, never an update count.
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        // The current result is closed unless the caller asks to keep it; the reference is dropped
        // either way, and there is never a further result.
        if (current != KEEP_CURRENT_RESULT)
            ResourceHelper.close(currentResultSet);
        currentResultSet = null;
        return false;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return metaData;
    }

    @Override
    public void close() throws SQLException
    {
        // Repeated calls do nothing.
        if (closed)
            return;
        closed = true;
        ResourceHelper.close(currentResultSet);
        currentResultSet = null;
        // The strategy is closed before the native statements it may have read from.
        strategy.close();
        for (PreparedStatement statement : nativeStatements)
        {
            ResourceHelper.close(statement);
        }
        nativeStatements.clear();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public void cancel() throws SQLException
    {
        // Only native statements still open are cancelled.
        for (PreparedStatement statement : nativeStatements)
        {
            if (!statement.isClosed())
                statement.cancel();
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // The array keeps its length and only its values are nulled, so the next native execution
        // reports every native position that is not set again.
        bindings.clear();
        Arrays.fill(params, null);
    }

    private static SQLException notAQuery()
    {
        // Every path that would run other SQL or a batch fails with this exception.
        return new SQLException("a join statement executes its prepared query only");
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public void addBatch() throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw notAQuery();
    }

    /**
     * Nothing can be batched, since addBatch always throws, so there is nothing to clear.
     */
    @Override
    public void clearBatch() throws SQLException
    {
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        throw notAQuery();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("a query has no generated keys");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("parameter metadata of a join statement");
    }

    // ---------------------------------------------------------------- statement properties

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        // 0 means no limit; the matching setter ignores its value.
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException
    {
        // Applied by executeQuery to matching rows, not passed on to the native statements.
        maxRows = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        // Passed to each native statement when it is positive.
        queryTimeout = seconds;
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
    public void setCursorName(String name) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("positioned updates are not supported");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        // Fixed; the setter above ignores the requested direction.
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        // Passed to each native statement when it is positive, which matters to the strategies
        // that read many native rows.
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        // Matches the CachedRowSet that executeQuery returns, which holds its rows in memory and
        // can be scrolled.
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        this.poolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        return poolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        return closeOnCompletion;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be unwrapped; there is no wrapped statement behind it.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // ---------------------------------------------------------------- parameters

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
    {
        set(parameterIndex, null, (s, i) -> s.setNull(i, sqlType));
    }

    /**
     * The value recorded for local evaluation is null; the SQL type and type name are only used
     * when binding the native statement.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        set(parameterIndex, null, (s, i) -> s.setNull(i, sqlType, typeName));
    }

    /**
     * The boolean is boxed, so the local conditions and the strategy see a Boolean.
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBoolean(i, x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setByte(i, x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setShort(i, x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setInt(i, x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setLong(i, x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setFloat(i, x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setDouble(i, x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBigDecimal(i, x));
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setString(i, x));
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setNString(i, x));
    }

    /**
     * The array object itself is kept both in params and in the binding.
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBytes(i, x));
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setDate(i, x));
    }

    /**
     * The calendar is used only for the native binding; the local conditions see the plain date.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setDate(i, x, cal));
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setTime(i, x));
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setTime(i, x, cal));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setTimestamp(i, x));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setTimestamp(i, x, cal));
    }

    /**
     * The same object serves the local comparison and the native binding.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setObject(i, x));
    }

    /**
     * The target SQL type applies only to the native binding; local evaluation uses the object as
     * given.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setObject(i, x, targetSqlType));
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setObject(i, x, targetSqlType, scaleOrLength));
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setURL(i, x));
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setRef(i, x));
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setRowId(i, x));
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setArray(i, x));
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBlob(i, x));
    }

    /**
     * The stream object itself is recorded in params as the value that the local conditions and
     * the strategy see.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBlob(i, x));
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBlob(i, x, length));
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setClob(i, x));
    }

    @Override
    public void setClob(int parameterIndex, Reader x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setClob(i, x));
    }

    @Override
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setClob(i, x, length));
    }

    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setNClob(i, x));
    }

    @Override
    public void setNClob(int parameterIndex, Reader x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setNClob(i, x));
    }

    @Override
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setNClob(i, x, length));
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setSQLXML(i, x));
    }

    /**
     * As with the other stream setters, the same stream object is kept for the native binding and
     * as the raw value.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setAsciiStream(i, x));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setAsciiStream(i, x, length));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setAsciiStream(i, x, length));
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        // This method has no counterpart in the recorded bindings and always fails.
        throw new SQLFeatureNotSupportedException("setUnicodeStream is not supported");
    }

    /**
     * The length variants below differ only in what they pass to the native statement.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBinaryStream(i, x));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBinaryStream(i, x, length));
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setBinaryStream(i, x, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setCharacterStream(i, x));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setCharacterStream(i, x, length));
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setCharacterStream(i, x, length));
    }

    /**
     * National character streams are handled like the other readers: the raw value is the reader
     * itself.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setNCharacterStream(i, x));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        set(parameterIndex, x, (s, i) -> s.setNCharacterStream(i, x, length));
    }
}
