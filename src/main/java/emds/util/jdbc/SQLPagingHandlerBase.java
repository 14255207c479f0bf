/*
 * Base for paging handlers that put paging into the SQL text itself, so executeQuery just runs the
 * statement and ignores startRow and fetchSize.
 */
package emds.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SQLPagingHandlerBase implements SQLPagingHandler {

  public SQLPagingHandlerBase() {
    super();
  }
  
  @Override
  public ResultSet executeQuery(PreparedStatement pagedStatement, int startRow, int fetchSize) 
                                throws SQLException {
    return pagedStatement.executeQuery();
  }

  /**
   * returns the index of the first FROM keyword outside of parentheses and quotes in the upper case statement, or -1
   */
  static int indexOfTopLevelFrom(String upper) {
    // Toggles quote state on each apostrophe, counts parenthesis depth, and accepts FROM only at
    // depth 0 with no identifier character on either side. Example: in SELECT (SELECT A FROM T) X
    // FROM U the inner FROM is skipped.
    int depth = 0;
    boolean inQuote = false;
    for (int i = 0; i < upper.length(); i++) {
      char c = upper.charAt(i);
      if (c == '\'') inQuote = !inQuote;
      else if (inQuote) continue;
      else if (c == '(') depth++;
      else if (c == ')') depth--;
      else if (depth == 0 && upper.startsWith("FROM", i)
          && (i == 0 || !isIdentifierChar(upper.charAt(i - 1)))
          && (i + 4 >= upper.length() || !isIdentifierChar(upper.charAt(i + 4)))) {
        return i;
      }
    }
    return -1;
  }

  private static boolean isIdentifierChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$' || c == '[' || c == ']';
  }

}
