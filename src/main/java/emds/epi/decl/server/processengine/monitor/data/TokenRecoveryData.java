package emds.epi.decl.server.processengine.monitor.data;

/**
 * Recovery point of a process token with the (empty) IN and OUT parameters of its current activity.
 */
public class TokenRecoveryData extends RecoveryData
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public TokenRecoveryData()
    {
    }
}
