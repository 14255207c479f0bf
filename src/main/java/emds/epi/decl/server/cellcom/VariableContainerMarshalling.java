/*
 * Writes a variable container to a data stream in three parts: every distinct Message referenced
 * by a variable, then the variables, then the optional default error. createMessageSet gathers the
 * messages first, so a message held by several variables or lists is written once. Variables then
 * refer to it only by its message ID. Message bodies are gzip-compressed through a paged stream.
 * An EpiBaseException is logged and rethrown as an IOException that carries only its message.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.LogHelper;
import emds.util.PagedOutputStream;
import emds.util.StreamHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class VariableContainerMarshalling {

	public static void marshall(DataOutputStream out, VariableContainer vars) throws IOException {
		try {
			//	Write out data
			out.writeBoolean(vars!=null);
			
			if(vars==null)
				return;
			
			//	Marshall all messages from the container
			Set<Message> messages = createMessageSet(vars);
			
			//	Write out all message infos
			out.writeInt(messages.size());
			
			// HashSet iteration order is unspecified; this is harmless because the reader keys
			// messages by ID.
			for(Message msg : messages) {
				RemoteContent remoteContent = null;
				try {
					// Fetched before any write, so the finally block can close it even if writing
					// fails.
					remoteContent = msg.getContent(RemoteContent.class);
					//	Writes out the message meta data
					out.writeUTF(msg.getMessageID());
					// QName string form, which the reader parses back with QName.valueOf.
					out.writeUTF(msg.getMessageType().toString());
					out.writeInt(msg.getQualityOfService().ordinal());
					out.writeBoolean(msg.isMassData());
					out.writeBoolean(msg.isStructured());
					out.writeBoolean(msg.isBinary());
					//	Writes it properties
					exportPropertis(out, msg.getProperties());
					//	Writes its content
					OutputStream pagedOut = new GZIPOutputStream(new PagedOutputStream(out,4096));
					remoteContent.exportTo(pagedOut);
					// Closing the gzip stream writes its trailer; without it the reader cannot
					// finish decompressing.
					pagedOut.close();
				}
				finally {
					if(remoteContent!=null)
						remoteContent.close();
				}
			}	
			
			//	Write out attributes
			Map<String, Object> props = vars.getProperties();
			
			//	Write no of properties
			out.writeInt(props.size());
			
			// Values come after the message block, so the reader can resolve Message references by
			// ID.
			for(Entry<String, Object> entry : props.entrySet()) {
				//	Write key
				out.writeUTF(entry.getKey());
				//	Now write the value together with its type information
				encodeObject(out, entry.getValue());
			}
			
			ErrorObject err = vars.getDefaultError();
			// This outer flag is followed by writeErrorObject's own presence flag, so a present
			// error writes two true booleans.
			if(err!=null) {
				out.writeBoolean(true);
				CellMarshalling.writeErrorObject(out, vars.getDefaultError());
			}
			else {
				out.writeBoolean(false);
			}
		} 
		catch (EpiBaseException e) {
			LogHelper.logError("Failure in cell mashalling", e);
			throw(new IOException(e.getMessage()));
		}
	}
	
	
	
	
	//	Marshall a single variables value
	public static void encodeObject(DataOutputStream out, Object value) throws IOException, EpiBaseException, RuntimeException {
		// A Message is written only as its ID, which the reader looks up among the messages
		// written earlier.
		if(value instanceof Message) {
			out.writeUTF("emds.epi.decl.server.message.Message");
			out.writeUTF(((Message)value).getMessageID());
		}
		else
		if(value instanceof MessageList) {
			// Entries become IDs in list order. For example, a two-element list writes the type
			// name, then 2, then both IDs.
			out.writeUTF("emds.epi.decl.server.message.MessageList");
			MessageList messageList = (MessageList)value;
			out.writeInt(messageList.size());
			for(int i=0;i<messageList.size();i++)
				out.writeUTF(messageList.get(i).getMessageID());
		}
		else 
		if(value!=null) {
			// Any other value writes its canonical class name, then StreamHelper's encoding. The
			// reader does not use the name to choose how to decode.
			out.writeUTF(value.getClass().getCanonicalName());
			StreamHelper.writeObject(out, value);
		}
		else
			out.writeUTF("NULL");
	}

	//	Marshall a single messages properties
	public static void exportPropertis(DataOutputStream out, MessageProperties msgProps) throws IOException {
		// A null value is written as an empty string, so it reads back as an empty string, not
		// null.
		Map<String, String> props = msgProps.getUnmodifieableMap();
		//	Write no of properties
		out.writeInt(props.size());
		for(Entry<String, String> entry : props.entrySet()) {
			//	Write key
			out.writeUTF(entry.getKey());
			//	value could be null
			if(entry.getValue() != null)
				out.writeUTF(entry.getValue());
			else 
				out.writeUTF("");
		}
	}
	
	//	Get all unique Message instances from the variable container, including message instances inside a message list
	public static Set<Message> createMessageSet(VariableContainer vars) throws IOException, EpiBaseException {
		// Duplicates are removed through Message equals and hashCode, so each message body is
		// written once.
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
