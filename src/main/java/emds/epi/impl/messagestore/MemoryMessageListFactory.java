/*
 * Keeps message lists in three maps keyed by identifier, one each for anonymous, system and
 * scenario lists, picked by the mode constants of MessageListFactory and guarded by the factory's
 * monitor. Anonymous lists get generated names from a counter; named lists must be unique within
 * their map. A scenario owns the scenario lists whose namespace equals its identifier, which
 * isReferenced and freeAllScenarioResources rely on.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Creates and keeps the message lists of the memory message store: anonymous lists, scenario lists and
 * system lists, each by its name.
 */
public class MemoryMessageListFactory implements MessageListFactory
{
    private static final String ANONYMOUS_NAMESPACE = "urn:emds:msglist:anonymous";

    /**
     * Indexed by MODE_ANONYMOUS, MODE_SYSTEM and MODE_SCENARIO.
     */
    private final Map<QName, MessageList>[] lists = newLists();

    private long anonymousCounter;

    @SuppressWarnings("unchecked")
    private static Map<QName, MessageList>[] newLists()
    {
        // A generic array cannot be created directly, hence the raw array and the suppressed
        // unchecked warning.
        return new Map[] { new HashMap<QName, MessageList>(), new HashMap<QName, MessageList>(), new HashMap<QName, MessageList>() };
    }

    @Override
    public MessageList createAnonymousMessageList() throws EpiBaseException
    {
        // Defaults the quality of service to VOLATILE.
        return createAnonymousMessageList(QualityOfService.VOLATILE);
    }

    @Override
    public synchronized MessageList createAnonymousMessageList(QualityOfService qos)
    {
        // Example: the third anonymous list is named list3 in the anonymous namespace; the counter
        // is never reset, so names are not reused while the factory lives.
        QName ident = new QName(ANONYMOUS_NAMESPACE, "list" + (++anonymousCounter));
        MessageList list = new MemoryMessageList(ident, false, true);
        lists[MODE_ANONYMOUS].put(ident, list);
        return list;
    }

    @Override
    public synchronized void freeAnonymousMessageList(QName identifier)
    {
        // Unknown identifiers are ignored; holders of the list object can still use it.
        lists[MODE_ANONYMOUS].remove(identifier);
    }

    @Override
    public synchronized MessageList createMessageList(boolean system, QName ident) throws EpiBaseException
    {
        Map<QName, MessageList> named = lists[system ? MODE_SYSTEM : MODE_SCENARIO];
        // Uniqueness is checked per map, so a system list and a scenario list may share a name.
        if (named.containsKey(ident))
        {
            throw new TechnicalException("message list " + ident + " exists already", false);
        }
        MessageList list = new MemoryMessageList(ident, system, false);
        named.put(ident, list);
        return list;
    }

    @Override
    public synchronized MessageList getMessageList(boolean system, QName ident)
    {
        // Null when no list of that name exists.
        return lists[system ? MODE_SYSTEM : MODE_SCENARIO].get(ident);
    }

    @Override
    public synchronized MessageList getAnonymousMessageList(QName ident)
    {
        return lists[MODE_ANONYMOUS].get(ident);
    }

    @Override
    public synchronized void free(boolean system, QName ident)
    {
        lists[system ? MODE_SYSTEM : MODE_SCENARIO].remove(ident);
    }

    /**
     * A scenario's lists are those whose namespace is the scenario identifier.
     */
    @Override
    public synchronized boolean isReferenced(String scenarioIdentifier)
    {
        for (QName ident : lists[MODE_SCENARIO].keySet())
        {
            if (ident.getNamespaceURI().equals(scenarioIdentifier))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void freeAllScenarioResources(String scenarioIdentifier)
    {
        // Removes every scenario list whose namespace equals the identifier; system and anonymous
        // lists are kept.
        lists[MODE_SCENARIO].keySet().removeIf(ident -> ident.getNamespaceURI().equals(scenarioIdentifier));
    }
}
