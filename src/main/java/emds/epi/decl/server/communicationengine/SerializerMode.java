package emds.epi.decl.server.communicationengine;

/**
 * The current mode of operation for serializer
 * 
 */
public enum SerializerMode {
	/**
	 * Direction of the data: INGOING for reading, OUTGOING for writing.
	 */
	INGOING, OUTGOING
}
