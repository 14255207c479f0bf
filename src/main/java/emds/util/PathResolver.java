package emds.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves the file system paths of the running installation, e.g. the binary folder that holds the
 * <code>config/</code> folder of the runtime.
 */
public class PathResolver
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** the folder of the runtime configuration, loaded from the class path */
    private static final String CONFIG_FOLDER = "config";

    private PathResolver()
    {
    }

    /**
     * Returns the binary path of the installation: the class path folder that contains the
     * <code>config/</code> folder of the runtime (e.g. <code>WEB-INF/classes</code>). If the configuration
     * is not found in a folder, the folder of the code source of this class (the folder of its jar) is
     * used, and the working directory as the last resort.
     *
     * @return the absolute path of the binary folder, with forward slashes and without a trailing slash
     */
    public static String getBinaryPath()
    {
        File folder = findConfigurationRoot();
        if (folder == null)
        {
            folder = findCodeSourceFolder();
        }
        if (folder == null)
        {
            folder = new File(System.getProperty("user.dir"));
        }
        String path = folder.getAbsolutePath().replace('\\', '/');
        while (path.length() > 1 && path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns the class path folder holding the configuration folder, or <code>null</code> if the
     * configuration is not loaded from a folder of the file system.
     */
    private static File findConfigurationRoot()
    {
        ClassLoader loader = PathResolver.class.getClassLoader();
        if (loader == null)
        {
            loader = ClassLoader.getSystemClassLoader();
        }
        URL url = loader.getResource(CONFIG_FOLDER);
        File configFolder = toFile(url);
        if (configFolder != null && configFolder.isDirectory())
        {
            return configFolder.getParentFile();
        }
        return null;
    }

    /**
     * Returns the folder of the code source of this class: the class folder itself or the folder
     * that contains the jar of this class.
     */
    private static File findCodeSourceFolder()
    {
        CodeSource source = PathResolver.class.getProtectionDomain().getCodeSource();
        if (source == null)
        {
            return null;
        }
        File location = toFile(source.getLocation());
        if (location == null)
        {
            return null;
        }
        return location.isDirectory() ? location : location.getParentFile();
    }

    private static File toFile(URL url)
    {
        if (url == null || !"file".equals(url.getProtocol()))
        {
            return null;
        }
        try
        {
            return new File(url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            logger.log(Level.FINE, "cannot convert " + url + " to a URI", e);
            return new File(url.getPath());
        }
    }
}
