package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;

import javax.xml.namespace.QName;

/**
 * Content is built with paired calls: createElement opens an element, addContent, setAttribute and
 * addSimpleElement fill the open element, and closeElement ends it.
 */
public interface MessageConstructor extends MessageBuilder {
    /** Supply a namespace context for namespace resolution to the constructor.
     * @param ctx the set of prefix mappings used or <code>null</code> if the constructor should
     * work namespace unaware.
     */
    void setNamespaceContext(BasicNamespaceContext ctx) throws EpiBaseException;

    /**
     * The new element becomes the currently open one until the matching closeElement.
     */
    void createElement(QName elementName, String id) throws EpiBaseException;

    void addContent(Object value) throws EpiBaseException;

    void setAttribute(String elementName, Object value)
        throws EpiBaseException;

    void setAttribute(QName elementName, Object value)
        throws EpiBaseException;

    /**
     * Balance every createElement with one call here.
     */
    void closeElement() throws EpiBaseException;

    /** Add a simple element with a value to the currently open element.
     * @param elementName the name of the element added
     * @param value the value of the element. If it is a non-string object, an automatic conversion will take place.
     */
    public void addSimpleElement(QName elementName, Object value)
        throws EpiBaseException;
}
