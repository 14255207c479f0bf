/*
 * Carries one page of topic queue entries with a position and a maximum size, the type
 * EnterpriseServiceRegistry.getTopicQueue returns for a position and feed.
 */
package emds.epi.decl.server.esb;

import java.util.List;

public class EsbTopicEntryResult {

    private List<EsbTopicEntry> data;
    private int maxSize;
    private int pos;

    /**
     * Leaves data null and both ints zero until the setters run.
     */
    public EsbTopicEntryResult() {
    }

    /**
     * The int arguments come as pos then maxSize; swapping them still compiles, because both are
     * int.
     */
    public EsbTopicEntryResult(List<EsbTopicEntry> data, int pos, int maxSize) {
        this.data = data;
        this.maxSize = maxSize;
        this.pos = pos;
    }

    public List<EsbTopicEntry> getData() {
        return data;
    }

    public void setData(List<EsbTopicEntry> data) {
        this.data = data;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
