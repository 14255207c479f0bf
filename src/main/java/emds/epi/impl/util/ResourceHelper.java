package emds.epi.impl.util;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Quiet closing of resources in finally blocks: streams, readers and writers, JDBC result sets, statements and
 * connections, and any other object with a public {@code close()} method (message contents, builders).
 * Failures while closing are logged, never thrown.
 */
public final class ResourceHelper
{
    private static final Logger logger = Logger.getLogger(ResourceHelper.class.getName());

    private ResourceHelper()
    {
    }

    /**
     * Closes a resource; null is ignored, and so is an object without a close method.
     *
     * @param resource the resource or null
     */
    public static void close(Object resource)
    {
        if (resource == null)
        {
            return;
        }
        try
        {
            if (resource instanceof AutoCloseable)
            {
                ((AutoCloseable) resource).close();
                return;
            }
            Method close = resource.getClass().getMethod("close");
            close.setAccessible(true);
            close.invoke(resource);
        }
        catch (NoSuchMethodException e)
        {
            logger.log(Level.FINE, "nothing to close in " + resource.getClass().getName());
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "failed to close " + resource.getClass().getName(), e);
        }
    }
}
