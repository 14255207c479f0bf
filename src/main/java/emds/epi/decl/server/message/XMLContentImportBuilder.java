package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/** A message builder which allows to import a full XML document structure as root
 * message element.
 */
public interface XMLContentImportBuilder extends MessageBuilder {
    /**
     * The whole XML document read from the stream becomes the root element of the message.
     */
    public void importMessageContent(InputStream is) throws EpiBaseException;
}
