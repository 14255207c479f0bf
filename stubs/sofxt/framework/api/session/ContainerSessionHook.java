// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api.session;

/**
 * Supplied by the hosting container: maps the framework's sessions onto the container's own units of work.
 */
public interface ContainerSessionHook
{
    /** @return the identifier of the session of the current unit of work, or null */
    String getActiveSessionIdentifier();


    /** @return the session of the current unit of work, created on first use */
    Session getOrCreateActiveSession();


    /** @return the identifier shared by all units of work of the current global session, or null */
    String inferGlobalSessionIdentifier();


    /** releases every session */
    void releaseAll();


    /** @param sessionIdentifier the session to release */
    void releaseSession(String sessionIdentifier);
}
