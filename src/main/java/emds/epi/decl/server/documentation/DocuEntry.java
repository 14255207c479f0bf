package emds.epi.decl.server.documentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A documentation entry is an entry of a docu container with the feature
 * to get the length of entry and input stream to read from
 * the entry.
 *
 * 
 */
public interface DocuEntry {
	
	/**
	 * Get an {@link OutputStream} in order to fill the elements into an
	 * empty documentation container entry.
	 * @return the output stream
	 * @throws IOException if the output stream could not be retrieved
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * Get the name of the data entry. 
	 * @return the name of this entry
	 */
	public String getName();
	
	/**
	 * Get the parent container of this docu entry or
	 * <code>null</code> if this object is in the top container
	 * @return the parent of this docu data or <code>null</code> if this is top level.
	 */
	public DocuContainer getParent();

	/**
	 * Length getter 
	 * @return the length of the contained data
	 */
	public long getLength();
	
	/**
	 * Get an {@link InputStream} to read from the internal data of this docu entry.
	 * @return the input stream to read from the contained data
	 * @throws IOException if the input stream could not be retrieved
	 */
	public InputStream getInputStream() throws IOException;
}
