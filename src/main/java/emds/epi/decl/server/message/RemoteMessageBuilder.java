package emds.epi.decl.server.message;

import java.io.IOException;
import java.io.InputStream;

/** Interface to provide messages regardsless of the source
 * inside the same process engine or from a distributed location elsewhere in the network.
 */
public interface RemoteMessageBuilder extends MessageBuilder {
    /**
     * Builds the message from the data read out of the stream.
     */
    public void importFrom(InputStream os) throws IOException;
}
