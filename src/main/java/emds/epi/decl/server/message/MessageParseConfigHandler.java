package emds.epi.decl.server.message;

import emds.epi.decl.modell.MessageSerializationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Provide custom extension hooks for externalizing plug-in message
 *  related data of a message serialization configuration.
 */
public interface MessageParseConfigHandler {
    
    /** Called when generating the XML Description.
     * @param msgCfg the configuration to write
     * @param os the stream to write the data to.
     */
    public void writeToExternal(MessageSerializationConfig msgCfg, OutputStream os) throws IOException;

    /** Called when generating an object model from the XML Description.
     * @param msgCfg the configuration to fill
     * @param is the stream to read the data from.
     * @throws IOException if something is wrong
     */
    public void readFromExternal(MessageSerializationConfig msgCfg, InputStream is) throws IOException;
}
