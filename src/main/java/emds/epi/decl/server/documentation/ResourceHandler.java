package emds.epi.decl.server.documentation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class for access to resource data streams
 *
 * 
 */
public interface ResourceHandler {
	
	/**
	 * Set the content  type of this resource
	 * @param contentType the content type (MIME)
	 */
	public void setContentType(String contentType);
	
	/**
	 * Set the length of the stream.
	 * @param length the length of the data stream to be transfered
	 */
	public void setContentLength(int length);
	
	/**
	 * Set the filename = ressource Name 
	 * @param filename the supposed filename 
	 */
	public void setFilename(String filename);
	
	/**
	 * Write data to this resource 
	 * @return the output stream this data should be written to
	 * @throws IOException if the output stream could not be retrieved
	 */
	public OutputStream getOutputStream() throws IOException;
}
