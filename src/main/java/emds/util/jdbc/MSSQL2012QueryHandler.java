/*
 * Builds SQL Server paged queries: TOP for the first page and OFFSET/FETCH for later ones.
 */
package emds.util.jdbc;

/**
 * Implementation for paging for ms sql server 2012 onwards. 
 */
public class MSSQL2012QueryHandler extends SQLPagingHandlerBase implements
		SQLPagingHandler {

	@Override
	public String getNativeQuery(String query, int startRow, int fetchSize) {
		if(startRow == 0){
		  boolean startsWithSelect = query.toLowerCase().startsWith("select"); 
		  if(startsWithSelect){
			  // With fetchSize 10, "select a from t" becomes "select TOP 10  a from t".
			  return "select TOP " + fetchSize + " " + query.substring(6); 
		  }
		}
		return query + " OFFSET " + startRow + " ROWS FETCH NEXT " + fetchSize + " ROWS ONLY"; 
	}

}
