package emds.epi.decl.common;

/**
 * Som of constants used by the epi line
 * 
 *
 */
public interface CommonConstants 
{
    /*===============================================================================================*
     *   Database Pool descriptors                                                                   *     
     *===============================================================================================*/
    /**
     * The pool to use
     */
    static final String DBPOOL_DEFAULT = "default";
    /**
     * The pool to store identity and other system relevant data
     */
    static final String DBPOOL_IDENTITY = "identity";
    /** 
     * The pool to store monitoring data
     */
    static final String DBPOOL_MONITOR = "monitor";
    /**
     * The pool to store event data
     */
    static final String DBPOOL_EVENT = "event";
    /**
     * the pool to store archive data
     */
    static final String DBPOOL_ARCHIVE = "archive";
    
    /**
     * Special hyper ident that encapsulates the processing on the local node.
     */
    static final String LOCAL_NODE = null;
    
}
