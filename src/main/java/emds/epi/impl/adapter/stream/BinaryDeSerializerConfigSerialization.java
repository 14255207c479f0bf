/*
 * Writes and reads a binary deserializer config as one version byte followed by the primary type,
 * subtype and charset strings, in that order. Reading must consume fields in the same order as
 * writing, so a new field has to go at the same position in both methods.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryDeSerializerConfigSerialization implements MessageParseConfigHandler {
	
	final static int VERSION = 0;
	
	/**
	 * Constructor
	 */
	public BinaryDeSerializerConfigSerialization() {
		super();
	}
	
	@Override
	public void writeToExternal(final MessageSerializationConfig original, OutputStream out) throws IOException {
		BinaryDeSerializerConfig config = (BinaryDeSerializerConfig)original;
		// Writes the version as a single byte, currently 0.
		out.write(VERSION);
		StreamHelper.writeString(out, config.getPrimaryType());
		StreamHelper.writeString(out, config.getSubType());
		StreamHelper.writeString(out, config.getCharset());
	}
	
	@Override
	public void readFromExternal(final MessageSerializationConfig original, InputStream in) throws IOException {
		BinaryDeSerializerConfig config = (BinaryDeSerializerConfig)original;
		// The version byte is read and discarded, and its value does not change how the fields are
		// parsed.
		in.read();
		config.setPrimaryType(StreamHelper.readString(in));
		config.setSubType(StreamHelper.readString(in));
		config.setCharset(StreamHelper.readString(in));
	}

}
