/*
 * Writes a message's content to an output stream as application/octet-stream. If the message has a
 * stream representation, its bytes are copied unchanged; otherwise its DOM representation is
 * written as XML in ISO-8859-1. Configuration, state and the header callback are not used, and the
 * representation that was read is closed after writing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Writes a binary message to an {@link OutputStream}.
 */
public class BinaryMessageSerializer implements MessageSerializer {

	/**
	 * File ending reported for targets written by this serializer.
	 */
	static final String DEFAULT_FILE_ENDING = "bin";
	
	/**
	 * Charset used only for the XML fallback path; ISO-8859-1 maps each char below 256 to one
	 * byte.
	 */
	private final String encoding = "ISO-8859-1";

	/**
	 * Constructor.
	 */
	public BinaryMessageSerializer() {
		super();
	}

	/**
	 * Not used.
	 */
	@Override
	public void configure( String scenarioId, MessageSerializationConfig messageSerializerConfig ) {
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public String getContentType() {
		return "application/octet-stream";
	}
	
	@Override
	public String getCharsetName() {
		return null;
	}

	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties) throws EpiBaseException {
		// Delegates with no header callback.
		serializeMessage(msgOut, out, requestProperties, null);
    }

     @Override
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback callback) throws EpiBaseException {
		StreamRepresentation streamMsg = msgOut.getContent(StreamRepresentation.class);
		// With no stream representation, the DOM representation is used and written as XML.
		if (streamMsg == null) {
			DOMRepresentation domRepresentation = msgOut.getContent(DOMRepresentation.class);
			Document document = domRepresentation.getDocument();
			try {
				XMLHelper.writeNode(out, document, encoding, true);
				out.flush();
			} catch (TransformerException e) {
				// Transformer failures and I/O failures get different messages and a different
				// final flag on the TechnicalException, so callers can tell them apart.
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, false);
			} catch (IOException ioe) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_write_serialized_message"), ioe, true);
			} finally {
				ResourceHelper.close(domRepresentation);
			}
			// Returns early so the stream copy below runs only for stream representations.
			return;
		}
		try {
			// Copies the bytes unchanged; the stream representation is closed in finally even when
			// copying fails.
			StreamHelper.copyToStream(streamMsg.getStream(), out);
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, true);
		} finally {
			if (streamMsg != null) {
				streamMsg.close();
			}
		}
	}

	/**
	 * Retrieves the default file ending.
	 * 
	 * @return the default file ending.
	 */
	@Override
	public String getDefaultFileEnding() {
		return DEFAULT_FILE_ENDING;
	}

	@Override
	public boolean isBinary() {
		// Marks the output as binary, consistent with getCharsetName returning null.
		return true;
	}

	@Override
	public void setTargetIsCreatedNew( boolean writeIt ) {
	}
}
