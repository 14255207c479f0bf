/*
 * Turns a where clause holding $(name) placeholders into SQL. getVarList extracts the names in
 * order, and getSelectStatement replaces each placeholder with a JDBC '?' and appends the clause.
 * addParameters registers one Java expression per extracted name, in that same order.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.modell.process.Expression;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;

import java.util.ArrayList;
import java.util.List;

public class StatementHelper {

    public static List<String> getVarList(String wherePart) {

        List<String> vars = new ArrayList<>();
        int endIdx;

        // A null wherePart throws NullPointerException here. getSelectStatement accepts null, but
        // addParameters passes the value straight through to this method.
        while (wherePart.contains("$")) {
            int whereLen = wherePart.length();
            int dollarIdx = wherePart.indexOf("$");
            // For example, in 'a = $(x)' the '$' is at index 4 and the length is 8. Since 7 < 8,
            // parsing continues.
            if (dollarIdx + 3 >= whereLen) {
                // too few characters left for a $(name) reference
                break;
            }
            endIdx = dollarIdx;
            if (wherePart.charAt(dollarIdx + 1) == '(') {
                endIdx = wherePart.indexOf(')', dollarIdx + 2);
                if (endIdx > dollarIdx + 2) {
                    String varname = wherePart.substring(dollarIdx + 2, endIdx);
                    vars.add(varname);
                } else {
                    // A '$' that is not followed by '(', or a '$(' that is empty or unclosed, is
                    // skipped by cutting just past the '$'.
                    endIdx = dollarIdx;
                }
            }
            // Drops everything up to the consumed character, so the next pass finds the following
            // '$'.
            wherePart = wherePart.substring(endIdx + 1, wherePart.length());
        }
        return vars;
    }

    public static String getSelectStatement(StringBuilder baseStatement, String wherePart) {

        if (wherePart != null && wherePart.length() > 0) {
            // For example, 'id = $(orderId)' becomes 'id = ?'. A null or empty clause leaves the
            // base statement unchanged.
            wherePart = wherePart.replaceAll("\\$\\([^)]+\\)", "?");
            baseStatement.append(" where ");
            baseStatement.append(wherePart);
        }
        return baseStatement.toString();
    }

    public static void addParameters(SQLStatement sqlStatement, String wherePart) {

        List<String> vars = StatementHelper.getVarList(wherePart);
        for (String var : vars) {
            sqlStatement.addParameter(new Expression(var, "Java"));
        }
    }
}
