/*
 * Declares the inbound counterpart of MessageSerializer: it is configured per adapter, then turns
 * an InputStream plus a header map into a Message. It also exposes or resets its per-adapter
 * detail state as AdapterDetailInfo entries.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * This message serializer translates a serialized representation into
 * a datacontainer
 * 
 */
public interface MessageDeSerializer {

	public void resetState() throws EpiBaseException;

	public List<AdapterDetailInfo> getState() throws EpiBaseException;

	public void configure(String adapterName, MessageSerializationConfig config) throws EpiBaseException;

	/**
	 * Creates a Message from a stream
	 * 
	 */
	public Message createMessageFromStream(InputStream stream, Map<String, String> headers, boolean pageHook) throws EpiBaseException;

	/**
	 * Unlike the other methods here, encoding detection reports stream failures as IOException
	 * rather than EpiBaseException.
	 */
	public String inferEncoding(InputStream bais) throws IOException;

}
