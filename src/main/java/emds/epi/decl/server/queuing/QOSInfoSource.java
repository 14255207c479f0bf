package emds.epi.decl.server.queuing;

/**
 * Lets callers tell normal operation apart from the high availability state.
 */
public interface QOSInfoSource {
	/**
	 * tells whether the system is in normal or in high availability state
	 * 
	 * @return true when system is in normal state, else false
	 */
	public boolean isSystemStateNormal();
}
