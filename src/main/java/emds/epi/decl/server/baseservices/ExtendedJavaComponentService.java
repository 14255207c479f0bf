package emds.epi.decl.server.baseservices;

/**
 * An Orchestra specific extension to release Java components after usage
 */
public interface ExtendedJavaComponentService extends Service {

	/**
	 * The name of the service.
	 */
	public final static String NAME = "ExtendedJavaComponentService";

	/**
	 * Release the container within the current similar session.
	 * 
	 * @param sessionName The session
	 */
	void releaseSession(String sessionName);
}
