/*
 * Caches one connection factory per entry reference. getConnectionFactory looks first in the
 * tested entries, then in the cache. Otherwise it loads the entry through the PersistenceService's
 * scenario reader and creates the factory by reflection from the entry type's descriptor.
 * onTestStart and onTestEnd add and remove a temporary factory that shadows the cached one.
 * overwriteEnvironmentEntry replaces the cached factory and notifies the listeners registered for
 * the entry's type. The maps are only touched under this object's monitor. Loading, factory
 * creation and listener callbacks run outside it.
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The landscape directory "LandscapeDirectory": serves the connection factories of the landscape entries of the
 * scenarios. An entry is read from the scenario the PersistenceService serves, or is the one last given to
 * {@link #overwriteEnvironmentEntry(EnvironmentEntry)}; while an entry is tested (onTestStart/onTestEnd) its tested
 * version is served. The factory class is the connection factory of the entry type (config/environment_types.xml),
 * {@link BaseConnectionFactory} if the type names none.
 */
public class LandscapeDirectoryImpl implements LandscapeDirectory
{
    private static final Logger logger = Logger.getLogger("emds.epi.runtime");

    /** factories of the entries read or overwritten, by entry reference */
    private final Map<Reference<?>, ConnectionFactory> factories = new HashMap<Reference<?>, ConnectionFactory>();

    /** entries under test, by entry reference */
    private final Map<Reference<?>, ConnectionFactory> testedEntries = new HashMap<Reference<?>, ConnectionFactory>();

    /** change listeners by entry type name */
    private final Map<String, List<LandscapeChangeListener>> listeners = new HashMap<String, List<LandscapeChangeListener>>();

    /**
     * Reads no settings.
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
    }

    @Override
    public synchronized void releaseService()
    {
        // Listeners are cleared as well, so they must register again after a release.
        factories.clear();
        testedEntries.clear();
        listeners.clear();
    }

    @Override
    public <T extends ConnectionFactory> T getConnectionFactory(Reference<? extends EnvironmentEntry> ref,
        Class<T> connectionType) throws EpiBaseException
    {
        if (ref == null)
        {
            throw new ConfigurationException("No landscape entry given");
        }
        ConnectionFactory factory;
        // The lock is held just for the lookup. A factory under test wins over the cached one for
        // the same reference.
        synchronized (this)
        {
            factory = testedEntries.get(ref);
            if (factory == null)
            {
                factory = factories.get(ref);
            }
        }
        if (factory == null)
        {
            // The entry is loaded and its factory created outside the lock, so two threads can
            // both build one for the same reference. The thread that locks second finds the first
            // one's factory and drops its own, so all callers share one instance.
            EnvironmentEntry entry = loadEntry(ref);
            factory = createFactory(entry);
            synchronized (this)
            {
                ConnectionFactory other = factories.get(ref);
                if (other != null)
                {
                    factory = other;
                }
                else
                {
                    factories.put(ref, factory);
                }
            }
        }
        // The factory is cached before this type check. A mismatch still throws, for example
        // asking for a DatabaseConnectionFactory when the entry type yields a
        // BaseConnectionFactory.
        if (!connectionType.isInstance(factory))
        {
            throw new ConfigurationException("The landscape entry " + ref.getQualifiedName() + " has no "
                + connectionType.getSimpleName() + " but a " + factory.getClass().getName());
        }
        return connectionType.cast(factory);
    }

    /**
     * Returns the factory of the entry of the scenario with the given name and entry type, or null if the scenario
     * holds none.
     */
    @Override
    public ConnectionFactory getConnectionByNameFactory(String scenarioIdentifier, String entryName, String entryTypeName)
        throws EpiBaseException
    {
        // All three arguments must be non-null, since equals is called on them. Tested entries are
        // searched before cached factories, and the first entry matching scenario, name and type
        // wins.
        synchronized (this)
        {
            for (Map<Reference<?>, ConnectionFactory> map : List.of(testedEntries, factories))
            {
                for (ConnectionFactory factory : map.values())
                {
                    EnvironmentEntry entry = factory.getEntry();
                    if (scenarioIdentifier.equals(entry.getProcessScenarioID()) && entryName.equals(entry.getName())
                        && entryTypeName.equals(entry.getEntryTypeName()))
                    {
                        return factory;
                    }
                }
            }
        }
        // When nothing is found in the maps, the scenario's entry infos are scanned by name. Each
        // entry with that name is loaded and its type compared. The first match goes through
        // getConnectionFactory, so its factory is cached under its reference.
        ProcessScenarioReader reader = getReader(scenarioIdentifier);
        if (reader == null)
        {
            return null;
        }
        // A null info list is treated as a scenario without entries.
        List<ScenarioElementInfo<EnvironmentEntry>> infos = reader.getInfos(EnvironmentEntry.class);
        if (infos != null)
        {
            for (ScenarioElementInfo<EnvironmentEntry> info : infos)
            {
                if (!entryName.equals(info.getName()))
                {
                    continue;
                }
                EnvironmentEntry entry = reader.load(info.getReference());
                if (entry != null && entryTypeName.equals(entry.getEntryTypeName()))
                {
                    return getConnectionFactory(info.getReference(), ConnectionFactory.class);
                }
            }
        }
        return null;
    }

