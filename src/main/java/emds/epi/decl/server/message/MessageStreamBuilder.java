/*
 * Declares a message builder that reads its content from an XML byte stream, with a flag for
 * trailing text.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/** Stream based message builder.
 */
public interface MessageStreamBuilder extends MessageBuilder {
    public void setIgnoreTrailingText(boolean ignoreText);
    
    public void buildMessageContentFromXMLStream(InputStream xmlMessage) throws EpiBaseException;
}
