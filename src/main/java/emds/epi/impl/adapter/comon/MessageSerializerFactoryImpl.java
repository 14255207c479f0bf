/*
 * Builds message serializers, deserializers and serialization configs for a serializer type name
 * by looking up that type's descriptor in the shared orchestra model and instantiating the class
 * it names through reflection. A null config yields the plain XML serializer or deserializer
 * directly. For deserializers, a deferred variant replaces the descriptor's class when the caller
 * asks for deferral and the config allows it. Instances built from a config are configured with
 * the scenario id and that config before they are returned. Factory access goes through one lazily
 * created shared instance.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.impl.adapter.stream.XMLMessageDeSerializer;
import emds.epi.impl.adapter.stream.XMLSerializer;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LogHelper;

public class MessageSerializerFactoryImpl implements MessageSerializerFactory {
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	static MessageSerializerFactoryImpl instance = null;

	public static MessageSerializerFactory getInstance() {
		if (instance == null) {
			instance = new MessageSerializerFactoryImpl();
		}
		return instance;
	}

	@Override
	public MessageDeSerializer createMessageDeSerializer(
			String scenarioId,
			MessageSerializationConfig configuration) throws EpiBaseException {

		// The two-argument form asks for deferred parsing by default, but whether it is used still
		// depends on the config.
		return createMessageDeSerializer(scenarioId, configuration, true);
	}
	
	/**
	 * Deferred parsing needs all three: the caller's request, a config that canDelayedParse
	 * accepts, and parse mode 1. Example: useDeferred true, a non-list config of a type other than
	 * "in.binary", and parse mode 0 give false, so the descriptor's class is loaded instead.
	 */
	private static boolean usesDelayedParsing(boolean requestDeferred, MessageSerializationConfig deserializerConfig) {
		if (requestDeferred) {
			// depends on config, too
			return canDelayedParse(deserializerConfig) && deserializerConfig.getParseMode() == 1;
		} else {
			return false;
		}
	}
	
	/**
	 * Rules out configs that return a message list and the "in.binary" serializer type; any other
	 * config qualifies.
	 */
	public static boolean canDelayedParse(MessageSerializationConfig deserializerConfig) {
		if (deserializerConfig.returnsMessagelist()){
			return false;
		} else if(deserializerConfig.getSerializerTypeName().equals("in.binary")) {
			return false;
		}
		return true;
	}	
	

	@Override
	public MessageDeSerializer createMessageDeSerializer(
			String scenarioId,
			MessageSerializationConfig configuration,
			boolean useDeferred) throws EpiBaseException {

		if (configuration == null) {
			return new XMLMessageDeSerializer();
		} else {
			String serializerType = configuration.getSerializerTypeName();
			MessageSerializerDescriptor descriptor = 
				OrchestraModelImpl.getInstance().lookupMessageSerializerDescriptor(serializerType);
			MessageDeSerializer instance = null;
			// When deferral applies, the deferred deserializer is used whatever executable class
			// the descriptor names.
			if (usesDelayedParsing(useDeferred, configuration)) {
				// create a different class
				instance = new DeferredMessageDeSerializer();
			} else {
				try {
					instance = 
						(MessageDeSerializer) MessageSerializerFactoryImpl.class.getClassLoader()
							.loadClass(descriptor.getExecutableClass()).newInstance();
				} catch (Exception e) {
					// should not occur
					LogHelper.logError("Failed to create MessageDeSerializer", e);
				}
			}
			// Configuration comes after both branches, so the deferred and the reflectively loaded
			// instance both receive the scenario id and config.
			instance.configure(scenarioId, configuration);
			return instance;
		}
	}

	
	@Override
	public MessageSerializer createMessageSerializer(
			String scenarioId,
			MessageSerializationConfig configuration) throws EpiBaseException {

		if (configuration == null) {
			return new XMLSerializer();
		} else {
			String serializerType = configuration.getSerializerTypeName();
			MessageSerializerDescriptor descriptor = 
				OrchestraModelImpl.getInstance().lookupMessageSerializerDescriptor(serializerType);
			MessageSerializer instance = null;
			try {
				instance = 
					(MessageSerializer) MessageSerializerFactoryImpl.class.getClassLoader()
						.loadClass(descriptor.getExecutableClass()).newInstance();
			} catch (Exception e) {
				// should not occur
				LogHelper.logError("Failed to create MessageSerializer", e);
			}
			instance.configure(scenarioId, configuration);
			return instance;
		}
	}

	@Override
	public MessageSerializationConfig createSerializationConfig(String serializerTypeName) throws TechnicalException {
		// An unknown type name gives null, and so does a known type whose descriptor names no
		// config class.
		MessageSerializerDescriptor descr = OrchestraModelImpl.getInstance().lookupMessageSerializerDescriptor(serializerTypeName);
		if (descr == null) return null;
		MessageSerializationConfig result = null;
		String configClassName = descr.getConfigClass();
		if (configClassName != null) {
			try {
				// The class is loaded with the loader of the config interface, and any failure is
				// rethrown as a TechnicalException.
				ClassLoader classLoader = MessageSerializationConfig.class.getClassLoader();
				result = (MessageSerializationConfig) classLoader.loadClass(configClassName).newInstance();
				// The new config records its serializer type, which the create methods later read
				// back to find the descriptor.
				result.setSerializerTypeName(serializerTypeName);
			} catch(Exception e) {
				throw new TechnicalException("Failed to create serialization config", e, true);
			}
		}
		return result;
	}
	

}
