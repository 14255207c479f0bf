package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;
import java.io.OutputStream;

/** Class which represents a messages content from a remote system.
 */
public interface RemoteContent extends ContentRepresentation {
    /**
     * Prepares the content for exportTo, using the given message properties.
     */
    public void prepareExport(MessageProperties props) throws EpiBaseException;
    
    public void exportTo(OutputStream bos) throws IOException;
}
