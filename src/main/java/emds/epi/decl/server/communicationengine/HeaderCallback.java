package emds.epi.decl.server.communicationengine;

/**
 * Mechanism to retrieve back meta-data set on a message to parameters when serializing
 * This information is mainly used by the communication engine. 
 */
public interface HeaderCallback {
	/**
	 * Set value for Header-parameter key. Must be a single line of text
	 */
	public void setHeader(String key, String value);
}
