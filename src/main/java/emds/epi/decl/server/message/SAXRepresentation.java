package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/** Representation delivers the message content as SAX events.
 */
public interface SAXRepresentation extends ContentRepresentation {
    /** Stream the content of the message as SAX events.
     */
    public void processMessage(DefaultHandler handler) throws EpiBaseException;
    
    /**
     * DefaultHandler also implements ContentHandler, so a DefaultHandler argument picks the more
     * specific overload above.
     */
    public void processMessage(ContentHandler handler) throws EpiBaseException;
}
