package emds.epi.decl.server.processengine.monitor;

import java.util.Map;

public interface ContentHandler
{
	public void setEncoding(String encoding);

	public void setContentType(String contentType);

	/**
	 * An int length, so content above Integer.MAX_VALUE bytes cannot be announced.
	 */
	public void setContentLength(int contentLength);
	
	/**
	 * To begin the serialization process. The header should be sent.
	 * 
	 * @param processProperties	attached properties of the same process.
	 */
	public void startSerialization(Map<String, String> processProperties);
}
