package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sofxt.framework.api.ComponentDirectory;
import sofxt.framework.api.ComponentDirectoryFactory;

/**
 * utility for finding resources on an classpath
 */
public class ClasspathResourceFinder
{
    /** logger */
    private static Logger logger = Logger.getLogger("emds.epi");


    /** resource listener */
    public interface RessourceHook
    {
        /**
         * resource found
         * 
         * @param cl class loader used for loading resource
         * @param url url ot the resource
         * @param stream stream
         * @throws ConfigurationException thrown on an error
         */
        public void onRessuourceFound(ClassLoader cl, URL url, InputStream stream) throws ConfigurationException;
    }


    /**
     * find a ressource by path and call listening hook
     * 
     * @param resourcePath path of the resource
     * @param hook listener
     */
    public static void findRessources(String resourcePath, RessourceHook hook)
    {
        // find in local classloader
        findResources(ClasspathResourceFinder.class.getClassLoader(),
                      ClasspathResourceFinder.class.getClassLoader(), resourcePath, hook);

        // search on the complete classpath?
        if (System.getProperty("classpathResourceFinder.useSystemLoader", "false").equalsIgnoreCase("true"))
        {
            // Even for hits from the system loader, the hook receives this class's own loader as
            // owner.
            findResources(ClassLoader.getSystemClassLoader(),
                          ClasspathResourceFinder.class.getClassLoader(), resourcePath, hook);
        }
    }


    /**
     * find resources on the classpath considering external application libraries
     * 
     * @param resourcePath path of the resource
     * @param hook listener
     */
    public static void findRessourcesExt(String resourcePath, RessourceHook hook)
    {
        ComponentDirectory componentDirectory = ComponentDirectoryFactory.getInstance();
        if (componentDirectory == null)
        {
            logger.warning("Component directory not initialized. Loading only channels from standard classpath");
            return;
        }

        List<String> appPackages = componentDirectory.getApplicationPackages();
        if (appPackages == null)
        {
            logger.warning("No application packages found in lib ext. Loading only channels from standard classpath");
            return;
        }

        for (String appPackage : appPackages)
        {
            // Each application package's loader serves both for lookup and as the owner handed to
            // the hook.
            findResourcesExt(componentDirectory.getClassLoaderForApplicationPackage(appPackage),
                             componentDirectory.getClassLoaderForApplicationPackage(appPackage), resourcePath, hook);
        }
    }


    /**
     * find resources in a classloader, only resources with the "archive" protocol are passed to the hook
     * 
     * @param classLoader class loader to be used
     * @param owningClassLoader class loader passed to the hook
     * @param resourcePath path to the resource
     * @param hook resource hook
     */
    private static void findResourcesExt(ClassLoader classLoader, ClassLoader owningClassLoader, String resourcePath,
                                         RessourceHook hook)
    {
        try
        {
            Enumeration<URL> enumeration = classLoader.getResources(resourcePath);

            while (enumeration != null && enumeration.hasMoreElements())
            {
                final URL url = enumeration.nextElement();
                // Only "archive" URLs are reported; all other protocols are skipped.
                if (!url.getProtocol().equals("archive"))
                {
                    continue;
                }
                logger.info("loading resource from url " + url);
                // Each stream is opened here and handed on without being closed, so closing it is
                // up to the hook.
                hook.onRessuourceFound(owningClassLoader, url, url.openStream());
            }
        }
        catch (Exception ioe)
        {
            logger.log(Level.SEVERE, "error while loading resources from " + resourcePath, ioe);
        }
    }


    private static void findResources(ClassLoader classLoader, ClassLoader owningClassLoader, String resourcePath,
                                      RessourceHook hook)
    {
        try
        {
            Enumeration<URL> enumeration = classLoader.getResources(resourcePath);

            while (enumeration != null && enumeration.hasMoreElements())
            {
                final URL url = enumeration.nextElement();
                logger.info("loading resource from url " + url);
                hook.onRessuourceFound(owningClassLoader, url, url.openStream());
            }
        }
        catch (Exception ioe)
        {
            logger.log(Level.SEVERE, "error while loading resources from " + resourcePath, ioe);
        }
    }
}
