/*
 * Keeps named read/write locks in a concurrent map keyed by namespace and lower-cased name.
 * aquireLock creates a lock on first use, takes its read or write side with or without a timeout,
 * and registers a transaction member on the current runtime context whose close releases it.
 * LockImpl records whether its side is still held, so a lock released both by releaseLock and by
 * the context's close is unlocked only once. prepareLock and freeLock only add and remove map
 * entries and acquire nothing.
 */
package emds.epi.impl.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.sync.Lock;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.Duration;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * The locking service of this node: named read/write locks per namespace, held by the thread that acquired them
 * until its runtime context closes (at once outside of an active context) or until {@link #releaseLock(Lock)}.
 */
public class LockingServiceImpl implements LockingService
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** The locks by namespace and lower-case name. */
    private final Map<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

    /**
     * A null namespace maps to the global one, and names are lower-cased with Locale.ROOT so keys
     * do not depend on the default locale; a null namespace and the name "Foo" give
     * GLOBAL_NAMESPACE + "/foo".
     */
    private static String key(String namespace, String lockName)
    {
        String space = namespace == null ? LockingRequisition.GLOBAL_NAMESPACE : namespace;
        return space + "/" + lockName.toLowerCase(Locale.ROOT);
    }

    public void loadConfiguration(ConfigurationElement configurationElement)
    {
    }

    public void releaseService()
    {
        // Only the map entries go; a LockImpl already handed out keeps its own
        // ReentrantReadWriteLock and can still be released.
        locks.clear();
    }

    public void prepareLock(String namespace, String lockName)
    {
        // computeIfAbsent keeps an existing lock, so calling this twice leaves the same lock in
        // place.
        locks.computeIfAbsent(key(namespace, lockName), k -> new ReentrantReadWriteLock());
    }

    public void freeLock(String namespace, String lockName) throws EpiBaseException
    {
        // Removal does not check whether the lock is held; a later acquire of the same name gets a
        // new, independent lock.
        if (locks.remove(key(namespace, lockName)) == null)
        {
            throw new TechnicalException("Lock " + key(namespace, lockName) + " is not prepared", false);
        }
    }

    public Lock aquireLock(String namespace, String lockName, Duration timeout, boolean exclusiveLock,
        boolean rollbackAtError) throws EpiBaseException
    {
        // Created on demand, so acquiring does not need an earlier prepareLock.
        ReentrantReadWriteLock rwLock = locks.computeIfAbsent(key(namespace, lockName),
            k -> new ReentrantReadWriteLock());
        java.util.concurrent.locks.Lock javaLock = exclusiveLock ? rwLock.writeLock() : rwLock.readLock();
        boolean acquired;
        try
        {
            // Without a timeout the thread waits until it gets the lock or is interrupted.
            if (timeout == null)
            {
                javaLock.lockInterruptibly();
                acquired = true;
            }
            else
            {
                // With a timeout of zero, tryLock makes one attempt without waiting.
                acquired = javaLock.tryLock(timeout.getMillis(), TimeUnit.MILLISECONDS);
            }
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so the caller can still see the interrupt; the lock
            // then counts as not acquired.
            Thread.currentThread().interrupt();
            acquired = false;
        }
        if (!acquired)
        {
            if (rollbackAtError)
            {
                // When asked, the current context is marked rollback-only before the exception is
                // thrown.
                RuntimeContext.obtainContext().setRollbackOnly();
            }
            throw new TechnicalException("Lock " + key(namespace, lockName) + " could not be acquired", false);
        }
        final LockImpl lock = new LockImpl(namespace, lockName, exclusiveLock, rwLock);
        logger.fine("Acquired lock " + key(namespace, lockName));
        // Closing the context releases the lock; if releaseLock already ran, that close does
        // nothing.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            @Override
            public void close()
            {
                releaseLock(lock);
            }
        });
        return lock;
    }

    public void ensureLockState(Lock lock) throws EpiBaseException
    {
        // Accepts only locks created by this service; any other Lock type fails the cast with a
        // ClassCastException.
        if (!((LockImpl)lock).isHeld())
        {
            throw new TechnicalException("Lock " + lock.getLockName() + " is no longer held", false);
        }
    }

    public void releaseLock(Lock lock)
    {
        ((LockImpl)lock).release();
    }

    /** A lock acquired by one thread. */
    private static class LockImpl implements Lock
    {
        private final String namespace;
        private final String lockName;
        private final boolean exclusive;
        private final ReentrantReadWriteLock rwLock;
        /**
         * True from acquisition and set false once, on the first release.
         */
        private boolean held = true;

        LockImpl(String namespace, String lockName, boolean exclusive, ReentrantReadWriteLock rwLock)
        {
            this.namespace = namespace;
            this.lockName = lockName;
            this.exclusive = exclusive;
            this.rwLock = rwLock;
        }

        synchronized boolean isHeld()
        {
            return held;
        }

        /**
         * Synchronized, so a context close and a releaseLock call that overlap unlock the
         * underlying lock only once.
         */
        synchronized void release()
        {
            if (held)
            {
                held = false;
                if (exclusive)
                {
                    rwLock.writeLock().unlock();
                }
                else
                {
                    rwLock.readLock().unlock();
                }
            }
        }

        public boolean isGlobalLock()
        {
            // A null namespace also counts as global, as in key.
            return namespace == null || LockingRequisition.GLOBAL_NAMESPACE.equals(namespace);
        }

        public String getLockName()
        {
            return lockName;
        }

        public String getScenarioName()
        {
            // Global locks report an empty scenario name.
            return isGlobalLock() ? "" : namespace;
        }

        public boolean isExclusiveLock()
        {
            return exclusive;
        }
    }
}
