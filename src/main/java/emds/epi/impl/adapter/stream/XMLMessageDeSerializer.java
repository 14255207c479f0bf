/*
 * Builds XML messages from input streams through the message store's simple-import builder,
 * applying the options of the configured XML deserializer config. When no Content-Type property is
 * given, the config's default is added. When the config asks to ignore the doctype, the stream is
 * read through SkipDoctype, and any doctype it found is stored as the DOCTYPE message property.
 * Once obtained, the builder is closed in finally.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.util.XMLHelper;
import emds.util.SkipDoctype;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class XMLMessageDeSerializer implements MessageDeSerializer {
	
	private XMLDeSerializerConfig config;
	
	@Override
	public Message createMessageFromStream (InputStream extStream, Map<String, String> messageProperties, boolean optimizeForMassData) throws EpiBaseException {
		MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageStreamBuilder builder = null;
		try {
			if(messageProperties==null){
				// A null map is replaced so the default content type can be added; a non-null
				// caller map is changed in place.
				messageProperties = new HashMap<>();
			}
			if(config!=null){
				String contentType = config.getDefaultContentType();
				// An existing Content-Type is kept, and only a missing one is filled in from the
				// config.
				if(!messageProperties.containsKey("Content-Type")){
					messageProperties.put("Content-Type", contentType);	
				}
			}	
			
			builder = msgStore.getMessageBuilder(new QName ("urn:emds:xml", "simpleimport"), messageProperties, MessageStreamBuilder.class, optimizeForMassData) ;
			boolean ignoreDoctype = false;
			// Without configure, no builder options are set and the stream is passed through
			// unchanged.
			if (config != null) {
				builder.setIgnoreTrailingText(config.isIgnoreTrailingText());
				ignoreDoctype = config.isIgnoreDoctype();
			}
			if (ignoreDoctype) {
				SkipDoctype stream2 = new SkipDoctype(extStream);
				builder.buildMessageContentFromXMLStream(stream2);
				// Queried after the builder has consumed the wrapped stream; a null result adds no
				// property.
				String doctype = stream2.getParsedDTDInfo();
				Message msg = builder.getMessage(); 
				if (doctype != null) {
					msg.getProperties().put("DOCTYPE",doctype);
				}
				return msg;
			} else {
				builder.buildMessageContentFromXMLStream(extStream);
				Message msg = builder.getMessage(); 
				return msg;
			}
		} finally {
			if (builder != null) {
				builder.close();
			}
		}
	}

	@Override
	public void configure( String processScenarioID, MessageSerializationConfig messageDeSerializerConfig ) {
		// Throws ClassCastException if given any other config type.
		this.config = (XMLDeSerializerConfig)messageDeSerializerConfig;

	}

	@Override
	public void resetState() throws EpiBaseException {
		
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}
	
	@Override
	public String inferEncoding(InputStream extStream) throws IOException { 
		// Delegates to XMLHelper and passes UTF-8 as the default.
		return XMLHelper.inferEncoding(extStream, "UTF-8");
	}
}
