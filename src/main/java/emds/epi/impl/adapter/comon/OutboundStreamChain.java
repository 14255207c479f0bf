/*
 * Writes outgoing messages through a serializer and a chain of stream steps built from
 * configuration. The constructor resolves each step config to its descriptor's runtime class, then
 * instantiates and configures it for the owning channel, keeping config order. Each write method
 * has the steps wrap the target stream from last to first, so the first configured step ends up
 * outermost and sees the data first. Around the write, steps get onPreProcessing, then
 * onPostProcessing on success or onError on failure, each in reverse list order. The wrapped
 * stream is returned to the caller.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.modell.StreamStepDescriptor;
import emds.epi.decl.server.communicationengine.ExtMessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.ValidationType;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutboundStreamChain {
	/**
	 * Steps in configuration order; index 0 becomes the outermost wrapper.
	 */
	List<OutboundStreamStep> steps = new ArrayList<OutboundStreamStep>();
	
	MessageSerializer messageSerializer;
	
	public OutboundStreamChain(MessageSerializer messageSerializer,
			List<StreamStepConfig> transformerList, Channel ownerChannel) throws EpiBaseException {

		this.messageSerializer = messageSerializer;

		OrchestraModel orchestraModel = OrchestraModelImpl.getInstance();

		try {
			// An empty list yields no steps, so writes go straight to the given stream.
			for (StreamStepConfig stepConfig : transformerList) {
				String stepDescriptorName = stepConfig.getStepDescriptorName();
				StreamStepDescriptor stepDescriptor = orchestraModel
						.lookupStreamStepDescriptor(stepDescriptorName);
				String runtimeClassName = stepDescriptor.getRuntimeClassName();
				Class cls = Class.forName(runtimeClassName);
				OutboundStreamStep factory = (OutboundStreamStep) cls.newInstance();

				factory.configure(stepConfig, ownerChannel);
				steps.add(factory);
			}
		} catch (ClassNotFoundException cnfe) {
			throw new ConfigurationException(
				LocalizedStringRepository.get("exception.class_not_found_{0}", cnfe));
		} catch (Exception e) {
			throw new ConfigurationException(
				LocalizedStringRepository.get("exception.instantiation_failure"), e);
		}
		
	}

	public String getSerializerEncoding() {
		return messageSerializer.getCharsetName();
	}

	/**
	 * Builds a dotted suffix from the serializer's ending, then adds one segment per step with a
	 * non-empty ending, in config order. A binary serializer keeps the caller's existing ending if
	 * one is given. Example: a binary serializer, existingEnding "dat" and one step with ending
	 * "gz" give ".dat.gz"; a text serializer ignores existingEnding.
	 */
	public String getFileEnding(String existingEnding) {
		StringBuilder fileEnding = new StringBuilder();
		fileEnding.append(".");

		if (messageSerializer.isBinary()) {
			if (existingEnding != null) {
				fileEnding.append(existingEnding);
			} else {
				fileEnding.append(messageSerializer.getDefaultFileEnding());
			}
		} else {
			fileEnding.append(messageSerializer.getDefaultFileEnding());
		}

		for (OutboundStreamStep streamFilterDesc:steps) {
			String extension = streamFilterDesc.getDefaultFileEnding();
			if (extension != null && extension.length() > 0) {
				fileEnding.append(".");
				fileEnding.append(extension);
			}
		}
		return fileEnding.toString();

	}


	public OutputStream getStreamChainFromConfig(OutputStream out) throws EpiBaseException {
		// Wrapping from the last step down makes step 0 the outermost stream. With steps [A, B], B
		// wraps out first and A wraps B, so written bytes pass A, then B, then out.
		for (int i = steps.size()-1; i >=0 ; i--) {
			out = steps.get(i).getOutputStream(out);
		}

		return out;
	}


	public OutputStream  writeBytesDirect(OutputStream out, byte[] data, Message message, Map<String, Object> requestProperties, Map<String, Object> controlProperties) throws EpiBaseException {
		OutputStream chainedStream = getStreamChainFromConfig(out);
		for (int i = steps.size()-1; i >=0 ; i--) {
			steps.get(i).onPreProcessing(message, controlProperties);
		}
		try {
			chainedStream.write(data);
			// The first flush pushes buffered data down the chain before the steps'
			// post-processing runs; the second flush covers anything post-processing writes.
			chainedStream.flush();
			for (int i = steps.size()-1; i >=0 ; i--) {
				steps.get(i).onPostProcessing();
			}
			chainedStream.flush();
		} catch (Exception e) {
			for (int i = steps.size() - 1; i >= 0; i--) {
				steps.get(i).onError(e);
			}
			// Platform exceptions are rethrown unchanged after the steps have been told; any other
			// exception is wrapped.
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			} else {
				throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_write_byte_sequence"), e, false);
			}
		}
		return chainedStream;
	}

	/**
	 * Mapping straight into the stream needs a serializer that can supply a MessageConstructor.
	 */
	public boolean supportsMapThrough() {
		return messageSerializer instanceof ExtMessageSerializer;
	}

	/**
	 * Precondition: supportsMapThrough must be true, since the serializer is cast without a check.
	 * The mapping runs with the request properties and the message as variable MSG, and it writes
	 * through the serializer's message constructor on the chained stream.
	 */
	public OutputStream executeWriteThrougMapping(OutputStream out, Message message, ExecutableMapping mapping, Map<String, Object> requestProperties, Map<String, Object> controlProperties, Map<String, Object> mappingResult) throws EpiBaseException {
		ExtMessageSerializer extMsgSerializer = (ExtMessageSerializer) messageSerializer;
		OutputStream chainedStream = getStreamChainFromConfig(out);
		MessageConstructor messageConstructor = 
			extMsgSerializer.getMessageConstructor(chainedStream, requestProperties);
		for (int i = steps.size()-1; i >=0 ; i--) {
			steps.get(i).onPreProcessing(message, controlProperties);
		}
		try {
			LocalVars local = new LocalVars();
			local.getProperties().putAll(requestProperties);
			local.setVariable("MSG", message);
			// TODO: validation type
			mapping.processMapping(local, messageConstructor, ValidationType.NO);
			
			// Values of IN_OUT and OUTPUT parameters are copied from the mapping's variables into
			// mappingResult, so mappingResult must be a writable map whenever the mapping supports
			// output variables.
			if (mapping.canSupportOutputVariables()) {
				List<Parameter> params = mapping.getParameters();
				for (Parameter par:params) {
					if (par.getUsagePattern() == Parameter.UsagePattern.IN_OUT || 
						par.getUsagePattern() == Parameter.UsagePattern.OUTPUT) {
						String varname = par.getName();
						Object value = local.getVariable(varname);
						mappingResult.put(varname, value);
					}
				}
			}
			
			// The constructor is closed before the steps post-process, so its remaining output
			// reaches the chained stream first.
			if (messageConstructor != null) {
				messageConstructor.close();
			}
			
			for (int i = steps.size()-1; i >=0 ; i--) {
				steps.get(i).onPostProcessing();
			}

		} catch(EpiBaseException e) {
			for (int i = steps.size()-1; i >=0 ; i--) {
				steps.get(i).onError(e);
			}
			throw e;
		}
		return chainedStream;
	}	

	public OutputStream writeMessageToStream(OutputStream out, Message message, Map<String, Object> requestProperties, Map<String, Object> controlProperties) throws EpiBaseException {
		// Same write with no prefix or suffix bytes.
		return writeMessageToStream(out, message, requestProperties, controlProperties, null, null);
	}
	
	public OutputStream writeMessageToStream(OutputStream out, Message message, Map<String, Object> requestProperties, Map<String, Object> controlProperties, byte[] prefix, byte[] suffix) throws EpiBaseException {

		OutputStream chainedStream = getStreamChainFromConfig(out);
		for (int i = steps.size()-1; i >=0 ; i--) {
			steps.get(i).onPreProcessing(message, controlProperties);
		}
		try {
			// Prefix and suffix bytes pass through the same step chain as the serialized message;
			// null or empty arrays are skipped.
			if (prefix != null && prefix.length > 0) {
				chainedStream.write(prefix);
			}
			messageSerializer.serializeMessage(message, chainedStream, requestProperties);
			if (suffix != null && suffix.length > 0) {
				chainedStream.write(suffix);
			}
			for (int i = steps.size()-1; i >=0 ; i--) {
				steps.get(i).onPostProcessing();
			}
		} catch (Exception e) {
			for (int i = steps.size() - 1; i >= 0; i--) {
				steps.get(i).onError(e);
			}
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			} else {
				throw new TechnicalException("Failed to write stream", e, true);
			}
		}
		return chainedStream;
	}

}
