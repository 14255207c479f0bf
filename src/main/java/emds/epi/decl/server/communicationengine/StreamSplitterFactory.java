package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamSplitterConfig;

/**
 * StreamSplitterFactory provides instances of type {@link StreamSplitter} depending on the
 * configuration
 * 
 */
public interface StreamSplitterFactory {

	/**
	 * Chooses the StreamSplitter implementation from config.
	 */
	public StreamSplitter createStreamSplitter(final String adapterName, final StreamSplitterConfig config) throws EpiBaseException;
}
