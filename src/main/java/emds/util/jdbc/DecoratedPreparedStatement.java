package emds.util.jdbc;

import java.sql.PreparedStatement;

/**
 * Decorated Statement for better logging. Interface is usefull because we do not support
 * generics when we call methods on the returned object
 *
 */
public interface DecoratedPreparedStatement extends PreparedStatement {
    /**
     * Returns inner database handle
     *
     * @return Decorated statement
     */
    public PreparedStatement getInnner();
}
