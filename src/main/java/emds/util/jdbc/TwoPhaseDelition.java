/*
 * Deletes the rows chosen by a query in two phases: the select statement's first column is read
 * into an in-memory list of strings, its cursor and statement are closed, and then the delete
 * statement runs with each value bound as its first parameter. The connection is expected in
 * manual-commit mode. It is switched to auto-commit for the deletes and set back to manual commit
 * afterwards, also when an exception is thrown.
 */
package emds.util.jdbc;

import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class performs deletion of a range away from database in a more paged way.
 * The identifiers are selected first and the result set is closed, then the rows
 * are deleted in batches within separate transactions.
 */
public class TwoPhaseDelition {

    private String identifier;

    private String selectStatement;

    private String deleteStatement;

    public TwoPhaseDelition(String identifier, String selectStatement,
            String deleteStatement) {
        this.identifier = identifier;
        this.selectStatement = selectStatement;
        this.deleteStatement = deleteStatement;
    }

    public void executeDeleteStatement(Connection connection)
            throws SQLException {
        PagedStatement selectStmt = null;
        PreparedStatement deleteStmt = null;
        ResultSet resSet = null;
        // Every identifier is held in memory at once, so the whole select result must fit in this
        // list before any row is deleted.
        List<String> identifiers = new ArrayList<String>();
        try {
            selectStmt = new PagedStatement(connection, selectStatement, 0,
                    2000);
            resSet = selectStmt.executeQuery();
            while (resSet.next()) {
                identifiers.add(resSet.getString(1));
            }
            // The result set and the select statement are released before the delete phase;
            // nulling the references keeps the finally block from closing them a second time.
            ResourceHelper.close(resSet);
            resSet = null;
            ResourceHelper.close(selectStmt);
            selectStmt = null;

            //close current transaction
            connection.commit();
            connection.setAutoCommit(true);

            //execute the batch statements
            deleteStmt = connection.prepareStatement(deleteStatement);
            int currentIndex = 0;
            // The outer loop sends one batch per pass and the inner loop adds at most 100 values,
            // so 250 identifiers give batches of 100, 100 and 50, and an empty select result sends
            // no batch at all.
            while (currentIndex < identifiers.size()) {
                for (int i = 0; i < 100 && currentIndex < identifiers.size(); i++) {
                    deleteStmt.setString(1, identifiers.get(currentIndex++));
                    deleteStmt.addBatch();
                }
                deleteStmt.executeBatch();
                deleteStmt.clearBatch();
            }

            //reenable manual transaction handling
            connection.setAutoCommit(false);
            connection.commit();
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(selectStmt);
            ResourceHelper.close(deleteStmt);
            // Leaves the connection in manual-commit mode even when a step above threw while
            // auto-commit was switched on.
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
        }
    }

    public String getIdentifier() {
        return identifier;
    }

}
