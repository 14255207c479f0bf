package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Visitor that is called when the content definitions are enumerated. If the visitor
 * returns false, the enumeration is stopped.
 */
public interface ContentVisitor {
    /**
     * Processes the content definition
     * 
     * @param contentDef
     *                The visited content definitions
     * @return
     *         if false, enumerating is stopped
     * 
     * @throws EpiBaseException
     */
    boolean visit(XMLElementDef contentDef) throws EpiBaseException;
}
