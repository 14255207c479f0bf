/*
 * Returns, for a join key, the rows of one result set whose bnlColumn equals that key, moving
 * through the set only forward. Rows whose column is null are skipped, rows below the requested
 * key are passed over, and collecting stops at the first row with a different value. The cursor is
 * never rewound, so correct results need rows that arrive in ascending order of the column and
 * keys that are requested in ascending order. The rows for the last key are kept so that asking
 * again for the same key costs nothing.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import emds.epi.impl.util.ResourceHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BNLSequence {

    private ResultSet nativeResSet;
    private String bnlColumn;
    private List<Row> bnlData;
    private Comparable<Object> bnlKey;

    private boolean hasValues;

    public BNLSequence(ResultSet nativeResSet, String bnlColumn)
            throws SQLException {
        super();
        this.nativeResSet = nativeResSet;
        this.bnlColumn = bnlColumn;
        // Moves to the first row at once, so hasValues always means the cursor sits on a row that
        // has not been read yet.
        this.hasValues = this.nativeResSet.next();
    }

    public void close() {
        ResourceHelper.close(nativeResSet);
        bnlData = null;
    }

    /**
     * Tells how well this sequence can answer newKey: 0 when no key was read yet or the key
     * repeats the last one, 10 when newKey lies ahead of the last key, and Integer.MAX_VALUE when
     * newKey lies behind rows already passed.
     */
    @SuppressWarnings("unchecked")
    public int canServer(Comparable<?> newKey) {
        if (this.bnlKey == null) {
            return 0;
        }

        int result = this.bnlKey.compareTo(newKey);
        if (result == 0) {
            return 0;
        }
        if (result < 0) {
            return 10;
        }

        return Integer.MAX_VALUE;
    }

    @SuppressWarnings("unchecked")
    private void moveForwared() throws SQLException {
        while (hasValues) {
            Comparable<Object> bnlColVal = (Comparable<Object>) nativeResSet
                    .getObject(bnlColumn);
            if (bnlColVal == null) { // Join can generate NULL values
                hasValues = nativeResSet.next();
                continue;
            }
            if (bnlColVal.compareTo(bnlKey) < 0) {
                hasValues = nativeResSet.next();
            } else {
                break;
            }
        }
    }

    public List<Row> getBnlData(Comparable<Object> bnlKey) throws SQLException {
        if (this.bnlKey != null && this.bnlKey.equals(bnlKey)) {
            return this.bnlData;
        }
        this.bnlKey = bnlKey;

        moveForwared();

        this.bnlData = new ArrayList<Row>();

        while (hasValues) {
            Object bnlColVal = nativeResSet.getObject(bnlColumn);

            if (bnlColVal == null) { // Join can generate NULL values
                hasValues = nativeResSet.next();
                continue;
            }

            if (bnlColVal.equals(bnlKey)) {
                this.bnlData.add(Row.create(nativeResSet));
                hasValues = nativeResSet.next();
            } else {
                break; // KEYs not equal, done
            }
        }
        // Once the rows run out, the result set is closed at once; any later key then gets an
        // empty list.
        if (!hasValues && nativeResSet != null) {
            ResourceHelper.close(nativeResSet);
            nativeResSet = null;
        }
        return this.bnlData;
    }

}
