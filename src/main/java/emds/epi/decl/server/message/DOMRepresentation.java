package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import org.w3c.dom.Document;

/**
 * 
 * All messages must be representedabled as a DOM document.
 * 
 */
public interface DOMRepresentation extends ContentRepresentation {

    public Document getDocument() throws EpiBaseException;

    public Document getDocumentClone() throws EpiBaseException;
}
