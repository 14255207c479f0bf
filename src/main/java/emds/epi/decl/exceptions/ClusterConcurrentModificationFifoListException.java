package emds.epi.decl.exceptions;

/**
 * This exception indicates that an operation on a FIFO list in a cluster could not be
 * successfully executed, as the list has been updated in parallel from another
 * cluster node. 
 * 
 * The caller must handle this exception.
 * 
 *
 */
public class ClusterConcurrentModificationFifoListException extends EpiBaseException
{

    private static final long serialVersionUID = 1L;

    public ClusterConcurrentModificationFifoListException()
    {
        super();
    }

    public ClusterConcurrentModificationFifoListException(Exception cause)
    {
        super(cause);
    }

    public ClusterConcurrentModificationFifoListException(String message,
            Exception cause)
    {
        super(message, cause);
    }

    public ClusterConcurrentModificationFifoListException(String message)
    {
        super(message);
    }

    /**
     * Always reported as not repeatable. The caller has to deal with the parallel update from the
     * other cluster node itself.
     */
    @Override
    public boolean canRepeatAction() 
    {
        return false;
    }

}
