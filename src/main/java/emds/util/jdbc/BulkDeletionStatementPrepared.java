package emds.util.jdbc;

import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of deletion statements not using the identifier list syntax.
 * <br>
 * This is a restricting with small limits
 *
 */
public class BulkDeletionStatementPrepared extends BulkDeletionStatement {
    /**
     * Every prepared statement has exactly this many ? placeholders. Buckets are bound with this
     * size, including the last, smaller one.
     */
    static final int DEFAULT_BINDLIST_SIZE = 500;
    private String bindList;
    private int bindListSize = DEFAULT_BINDLIST_SIZE;

    /**
     * Create a bind list that consists of bindListSize binds. Due to efficiency
     * we first prepare this bind list then
     */
    public BulkDeletionStatementPrepared() {
        prepareBindList();
    }

    /**
     * Rebuilds the placeholder text at once, so the new size applies to statements prepared by
     * later deleteCandidates calls.
     */
    public void setDeletionBlockSize(int bindListSize) {
        this.bindListSize = bindListSize;
        prepareBindList();
    }

    private void prepareBindList() {
        // A size of 3 gives "?, ?, ?".
        bindList = "";
        for (int i = 0; i < bindListSize; i++) {
            if (i > 0) bindList = bindList + ", ";
            bindList = bindList + "?";
        }
    }

    /**
     * Transform the deletion candidate list into a split list for the current number of bulkcount of columns, that
     * must be used here
     *
     * @param candidates list of candidates that must be deleted
     * @return a split list
     */
    private List<DeletionBucket> splitIntoBuckets(List<String> candidates) {
        List<DeletionBucket> result = new ArrayList<DeletionBucket>();
        DeletionBucket current = null;
        int valueCount = 0;
        // Chunks of bindListSize: 1201 candidates with size 500 give buckets of 500, 500 and 201.
        // The inner loop moves valueCount past the end, which ends the outer loop. An empty list
        // gives no buckets, so nothing is executed.
        while (valueCount < candidates.size()) {
            if (current == null) {
                current = new DeletionBucket();
                result.add(current);
            }

            for (int i = 0; i < bindListSize; i++) {
                if (valueCount < candidates.size()) {
                    current.addCandidate(candidates.get(valueCount));
                }
                valueCount++;
            }
            current = null;
        }
        return result;
    }

    /**
     * <p/>
     * Perform a list of bulk deletions. The deleted rows are given by a candidate object list. This list
     * contains the identifying objects. The Object's Type must match with the columns defined and added via {@link #addDelete}
     * <p>
     * This method does not throw any exception when no records are deleted, as its not a failure when no candidate records must be deleted
     * </p>
     *
     * @param con                The database connection to use
     * @param deletionCandidates The identifiers of the records to delete
     * @throws java.sql.SQLException thrown by the deleteCandidates method
     */
    public void deleteCandidates(Connection con, List<String> deletionCandidates) throws SQLException {
        PreparedStatement deleteStatement = null;
        List<DeletionBucket> buckets = splitIntoBuckets(deletionCandidates);
        try {
            for (String sqlDeleteStatement : sqlBulkStatements) {
                // One prepared statement per table template, reused for all buckets of that
                // template.
                deleteStatement = con.prepareStatement(sqlDeleteStatement.replace("(IDLIST)", bindList));
                for (DeletionBucket bucket : buckets) {
                    // Buckets keep execution state, so they are reset before each template runs
                    // over them.
                    bucket.reset();
                }
                for (DeletionBucket bucket : buckets) {
                    // Repeats for one bucket while mustExecuteBucket says so for the current
                    // limit. Each update count is fed back through setResultCode.
                    while (bucket.mustExecuteBucket(limitOfDeletedRecords)) {
                        bucket.bindBucketToStatement(deleteStatement, bindListSize);
                        bucket.setResultCode(deleteStatement.executeUpdate());
                        if (commitMode == COMMIT_MODE_PER_BUCKET) {
                            con.commit();
                        }

                    }
                }
                if (commitMode == COMMIT_MODE_PER_STATEMENT) {
                    con.commit();
                }
                ResourceHelper.close(deleteStatement);
                deleteStatement = null;

            }
            if (commitMode == COMMIT_MODE_COMMIT_ALL) {
                con.commit();
            }
        } finally {
            ResourceHelper.close(deleteStatement);
        }
    }


}
