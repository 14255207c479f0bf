package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Reader;

/** Class that allows to retrieve a the content of a message as text.
 */
public interface TextRepresentation extends ContentRepresentation {
	/** Get the number of characters represented in the getReader() method.
	 */
	public long getTextLength();
	
	/**
	 * Return a stream for reading the data as text. 
	 */
	public Reader getReader() throws EpiBaseException;
	
	/**
	 * Returns the whole text as one String, whereas getReader delivers it as a stream.
	 */
	public String getTextContent() throws EpiBaseException;
}
