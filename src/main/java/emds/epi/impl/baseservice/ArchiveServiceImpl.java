/*
 * Builds URLClassLoaders over jar and zip archives and records the class names each one holds. The
 * lib/ext loader is built on first request and shared: scenario and function-archive requests
 * return it, and each single-archive loader takes it as its parent. Single archives arrive as
 * bytes and are written to temp files first. Function loaders are cached per scenario name until
 * invalidateScenario or releaseService drops them. The recorded classes are keyed by loader, so a
 * lookup walks a loader's parent chain.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.CompiledJavaClass;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveEntry;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.PathResolver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.logging.Logger;

/**
 * The archive service: class loaders over the jar files of the lib/ext folder and of single archives, the
 * classes they hold, and one function loader per scenario over them.
 * <p>
 * Configuration: the attribute <code>directory</code> names the lib/ext folder (relative to the binary path,
 * default <code>lib/ext</code>); a missing folder gives a class loader without archives.
 */
public class ArchiveServiceImpl implements ArchiveService
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /**
     * Set by loadConfiguration. While it is null, getLibExtClassLoader treats the folder as empty
     * and builds a loader without archives.
     */
    private File libExtDirectory;

    /**
     * Null until first requested. releaseService resets it, so the next request scans the folder
     * again.
     */
    private ClassLoader libExtClassLoader;

    /** the class entries of the class loaders created here */
    private final Map<ClassLoader, List<ArchiveEntry>> entries = new HashMap<ClassLoader, List<ArchiveEntry>>();

    /**
     * Keyed by scenario name. Every value wraps the same shared lib/ext loader, because
     * getScenarioClassLoader ignores the scenario.
     */
    private final Map<String, FunctionLoader> functionLoaders = new HashMap<String, FunctionLoader>();

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        String directory = configurationElement.getAttribute("directory", "lib/ext");
        File folder = new File(directory);
        if (!folder.isAbsolute())
        {
            // A relative name is resolved against the binary path, so the default "lib/ext"
            // becomes lib/ext below that path. An absolute name is used as given.
            folder = new File(PathResolver.getBinaryPath(), directory);
        }
        libExtDirectory = folder;
    }

    @Override
    public synchronized void releaseService()
    {
        // Loaders already handed out keep working, but their classes are no longer found by
        // getEntriesForClassLoader after the map is cleared.
        functionLoaders.clear();
        entries.clear();
        libExtClassLoader = null;
    }

    @Override
    public synchronized ClassLoader getLibExtClassLoader() throws EpiBaseException
    {
        if (libExtClassLoader == null)
        {
            List<File> archives = new ArrayList<File>();
            // listFiles yields null for a missing folder or a plain file, so both cases give a
            // loader without archives.
            File[] files = libExtDirectory == null ? null : libExtDirectory.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    // Lower-cased so that names such as "X.JAR" also count. Subfolders are
                    // skipped, not searched.
                    String name = file.getName().toLowerCase();
                    if (file.isFile() && (name.endsWith(".jar") || name.endsWith(".zip")))
                    {
                        archives.add(file);
                    }
                }
            }
            // The owner is null because folder archives belong to no jar file element. The parent
            // is the loader of this service class.
            libExtClassLoader = createLoader(archives, null, getClass().getClassLoader());
            logger.fine("lib/ext class loader over " + archives);
        }
        return libExtClassLoader;
    }

    /**
     * The scenarios share the archives of the lib/ext folder.
     */
    @Override
    public ClassLoader getScenarioClassLoader(String scenario) throws EpiBaseException
    {
        return getLibExtClassLoader();
    }

    @Override
    public ClassLoader getFunctionArchiveClassLoader(String scenario) throws EpiBaseException
    {
        return getScenarioClassLoader(scenario);
    }

    @Override
    public synchronized FunctionLoader getFunctionLoader(String scenario) throws EpiBaseException
    {
        FunctionLoader loader = functionLoaders.get(scenario);
        if (loader == null)
        {
            // getFunctionArchiveClassLoader can build the lib/ext loader from inside this
            // synchronized method; that works because Java monitors are reentrant.
            loader = new FunctionLoader(getFunctionArchiveClassLoader(scenario));
            functionLoaders.put(scenario, loader);
        }
        return loader;
    }

    /**
     * Returns the classes of the archives of a class loader created here and of its parents.
     */
    @Override
    public synchronized Collection<ArchiveEntry> getEntriesForClassLoader(ClassLoader classLoader)
        throws EpiBaseException
    {
        List<ArchiveEntry> result = new ArrayList<ArchiveEntry>();
        // Walks up to the bootstrap loader, whose parent is null. Loaders not created here add
        // nothing. For a single-archive loader, the result is its own classes followed by those of
        // lib/ext.
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent())
        {
            List<ArchiveEntry> own = entries.get(loader);
            if (own != null)
            {
                result.addAll(own);
            }
        }
        return result;
    }

    @Override
    public synchronized void invalidateScenario(String extractionScenario) throws EpiBaseException
    {
        // Only the cached function loader is dropped; the next getFunctionLoader call for that
        // scenario builds a fresh one.
        functionLoaders.remove(extractionScenario);
    }

    @Override
    public FunctionLoader createSimpleFunctionLoader(String name, byte[] data) throws EpiBaseException
    {
        // Not cached. Each call writes a new temp file and registers a new loader with a null
        // owner.
        return new FunctionLoader(createLoader(data, name, null));
    }

    @Override
    public List<Reference<JarFile>> getJarFiles(String scenario, JarFile.ArchiveType type) throws EpiBaseException
    {
        throw new UnsupportedOperationException("getJarFiles");
    }

    /**
     * Loads the jar file element from its scenario through the persistence service.
     */
    @Override
    public JarFile getJar(Reference<JarFile> reference) throws EpiBaseException
    {
        // A missing service, a missing scenario reader or a missing element all end in the same
        // ConfigurationException.
        PersistenceService persistence = ServiceRegistry.getServiceInstance("PersistenceService",
            PersistenceService.class);
        ProcessScenarioReader reader = persistence == null ? null
            : persistence.getProcessScenarioReader(reference.getProcessScenarioID());
        JarFile jar = reader == null ? null : reader.load(reference);
        if (jar == null)
        {
            throw new ConfigurationException("jar file " + reference + " not found");
        }
        return jar;
    }

    /**
     * Returns the scenario class loader for no archive, otherwise a class loader over the archive's content
     * whose parent is the lib/ext class loader.
     */
    @Override
    public ClassLoader getClassLoaderFromJar(String scenario, Reference<JarFile> reference) throws EpiBaseException
    {
        if (reference == null)
        {
            return getScenarioClassLoader(scenario);
        }
        // Each call loads the content again and creates a new loader and temp file; nothing is
        // reused between calls.
        return createLoader(getJar(reference).getContent(), reference.toString(), reference);
    }

    @Override
    public List<CompiledJavaClass> getInternalClasses(String scenario) throws EpiBaseException
    {
        throw new UnsupportedOperationException("getInternalClasses");
    }

    private ClassLoader createLoader(byte[] data, String name, Reference<JarFile> owner) throws EpiBaseException
    {
        try
        {
            // URLClassLoader reads from URLs, so the bytes go to a temp file first. deleteOnExit
            // removes it only when the JVM exits.
            File file = File.createTempFile("archive", ".jar");
            file.deleteOnExit();
            Files.write(file.toPath(), data);
            List<File> archives = new ArrayList<File>();
            archives.add(file);
            logger.fine("class loader for archive " + name);
            // Chaining to the lib/ext loader lets archive classes resolve lib/ext classes. It also
            // means their entries include the lib/ext classes.
            return createLoader(archives, owner, getLibExtClassLoader());
        }
        catch (IOException e)
        {
            throw new TechnicalException(e, false);
        }
    }

    private synchronized ClassLoader createLoader(List<File> archives, Reference<JarFile> owner, ClassLoader parent)
        throws EpiBaseException
    {
        List<ArchiveEntry> classes = new ArrayList<ArchiveEntry>();
        URL[] urls = new URL[archives.size()];
        try
        {
            for (int idx = 0; idx < urls.length; idx++)
            {
                File archive = archives.get(idx);
                urls[idx] = archive.toURI().toURL();
                // The jar is opened only to list its entries, and try-with-resources closes it
                // before the loader is built. An IOException on any archive aborts the whole
                // loader.
                try (java.util.jar.JarFile jar = new java.util.jar.JarFile(archive))
                {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();)
                    {
                        String entryName = en.nextElement().getName();
                        if (entryName.endsWith(".class"))
                        {
                            // Drops the six characters of ".class" and turns path separators into
                            // dots, so "a/b/C.class" becomes "a.b.C". Nested classes stay as
                            // "a.b.C$D".
                            String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
                            classes.add(new ArchiveEntry(owner, className, ArchiveEntry.USAGE_JAVA_CLASS));
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new TechnicalException(e, false);
        }
        ClassLoader loader = new URLClassLoader(urls, parent);
        // Registers the class names under the new loader so that getEntriesForClassLoader can find
        // them.
        entries.put(loader, classes);
        return loader;
    }
}
