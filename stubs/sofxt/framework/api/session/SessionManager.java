// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api.session;

/**
 * Holds the container's session hook through which components reach their session.
 */
public class SessionManager
{
    private static volatile ContainerSessionHook sessionHook;


    private SessionManager()
    {
    }


    public static void setSessionHook(ContainerSessionHook hook)
    {
        sessionHook = hook;
    }


    /** @return the hook set by the container, or null */
    public static ContainerSessionHook getSessionHook()
    {
        return sessionHook;
    }
}
