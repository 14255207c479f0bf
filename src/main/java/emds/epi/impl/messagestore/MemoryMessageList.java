/*
 * Keeps a list of entries, each pairing a message with its own copy of the properties given with
 * it. The list's monitor guards them: every method that touches the entry list is synchronized,
 * and Entry.delete locks the list as well. Entries are reached by index, by message id or by a
 * property value, and getEntries iterates over a snapshot, so changes made while iterating do not
 * show in it. The list is not persistent, and makePersistent returns the list itself.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.NotSupportedException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.SearchPredicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A message list in memory: its entries hold a message and the properties added with it.
 */
public class MemoryMessageList implements MessageList
{
    private static final long serialVersionUID = 1L;

    private final QName identifier;

    private final boolean system;

    private final boolean anonymous;

    /**
     * Set when the list object is created.
     */
    private final Date createDate = new Date();

    /**
     * Insertion order gives the indexes used by get, indexOf and deleteEntry; removing an entry
     * shifts every later index down by one.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    MemoryMessageList(QName identifier, boolean system, boolean anonymous)
    {
        this.identifier = identifier;
        this.system = system;
        this.anonymous = anonymous;
    }

    /** One entry of the list. */
    private final class Entry implements MessageListEntry, java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Message message;

        private final Map<String, String> properties;

        Entry(Message message, Map<String, String> properties)
        {
            this.message = message;
            // Copying means later changes to the caller's map do not reach the entry; a null map
            // gives an empty one.
            this.properties = properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties);
        }

        @Override
        public Map<String, String> getProperties()
        {
            return properties;
        }

        @Override
        public Message getMessage()
        {
            return message;
        }

        @Override
        public void delete()
        {
            // Locks the outer list because it guards entries; Entry does not override equals, so
            // remove finds this exact entry.
            synchronized (MemoryMessageList.this)
            {
                entries.remove(this);
            }
        }

        @Override
        public String getMessageIdentifier()
        {
            return message.getMessageID();
        }
    }

    @Override
    public MessageList makePersistent()
    {
        return this;
    }

    @Override
    public boolean isPersistent()
    {
        return false;
    }

    @Override
    public boolean isSystem()
    {
        return system;
    }

    @Override
    public QName getMsgListIdentifier()
    {
        return identifier;
    }

    @Override
    public boolean isAnonymous()
    {
        return anonymous;
    }

    @Override
    public synchronized int size()
    {
        return entries.size();
    }

    @Override
    public void add(Message msg)
    {
        add(msg, null);
    }

    @Override
    public synchronized void add(Message msg, Map<String, String> props)
    {
        entries.add(new Entry(msg, props));
    }

    @Override
    public synchronized void addProperty(int msgIndex, String key, String value)
    {
        // Changes the entry's own map, the one getProperties returns, so the change shows through
        // both.
        entries.get(msgIndex).properties.put(key, value);
    }

    @Override
    public synchronized Message get(int idx)
    {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException from the ArrayList.
        return entries.get(idx).message;
    }

    @Override
    public synchronized Map<String, String> getProperties(int idx)
    {
        return entries.get(idx).properties;
    }

    @Override
    public synchronized boolean isEmpty()
    {
        return entries.isEmpty();
    }

    @Override
    public synchronized int indexOf(Message msg)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            // Matches by message id rather than object, so another instance with the same id
            // counts; the first match wins.
            if (entries.get(i).message.getMessageID().equals(msg.getMessageID()))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized int indexOf(String key, String value)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            // Calling equals on value means entries lacking the key never match, while a null
            // value argument throws NullPointerException.
            if (value.equals(entries.get(i).properties.get(key)))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized void deleteEntry(int idx)
    {
        entries.remove(idx);
    }

    /**
     * The memory list has no search predicates.
     */
    @Override
    public List<MessageListEntry> searchAll(SearchPredicate criteria) throws EpiBaseException
    {
        throw new NotSupportedException("searching is not supported by the memory message list");
    }

    @Override
    public Date getCreateDate()
    {
        return createDate;
    }

    @Override
    public synchronized OrcIterator<MessageListEntry> getEntries()
    {
        // The copy is taken under the lock, and the iterator then reads it without locking.
        final List<MessageListEntry> snapshot = new ArrayList<MessageListEntry>(entries);
        return new OrcIterator<MessageListEntry>()
        {
            private int next;

            @Override
            public boolean hasNext()
            {
                return next < snapshot.size();
            }

            @Override
            public MessageListEntry next()
            {
                // Calling next past the end throws IndexOutOfBoundsException from the snapshot.
                return snapshot.get(next++);
            }
        };
    }

    @Override
    public synchronized void deleteAll(List<MessageListEntry> toDelete)
    {
        // Matching uses Entry's identity equality, so only entry objects of this list, such as
        // those from getEntries, are removed.
        entries.removeAll(toDelete);
    }

    @Override
    public synchronized void addAll(List<MessageListEntry> toAdd) throws EpiBaseException
    {
        for (MessageListEntry entry : toAdd)
        {
            // Each entry is added as a new Entry with copied properties, so entries from another
            // list are not shared with it.
            entries.add(new Entry(entry.getMessage(), entry.getProperties()));
        }
    }
}
