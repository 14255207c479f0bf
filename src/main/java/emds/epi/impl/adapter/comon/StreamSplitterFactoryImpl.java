/*
 * Creates stream splitters by looking up the splitter type named in the config and loading its
 * descriptor's runtime class through reflection. It then configures the new instance with the
 * scenario id and config. One lazily created instance serves as the shared factory.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.epi.decl.modell.StreamSplitterDescriptor;
import emds.epi.decl.server.communicationengine.StreamSplitter;
import emds.epi.decl.server.communicationengine.StreamSplitterFactory;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;

public class StreamSplitterFactoryImpl implements StreamSplitterFactory {
	static StreamSplitterFactoryImpl instance = null;

	public static StreamSplitterFactory getInstance() {
		if (instance == null) {
			instance = new StreamSplitterFactoryImpl();
		}
		return instance;
	}

	@Override
	public StreamSplitter createStreamSplitter(String scenarioId, StreamSplitterConfig config)
			throws EpiBaseException {
		String splitterType = config.getSplitterTypeName();
		StreamSplitterDescriptor descriptor = 
			OrchestraModelImpl.getInstance().lookupStreamSplitterDescriptor(splitterType);
		try {
			StreamSplitter instance = (StreamSplitter) 
				StreamSplitterFactoryImpl.class.getClassLoader().loadClass(descriptor.getRuntimeClassName()).newInstance();
			instance.configure(scenarioId, config);
			return instance;
		} catch (Exception e) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_create_streamsplitter"), e);
		}
	}

}
