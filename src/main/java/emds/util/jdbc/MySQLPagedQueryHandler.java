package emds.util.jdbc;

/**
 * MySQL supports an offset/limit clause in the query. 
 * 
 */
public class MySQLPagedQueryHandler extends SQLPagingHandlerBase implements SQLPagingHandler {

	@Override
	public String getNativeQuery(String query, int startPos, int fetchSize) {
		// Offset comes first, then the row count: startPos 100 and fetchSize 50 return rows 101 to
		// 150.
		return query + " LIMIT " + startPos + ", " + fetchSize;  
	}

}
