package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

/** A message builder takes an in memory message representation as input.
 */
public interface MessageDOMBuilder extends MessageBuilder  {
    /** 
     * Build the  message content from an in memory form given as DOMResult
     * Note that the content created will not be equal to the content of the specified
     * DOM tree. The object model of the <code>Message</code> does not provide
     * any content nodes like <code>ProcessingInstructions</code> or <code>CommentNodes</code>.
     *
     * @param domResult the input source document providing the content
     * @throws EpiBaseException if something is wrong
     */
    public void buildMessageFromDOMResult(DOMResult domResult) throws EpiBaseException;
    
    /** Build content from a DOM Document. The created document will not be a 1:1 copy of the
     * DOM Document provided. Specific parts of the DOM will be ignored.
     * @param payload a XML DOM document
     */
    public void buildMessageContentFromDOMSource(Document payload) throws EpiBaseException;
}
