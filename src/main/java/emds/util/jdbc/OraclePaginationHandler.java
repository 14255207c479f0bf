/*
 * Wraps a query in ROWNUM subselects so that Oracle returns only the requested page, with an extra
 * ROWNUM__ column.
 */
package emds.util.jdbc;

/**
 * special handler for Oracle databases. 
 * Rewrite the query for Oracle using ROWNUM
 */
public class OraclePaginationHandler extends SQLPagingHandlerBase implements SQLPagingHandler {

    @Override
    public String getNativeQuery(String query, int startRow, int fetchSize) {
        if(startRow == 0){
			return "SELECT tab1__.*, ROWNUM AS ROWNUM__ FROM ( " + query + ") tab1__ WHERE ROWNUM <= " + fetchSize;
        }
    	else{
            // With startRow 20 and fetchSize 10, the inner query keeps ROWNUM up to 30 and the
            // outer filter keeps ROWNUM__ above 20, which gives rows 21 to 30.
            return "SELECT tab2__.* FROM (SELECT tab1__.*, ROWNUM AS ROWNUM__ FROM ( " + query + ") tab1__ WHERE ROWNUM <= " + (startRow + fetchSize) +")  tab2__ WHERE ROWNUM__ > " + startRow;
    	}
    }
}
