package emds.epi.decl.server.message;

import org.xml.sax.ContentHandler;

/** A message builder that allows to parse a XML message by receiving SAX events.
 */
public interface MessageSAXBuilder extends MessageBuilder, ContentHandler {
}
