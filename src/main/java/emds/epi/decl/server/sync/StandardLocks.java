package emds.epi.decl.server.sync;

/**
 * All locks should be defined in this class. It helps to avoid equals locks in the system.
 */
public class StandardLocks {

	/**
	 * It blocks access to kernel services for a node. This lock
	 * should be released if backup and restore of kernel services are done.
	 */
	public final static String CLUSTER = "CLUSTER";

	/**
	 * This lock should be used to lock queue access to stop input or output
	 * channel. It is then only possible to read an empty queue.
	 */
	public final static String QUEUE = "QUEUE";
	
	/**
	 * It blocks concurrent calls to LockingService, by only allowing one job to execute it
	 */
	public final static String EXCLUSIVE = "EXCLUSIVE";
	
	/**
	 * Lock names are compared without regard to case. Any new constant here must differ from the
	 * others by more than case.
	 */
	public final static String DEPLOYMENT = "DEPLOYMENT";
}
