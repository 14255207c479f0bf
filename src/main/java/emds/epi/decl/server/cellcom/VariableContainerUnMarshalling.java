/*
 * Rebuilds a variable container from the stream layout written by VariableContainerMarshalling.
 * Messages are recreated first through builders from the MessageStore service and kept in a map
 * under their original IDs. Variables that were written as Message or MessageList references are
 * then resolved from that map. Other values are read with StreamHelper, and the default error is
 * read last. Any exception is logged and rethrown as an IOException that carries only its message.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.util.Enums;
import emds.util.LogHelper;
import emds.util.PagedInputStream;
import emds.util.StreamHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

public class VariableContainerUnMarshalling {
	
	public static VariableContainer unMarshall(DataInputStream in) throws IOException {
		try {
			//	Read in data
			boolean containerNull = in.readBoolean();
			// A false flag means the writer had a null container.
			if(containerNull==false) {
				return(null);
			}
			
			Map<String, Message> messageRef = new HashMap<String, Message>();
			String messageID = null;
			int qos = -1;
			QName messageType = null;
			Map<String, String> props = null;
			Message message = null;
			// Looked up once here and used for every message builder.
			MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			RemoteMessageBuilder messageBuilder = null;
			boolean isMassData = false;
			boolean isStructured = false;
			boolean isBinary = false;
			
			//	Read out all messages and take care of corresponding meta data
			int size = in.readInt();
			
			// One entry per distinct message that the marshaller wrote.
			for(int i=0;i<size;i++) {
				try { 
					messageID = in.readUTF();
					messageType = QName.valueOf(in.readUTF());
					qos =in.readInt();
					isMassData = in.readBoolean();
					isStructured = in.readBoolean();
					isBinary = in.readBoolean();
					props = importPropertis(in);
					// Set flags reach the builder as the string property "true". Unset flags add
					// no property.
					if(isStructured)
						props.put("isStructured", "true");
					if(isBinary)
						props.put("isBinary", "true");
					// qos is the ordinal written from getQualityOfService, turned back into a
					// QualityOfService.
					messageBuilder = messageStore.getMessageBuilder(messageType, props, RemoteMessageBuilder.class,Enums.fromOrdinal(qos, QualityOfService.class), isMassData);
					// Mirrors the writer's GZIPOutputStream over PagedOutputStream; importFrom
					// consumes the body before the next message's fields are read.
					InputStream pIn = new GZIPInputStream(new PagedInputStream(in));
					messageBuilder.importFrom(pIn);
					pIn.close();
					message = messageBuilder.getMessage();
					// Keyed by the sender's ID, so variable references written as IDs can be
					// resolved below.
					messageRef.put(messageID, message);
				} 
				finally {
					//	Close messages builder
					if(messageBuilder!=null)
						messageBuilder.close();
				}
			}
			// A new LocalVars is filled rather than an existing container.
			LocalVars vars = new LocalVars();
			
			//	Read out all attributes
			size = in.readInt();
			
			for(int i=0;i<size;i++) {
				//	Read key
				String key = in.readUTF();
				//	Read properties value together with its type information
				Object value = encodeObject(in, messageRef);
				//	Set the variable
				vars.setVariable(key, value);
			}
			//	Finally read out the default error object
			if(in.readBoolean())
				vars.setDefaultError(CellMarshalling.readErrorObject(in));
			return(vars);
		}
		catch(Exception e) {
			LogHelper.logError("Failure in cell unmarshalling", e);
			throw(new IOException(e.getMessage()));
		}
	}
	
	public static Object encodeObject(DataInputStream in, Map<String,Message> messageRef) throws IOException, EpiBaseException, RuntimeException, ClassNotFoundException {
		String type = in.readUTF();
		if(type.equals("emds.epi.decl.server.message.Message")) {
			// An ID with no matching message yields null from the map.
			return(messageRef.get(in.readUTF()));
		}
		else
		if(type.equals("emds.epi.decl.server.message.MessageList")) {
			MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			MessageListFactory factory = messageStore.getMessageListFactory();
			// Always a new anonymous VOLATILE list, whatever the original list's quality of
			// service was.
			MessageList messageList = factory.createAnonymousMessageList(QualityOfService.VOLATILE);
			int size = in.readInt();
			for(int i=0;i<size;i++) {
				messageList.add(messageRef.get(in.readUTF()));
			}
			return(messageList);
		}
		else
		if(type.equals("NULL")) {
			return(null);
		}
		else
			return(StreamHelper.readObject(in));
	}
	
	public static Map<String, String> importPropertis(DataInputStream in) throws IOException {
		// Values the writer had as null arrive as empty strings and cannot be told apart from real
		// empty values.
		Map<String, String> props = new HashMap<String, String>();
		// Read no of properties
		int size = in.readInt();
		// Populate property map
		for(int i=0;i<size;i++) {
			String key = in.readUTF();
			String value = in.readUTF();
			props.put(key, value);
		}
		return(props);
	}
	
	//	Get all unique Message instances from the variable container
	public static Set<Message> createMessageSet(VariableContainer vars) throws EpiBaseException {
		// Same collection as the marshalling class's createMessageSet: single messages plus every
		// element of each MessageList.
		HashSet<Message> result = new HashSet<Message>();
		
		Map<String,Object> props = vars.getProperties();
		
		for(Entry<String, Object> entry : props.entrySet()) {
			if(entry.getValue() instanceof Message) {
				result.add((Message)entry.getValue());
			}
			if(entry.getValue() instanceof MessageList) {
				MessageList messageList = (MessageList)entry.getValue();
				for(int i=0;i<messageList.size();i++) {
					result.add(messageList.get(i));
				}
			}
		}
		return(result);
	}
}
