package emds.mapping.type;

import javax.xml.stream.XMLStreamException;

/**
 * Encodes a root element definition
 */
public interface Encoder {

    /**
     * Writes the given root definition; stream failures surface as XMLStreamException.
     */
    public void encode(RootElementDef rootDef) throws XMLStreamException;
}
