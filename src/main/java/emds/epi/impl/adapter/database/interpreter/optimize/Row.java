/*
 * Copies the current result set row into a plain array so it stays usable after the cursor moves
 * or closes.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class Row {
    public Object columns[];

    public static Row create(ResultSet resSet) throws SQLException {
        Row row = new Row();

        ResultSetMetaData meta = resSet.getMetaData();
        int cols = meta.getColumnCount();
        row.columns = new Object[meta.getColumnCount()];
        for (int i = 0; i < cols; i++) {
            // JDBC columns count from 1, so column 1 is stored in columns[0].
            row.columns[i] = resSet.getObject(i + 1);
        }
        return row;
    }


}
