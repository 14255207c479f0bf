/*
 * Deserializes a message from an input stream on its own thread, so a caller such as the GnuPG
 * wrapper can drain a child process's output while doing other work. The caller sets the stream,
 * calls start, then calls finish to join, and only afterwards reads getResult and hasError,
 * because the worker thread writes these fields. Each run opens its own runtime context with the
 * given quality of service. The context is committed on success and rolled back when
 * deserialization throws an EpiBaseException.
 */
package emds.util.process;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.InputStream;

/**
 * Reads a message as background task
 */
public class AsyncMessageReader extends Thread implements AsyncStreamReader<Message> {

    private InputStream in;

    private MessageDeSerializer messageDeSerializer;

    private boolean optimizeForMassData;

    private Message message;

    private QualityOfService qos;

    private Exception lastException;

    public AsyncMessageReader(QualityOfService qos, MessageDeSerializer messageDeSerializer, boolean optimizeForMassData) {
        this.qos = qos;
        this.messageDeSerializer = messageDeSerializer;
        this.optimizeForMassData = optimizeForMassData;
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#setInputStream(java.io.InputStream)
     */
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the same field as getResult; it stays null until run has completed without error.
     */
    public Message getMessage() {
        return message;
    }

    public void run() {
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, qos);
        try {
            message = messageDeSerializer.createMessageFromStream(in, null, optimizeForMassData);
            contextHandle.commit();
        } catch (EpiBaseException e) {
            // Only an EpiBaseException is recorded for hasError and getLastError, and in that case
            // the message stays null.
            lastException = e;
            contextHandle.rollback();
        } finally {
            contextHandle.close();
        }
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#finish()
     */
    public void finish() throws InterruptedException {
        join();
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#getResult()
     */
    public Message getResult() {
        return message;
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#hasError()
     */
    public boolean hasError() {
        return lastException != null;
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#getLastError()
     */
    public Exception getLastError() {
        return lastException;
    }
}