    @Override
    public void onTestStart(EnvironmentEntry envEntry) throws EpiBaseException
    {
        // The factory is built before locking. Until onTestEnd it shadows any cached factory for
        // the same reference in both lookup methods.
        ConnectionFactory factory = createFactory(envEntry);
        synchronized (this)
        {
            testedEntries.put(envEntry.getReference(), factory);
        }
    }

    @Override
    public synchronized void onTestEnd(EnvironmentEntry envEntry) throws EpiBaseException
    {
        // Removing the tested factory makes the cached factory, if any, be served again. The cache
        // itself is not touched by a test.
        testedEntries.remove(envEntry.getReference());
    }

    /**
     * Replaces the served entry with the given one and tells the change listeners of its type that want it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void overwriteEnvironmentEntry(EnvironmentEntry newProps) throws EpiBaseException
    {
        // The new factory stays cached until another overwrite or releaseService. A tested factory
        // for the same reference still shadows it.
        ConnectionFactory factory = createFactory(newProps);
        Reference<EnvironmentEntry> ref = (Reference<EnvironmentEntry>) newProps.getReference();
        // Listeners are copied under the lock and called after it is released, so slow callbacks
        // do not block other threads using the directory.
        List<LandscapeChangeListener> interested = new ArrayList<LandscapeChangeListener>();
        synchronized (this)
        {
            factories.put(ref, factory);
            List<LandscapeChangeListener> typeListeners = listeners.get(newProps.getEntryTypeName());
            if (typeListeners != null)
            {
                interested.addAll(typeListeners);
            }
        }
        logger.fine("landscape entry overwritten: " + ref);
        for (LandscapeChangeListener listener : interested)
        {
            // Each listener decides by reference whether the change concerns it.
            if (listener.isInteresting(ref))
            {
                listener.onEnvironmentEntryChanged(newProps);
            }
        }
    }

    @Override
    public synchronized void registerChangeListener(String typeName, LandscapeChangeListener changeListener)
    {
        // Registering the same listener twice adds it twice, so it is notified twice.
        listeners.computeIfAbsent(typeName, k -> new CopyOnWriteArrayList<LandscapeChangeListener>()).add(changeListener);
    }

    @Override
    public synchronized void removeChangeListener(String typeName, LandscapeChangeListener changeListener)
    {
        List<LandscapeChangeListener> typeListeners = listeners.get(typeName);
        if (typeListeners != null)
        {
            // List.remove drops only the first occurrence. The type's list stays in the map even
            // when empty.
            typeListeners.remove(changeListener);
        }
    }

    private static ProcessScenarioReader getReader(String scenarioIdentifier) throws EpiBaseException
    {
        PersistenceService persistence = ServiceRegistry.getServiceInstance(PersistenceService.NAME,
            PersistenceService.class);
        // Gives null when no PersistenceService is registered. Callers treat that as an unknown
        // scenario.
        return persistence == null ? null : persistence.getProcessScenarioReader(scenarioIdentifier);
    }

    @SuppressWarnings("unchecked")
    private static EnvironmentEntry loadEntry(Reference<? extends EnvironmentEntry> ref) throws EpiBaseException
    {
        ProcessScenarioReader reader = getReader(ref.getProcessScenarioID());
        EnvironmentEntry entry = reader == null ? null : reader.load((Reference<EnvironmentEntry>) ref);
        if (entry == null)
        {
            throw new ConfigurationException("Unknown landscape entry " + ref.getQualifiedName());
        }
        return entry;
    }

    /**
     * Creates the connection factory of the entry type of the entry.
     */
    @SuppressWarnings("unchecked")
    private static ConnectionFactory createFactory(EnvironmentEntry entry) throws EpiBaseException
    {
        // If there is no descriptor for the type name, or it names no factory class, a plain
        // BaseConnectionFactory is served.
        EntryDescriptor descriptor = OrchestraModelImpl.getInstance().lookupEnvironmentDescriptor(entry.getEntryTypeName());
        if (descriptor == null || descriptor.getConnectionFactoryClass() == null)
        {
            return new BaseConnectionFactory(entry);
        }
        try
        {
            // The class is loaded through the descriptor's owning class loader. It needs a public
            // constructor taking an EnvironmentEntry. An exception thrown by that constructor
            // arrives wrapped in a ReflectiveOperationException and is rewrapped below.
            Class<? extends ConnectionFactory> cls = (Class<? extends ConnectionFactory>) descriptor
                .getOwningClassLoader().loadClass(descriptor.getConnectionFactoryClass());
            Constructor<? extends ConnectionFactory> ctor = cls.getConstructor(EnvironmentEntry.class);
            return ctor.newInstance(entry);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new ConfigurationException("Failed to create the connection factory "
                + descriptor.getConnectionFactoryClass() + " of landscape entry type " + entry.getEntryTypeName(), e);
        }
    }
}
