package emds.epi.decl.server.message;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** A queue of incoming messages.
 * A message queue stores references for incoming messages.
 */
public interface MessageList extends Serializable, QualityOfServiceAdapter<MessageList> {
    /**
     * True for a persistent list; makePersistent from QualityOfServiceAdapter gives the persistent
     * counterpart of a list.
     */
    public boolean isPersistent();
    public boolean isSystem();

    /** Get the queues unique identifier.
     * @return the name or ID of the queue
     */
    public QName getMsgListIdentifier();
    public boolean isAnonymous();

    /** Return the size of this message queue.
     */
    public int size() throws EpiBaseException, RuntimeException;

    /** Add a message to this MessageQueue without additional properties
     */
    public void add(Message msg) throws EpiBaseException;

    /** Add a message to this MessageQueue.
     * Additional properties can be added to the queue entry.
     *
     * @param msg the message to enqueue
     * @param props additional properties attached to the message
     * @throws EpiBaseException if something is wrong
     */
    public void add(Message msg, Map<String, String> props) throws EpiBaseException;

    /**
     * msgIndex uses the same positions as get, getProperties and deleteEntry.
     */
    public void addProperty(int msgIndex, String key, String value) throws EpiBaseException;

    /** Get a message by index
     */
    public Message get(int idx) throws EpiBaseException;

    /** Get the properties associated with the message entry.
     * @param idx the index of the message in the queue
     * @return the set of additional attributes assigned to the message
     */
    public Map<String, String> getProperties(int idx) throws EpiBaseException, RuntimeException;

    /** Check if the MessageQueue contains any message.
     * @return true if the queue is empty
     */
    public boolean isEmpty() throws EpiBaseException;

    /** Attempts to find a Message object by their appearance in the MessageQueue.
     * @param msg the message to find the index for
     * @return the index of the message
     */
    public int indexOf(Message msg) throws EpiBaseException;

    /**
     * Looks an entry up by one of its entry properties rather than by the message itself.
     */
    public int indexOf(String key, String value) throws EpiBaseException;

    /** Delete a MessageQueueEntry specified by the index.
     * @param idx the index of the entry to delete
     */
    public void deleteEntry(int idx) throws EpiBaseException;

    /**
     * Returns every entry matching criteria, for example a PropEmpty, RangePredicate or
     * StartsWithPredicate.
     */
    public List<MessageListEntry> searchAll(SearchPredicate criteria) throws EpiBaseException;
    
    /** Get the creation date of the message list.
     * @return the creation date
     */
    public Date getCreateDate();
    
    /**
     * Retrieve and iterator over the entries of this message list which is positioned
     * before the first element. The iterator must be closed after it usage to avoid
     * potential locks or resources to be occupied. 
     */
    public OrcIterator<MessageListEntry> getEntries() throws EpiBaseException;
    /**
     * Bulk counterparts of deleteEntry and add, taking whole MessageListEntry objects such as
     * those from searchAll or getEntries.
     */
    public void deleteAll(List<MessageListEntry> entries) throws EpiBaseException;
    public void addAll(List<MessageListEntry> entries) throws EpiBaseException;
}
