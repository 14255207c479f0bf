/*
 * Builds join data by looking up the rows for the value bound to one parameter index. It reuses
 * open forward-only sequences when one can still reach that value and runs the native query again
 * only when none can.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BnlStrategy implements JoinStrategy {

    private String bnlColumn;
    private int bnlParameter;
    private Comparable<Object> bnlValue;
    private List<BNLSequence> activeSources = new ArrayList<BNLSequence>();

    public BnlStrategy(int bnlParameter, String bnlColumn) {
        super();
        this.bnlColumn = bnlColumn;
        this.bnlParameter = bnlParameter;
    }

    @SuppressWarnings("unchecked")
    public void setObject(int parameterIndex, Object value) throws SQLException {
        if (parameterIndex == bnlParameter) {
            bnlValue = (Comparable<Object>) value;
        }
    }

    /**
     * Picks the source with the lowest metric. Since the test is strict against Integer.MAX_VALUE,
     * a source that has already passed the key is never chosen. For example, with sources at keys
     * 5 and 8 and key 7, the first scores 10 and the second MAX_VALUE, so the first is used.
     */
    private BNLSequence findeBestSource(Comparable<Object> bnlKey) {
        int newMetric = Integer.MAX_VALUE;
        int pos = -1;
        for (int i = 0; i < activeSources.size(); i++) {
            int metric = activeSources.get(i).canServer(bnlKey);

            if (metric < newMetric) {
                pos = i;
                newMetric = metric;
            }
        }
        if (pos >= 0) {
            return activeSources.get(pos);
        }
        return null;
    }

    public List<Row> getTableData(JoinStatementImpl ownerStatement)
            throws SQLException {

        BNLSequence sequence = findeBestSource(bnlValue);
        // A new sequence opens a fresh result set that starts from its first row.
        if (sequence == null) {
            sequence = new BNLSequence(ownerStatement.executeNativeQuery(),
                    bnlColumn);
            activeSources.add(sequence);
        }
        return sequence.getBnlData(bnlValue);
    }

    public void close() {
        for (BNLSequence openSequence : activeSources) {
            openSequence.close();
        }
    }

}
