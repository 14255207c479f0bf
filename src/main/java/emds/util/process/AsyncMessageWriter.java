/*
 * Serializes one message to an output stream on a separate thread, inside its own runtime context
 * created with the given quality of service. The target stream is wrapped in a buffer and closed
 * after serialization. Any exception is logged and rolls the context back, and no error state is
 * kept, so callers learn of a failure only through the log.
 */
package emds.util.process;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LogHelper;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes a message as background task
 */
public class AsyncMessageWriter extends Thread {

    private OutputStream out;

    private MessageSerializer messageSerializer;

    private Message message;

    private QualityOfService qos;

    public AsyncMessageWriter(QualityOfService qos, OutputStream out, MessageSerializer messageSerializer, Message message) {
        this.qos = qos;
        this.out = new BufferedOutputStream(out);
        this.messageSerializer = messageSerializer;
        this.message = message;
    }

    public void run() {
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, qos);
        try {
            messageSerializer.serializeMessage(message, out, new HashMap<>());
            // Closing the buffered wrapper flushes it before the context is committed, and it also
            // closes the stream passed to the constructor.
            out.close();
            contextHandle.commit();            
        } catch (Exception e) {
            LogHelper.logError("Failed to serialize mesage", e);
            contextHandle.rollback();
        } finally {
            contextHandle.close();
        }
    }
}
