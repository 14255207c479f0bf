package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;
import java.io.OutputStream;

/** Class to represent a content where the only way to access this
 * content is by streaming the content.
 * <p>
 * The content of the message can be exported as stream.
 */
public interface StreamRepresentation extends ContentRepresentation {
    /**
     * Describes the kind of content that getStream delivers.
     */
    public String getContentType();

    /**
     * Declared long so that lengths beyond Integer.MAX_VALUE can be reported.
     */
    public long getContentLength();
    
    /** Get a InputStream to read the messages content.
     */
    public InputStream getStream() throws EpiBaseException;

    /** Write the entire streamable content of a message to a output stream.
     * @throws EpiBaseException if writing to the outputstream fails
     */
    public void writeTo(OutputStream os) throws EpiBaseException;

    /** The encoding of the stream delivered by the representation.
     */
    public String getEncoding();
}
