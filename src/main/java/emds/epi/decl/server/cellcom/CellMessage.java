/*
 * Contract for a message passed between cell nodes: a command name, an identifier, source and
 * target node names, a hop count, and saveTo/readFrom to encode its body for a given format
 * version.
 */
package emds.epi.decl.server.cellcom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface CellMessage {
	String getCommand();
	
	String getMessageIdentifier();
	void setMessageIdentifier(String messageIdentifier);
	
	
	String getTargetNode();
	void setTargetNode(String targetNode);
	
	String getSourceNode();
	void setSourceNode(String sourceNode);

	int getHopCount();
	void setHopCount(int hopCount);
	
	void saveTo(DataOutputStream out, int version) throws IOException;
	void readFrom(DataInputStream in, int version) throws IOException;
}
