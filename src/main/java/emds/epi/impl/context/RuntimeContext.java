package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.queuing.CommitDecisionHandler;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.impl.messagestore.MessageResourceManager;
import emds.epi.impl.messagestore.MessageResourceMember;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;

/**
 * The runtime (transaction) context a thread works in. It holds named context objects and the
 * transaction members registered by the code running in it; on commit all members vote and then
 * commit, on rollback they are rolled back, and on close they are closed. Contexts are bound to
 * the thread that created them and may be nested.
 * <p>
 * Context variables such as the database connection ({@value DatabaseContextVariable#NAME}) or
 * the Hibernate session ({@value HibernateSession#NAME}) are created by their
 * {@link ContextVariableHandler} on first use and take part in the transaction.
 * <p>
 * Outside of an active context {@link #obtainContext()} returns the thread's implicit context: it
 * holds context objects, and members registered in it complete at once (as with auto-commit).
 */
public class RuntimeContext
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** Name of a context created without a name; also the name of the implicit context. */
    public static final String DEFAULT_CONTEXT_NAME = "default";

    private static final int STATE_ACTIVE = 0;
    private static final int STATE_COMMITTED = 1;
    private static final int STATE_ROLLEDBACK = 2;
    private static final int STATE_CLOSED = 3;

    private static final ThreadLocal<Deque<RuntimeContext>> activeContexts = new ThreadLocal<Deque<RuntimeContext>>()
    {
        @Override
        protected Deque<RuntimeContext> initialValue()
        {
            return new ArrayDeque<RuntimeContext>();
        }
    };

    private static final ThreadLocal<RuntimeContext> implicitContexts = new ThreadLocal<RuntimeContext>();

    private static final Map<String, HandlerEntry> variableHandlers = new LinkedHashMap<String, HandlerEntry>();

    static
    {
        registerDefaultHandler(DatabaseContextVariable.NAME, Connection.class, true, DatabaseContextVariable::new);
        registerDefaultHandler(HibernateSession.NAME, Session.class, true, () -> {
            try
            {
                return new HibernateSession();
            }
            catch (EpiBaseException e)
            {
                throw new IllegalStateException("Failed to initialize hibernate", e);
            }
        });
        registerDefaultHandler(MessageResourceMember.class.getName(), MessageResourceMember.class, true,
            MessageResourceManager::new);
        registerDefaultHandler(LockingRequisition.NAME, LockingRequisition.class, false, LockingContextVariable::new);
    }

    private final String contextName;

    private final QualityOfService qualityOfService;

    private final boolean transactional;

    private final Deque<RuntimeContext> ownerStack;

    private final Map<String, Object> contextObjects = new LinkedHashMap<String, Object>();

    private final List<ContextTransactionMember> members = new ArrayList<ContextTransactionMember>();

    private CommitDecisionHandler commitDecisionHandler;

    private int state = STATE_ACTIVE;

    private boolean rollbackOnly = false;

    private RuntimeContext(String contextName, QualityOfService qualityOfService, boolean transactional,
        Deque<RuntimeContext> ownerStack)
    {
        this.contextName = contextName == null ? DEFAULT_CONTEXT_NAME : contextName;
        this.qualityOfService = qualityOfService == null ? QualityOfService.UNDEFINED : qualityOfService;
        this.transactional = transactional;
        this.ownerStack = ownerStack;
    }

    // ------------------------------------------------------------------ static access

    /**
     * Returns true if the current thread runs within a context created by createContext.
     */
    public static boolean isActive()
    {
        return !activeContexts.get().isEmpty();
    }

    /**
     * Returns the innermost active context of the current thread, or the thread's implicit
     * (non-transactional) context if none is active.
     */
    public static RuntimeContext obtainContext()
    {
        RuntimeContext context = activeContexts.get().peek();
        if (context != null)
        {
            return context;
        }
        context = implicitContexts.get();
        if (context == null)
        {
            context = new RuntimeContext(DEFAULT_CONTEXT_NAME, QualityOfService.UNDEFINED, false, null);
            implicitContexts.set(context);
        }
        return context;
    }

    /**
     * Creates a context named {@value #DEFAULT_CONTEXT_NAME}.
     *
     * @param requiresNew true to always start a new, independent context; false to take part in
     *            the active context of the thread if there is one
     */
    public static RuntimeContextHandle createContext(boolean requiresNew)
    {
        return createContext(DEFAULT_CONTEXT_NAME, requiresNew, QualityOfService.UNDEFINED);
    }

    /**
     * Creates a context named {@value #DEFAULT_CONTEXT_NAME} with the given quality of service.
     *
     * @see #createContext(String, boolean, QualityOfService)
     */
    public static RuntimeContextHandle createContext(boolean requiresNew, QualityOfService qos)
    {
        return createContext(DEFAULT_CONTEXT_NAME, requiresNew, qos);
    }

    /**
     * Creates a context for the current thread.
     *
     * @param contextName name of the context; it selects the connection of the database service
     * @param requiresNew true to always start a new, independent context; false to take part in
     *            the active context of the thread if there is one (the returned handle then leaves
     *            commit and close to the outer handle)
     * @param qos quality of service of the work done in the context
     * @return the handle to commit, roll back and close the context with
     */
    public static RuntimeContextHandle createContext(String contextName, boolean requiresNew, QualityOfService qos)
    {
        Deque<RuntimeContext> stack = activeContexts.get();
        if (!requiresNew && !stack.isEmpty())
        {
            return new RuntimeContextHandle(stack.peek(), false);
        }
        RuntimeContext context = new RuntimeContext(contextName, qos, true, stack);
        stack.push(context);
        return new RuntimeContextHandle(context, true);
    }

    /**
     * Executes the given method within a new context, which is committed when the method returns
     * and rolled back when it throws.
     *
     * @throws Exception the exception of the method or of the commit
     */
    public static void execute(ContextExec method) throws Exception
    {
        RuntimeContextHandle handle = createContext(true);
        try
        {
            method.executeMethod();
            handle.commit();
        }
        catch (Exception e)
        {
            handle.rollback();
            throw e;
        }
        finally
        {
            handle.close();
        }
    }

    /**
     * Executes the given method like {@link #execute(ContextExec)} but returns the exception
     * instead of throwing it.
     *
     * @return null on success, else the exception of the method or of the commit
     */
    public static Exception executeWithoutException(ContextExec method)
    {
        try
        {
            execute(method);
            return null;
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Context execution failed", e);
            return e;
        }
    }

    /**
     * Returns true if any context of the current thread (the active ones and the implicit one)
     * holds an object of the given name.
     */
    public static boolean containsGlobalContextObject(String name)
    {
        for (RuntimeContext context : threadContexts())
        {
            if (context.containsContextObject(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the object of the given name from the innermost context of the current thread that
     * holds it, or null.
     */
    public static <T> T getGlobalContextObject(String name, Class<T> type)
    {
        for (RuntimeContext context : threadContexts())
        {
            if (context.containsContextObject(name))
            {
                return type.cast(context.lookupValue(name));
            }
        }
        return null;
    }

    private static void registerDefaultHandler(String name, Class<?> type, boolean requiresActiveContext,
        Supplier<ContextVariableHandler> factory)
    {
        variableHandlers.put(name, new HandlerEntry(type, requiresActiveContext, factory));
    }

    private static List<RuntimeContext> threadContexts()
    {
        List<RuntimeContext> result = new ArrayList<RuntimeContext>(activeContexts.get());
        RuntimeContext implicit = implicitContexts.get();
        if (implicit != null)
        {
            result.add(implicit);
        }
        return result;
    }

    // ------------------------------------------------------------------ context objects

    /**
     * Returns the name of the context.
     */
    public String getContextName()
    {
        return contextName;
    }

    /**
     * Returns the quality of service of the context.
     */
    public QualityOfService getQualityOfService()
    {
        return qualityOfService;
    }

    /**
     * Returns the handler that resolves an ambiguous database state on commit, or null.
     */
    public CommitDecisionHandler getCommitDecisionHandler()
    {
        return commitDecisionHandler;
    }

    /**
     * Sets the handler that resolves an ambiguous database state on commit.
     */
    public void setCommitDecisionHandler(CommitDecisionHandler commitDecisionHandler)
    {
        this.commitDecisionHandler = commitDecisionHandler;
    }

    /**
     * Adds a named object to the context. An object that is a {@link ContextTransactionMember}
     * also takes part in the transaction of the context.
     */
    public synchronized void addContextObject(String name, Object value)
    {
        contextObjects.put(name, value);
        if (value instanceof ContextTransactionMember)
        {
            registerMember((ContextTransactionMember)value);
        }
    }

    /**
     * Returns true if the context holds an object of the given name.
     */
    public synchronized boolean containsContextObject(String name)
    {
        return contextObjects.containsKey(name);
    }

    /**
     * Removes the named object from the context. A transaction member stays registered.
     */
    public synchronized void removeContextObject(String name)
    {
        contextObjects.remove(name);
    }

    /**
     * Returns the named object, or null if the context does not hold it or it has another type.
     * No context variable is created.
     */
    public synchronized <T> T safeOrNullGet(String name, Class<T> type)
    {
        Object value = lookupValue(name);
        if (type.isInstance(value))
        {
            return type.cast(value);
        }
        return null;
    }

    /**
     * Returns the named object. A context variable with a registered handler is created on its
     * first use and registered as member of the transaction.
     *
     * @throws EpiBaseException if the object is not available or has another type
     */
    public synchronized <T> T getContextObject(String name, Class<T> type) throws EpiBaseException
    {
        if (!contextObjects.containsKey(name))
        {
            createContextVariable(name);
        }
        Object value = lookupValue(name);
        if (value != null && !type.isInstance(value))
        {
            throw new TechnicalException("Context object " + name + " is a " + value.getClass().getName() + ", not a "
                + type.getName(), false);
        }
        return type.cast(value);
    }

    /**
     * Returns the context object of the given type: the context variable whose handler creates
     * that type, or else a held object of that type.
     *
     * @throws EpiBaseException if no such object is available
     */
    public synchronized <T> T getContextObject(Class<T> type) throws EpiBaseException
    {
        String handlerName = null;
        synchronized (variableHandlers)
        {
            for (Map.Entry<String, HandlerEntry> entry : variableHandlers.entrySet())
            {
                if (type.isAssignableFrom(entry.getValue().type))
                {
                    handlerName = entry.getKey();
                    break;
                }
            }
        }
        if (handlerName != null)
        {
            return getContextObject(handlerName, type);
        }
        for (String name : contextObjects.keySet())
        {
            Object value = lookupValue(name);
            if (type.isInstance(value))
            {
                return type.cast(value);
            }
        }
        throw new TechnicalException("No context object of type " + type.getName() + " available in context "
            + contextName, false);
    }

    private Object lookupValue(String name)
    {
        Object value = contextObjects.get(name);
        if (value instanceof ContextTransactionMember)
        {
            return ((ContextTransactionMember)value).getContextObject();
        }
        return value;
    }

    private void createContextVariable(String name) throws EpiBaseException
    {
        HandlerEntry entry;
        synchronized (variableHandlers)
        {
            entry = variableHandlers.get(name);
        }
        if (entry == null)
        {
            throw new TechnicalException("Context object " + name + " is not available in context " + contextName,
                false);
        }
        if (entry.requiresActiveContext && !transactional)
        {
            throw new TechnicalException("Context variable " + name + " requires an active runtime context", false);
        }
        if (state != STATE_ACTIVE)
        {
            throw new TechnicalException("Context " + contextName + " is already completed", false);
        }
        ContextTransactionMember member = entry.getHandler().createContextVariable(this, qualityOfService);
        contextObjects.put(name, member);
        members.add(member);
    }

    // ------------------------------------------------------------------ transaction

    /**
     * Registers a member of the transaction of this context. In the implicit context (no active
     * context) the member completes at once: it votes, commits and is closed.
     */
    public synchronized void registerMember(ContextTransactionMember member)
    {
        if (!transactional)
        {
            completeImmediately(member);
            return;
        }
        if (state != STATE_ACTIVE)
        {
            logger.warning("Transaction member registered in the completed context " + contextName);
        }
        if (!members.contains(member))
        {
            members.add(member);
        }
    }

    private static void completeImmediately(ContextTransactionMember member)
    {
        try
        {
            member.voteCommit();
            member.commit();
            setMemberState(member, TransactionAdapter.PROTOCOL_COMMITTED);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Transaction member failed outside of a runtime context", e);
            setMemberState(member, TransactionAdapter.PROTOCOL_ROLLEDBACK);
            member.rollback();
        }
        finally
        {
            member.close();
        }
    }

    /**
     * Marks the context so that it can only be rolled back.
     */
    public synchronized void setRollbackOnly()
    {
        rollbackOnly = true;
    }

    /**
     * Returns true if the context was marked so that it can only be rolled back.
     */
    public synchronized boolean isRollbackOnly()
    {
        return rollbackOnly;
    }

    /**
     * Two phase commit of all members: first every member votes (members with global vote last),
     * then every member commits. A failing vote rolls back all members; a failing commit rolls
     * back the members that had not committed yet.
     */
    synchronized void commit() throws EpiBaseException
    {
        if (state == STATE_COMMITTED)
        {
            return;
        }
        if (state != STATE_ACTIVE)
        {
            throw new TechnicalException("Context " + contextName + " was already rolled back", false);
        }
        if (rollbackOnly)
        {
            rollback();
            throw new TechnicalException("Context " + contextName + " was marked for rollback", false);
        }

        // phase 1: voting (members may register further members while voting)
        try
        {
            for (int i = 0; i < members.size(); i++)
            {
                if (!members.get(i).hasGlobalVote())
                {
                    members.get(i).voteCommit();
                }
            }
            for (int i = 0; i < members.size(); i++)
            {
                if (members.get(i).hasGlobalVote())
                {
                    members.get(i).voteCommit();
                }
            }
        }
        catch (Exception e)
        {
            rollback();
            throw toEpiException(e);
        }

        // phase 2: commit
        EpiBaseException failure = null;
        List<ContextTransactionMember> ordered = new ArrayList<ContextTransactionMember>(members);
        for (ContextTransactionMember member : ordered)
        {
            if (failure == null)
            {
                try
                {
                    member.commit();
                    setMemberState(member, TransactionAdapter.PROTOCOL_COMMITTED);
                }
                catch (Exception e)
                {
                    failure = toEpiException(e);
                    setMemberState(member, TransactionAdapter.PROTOCOL_ROLLEDBACK);
                    rollbackMember(member);
                }
            }
            else
            {
                setMemberState(member, TransactionAdapter.PROTOCOL_ROLLEDBACK);
                rollbackMember(member);
            }
        }
        if (failure != null)
        {
            state = STATE_ROLLEDBACK;
            throw failure;
        }
        state = STATE_COMMITTED;
    }

    /**
     * Rolls back all members, the last registered first. Does nothing if the context is already
     * completed.
     */
    synchronized void rollback()
    {
        if (state != STATE_ACTIVE)
        {
            return;
        }
        for (int i = members.size() - 1; i >= 0; i--)
        {
            ContextTransactionMember member = members.get(i);
            setMemberState(member, TransactionAdapter.PROTOCOL_ROLLEDBACK);
            rollbackMember(member);
        }
        state = STATE_ROLLEDBACK;
    }

    /**
     * Closes the context: an open transaction is rolled back, all members are closed (the last
     * registered first) and the context is removed from its thread.
     */
    synchronized void close()
    {
        if (state == STATE_CLOSED)
        {
            return;
        }
        if (state == STATE_ACTIVE)
        {
            rollback();
        }
        for (int i = members.size() - 1; i >= 0; i--)
        {
            try
            {
                members.get(i).close();
            }
            catch (Throwable t)
            {
                logger.log(Level.WARNING, "Failed to close transaction member of context " + contextName, t);
            }
        }
        members.clear();
        contextObjects.clear();
        state = STATE_CLOSED;
        if (ownerStack != null)
        {
            if (ownerStack.peek() != this)
            {
                logger.warning("Runtime context " + contextName + " closed while an inner context is still open");
            }
            Iterator<RuntimeContext> it = ownerStack.iterator();
            while (it.hasNext())
            {
                if (it.next() == this)
                {
                    it.remove();
                    break;
                }
            }
        }
    }

    private static void rollbackMember(ContextTransactionMember member)
    {
        try
        {
            member.rollback();
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Failed to roll back transaction member", t);
        }
    }

    private static void setMemberState(ContextTransactionMember member, int protocollState)
    {
        if (member instanceof TransactionAdapter)
        {
            ((TransactionAdapter)member).setProtocollState(protocollState);
        }
    }

    private static EpiBaseException toEpiException(Exception e)
    {
        if (e instanceof EpiBaseException)
        {
            return (EpiBaseException)e;
        }
        return new TechnicalException(e, false);
    }

    /**
     * A registered context variable handler, created on first use.
     */
    private static class HandlerEntry
    {
        private final Class<?> type;

        private final boolean requiresActiveContext;

        private final Supplier<ContextVariableHandler> factory;

        private ContextVariableHandler handler;

        HandlerEntry(Class<?> type, boolean requiresActiveContext, Supplier<ContextVariableHandler> factory)
        {
            this.type = type;
            this.requiresActiveContext = requiresActiveContext;
            this.factory = factory;
        }

        synchronized ContextVariableHandler getHandler() throws EpiBaseException
        {
            if (handler == null)
            {
                try
                {
                    handler = factory.get();
                }
                catch (RuntimeException | ExceptionInInitializerError e)
                {
                    throw new TechnicalException(e, false);
                }
            }
            return handler;
        }
    }
}
