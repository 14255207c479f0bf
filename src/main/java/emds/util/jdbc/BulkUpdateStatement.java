package emds.util.jdbc;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This statement can be used to update 500 records within a single call.
 * Use addBulkParameter to add an array of identifiers to the update.
 */
public class BulkUpdateStatement<T> extends ParameterBoundStatement {

    /**
     * Every execution binds exactly this many ids. Unused slots are bound as NULL.
     */
    private static final int BINDLIST_SIZE=500;

    private List<T> bulkIdentifiers = new ArrayList<T>();

    private interface ParameterBindingHandler {
       void bindParameter(PreparedStatement pst,int pos, Object parameter) throws SQLException;
       void setNullParameter(PreparedStatement pst,int pos) throws SQLException;
    }

    /**
     * Defaults to setObject binding. The constructor switches to typed binding for String and
     * Long.
     */
    private ParameterBindingHandler bindingHandler = objectBinding;

    /**
     * Uses setLong, so buffered values must be non-null Longs.
     */
    public static ParameterBindingHandler longBinding = new ParameterBindingHandler() {
        public void bindParameter(PreparedStatement pst, int pos, Object parameter) throws SQLException {
            pst.setLong(pos,((Long)parameter));
        }

        public void setNullParameter(PreparedStatement pst, int pos) throws SQLException {
            // Padding slots are NULL. An IN list never matches on NULL, so padding changes no
            // rows.
            pst.setNull(pos++,Types.INTEGER);
        }
    };

    public static ParameterBindingHandler stringBinding = new ParameterBindingHandler() {
        public void bindParameter(PreparedStatement pst, int pos, Object parameter) throws SQLException {
            pst.setString(pos,((String)parameter));
        }

        public void setNullParameter(PreparedStatement pst, int pos) throws SQLException {
             pst.setNull(pos++,Types.VARCHAR);
        }
    };

    public static ParameterBindingHandler objectBinding = new ParameterBindingHandler() {
        public void bindParameter(PreparedStatement pst, int pos, Object parameter) throws SQLException {
            pst.setObject(pos,parameter);
        }

        public void setNullParameter(PreparedStatement pst, int pos) throws SQLException {
             pst.setNull(pos++,Types.VARCHAR);
        }
    };


    /**
     * Prepares the distinct bulk update statement with an embedded statement list containing
     *
     * @param con             database connection for statement
     * @param statement       base statement that is used. The maximum bulk ammount of identifiers is added to the query
     * @param idColum         column that is used to identifiers added via addBulkParameter
     * @param parameterBindClass identifying the binding handler. String and Long get their typed binding,
     *                        all other classes are bound using <code>setObject(parameter)</code>
     */
    public BulkUpdateStatement(Connection con, String statement, String idColum, Class<T> parameterBindClass) {
        // The statement text, with all 500 placeholders, is fixed before the binding handler is
        // chosen.
        super(con, prepareStatement(statement, idColum));
        if (parameterBindClass.equals(String.class)) {
            bindingHandler=stringBinding;
        } else if (parameterBindClass.equals(Long.class) ) {
            bindingHandler=longBinding;
        }
    }

    /**
     * "UPDATE T SET A=?" with column ID becomes "UPDATE T SET A=? WHERE ID IN ( ?, ?, ... )" with
     * 500 placeholders. The base statement must not carry its own WHERE clause.
     */
    private static String prepareStatement(String statement, String idColumn) {
        String bindList = "?";
        for (int i = 1; i < BINDLIST_SIZE; i++) {
            bindList += ", ?";
        }
        return statement + " WHERE " + idColumn + " IN ( " + bindList + ")";
    }

    /**
     * <p>
     * Adds the given values as bulk parameter to the inner parameter list and returns true if the
     * list is full and must be executed.
     */

    public boolean addBulkParameter(T value) throws TechnicalException {
        // The 501st value is rejected. Callers must execute when addBulkParameter returns true,
        // before they add more values.
        if (bulkIdentifiers.size() >= BINDLIST_SIZE) {
            throw new TechnicalException("You are not allowed to add more bulkparameters then " + BINDLIST_SIZE, true);
        }
        bulkIdentifiers.add(value);
        return mustExecuteBulkIsFull();
    }



    /**
     * Identifies if there are buffered bulk parameters that have not been executed yet.
     *
     * @return true if at least one bulk parameter is buffered
     */
    public boolean hasPendingRecords() {
        return bulkIdentifiers.size() > 0;
    }

    /**
     * Identifies if the buffered set of bulk parameters must be executed because it reached the maximum of parameters.
     * @return true if the buffered bulk parameters must be executed
     */
    public boolean mustExecuteBulkIsFull() {
        return bulkIdentifiers.size() >= BINDLIST_SIZE;
    }


    /**
     * Execute in the way the parent class does, but add the parameter  in the parameter list as
     * bindlistparameter to the given statement parameters.
     *
     * @return the result of the update statement
     * @throws SQLException is thrown by prepareStatement or Exception
     */
    public int executeUpdate() throws SQLException {
        PreparedStatement pst = null;
        try {
            // Prepared anew on every call and always closed in finally.
            pst = connection.prepareStatement(statement);
            bindStatement(pst);
            // Ordinary parameters take positions 1 to n and ids start at n+1. With two parameters,
            // the first id goes to position 3.
            int pos = parameter.size() + 1;
            for (int i = 0; i < BINDLIST_SIZE; i++) {
                if (i < bulkIdentifiers.size()) {
                   bindingHandler.bindParameter(pst,pos++, bulkIdentifiers.get(i));
                } else {
                    bindingHandler.setNullParameter(pst, pos++);
                }
            }
            // Both buffers are cleared before execution, so a failing update also drops the
            // pending ids and parameters.
            parameter.clear();
            bulkIdentifiers.clear();
            return pst.executeUpdate();

        } finally {
            ResourceHelper.close(pst);
        }
    }


}
