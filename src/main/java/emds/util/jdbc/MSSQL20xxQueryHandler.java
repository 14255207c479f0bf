package emds.util.jdbc;

/**
 * handler for MS SQL versions before 2012.
 * TOP OFFSET clause of MS SQL is introduced with version 2012. 
 * 
 */
public class MSSQL20xxQueryHandler extends SQLPagingHandlerBase implements SQLPagingHandler {

	/**
	 * select part is rewritten to contain the an additional ROW_NUMBER part (necessary for paging) and the additional ORDER BY statement. 
	 * @param query original query
	 * @param startRow offset
	 * @param fetchSize block size
	 * @return the rewritten sql statement
	 */
	public String rewriteQuery(String query, int startRow, int fetchSize){
		
		String cleardStatement = query.toUpperCase();
		// An ORDER BY is required. Without it indexOrderBy is -1 and substring throws.
		int indexOrderBy = cleardStatement.indexOf("ORDER BY");
		int indexFrom = indexOfTopLevelFrom(cleardStatement); // often some subselect (SELECT X FROM Y) FROM will follow ...
		// Assumes the query starts with the six characters "select".
		String projectList = query.substring(6, indexFrom); // is used during reconstruction after parenthesis around inner select 
		String fullSelect = query.substring(6, indexOrderBy); 
		String over = null; 
		
		// 1st step:
		String sqlStatement = null; 
		// The query's own ORDER BY drives ROW_NUMBER, so the pages follow the requested order.
		over = new StringBuilder().
				append("(SELECT  ROW_NUMBER() OVER("). 
				append(query.substring(indexOrderBy)).
				append(") as __ROW__, ").
				append(" ").
				append(fullSelect).
				append(")").toString();
		
		// 2nd step 
		sqlStatement = "select " + outerProjection(projectList) + " from " + over + 
				" AS __PAGED_QUERY__ where __ROW__ > " + startRow + 
				" and __ROW__ <= " + (startRow + fetchSize);
		// Example: startRow 100 and fetchSize 50 keep __ROW__ 101 to 150.
		return sqlStatement; 
		
	} // rewriteQuery
	
	/**
	 * rewrite a select query using TOP for the first page and ROW_NUMBER for later pages
	 */
	@Override
	public String getNativeQuery(String query, int startRow, int fetchSize) {
		if(startRow == 0){
			  boolean startsWithSelect = query.toLowerCase().startsWith("select"); 
			  if(startsWithSelect){
				  return "select TOP " + fetchSize + " " + query.substring(6); 
			  }
		}
		return this.rewriteQuery(query, startRow, fetchSize);
	}

	/**
	 * Builds the outer select list. The derived table exposes only bare column names or aliases,
	 * so qualifiers are removed.
	 */
	private static String outerProjection(String projectList) {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= projectList.length(); i++) {
			// A virtual trailing comma flushes the last item. Commas inside parentheses do not
			// split.
			char c = i < projectList.length() ? projectList.charAt(i) : ',';
			if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == ',' && depth == 0) {
				// Strips everything up to the last space, dot or closing parenthesis outside
				// brackets and quotes: "t.a" gives "a", "count(x) as n" gives "n", and "t.[my
				// col]" gives "[my col]".
				String name = projectList.substring(start, i).trim().replaceAll("^.*[\\s.)](?![^\\[]*\\]|[^\"]*\"$)", "");
				if (sb.length() > 0) sb.append(", ");
				sb.append(name);
				start = i + 1;
			}
		}
		return " " + sb.toString() + " ";
	}

	
}
