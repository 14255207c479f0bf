package emds.epi.decl.server.queuing;

/**
 * Reading end point of a work queue; see {@link ExtendedWorkQueueReader} for its operations.
 */
public interface WorkQueueReader
{
}
