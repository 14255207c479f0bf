package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

/**
 * Usage statistics of the cell communication of one node.
 */
public class CellNodeStatisticData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public CellNodeStatisticData()
    {
    }
}
