package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.stream.XMLStreamException;

/**
 * Decodes a declaration into a root element definition
 */
public interface Decoder {

    /**
     * Parse the declaration and construct DXML
     * 
     * @return the root def
     * @throws XMLStreamException
     * @throws EpiBaseException 
     */
    public RootElementDef decode() throws XMLStreamException, EpiBaseException;
}
