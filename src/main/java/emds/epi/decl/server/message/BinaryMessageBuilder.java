/*
 * Extends the message builder with two ways to supply binary content under a sequence number: from
 * a stream or from a byte array.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

public interface BinaryMessageBuilder extends MessageBuilder {


	public void loadBinaryMessage(String sequenceNumber, InputStream binaryData) throws EpiBaseException;


	public void setContent(String sequenceNumber, byte[] binaryData) throws EpiBaseException;


}
