/*
 * Contract for how a join gets its inner table rows: receive bind values, return matching rows,
 * then release database resources.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import java.sql.SQLException;
import java.util.List;

/**
 * Supported join strategies 
 *
 */
public interface JoinStrategy {

    public void setObject(int parameterIndex, Object value) throws SQLException;   

    public List<Row> getTableData(JoinStatementImpl ownerStatement)
            throws SQLException;

    /**
     * Shutdown all open DB resources
     */
    public void close();
}
