package emds.util.jdbc;

/**
 * Handle paging queries with DB2
 * <ol>
 * <li>This implementation wraps the original SQL query statement inside a sub query that
 * uses ROWNUMBER() to calculate the row numbers and find out the pages.
 * </li>
 * <li>The outer query restricts the result to the requested row range.
 * </li>
 * </ol>
 *
 */
public class DB2QueryHandler extends SQLPagingHandlerBase implements SQLPagingHandler {


    /**
     * create a paged query for a given result range using the ROWNUMBER() window function
     *
     * @param query      the originating SQL statement
     * @param startRow   the number of rows to skip before the first returned row
     * @param fetchSize  number of records to look for. After that count number of records outside the result set should
     *                   be ignored
     * @return transformed SQL statement for the requested page
     */
    public String getNativeQuery(String query, int startRow, int fetchSize) {
        // The upper-cased copy is only used to find keywords. Pieces are cut from the original
        // query, so the case of literals is kept.
        String cleardStatement = query.toUpperCase();
        int indexFrom = indexOfTopLevelFrom(cleardStatement);
        // Skips six characters, so the query must start with SELECT and no leading whitespace.
        String projectList = query.substring(6, indexFrom);

        String over = null;
        // Takes the first ORDER BY anywhere in the text. That clause moves into OVER() and is left
        // out of the subquery.
        int indexOrderBy = cleardStatement.indexOf("ORDER BY");
        if (indexOrderBy >= 0) {
            String withoutSelectStr = query.substring(indexFrom, indexOrderBy);
            over = "(SELECT " + projectList + ", ROWNUMBER() OVER(" + query.substring(indexOrderBy) +
                    ") as \"__ROW__\" " +
                    " " + withoutSelectStr +
                    ")";
        } else {
            String withoutSelectStr = query.substring(indexFrom);
            over = "(SELECT " + projectList + ", ROWNUMBER() OVER() as \"__ROW__\"  " +
                    withoutSelectStr +
                    ")";
        }

        // startRow 20 with fetchSize 10 selects row numbers 21 to 30.
        String sqlStatement = "select " +
                "*" +
                " from " +
                over + " AS \"__PAGED_QUERY__\""
                + " where \"__ROW__\" > " + startRow +
                " and \"__ROW__\" <= " + (startRow + fetchSize);

        return sqlStatement;
    }


}
