/*
 * Collects a character stream into a string on its own thread, so a process's stdout or stderr can
 * be drained concurrently. Bytes are decoded with the platform default charset, and the text grows
 * in a StringBuilder until end of stream. An IOException stops reading and is kept for hasError.
 * Results are meant to be read after finish has joined the thread.
 */
package emds.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implementiert einen parallelen stdout Reader
 *
 * AsyncTextReader.java
 *
 */
public class AsyncTextReader extends Thread implements AsyncStreamReader<String> {

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#setInputStream(java.io.InputStream)
     */
    public void setInputStream(InputStream in) {
        this.in = new InputStreamReader(in);
    }

    public void run() {
        try {
            int read;
            char[] c = new char[BUFFER_SIZE];
            // Each read fills at most 1023 of the 1024 chars, and the loop ends when read returns
            // -1 at end of stream.
            while ((read = this.in.read(c, 0, c.length - 1)) > 0) {
                stream.append(c, 0, read);
            }
        } catch (IOException io) {
            lastException = io;
        }
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#getResult()
     */
    public String getResult() {
        return stream.toString();
    }

    static final int BUFFER_SIZE = 1024;
    /**
     * eingelesener String
     */
    private StringBuilder stream = new StringBuilder();
    private InputStreamReader in;
    private Exception lastException;

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#finish()
     */
    public void finish() throws InterruptedException {
        this.join();
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#getLastError()
     */
    public Exception getLastError() {
        return lastException;
    }

    /* (non-Javadoc)
     * @see emds.util.process.AsyncStreamReader#hasError()
     */
    public boolean hasError() {
        return lastException != null;
    }
}
