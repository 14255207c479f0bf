/*
 * Runs the native query once, keeps every row in memory and hands the same list to every caller.
 * Bind values are ignored, so each lookup sees the whole table.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import emds.epi.impl.util.ResourceHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CachedTableStrategy implements JoinStrategy {

    private List<Row> cachedData;

    public CachedTableStrategy() throws SQLException {
        super();

    }

    public void setObject(int parameterIndex, Object value) throws SQLException {// parameters are ignored
    }

    private void loadAllData(JoinStatementImpl statement) throws SQLException {
        // Makes the load happen once per cache. The finally block closes the result set even if
        // reading a row fails.
        if (this.cachedData != null) {
            return;
        }

        ResultSet resSet = null;
        try {

            this.cachedData = new ArrayList<Row>();
            resSet = statement.executeNativeQuery();

            while (resSet.next()) {
                this.cachedData.add(Row.create(resSet));
            }
        } finally {
            ResourceHelper.close(resSet);
        }
    }

    public List<Row> getTableData(JoinStatementImpl statement)
            throws SQLException {
        loadAllData(statement);
        return this.cachedData;
    }

    /**
     * Clearing the list means the next getTableData runs the query again.
     */
    public void close() {
        this.cachedData = null;
    }

}
