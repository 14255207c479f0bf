/*
 * Turns raw bytes into binary messages through the message store's builder for the binary standard
 * type. configure captures the default content type, which createMessageFromStream uses when the
 * properties supply none. The static createMessage builds from a byte array and does not use that
 * configured default. State reporting, reset and encoding inference do nothing here.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.util.MimeHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class BinaryMessageDeSerializer implements MessageDeSerializer {
	
	/**
	 * Set by configure and null until then, so configure should run before streams are read.
	 */
	private String defaultContentType;
	

	@Override
	public void configure( String processScenarioID, MessageSerializationConfig configuration ) {
		defaultContentType = configuration.getDefaultContentType();
	}

	@Override
	public Message createMessageFromStream (InputStream extStream, Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException {
		MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		String contentType = defaultContentType;
		// Without properties the configured default is used directly. With properties, MimeHelper
		// picks the content type from them and falls back to the default.
		if(properties != null){
			contentType = MimeHelper.getContentType(properties, defaultContentType);
		}
		
		BinaryMessageBuilder builder = 
			msgStore.getMessageBuilder(new QName ("urn:emds:binary", "standard"), properties, BinaryMessageBuilder.class, optimizeForMassData);
		// The builder is closed in finally after getMessage has produced the result, and also when
		// loading throws.
		try {
			builder.loadBinaryMessage(contentType, extStream);
			return builder.getMessage();
		} finally {
			ResourceHelper.close(builder);
		}
	}
	
	/**
	 * Create a message from a byte content
	 * @param content the content
	 * @param properties the message properties which contains the Content-Type-Header.
	 * @param optimizeForMassData whether the message builder should be optimized for mass data
	 * @return the message
	 * @throws EpiBaseException
	 */
	public static Message createMessage(byte[] content, Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException {
		// Declared outside the try so finally can close it; if the store lookup throws, it is
		// still null when finally runs.
		BinaryMessageBuilder builder = null;
		try {
			MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			// Without properties the content type is the literal "binary". With properties, it
			// comes from them with no fallback value.
			String contentType = "binary";
			if(properties != null){
				contentType = MimeHelper.getContentType(properties, null);
			}
			builder = msgStore.getMessageBuilder(new QName ("urn:emds:binary", "standard"), properties, BinaryMessageBuilder.class, optimizeForMassData);
			builder.setContent(contentType, content);
			return builder.getMessage();
		} finally {
			ResourceHelper.close(builder);
		}
	}
	
	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public String inferEncoding(InputStream extStream) { return null; }
}
