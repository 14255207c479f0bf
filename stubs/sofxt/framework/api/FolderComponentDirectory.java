// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sofxt.framework.hook.HookManager;

/**
 * Component directory over the subfolders of one folder, as described in {@link ComponentDirectory}.
 */
class FolderComponentDirectory implements ComponentDirectory
{
    /** file of a package folder that lists the life-cycle-managed components */
    static final String COMPONENTS_FILE = "components.xml";

    /** protocol of the URLs of resources found in a package's own archives */
    static final String ARCHIVE_PROTOCOL = "archive";

    private static final Logger logger = Logger.getLogger("sofxt.framework");

    private final File directory;
    private final Map<String, ClassLoader> packages = new LinkedHashMap<String, ClassLoader>();
    private final List<Component> components = new ArrayList<Component>();
    private boolean initialized;


    FolderComponentDirectory(File directory)
    {
        this.directory = directory;
        File[] folders = directory == null ? null : directory.listFiles(File::isDirectory);
        if (folders == null)
        {
            if (directory != null)
            {
                logger.warning("application package directory " + directory + " not found");
            }
            return;
        }
        Arrays.sort(folders);
        for (File folder : folders)
        {
            packages.put(folder.getName(), new PackageClassLoader(classPathOf(folder), getClass().getClassLoader()));
        }
    }


    @Override
    public List<String> getApplicationPackages()
    {
        return directory == null || !directory.isDirectory() ? null : new ArrayList<String>(packages.keySet());
    }


    @Override
    public ClassLoader getClassLoaderForApplicationPackage(String applicationPackage)
    {
        return packages.get(applicationPackage);
    }


    @Override
    public synchronized List<ComponentDirectoryResult> initializeLifeCylcManagedComponents()
    {
        List<ComponentDirectoryResult> failures = new ArrayList<ComponentDirectoryResult>();
        components.clear();
        for (Map.Entry<String, ClassLoader> entry : packages.entrySet())
        {
            File listFile = new File(new File(directory, entry.getKey()), COMPONENTS_FILE);
            if (!listFile.isFile())
            {
                continue;
            }
            List<String> classNames;
            try
            {
                classNames = readComponentClassNames(listFile);
            }
            catch (Exception e)
            {
                failures.add(new ComponentDirectoryResult(entry.getKey(), "cannot read " + listFile, e));
                continue;
            }
            for (String className : classNames)
            {
                Component component = new Component(entry.getKey(), className, entry.getValue());
                try
                {
                    Class<?> componentClass = Class.forName(className, true, entry.getValue());
                    component.instance = componentClass.getConstructor().newInstance();
                    component.call("initialize");
                    components.add(component);
                    logger.info("component " + component.name + " initialized");
                }
                catch (Throwable t)
                {
                    failures.add(new ComponentDirectoryResult(component.name, "initialization failed", cause(t)));
                }
            }
        }
        initialized = true;
        return failures;
    }


    @Override
    public List<ComponentDirectoryResult> signalStartup() throws ComponentException
    {
        return signal("startup", false);
    }


    @Override
    public List<ComponentDirectoryResult> signalShutdown() throws ComponentException
    {
        return signal("shutdown", true);
    }


    private synchronized List<ComponentDirectoryResult> signal(String step, boolean reverse) throws ComponentException
    {
        if (!initialized)
        {
            throw new ComponentException("life-cycle-managed components have not been initialized");
        }
        List<Component> order = new ArrayList<Component>(components);
        if (reverse)
        {
            Collections.reverse(order);
        }
        List<ComponentDirectoryResult> failures = new ArrayList<ComponentDirectoryResult>();
        for (Component component : order)
        {
            try
            {
                component.call(step);
            }
            catch (Throwable t)
            {
                failures.add(new ComponentDirectoryResult(component.name, step + " failed", cause(t)));
            }
        }
        return failures;
    }


    private static Throwable cause(Throwable t)
    {
        return t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
    }


    private static List<String> readComponentClassNames(File listFile) throws Exception
    {
        DocumentBuilderFactory factory = HookManager.getHook(DocumentBuilderFactory.class);
        if (factory == null)
        {
            factory = DocumentBuilderFactory.newInstance();
        }
        Document document = factory.newDocumentBuilder().parse(listFile);
        NodeList nodes = document.getElementsByTagName("component");
        List<String> classNames = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            String className = ((Element) nodes.item(i)).getAttribute("class").trim();
            if (className.length() == 0)
            {
                throw new IOException(listFile + ": component without class attribute");
            }
            classNames.add(className);
        }
        return classNames;
    }


    private static URL[] classPathOf(File folder)
    {
        List<URL> urls = new ArrayList<URL>();
        try
        {
            File classes = new File(folder, "classes");
            if (classes.isDirectory())
            {
                urls.add(classes.toURI().toURL());
            }
            for (File dir : new File[] { folder, new File(folder, "lib") })
            {
                File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
                if (jars != null)
                {
                    Arrays.sort(jars);
                    for (File jar : jars)
                    {
                        urls.add(jar.toURI().toURL());
                    }
                }
            }
        }
        catch (MalformedURLException e)
        {
            logger.log(Level.SEVERE, "cannot build class path of application package " + folder, e);
        }
        return urls.toArray(new URL[0]);
    }


    /** one life-cycle-managed component */
    private static class Component
    {
        final String name;
        final ClassLoader classLoader;
        Object instance;


        Component(String packageName, String className, ClassLoader classLoader)
        {
            this.name = packageName + "/" + className;
            this.classLoader = classLoader;
        }


        /** calls the public no-argument method of that name, if the component has one, in its package's loader */
        void call(String methodName) throws Exception
        {
            Method method;
            try
            {
                method = instance.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e)
            {
                return;
            }
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(classLoader);
            try
            {
                method.invoke(instance);
            }
            finally
            {
                thread.setContextClassLoader(previous);
            }
        }
    }


    /**
     * Class loader of one application package: resources found in the package's own archives are handed out as
     * {@code archive:} URLs (wrapping the underlying URL), so that callers can tell them from the parent's.
     */
    private static class PackageClassLoader extends URLClassLoader
    {
        private static final URLStreamHandler ARCHIVE_HANDLER = new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url) throws IOException
            {
                return new URL(url.getFile()).openConnection();
            }
        };


        PackageClassLoader(URL[] urls, ClassLoader parent)
        {
            super(urls, parent);
        }


        @Override
        public URL findResource(String name)
        {
            return wrap(super.findResource(name));
        }


        @Override
        public Enumeration<URL> findResources(String name) throws IOException
        {
            List<URL> urls = new ArrayList<URL>();
            for (Enumeration<URL> e = super.findResources(name); e.hasMoreElements();)
            {
                urls.add(wrap(e.nextElement()));
            }
            return Collections.enumeration(urls);
        }


        private static URL wrap(URL url)
        {
            if (url == null)
            {
                return null;
            }
            try
            {
                return new URL(ARCHIVE_PROTOCOL, null, -1, url.toExternalForm(), ARCHIVE_HANDLER);
            }
            catch (MalformedURLException e)
            {
                return url;
            }
        }
    }
}
