package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.InputStream;

/**
 * Extends the message serializer with support for reading {@link ContentRepresentation}
 * @see StreamRepresentation
 * @see ContentRepresentation
 * @see ByteRepresentation
 * @see BinaryRepresentation
 * @see StringRepresentation
 */
public interface ContentBasedMessageDeSerializer extends MessageDeSerializer {

	/**
	 * Reads content of the requested representation type from in. Because the type is bound to
	 * clazz, callers get it without a cast.
	 */
	public abstract <T extends ContentRepresentation> T getContent(Class<T> clazz, StreamRepresentation repreIn, InputStream in) throws EpiBaseException;

}
