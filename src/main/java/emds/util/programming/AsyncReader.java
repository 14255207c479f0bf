package emds.util.programming;

import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Asynchronous reader for multithreaded reading.
 */
public class AsyncReader extends Thread {
    /** Source data. */
    private InputStream in;
    /** Redirected data. */
    private String result;

    /**
     * Init the reader.
     * 
     * @param in
     *            the stream containing the source data.
     */
    public AsyncReader(InputStream in) {
        this.in = in;
    }

    @Override
    public void run() {
        try {
            // Result stays null if reading fails, and until run has finished. Callers join this
            // thread before reading the result.
            this.result = StreamHelper.readTextContent(this.in);
        } catch (IOException e) {
            // ignore error
        }
    }

    /**
     * Gets the redirected data, in a full buffered String structure.
     * 
     * @return the redirected data, in a full buffered String structure.
     */
    public String getRedirectedData() {
        return this.result;
    }
}
