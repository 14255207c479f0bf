package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BasicNamespaceContext;

/** Helper interface to support several methods of constructing a message based on the current
 *  position in the message.
 */
public interface PositionalMessageConstructor {
    /** Return the <code>MessageConstructor</code> associated with the <code>PositionalMessageConstructor</code>.
     * @return the current message constructor
     */
    public MessageConstructor getMessageConstructor();
    
    /** Supply the namespace context used to resolve names.
     * @param nsCtx the namespace context
     */
    public void setNamespaceContext(BasicNamespaceContext nsCtx) throws EpiBaseException;

    /**
     * Opens a nested structure of the named data structure type.
     */
    public void createStructure(String dataStructTypeName) throws EpiBaseException;
    
    /**
     * Same as the named variant, but without a type name.
     */
    public void createStructure() throws EpiBaseException;
    
    public void closeStructure() throws EpiBaseException;

    /** Check if the currently written/parsed structure should treated as a simple value only.
     * @return true if the structure should be parsed/written as simple value only
     */
    public boolean forceSimpleValue() throws TechnicalException;
    
    /**
     * Adds a value at the current position.
     */
    public void addValue(String value) throws EpiBaseException;

    /**
     * true starts a new repetition at the current position.
     */
    public void setRepeat(boolean startNewRepeat);

    /**
     * Signals the end of construction.
     */
    public void done() throws EpiBaseException;
    
    /** Get state information for the current element being created by the constructor. 
     */ 
    public String getParserState();
}
