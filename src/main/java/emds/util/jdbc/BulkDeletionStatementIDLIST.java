package emds.util.jdbc;

import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 *
 * Implementation of the deletion statement using a list instead of prepared statements
 *
 *
 */

public class BulkDeletionStatementIDLIST extends BulkDeletionStatement {

    public void deleteCandidates(Connection con, List<String> candidateIdentifierList) throws SQLException {
        PreparedStatement deleteStatement = null;
        StringBuffer idList = new StringBuffer();
        int count;

        try {
            // -----------------------------
            // prepare a String that carries the list of ids
            for (String candidateIdentifier : candidateIdentifierList) {
                // The comma goes before every id except the first, so a and b give 'a','b'. A null
                // id becomes the quoted text null.
                if (idList.length() > 0) idList.append(",");
                idList.append("'");
                // quotes are doubled so an identifier cannot leave the SQL string literal
                idList.append(String.valueOf(candidateIdentifier).replace("'", "''"));
                idList.append("'");
            }

            // =============================
            // for all affected tables in the statement list
            for (String sqlDeleteStatement : sqlBulkStatements) {
                count = 0;
                // we must repeat the deletion for the current table
                // While we get the limit, we delete another limitOfDeletedRecords records
                do {
                    // Closes the previous run's statement before preparing the same text again.
                    ResourceHelper.close(deleteStatement);
                    deleteStatement = con.prepareStatement(sqlDeleteStatement.replace("(IDLIST)", idList));
                    count = deleteStatement.executeUpdate();
                    if (commitMode == COMMIT_MODE_PER_BUCKET) {
                        con.commit();
                    }
                } while (count == limitOfDeletedRecords);

                if (commitMode == COMMIT_MODE_PER_STATEMENT) {
                    con.commit();
                }
                ResourceHelper.close(deleteStatement);
                // Nulled after closing so the finally block does not close it a second time.
                deleteStatement = null;

            }
            if (commitMode == COMMIT_MODE_COMMIT_ALL) {
                con.commit();
            }
        } finally {
            ResourceHelper.close(deleteStatement);
        }
    }

    /**
     * The id list implementation has no block size, so this does nothing.
     *
     * @param bindListSize ignored
     */

    public void setDeletionBlockSize(int bindListSize) {}
}
