package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.Connection;
import java.util.Set;

public interface MessageLock {
    /**
     * Owner types, stored in MessageReference.ownerType and passed as ownerType to the lock
     * methods.
     */
    public static final int RT_QUEUE = 1;
    
    public static final int RT_PROCESS_INSTANCE = 2;
    
    public static final int RT_PROCESS_STATE = 3;
    
    public static final int RT_TIMER = 4;
    
    public static final int RT_TOPIC_QUEUE = 5;
    
    /**
     * Sentinel value of -1, kept apart from the positive constants in this interface.
     */
    public static final int NO_LEASE = -1;
    
    /**
     * Referenced types, stored in MessageReference.referencedType and passed as referencedType to
     * unlockMessage.
     */
    public static final int REF_TYPE_MSG = 0;
    public static final int REF_TYPE_MSGLIST = 1;
    
    /**
     * One-letter record state codes; each letter must stay unique so a stored code maps back to
     * exactly one state.
     */
    public static final String STATE_RECORD_NEW = "N";
    public static final String STATE_RECORD_ACQUIRE_LEASE = "A";
    public static final String STATE_RECORD_RELEASE = "R";
    public static final String STATE_RECORD_DELETE = "D";
    public static final String STATE_RECORD_PROCESS_LEASE = "P";
    
    /** Retrieve locks of information associated with a variable contents.
     * @param ownerIdentifier the identifier of the owner container.
     * @param ownerType the type of the entity owning this lock
     * @param vc the variable container to get all content identifiers for/ lock
     * @param references a set to add all references to found to
     * @throws EpiBaseException if an unrecoverable error occured during processing
     */
    public void lockVariableContainer(String ownerIdentifier, int ownerType, VariableContainer vc, Set<MessageReference> references) throws EpiBaseException;

    /** Aquire a lock for the message.
     * @param ownerIdentifier the identifier the entity owning this lock (e.g. a process) 
     * @param ownerType the type of the entity owning this lock
     * @param testMessage the message to aquire a lock on
     * @throws EpiBaseException if an unrecoverable error occured during processing
     */
    public void lockMessage(String ownerIdentifier, int ownerType, Message testMessage, Set<MessageReference> references) throws EpiBaseException;

    /**
     * Release the lock hold on a message reference.
     * @param referencedType must be one of constant REF_TYPE_MSG or REF_TYPE_MSGLIST
     */
    public void unlockMessage(int referencedType, String referenceName, long lockTimeoutSecs) throws EpiBaseException;

    /**
     * Variant of unlockMessage that works on a JDBC connection supplied by the caller.
     */
    public void unlockMessage(Connection con, int referencedType, String referenceName, long lockTimeoutSecs) throws EpiBaseException;

    /**
     * Locks on behalf of the owner; the timeout is given in seconds.
     */
    public void lockMessageList(String ownerIdentifier, int ownerType, long timeoutSeconds) throws EpiBaseException;

    /**
     * Ends the lock service itself rather than any single reference.
     */
    public void shutdown();
}
