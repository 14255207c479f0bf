package emds.epi.impl.adapter.database.interpreter.optimize;

import java.sql.SQLException;
import java.util.Map;

/**
 * Condition evaluated against a table row
 *
 */
public interface Predicate {

    /**
     * Get the logical value of the predicate<br>
     * @param row - table row
     * @param columnIndexes - index into the row
     * @param queryParameters - for bind values
     * @return logical value of the predicate
     * @throws SQLException
     */
    public Object evaluate(Row row, Map<String,Integer> columnIndexes, Object queryParameters[])
            throws SQLException;
}
