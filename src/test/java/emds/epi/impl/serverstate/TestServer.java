package emds.epi.impl.serverstate;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Starts the program once per test JVM the way the servlet container does: ContainerState with the
 * configuration on the class path (config/orchestra_configuration.xml).
 */
public final class TestServer
{
    /**
     * Non-null while the program runs; shared by every test in the JVM and guarded by the class
     * lock.
     */
    private static ServletContextEvent event;

    private TestServer()
    {
    }

    /** Starts the program unless it runs already. */
    public static synchronized void start()
    {
        if (event == null)
        {
            // A ServletContext on which every call answers null, so the program gets nothing from
            // a container.
            ServletContext context = (ServletContext) Proxy.newProxyInstance(TestServer.class.getClassLoader(),
                    new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
            event = new ServletContextEvent(context);
            new ContainerState().contextInitialized(event);
        }
    }

    /** Stops the program as the container does when the web application is taken down. */
    public static synchronized void stop()
    {
        if (event != null)
        {
            // A new ContainerState is taken down with the same event as at start. The event is
            // then cleared so start can boot again.
            new ContainerState().contextDestroyed(event);
            event = null;
        }
    }
}
