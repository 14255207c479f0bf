package emds.util.jdbc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * <p>
 * This class is for bulk deletion of records within a table.
 * <p>
 * The bulk deletion is driven by a candidate list.
 * This candidate list is iterated and deleted from the related database tables.
 * <p/>
 *
 */
public abstract class BulkDeletionStatement {
    static Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Templates are read once when the class loads. Their (IDCOLUMN), (TABLE), (COUNT),
     * (WHEREPART), (SETVALUE) and (IDLIST) markers are filled by plain text replacement.
     */
    private static String SQL_DELETE_BASE =
            SQLStatementRepository.get("emds.util.jdbc.BulkDeletionStatement.SQL_DELETE_BASE");
    private static String SQL_DELETE_BASE_IDEMPOTENT =
            SQLStatementRepository.get("emds.util.jdbc.BulkDeletionStatement.SQL_DELETE_BASE_IDEMPOTENT");
    private static String SQL_UPDATE_BASE =
            SQLStatementRepository.get("emds.util.jdbc.BulkDeletionStatement.SQL_UPDATE_BASE");

    /**
     * Commit once after all statements, once after each statement's rows, or after every executed
     * batch. The default is per statement.
     */
    public static int COMMIT_MODE_COMMIT_ALL = 0;
    public static int COMMIT_MODE_PER_STATEMENT = 1;
    public static int COMMIT_MODE_PER_BUCKET = 2;
    protected int commitMode = COMMIT_MODE_PER_STATEMENT;


    protected List<String> sqlBulkStatements = new ArrayList<String>();

    static final int BULK_MODE_PREPARED = 0;
    static final int BULK_MODE_IDLIST = 1;
    /**
     * Private and never reassigned in this class, so the factory always returns
     * BulkDeletionStatementPrepared.
     */
    private static int bulkMode = BULK_MODE_PREPARED;

    /**
     * Limit of the records deleted with an single sql statement. After reached this limit the statement execution is repeated
     * until all records are deleted.
     */
    protected int limitOfDeletedRecords = 2000;

    /**
     * Factory method. Decides on implementation of Class, which should be used.
     *
     * @return a new instance of the selected implementation
     */
    public static BulkDeletionStatement createBulkDeletionStatement() {
        if (bulkMode == BULK_MODE_PREPARED) {
            return new BulkDeletionStatementPrepared();
        }
        return new BulkDeletionStatementIDLIST();
    }

    /**
     * Set this before addDelete. The value is written into each statement's (COUNT) text when the
     * statement is added, while the execution loops compare against the current value.
     */
    public void setLimitOfDeletedRecords(int limitOfDeletedRecords) {
        this.limitOfDeletedRecords = limitOfDeletedRecords;
    }

    protected BulkDeletionStatement() {
    }

    public void setCommitMode(int commitMode) {
        this.commitMode = commitMode;
    }

    /**
     * Add an delete statement to the list of statements that are executed for the deletion candidates.
     * If you need to update records instead of deleting them use
     * the {@link #addUpdate} instread.
     * <p/>
     *
     * @param isIdempotent      Selects the idempotent delete statement instead of the normal one.
     * @param table             Table name
     * @param identifierColumn  The identifier column contained in the where columns. Records are determined to be deleted by the candidate
     *                          identifiers that are given for the identifier column
     * @param additionalWherePart Additional where stuff: For example putting in ORCHENV=TST does only delete the orchestra environment rows
     *                             which belong to the orchestra enviroment
     */
    public void addDelete(boolean isIdempotent, String table, String identifierColumn, String additionalWherePart) {
        String stamtementBASE = isIdempotent ? SQL_DELETE_BASE_IDEMPOTENT : SQL_DELETE_BASE;
        // Table, column and limit are pasted into the SQL as text, without quoting or binding.
        String stmt = stamtementBASE.replace("(IDCOLUMN)", identifierColumn).replace("(TABLE)", table).replace("(COUNT)", "" + limitOfDeletedRecords);
        // A null or empty where part just removes the marker. Otherwise the part is appended after
        // a leading AND.
        if (additionalWherePart != null && additionalWherePart.length() > 0) {
            stmt = stmt.replace("(WHEREPART)", " AND " + additionalWherePart);
        } else {
            stmt = stmt.replace("(WHEREPART)", "");
        }
        sqlBulkStatements.add(stmt);
    }

    /**
     * Add an update statement to the list of statements that are executed for the deletion candidates.
     * Update records when they are candidated for deletion.
     *
     * @param table            Table name
     * @param identifierColumn The identifier column the candidate identifiers are matched against
     * @param setValue         The value to set. For example "MODNAME='TheNewNameWhenDeleted'
     */
    public void addUpdate(String table, String identifierColumn, String setValue) {
        // setValue is inserted verbatim as the SET clause, and this template gets no (COUNT) or
        // (WHEREPART) replacement.
        String stmt = SQL_UPDATE_BASE.replace("(IDCOLUMN)", identifierColumn).replace("(TABLE)", table).replace("(SETVALUE)", setValue);
        sqlBulkStatements.add(stmt);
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
    public abstract void deleteCandidates(Connection con, List<String> deletionCandidates)
            throws SQLException, EpiBaseException;

    /**
     * In case of prepared statements the number of ids is restricted to the block size of the statements.
     * This does neccesarry optimizations for that
     *
     * @param bindListSize The identifier number of the column to transform the incomming list to the correct amount for the used statements
     */
    public abstract void setDeletionBlockSize(int bindListSize);

}
