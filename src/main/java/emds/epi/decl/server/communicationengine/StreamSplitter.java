package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamSplitterConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines an interface for handling splitting of input streams.  
 * 
 *
 */
public interface StreamSplitter {

	/**
	 * Configuration comes before start. After start, next is called repeatedly until it returns
	 * null, and the splitter itself closes the source stream.
	 */
	public void configure(final String adapterName, final StreamSplitterConfig config) throws EpiBaseException;

	/**
	 * Make the {@link StreamSplitter} start with the transfer. Note, that the 
	 * {@link InputStream} is not closed in this operation but from within the
	 * {@link StreamSplitter}.
	 * @param in source stream. Start makes {@link StreamSplitter} transfer its content.
	 * @throws EpiBaseException
	 */
	public void start(InputStream in) throws EpiBaseException;

	/**
	 * Get the next {@link InputStream}.  When there is no further
	 * {@link InputStream} contained in this {@link StreamSplitter}, 
	 * <code>null</code> is returned.
	 * @return next {@link InputStream} or <code>null</code> if there is no more.
	 * @throws IOException
	 */
	public InputStream next() throws IOException;


}
